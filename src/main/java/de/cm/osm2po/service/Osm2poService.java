/*
 * Answers every HTTP request on one server whose state is set once by startService: the graph, the
 * filters in the order getIndexedClasses yields them, and the handler proxy. startService must
 * finish before any request arrives, and stop undoes it once. Each exchange becomes a
 * ServiceRequest with a private attribute map. It passes the filters, then dispatch, and the
 * single response is written by send. The finally block makes sure postHandle and close run even
 * when sending fails.
 */
package de.cm.osm2po.service;

import com.sun.net.httpserver.Headers;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpContext;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpPrincipal;
import com.sun.net.httpserver.HttpServer;

import de.cm.osm2po.Config;
import de.cm.osm2po.logging.Log;
import de.cm.osm2po.misc.Utils;
import de.cm.osm2po.routing.Graph;
import de.cm.osm2po.service.errors.ErrorEnum;
import de.cm.osm2po.service.errors.ServiceException;
import de.cm.osm2po.service.handlers.RouteHandler;
import de.cm.osm2po.service.handlers.TspHandler;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URI;
import java.net.URLDecoder;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * The routing service (cmd r). Loads {@code <workDir>/<prefix>_2po.gph} and answers HTTP on
 * {@code service.port} (default 8888) on every path. A request's cmd is its parameter {@code cmd},
 * else the handler mapping of its path; query and form parameters become its params. Each request
 * passes the filters ({@code service.filter.N.class}) to their preHandle, then RouteHandler,
 * TspHandler and the handler classes of {@code service.handler.N.class}, then the filters'
 * postHandle. A ServiceException answers with its ErrorEnum's status and message as text.
 */
public class Osm2poService implements HttpHandler, ServiceResourcesChecker {

    /** Heavy requests are refused below this much free memory. */
    private static final long MIN_FREE_MEMORY = 32L << 20;

    /**
     * Content type of the error answers built by answer.
     */
    private static final String TEXT = "text/plain; charset=utf-8";

    /**
     * Tried in array order before the proxy; the first non-null response wins. The same instances
     * serve all requests, from the executor's threads.
     */
    private final ServiceHandler[] handlers = {new RouteHandler(), new TspHandler()};
    private final List<ServiceFilter> filters = new ArrayList<>();
    private Config config;
    private Log log;
    private Graph graph;
    private ServiceHandlerProxy handlerProxy;
    private HttpServer server;
    private ExecutorService executor;

    public void startService(Config config) {
        this.config = config;
        log = config.getLog();
        try {
            // A port that is not a number fails here and is rethrown by the catch below as a
            // RuntimeException.
            int port = Integer.parseInt(config.getProperty("service.port", "8888"));
            // The address is bound here, before the graph loads, so a busy port fails fast;
            // requests are not served until server.start.
            server = HttpServer.create(new InetSocketAddress(port), 0);

            File graphFile = new File(config.getWorkDir(), config.getPrefix() + "_2po.gph");
            log.info("Loading graph " + graphFile);
            graph = new Graph(graphFile);

            for (Map.Entry<Integer, Class<?>> e : config.getIndexedClasses("service.filter.").entrySet()) {
                // Each filter class needs an accessible no-argument constructor; any failure
                // aborts startup through the catch.
                ServiceFilter filter = (ServiceFilter) e.getValue().getDeclaredConstructor().newInstance();
                filter.init(config, e.getKey());
                filters.add(filter);
            }
            handlerProxy = new ServiceHandlerProxy(this, config, graph);
            for (Class<?> handlerClass : config.getIndexedClasses("service.handler.").values()) {
                // A class without a handler method is only logged, and startup goes on.
                if (!handlerProxy.registerHandlerClass(handlerClass)) {
                    log.warn("No handler method in " + handlerClass.getName());
                }
            }
            log.debug("Handlers:\n" + handlerProxy);

            // A cached pool starts a thread whenever none is idle, so concurrency has no fixed
            // limit; checkResources is the only memory guard shown.
            executor = Executors.newCachedThreadPool();
            server.setExecutor(executor);
            server.createContext("/", this);
            server.start();
            // The hook may run after an explicit stop; stop's null check makes the second call a
            // no-op.
            Runtime.getRuntime().addShutdownHook(new Thread(this::stop));
            log.info("Service listening on port " + port);
        } catch (Exception e) {
            throw new RuntimeException(e);
        }
    }

