/*
 * Converts a grid OSM file with Main (cmd=tjsg) once for the class, starts an Osm2poService on a
 * free port with an extra TestHandler, and sends it requests over HTTP. The tests cover routes
 * between ids and points, the fx, fh and ft commands, the status and text of each error, a user
 * handler reached by mapping or cmd, and a second service behind a RateLimitFilter. workDir,
 * service and port are static, set in convertAndStart and shared by every test; stop ends the
 * service afterwards.
 */
package de.cm.osm2po.service;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import de.cm.osm2po.Config;
import de.cm.osm2po.Main;
import de.cm.osm2po.annotations.HandlerMethod;

import java.io.File;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.ServerSocket;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.Properties;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.ClassRule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

public class Osm2poServiceTest {

    /**
     * A ClassRule keeps the folder, and the graph converted into it, alive for the whole class
     * rather than one test.
     */
    @ClassRule
    public static TemporaryFolder tmp = new TemporaryFolder();

    private static File workDir;
    private static Osm2poService service;
    private static int port;

    /** A user's handler: hello by its mapping /hello, echo by POST only. */
    public static class TestHandler {

        /**
         * The asserts reach this method both as the path /hello and as cmd=hello.
         */
        @HandlerMethod(cmd = "hello", mapping = "hello")
        public ServiceResponse sayHello(Properties params) {
            return new ServiceResponse(200, "text/plain", ("hello " + params.getProperty("name")).getBytes());
        }

        /**
         * The asserts reach this as cmd=echo; a GET to it is answered with 405.
         */
        @HandlerMethod(method = "POST")
        public ServiceResponse echo(ServiceRequest request) {
            // Form fields from a POST body arrive in request.params decoded, so a+b comes out as
            // "a b".
            return new ServiceResponse(200, "text/plain", request.params.getProperty("text").getBytes());
        }
    }

    @BeforeClass
    public static void convertAndStart() throws Exception {
        workDir = tmp.newFolder();
        // prefix t and workDir must match what start passes, since the service loads the graph
        // written here.
        Main.main(new String[] {"cmd=tjsg", "prefix=t", "workDir=" + workDir,
                "config=" + new File("osm2po.config").getAbsolutePath(),
                Osm2poServiceTest.class.getResource("/de/cm/osm2po/grid.osm").getPath()});
        port = freePort();
        service = start(port);
    }

    @AfterClass
    public static void stop() {
        service.stop();
    }

    /**
     * more is handed to Config as a second array beside the base settings. Handler slot 0 adds
     * TestHandler.
     */
    private static Osm2poService start(int port, String... more) {
        Osm2poService service = new Osm2poService();
        service.startService(new Config(new String[] {"prefix=t", "workDir=" + workDir, "service.port=" + port,
                "service.handler.0.class=" + TestHandler.class.getName()}, more));
        return service;
    }

    private static int freePort() throws Exception {
        // Port 0 makes the OS pick a free port. The socket closes on return so the service can
        // bind that port.
        try (ServerSocket socket = new ServerSocket(0)) {
            return socket.getLocalPort();
        }
    }

    /** @return status and body, e.g. "200 text" */
    private static String call(int port, String pathQuery, String apiKey, String form) throws Exception {
        // A non-null apiKey goes into the x-api-key header. A non-null form turns the request into
        // a POST with a URL-encoded body.
        HttpURLConnection c = (HttpURLConnection) new URL("http://localhost:" + port + pathQuery).openConnection();
        if (apiKey != null) {
            c.setRequestProperty("x-api-key", apiKey);
        }
        if (form != null) {
            c.setDoOutput(true);
            c.setRequestProperty("Content-Type", "application/x-www-form-urlencoded");
            c.getOutputStream().write(form.getBytes(StandardCharsets.UTF_8));
        }
        int code = c.getResponseCode();
        // At status 400 and above the body comes from the error stream. That can be null, leaving
        // just the code and a space.
        InputStream in = code < 400 ? c.getInputStream() : c.getErrorStream();
        return code + " " + (null == in ? "" : new String(in.readAllBytes(), StandardCharsets.UTF_8));
    }

