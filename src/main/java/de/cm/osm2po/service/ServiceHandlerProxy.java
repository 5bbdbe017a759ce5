/*
 * Discovers handler methods on a class by reflection and dispatches requests to them by command
 * name. registerHandlerClass creates one instance per class through the public constructor that
 * can take the most of config, graph, log and service. It records each eligible method under its
 * command in handlerMethodMap and records any path mappings in cmdMappingMap. invokeHandler looks
 * the command up, checks the HTTP verb and the optional resource guard, and calls the method
 * either with the whole ServiceRequest or with arguments injected by parameter type. Both maps are
 * plain HashMaps that registration fills and shutDown empties.
 */
package de.cm.osm2po.service;

import com.sun.net.httpserver.HttpExchange;

import de.cm.osm2po.Config;
import de.cm.osm2po.annotations.HandlerMethod;
import de.cm.osm2po.logging.Log;
import de.cm.osm2po.routing.Graph;
import de.cm.osm2po.service.errors.ErrorEnum;
import de.cm.osm2po.service.errors.ServiceException;

import java.lang.reflect.Constructor;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.lang.reflect.Modifier;
import java.util.HashMap;
import java.util.Map;
import java.util.Properties;

public class ServiceHandlerProxy {

    /**
     * A HandlerMethodProxy represents a public handler method returning a
     * ServiceResponse. It can determine if it's called using
     * 'perfect match' or is heavy or handles a HttpMethod (GET,POST..).
     */
    private static class HandlerMethodProxy {

        private final Object instance;
        private final Method method;
        /**
         * Compared case-insensitively against the request verb; it is GET unless a HandlerMethod
         * annotation sets it.
         */
        private final String httpMethod;
        /**
         * Heavy handlers call service.checkResources() before each invocation.
         */
        private final boolean heavy;
        /**
         * When true the method takes exactly one ServiceRequest and is invoked with it directly,
         * skipping the per-parameter injection loop.
         */
        private final boolean perfectMatch;

        private HandlerMethodProxy(final Object instance, final Method method, final String httpMethod, final boolean heavy, final boolean perfectMatch) {
            this.instance = instance;
            this.method = method;
            this.httpMethod = httpMethod;
            this.heavy = heavy;
            this.perfectMatch = perfectMatch;
        }
    }

    private final Osm2poService service;
    private final Config config;
    private final Graph graph;
    private final Log log;
    /**
     * Command name to handler; a later registration of the same command replaces the earlier one.
     */
    private Map<String, HandlerMethodProxy> handlerMethodMap;
    /**
     * Path mapping (always starting with '/') to command name, filled only from HandlerMethod
     * annotations.
     */
    private Map<String, String> cmdMappingMap;

    public ServiceHandlerProxy(Osm2poService service, Config config, Graph graph) {
        this.service = service;
        this.config = config;
        this.graph = graph;
        this.log = config.getLog();
        handlerMethodMap = new HashMap<>();
        cmdMappingMap = new HashMap<>();
    }

    /**
     * After this, invokeHandler returns null for every command because the lookup map is empty.
     */
    public final void shutDown() {
        cmdMappingMap.clear();
        handlerMethodMap.clear();
    }

    public final Map<String, String> getCmdMapping() {
        // Hands out the internal map itself, not a copy, so later registrations and shutDown are
        // visible to the caller.
        return cmdMappingMap;
    }