    /** Stops the server, then shuts the filters and the handler proxy down. */
    public synchronized void stop() {
        // Guards against stop before startService or a repeated stop; synchronized makes the check
        // and the nulling atomic.
        if (null == server) {
            return;
        }
        // A delay of 0 stops at once without waiting for open exchanges. executor.shutdown lets
        // running tasks finish but takes no new ones.
        server.stop(0);
        executor.shutdown();
        server = null;
        for (ServiceFilter filter : filters) {
            filter.shutDown();
        }
        handlerProxy.shutDown();
        log.info("Service stopped");
    }

    @Override
    public void checkResources() throws ServiceException {
        Runtime rt = Runtime.getRuntime();
        // This estimates the memory the JVM can still obtain. For example, max 1024 MB minus total
        // 600 MB plus free 20 MB gives 444 MB, above the 32 MB limit (33,554,432 bytes).
        if (rt.maxMemory() - rt.totalMemory() + rt.freeMemory() < MIN_FREE_MEMORY) {
            log.warn("Request refused: " + Utils.MB());
            throw new ServiceException(ErrorEnum.ERR_RESOURCES_EXHAUSTED);
        }
    }

    /**
     * @return the first value of the header (names ignore case), or null
     */
    public static String getHeaderValue(Headers headers, String name) {
        return headers.getFirst(name);
    }

    @Override
    public void handle(HttpExchange htx) {
        ServiceRequest request = new ServiceRequest();
        // Wrapped so that attributes set by filters and handlers stay with this request.
        request.htx = new OwnAttributesExchange(htx);
        request.ip = htx.getRemoteAddress().getAddress().getHostAddress();
        ServiceResponse response = null;
        // Stays true only if a filter answered or send completed; postHandle relies on it.
        boolean sent = false;
        try {
            try {
                request.params = readParams(htx);
                // The path must match a mapping exactly, otherwise the result is null. An explicit
                // cmd parameter overrides it in the next line, and cmd may end up null.
                String mappedCmd = handlerProxy.getCmdMapping().get(htx.getRequestURI().getPath());
                request.cmd = request.params.getProperty("cmd", mappedCmd);
                log.debug("Request cmd=" + request.cmd + " from " + request.ip);
                for (ServiceFilter filter : filters) {
                    // The first filter that returns true stops the remaining filters and dispatch;
                    // response stays null, so nothing is sent below.
                    sent = filter.preHandle(request);
                    if (sent) {
                        break;
                    }
                }
                if (!sent) {
                    response = dispatch(request);
                }
            } catch (ServiceException se) {
                response = answer(se.getErrorEnum().getHttpCode(), se.getMessage());
            } catch (Exception e) {
                log.error(e);
                // IOExceptions from readParams also land here and become a 500 whose body is the
                // exception's toString.
                response = answer(500, String.valueOf(e));
            }
            // Null only when a filter answered the request itself.
            if (response != null) {
                send(htx, response);
                sent = true;
            }
        } catch (IOException e) {
            log.warn("Response to " + request.ip + " not sent: " + e);
        } finally {
            // Runs for every request. After a failed send, response is non-null while sent is
            // false.
            for (ServiceFilter filter : filters) {
                filter.postHandle(request, response, sent);
            }
            htx.close();
        }
    }

    private ServiceResponse dispatch(ServiceRequest request) throws Exception {
        for (ServiceHandler handler : handlers) {
            ServiceResponse response = handler.handle(request.cmd, config, graph, request.params, this);
            if (response != null) {
                return response;
            }
        }
        ServiceResponse response = handlerProxy.invokeHandler(request);
        if (null == response) {
            // Reached when neither a built-in handler nor the proxy answered; the message carries
            // the cmd, which may be null.
            throw new ServiceException(ErrorEnum.ERR_COMMAND_NOT_FOUND, request.cmd);
        }
        return response;
    }

    private static ServiceResponse answer(int httpCode, String message) {
        return new ServiceResponse(httpCode, TEXT, message.getBytes(Utils.UTF8));
    }