    private static String get(String pathQuery) throws Exception {
        return call(port, pathQuery, null, null);
    }

    @Test
    public void routesBetweenVertexIdsAsCsv() throws Exception {
        // Only a 200 and a non-trivial body are checked, not the route itself.
        String answer = get("/?cmd=fr&source=1&target=6");
        assertTrue(answer, answer.startsWith("200 ") && answer.length() > 10);
    }

    @Test
    public void routesBetweenPointsAsGeoJson() throws Exception {
        // Source and target given as coordinates instead of vertex ids.
        String answer = get("/?cmd=fr&source=53.5501,10.0001&target=53.5599,10.0199&format=geojson");
        assertTrue(answer, answer.startsWith("200 ") && answer.contains("FeatureCollection"));
    }

    @Test
    public void answersVisitedVerticesHullAndTsp() throws Exception {
        String visited = get("/?cmd=fx&source=1&maxCost=0.05");
        assertTrue(visited, visited.startsWith("200 "));
        String hull = get("/?cmd=fh&source=1&maxCost=0.05&format=geojson");
        assertTrue(hull, hull.startsWith("200 ") && hull.contains("Polygon"));
        // The tsp list starts and ends at 1.
        String tour = get("/?cmd=ft&tsp=1,3,6,5,1");
        assertTrue(tour, tour.startsWith("200 "));
    }

    @Test
    public void answersErrorsWithTheirStatus() throws Exception {
        // Each error returns its status with its message as the whole body. The cases are equal
        // endpoints, a maxCost too small to reach, an unknown router id, a GET to the POST-only
        // echo, an unknown cmd, and a solver class that is not a solver.
        assertEquals("400 Source and target are equal", get("/?cmd=fr&source=2&target=2"));
        assertEquals("404 Route not found", get("/?cmd=fr&source=1&target=6&maxCost=0.00001"));
        assertEquals("400 Router 9 not found", get("/?cmd=fr&source=1&target=6&routerId=9"));
        assertEquals("405 HTTP method GET not allowed", get("/?cmd=echo&text=x"));
        assertEquals("404 Command 'nope' not found", get("/nope?cmd=nope"));
        assertEquals("400 Invalid parameter tsp.solver.class='java.lang.String'",
                get("/?cmd=ft&tsp=1,3,6&tsp.solver.class=java.lang.String"));
    }

    @Test
    public void userHandlerAnswersItsMappingAndCmd() throws Exception {
        assertEquals("200 hello Ann", get("/hello?name=Ann"));
        assertEquals("200 hello Bob", get("/?cmd=hello&name=Bob"));
        // A form body makes call send a POST, which echo accepts.
        assertEquals("200 a b", call(port, "/", null, "cmd=echo&text=a+b"));
    }

    @Test
    public void rateLimitFilterServesKnownKeysUpToTheirLimit() throws Exception {
        File keystore = tmp.newFile();
        // K1's first value, 2, is the call count the asserts allow: A and B pass and C is refused.
        Files.writeString(keystore.toPath(), "K1=2,3600,2099-12-31\n");
        int limitedPort = freePort();
        Osm2poService limited = start(limitedPort,
                "service.filter.0.class=de.cm.osm2po.service.filters.RateLimitFilter",
                "service.filter.0.keystore=" + keystore);
        try {
            Thread.sleep(500); // the keystore is read by the limiter's own thread
            assertEquals("200 hello A", call(limitedPort, "/hello?name=A", "K1", null));
            // a rejected request of another key refunds nothing to K1
            assertEquals("401 Unauthorized", call(limitedPort, "/hello?name=D", "K2", null));
            assertEquals("200 hello B", call(limitedPort, "/hello?name=B", "K1", null));
            // The third K1 call goes over its limit of 2.
            assertEquals("429 Rate limit exceeded", call(limitedPort, "/hello?name=C", "K1", null));
        } finally {
            // The second service has its own port and is stopped here so it does not outlive the
            // test.
            limited.stop();
        }
    }
}
