package de.cm.osm2po.service;

import com.sun.net.httpserver.HttpExchange;

import java.util.Properties;

/**
 * One HTTP request as filters and handlers see it: its cmd (parameter {@code cmd} or the mapping of
 * its path), the exchange, the query and form parameters and the caller's address.
 */
public class ServiceRequest {

    public String cmd;
    public HttpExchange htx;
    public Properties params;
    public String ip;
}
