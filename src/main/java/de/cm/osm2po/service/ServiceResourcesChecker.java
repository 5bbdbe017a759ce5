package de.cm.osm2po.service;

import de.cm.osm2po.service.errors.ServiceException;

/**
 * Checked before heavy requests: refuses them while resources are short.
 */
public interface ServiceResourcesChecker {

    void checkResources() throws ServiceException;
}