    private static void send(HttpExchange htx, ServiceResponse response) throws IOException {
        htx.getResponseHeaders().set("Content-Type", response.contentType);
        // Length -1 tells HttpServer there is no body; otherwise a fixed Content-Length is sent,
        // e.g. 12 for a 12-byte body.
        htx.sendResponseHeaders(response.httpCode, response.body.length == 0 ? -1 : response.body.length);
        // Closing the body stream finishes the response. Writing an empty array after -1 writes
        // nothing.
        try (OutputStream os = htx.getResponseBody()) {
            os.write(response.body);
        }
    }

    /** The parameters of the query and of a form body (application/x-www-form-urlencoded). */
    private static Properties readParams(HttpExchange htx) throws IOException {
        Properties params = new Properties();
        // The raw query is split before decoding, so an encoded & or = inside a value does not
        // split the pair.
        addParams(params, htx.getRequestURI().getRawQuery());
        String contentType = getHeaderValue(htx.getRequestHeaders(), "Content-Type");
        // startsWith accepts a suffix such as a charset, but the body is always decoded as UTF-8.
        if (contentType != null && contentType.startsWith("application/x-www-form-urlencoded")) {
            // Added after the query, so a form key replaces the query value of the same key.
            addParams(params, new String(htx.getRequestBody().readAllBytes(), Utils.UTF8));
        }
        return params;
    }

    private static void addParams(Properties params, String query) {
        if (null == query) {
            return;
        }
        // For example, "a=1&b&=x&a=2" yields a=2 (the later pair wins) and b="", and "=x" is
        // skipped for its empty key.
        for (String pair : query.split("&")) {
            int i = pair.indexOf('=');
            String key = i < 0 ? pair : pair.substring(0, i);
            if (!key.isEmpty()) {
                // URLDecoder also turns '+' into a space, as form encoding requires.
                params.setProperty(URLDecoder.decode(key, Utils.UTF8),
                        i < 0 ? "" : URLDecoder.decode(pair.substring(i + 1), Utils.UTF8));
            }
        }
    }

    /**
     * The exchange as the filters and handlers see it, with attributes of its own: the JDK's
     * exchange keeps them in the map of its HttpContext, which all requests on "/" share.
     */
    private static class OwnAttributesExchange extends HttpExchange {

        private final HttpExchange htx;
        private final Map<String, Object> attributes = new HashMap<>();

        OwnAttributesExchange(HttpExchange htx) {
            this.htx = htx;
        }

        @Override
        public Object getAttribute(String name) {
            // No fallback to the wrapped exchange, so attributes of the shared context are never
            // visible here.
            return attributes.get(name);
        }

        @Override
        public void setAttribute(String name, Object value) {
            attributes.put(name, value);
        }

        @Override
        public Headers getRequestHeaders() {
            return htx.getRequestHeaders();
        }

        @Override
        public Headers getResponseHeaders() {
            return htx.getResponseHeaders();
        }

        @Override
        public URI getRequestURI() {
            return htx.getRequestURI();
        }

        @Override
        public String getRequestMethod() {
            return htx.getRequestMethod();
        }

        @Override
        public HttpContext getHttpContext() {
            // Still the shared context: only getAttribute and setAttribute are isolated, not the
            // context's own attribute map.
            return htx.getHttpContext();
        }

        @Override
        public void close() {
            htx.close();
        }

        @Override
        public InputStream getRequestBody() {
            return htx.getRequestBody();
        }

        @Override
        public OutputStream getResponseBody() {
            return htx.getResponseBody();
        }

        @Override
        public void sendResponseHeaders(int rCode, long responseLength) throws IOException {
            htx.sendResponseHeaders(rCode, responseLength);
        }

        @Override
        public InetSocketAddress getRemoteAddress() {
            return htx.getRemoteAddress();
        }

        @Override
        public int getResponseCode() {
            return htx.getResponseCode();
        }

        @Override
        public InetSocketAddress getLocalAddress() {
            return htx.getLocalAddress();
        }

        @Override
        public String getProtocol() {
            return htx.getProtocol();
        }

        @Override
        public void setStreams(InputStream i, OutputStream o) {
            htx.setStreams(i, o);
        }

        @Override
        public HttpPrincipal getPrincipal() {
            return htx.getPrincipal();
        }
    }
}