    /**
     * Returns true only when at least one method of the class was registered; a class whose
     * methods are all skipped is still instantiated, and an exception from its constructor
     * propagates to the caller.
     */
    public final boolean registerHandlerClass(final Class<?> clazz) throws Exception {

        boolean registered = false;

        // Check for the public Constructor
        // which provides the max number of dependencies
        Constructor<?> constructor = null;
        Object[] constructorParams = null;
        // Starts at -1 so that even a public no-argument constructor (score 0) is chosen;
        // constructor stays null only when the class has no public constructor.
        int nMaxAssignableParams = -1;
        for (Constructor<?> ctor : clazz.getConstructors()) {
            Class<?>[] clazzes = ctor.getParameterTypes();
            Object[] params = new Object[clazzes.length];
            int nAssignableParams = 0;
            // Each parameter counts as one and is uncounted again if no known dependency fits,
            // e.g. (Config, Graph, String) scores 2 and receives {config, graph, null}.
            for (int i = 0; i < clazzes.length; i++) {
                ++nAssignableParams;
                if (Config.class.isAssignableFrom(clazzes[i])) {
                    params[i] = config;
                } else if (Graph.class.isAssignableFrom(clazzes[i])) {
                    params[i] = graph;
                } else if (Log.class.isAssignableFrom(clazzes[i])) {
                    params[i] = log;
                } else if (Osm2poService.class.isAssignableFrom(clazzes[i])) {
                    params[i] = service;
                } else {
                    params[i] = null;
                    --nAssignableParams;
                }
            }
            // Strictly greater, so on a tie the constructor met first in getConstructors() order
            // wins.
            if (nAssignableParams > nMaxAssignableParams) {
                nMaxAssignableParams = nAssignableParams;
                constructor = ctor;
                constructorParams = params;
            }
        }
        if (null == constructor) {
            log.error("No public constructor found in " + clazz.getName());
            return false;
        }
        final Object instance = constructor.newInstance(constructorParams);

        // Parse the methods.
        String cmd, httpMethod;
        boolean heavy, perfectMatch;

        // getDeclaredMethods covers only methods declared by this class itself, not inherited
        // ones.
        for (Method method : clazz.getDeclaredMethods()) {

            // Skip all methods with returntype != ServiceResponse
            if (!ServiceResponse.class.isAssignableFrom(method.getReturnType())) {
                continue;
            }
            int modifiers = method.getModifiers();

            // Skip all methods which are 'static' or not 'public'
            if (Modifier.STATIC == (Modifier.STATIC & modifiers)
                    || (0 == (Modifier.PUBLIC & modifiers))) {
                continue;
            }

            // The method is a perfect match, if the only expected parameter
            // is of Type ServiceRequest.
            // perfectMatch=true means we cannot inject "cmd", "params"
            // and skip all these extra reflection steps.
            cmd = method.getName();
            httpMethod = "GET";
            heavy = false;
            perfectMatch = false;

            Class<?>[] clazzes = method.getParameterTypes();
            if (clazzes.length == 1 && ServiceRequest.class.isAssignableFrom(clazzes[0])) {
                perfectMatch = true;
            }

            HandlerMethod handlerMethod = method.getAnnotation(HandlerMethod.class);
            if (handlerMethod != null) {
                if (handlerMethod.ignore()) {
                    continue;
                }
                // An empty cmd in the annotation keeps the Java method name as the command.
                if (!"".equals(handlerMethod.cmd())) {
                    cmd = handlerMethod.cmd();
                }
                heavy = handlerMethod.heavy();
                httpMethod = handlerMethod.method();
                for (String mapping : handlerMethod.mapping()) {
                    // Mappings are normalised to start with '/', e.g. "route" becomes "/route"; a
                    // mapping seen again is pointed at the newest command.
                    if (!mapping.startsWith("/")) {
                        mapping = '/' + mapping;
                    }
                    cmdMappingMap.put(mapping, cmd);
                }
            }

            // The warning only logs; the put below still replaces the previous handler.
            if (handlerMethodMap.containsKey(cmd)) {
                log.warn("Overwriting Handler for '" + cmd + "' with " + clazz.getSimpleName() + "." + method.getName() + "()");
            }
            HandlerMethodProxy proxy = new HandlerMethodProxy(instance, method, httpMethod, heavy, perfectMatch);
            handlerMethodMap.put(cmd, proxy);
            registered = true;
        }
        return registered;
    }

    /**
     * Calls a specific instance method. Using some rules to properly inject /
     * call this instance method. Since the registered instance methods may
     * throw exceptions itself we have to wrap all Method.invoke() to forward
     * such exceptions upwards. See: Throwable.getCause().
     */
    public final ServiceResponse invokeHandler(final ServiceRequest serviceRequest) throws Exception {
        try {
            // An unknown command yields null rather than an error, leaving the caller to decide
            // how to respond.
            HandlerMethodProxy proxy = handlerMethodMap.get(serviceRequest.cmd);
            if (proxy == null) {
                return null;
            }
            final String requestMethod = serviceRequest.htx.getRequestMethod();
            // The verb is checked before the resource guard, so a POST to a GET handler is
            // rejected without calling checkResources.
            if (!requestMethod.equalsIgnoreCase(proxy.httpMethod)) {
                throw new ServiceException(ErrorEnum.ERR_HTTP_METHOD_NOT_ALLLOWED, requestMethod);
            }
            if (proxy.heavy) {
                service.checkResources();
            }
            if (proxy.perfectMatch) {
                return (ServiceResponse) proxy.method.invoke(proxy.instance, serviceRequest);
            }

            Class<?>[] clazzes = proxy.method.getParameterTypes();
            Object[] params = new Object[clazzes.length];
            // Arguments are filled by declared type: every String parameter gets the command,
            // every Properties the request parameters, every HttpExchange the exchange, and any
            // other type receives null.
            for (int i = 0; i < clazzes.length; i++) {
                if (String.class.isAssignableFrom(clazzes[i])) {
                    params[i] = serviceRequest.cmd;
                } else if (Properties.class.isAssignableFrom(clazzes[i])) {
                    params[i] = serviceRequest.params;
                } else if (HttpExchange.class.isAssignableFrom(clazzes[i])) {
                    params[i] = serviceRequest.htx;
                } else {
                    params[i] = null;
                }
            }
            return (ServiceResponse) proxy.method.invoke(proxy.instance, params);

        } catch (InvocationTargetException ite) {
            // An Error cause is not rethrown as such; it is logged as fatal and the
            // InvocationTargetException itself is thrown instead.
            if (ite.getCause() instanceof Exception) {
                throw (Exception) ite.getCause();
            } else {
                log.fatal(ite);
                throw ite;
            }
        }
    }

    @Override
    public String toString() {
        // Stays null while no handler is registered; each handler adds a line "cmd :
        // Class.method()", and mappings follow under a "Mappings:" header.
        String s = null;

        for (Map.Entry<String, HandlerMethodProxy> e : handlerMethodMap.entrySet()) {
            if (null == s) {
                s = "";
            } else {
                s += '\n';
            }
            String className = e.getValue().instance.getClass().getName();
            String methodName = e.getValue().method.getName();
            s += (e.getKey() + " : " + className + "." + methodName + "()");
        }
        if (!cmdMappingMap.isEmpty()) {
            s += "\nMappings:";
            for (Map.Entry<String, String> e : cmdMappingMap.entrySet()) {
                s += ('\n' + e.getKey() + " : " + e.getValue());
            }
        }
        return s;
    }
}
