package de.cm.osm2po.service;

import de.cm.osm2po.Config;
import de.cm.osm2po.routing.Graph;

import java.util.Properties;

/**
 * A built-in request handler of the service.
 */
public interface ServiceHandler {

    /**
     * @return the response, or null if the cmd is not this handler's
     */
    ServiceResponse handle(String cmd, Config config, Graph graph, Properties params,
            ServiceResourcesChecker resourcesChecker) throws Exception;
}
