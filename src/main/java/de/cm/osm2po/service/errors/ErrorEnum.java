/*
 * Maps each service error to the HTTP status it answers with and a message format;
 * ServiceException fills the format's %s slots from its constructor arguments, in order.
 */
package de.cm.osm2po.service.errors;

/**
 * The errors the service answers with: an HTTP status and a message format.
 */
public enum ErrorEnum {

    ERR_HTTP_METHOD_NOT_ALLLOWED(405, "HTTP method %s not allowed"),
    ERR_ACCOUNT_EXPIRED(403, "Account expired"),
    ERR_RATELIMIT_EXCEEDED(429, "Rate limit exceeded"),
    ERR_UNAUTHORIZED(401, "Unauthorized"),
    ERR_COMMAND_NOT_FOUND(404, "Command '%s' not found"),
    /**
     * Takes two arguments, name then value: "limit", "-3" gives Invalid parameter limit='-3'.
     */
    ERR_INVALID_PARAMETER(400, "Invalid parameter %s='%s'"),
    ERR_NODE_NOT_FOUND(404, "No node found for '%s'"),
    ERR_ROUTER_NOT_FOUND(400, "Router %s not found"),
    ERR_SOURCE_TARGET_EQUAL(400, "Source and target are equal"),
    ERR_TOO_FEW_POINTS(400, "Too few points"),
    ERR_ROUTE_NOT_FOUND(404, "Route not found"),
    ERR_TSP_NOT_FOUND(404, "TSP tour not found"),
    ERR_RESOURCES_EXHAUSTED(503, "Service busy, try again later");

    private final int httpCode;
    private final String message;

    ErrorEnum(int httpCode, String message) {
        this.httpCode = httpCode;
        this.message = message;
    }

    public int getHttpCode() {
        return httpCode;
    }

    /**
     * @return a format string for {@link String#format(String, Object...)}
     */
    public String getMessage() {
        // Pass one argument per %s; String.format throws when too few are given and ignores any
        // extra ones.
        return message;
    }
}
