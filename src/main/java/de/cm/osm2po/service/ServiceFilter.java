package de.cm.osm2po.service;

import de.cm.osm2po.Config;

/**
 * A filter of the service, configured as {@code service.filter.N.class}: preHandle runs before and
 * postHandle after each request, shutDown when the service stops.
 */
public interface ServiceFilter {

    /**
     * @param index the N of {@code service.filter.N.class}, for the filter's own keys
     */
    void init(Config config, int index);

    /**
     * @return true if the filter has answered the request itself
     */
    boolean preHandle(ServiceRequest serviceRequest) throws Exception;

    /**
     * @param sent whether a response reached the caller
     */
    void postHandle(ServiceRequest serviceRequest, ServiceResponse serviceResponse, boolean sent);

    void shutDown();
}
