package de.cm.osm2po.service;

/**
 * The answer to a request: HTTP status, content type and body.
 */
public class ServiceResponse {

    public final int httpCode;
    public final String contentType;
    public final byte[] body;

    public ServiceResponse(int httpCode, String contentType, byte[] body) {
        this.httpCode = httpCode;
        this.contentType = contentType;
        this.body = body;
    }
}
