/*
 * Builds JSON from maps, lists, arrays and reflected objects, then parses it back. The tests also
 * check data-URL parsing and thread-safe date parsing. Route shows the reflection rules: public
 * fields and annotated methods appear, while private fields, excluded fields and non-nullable
 * nulls do not. A raw field is embedded as JSON instead of a quoted string. The date test runs
 * JsonParser from several threads at once and checks that JsonBuilder leaves the Calendar it
 * serializes unchanged.
 */
package de.cm.osm2po.misc;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import de.cm.osm2po.annotations.Reflectable;

import java.time.Instant;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Date;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.TimeZone;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;

import org.junit.Test;

public class JsonTest {

    public static class Route {
        public String name = "Main \"Street\"\n";
        public int[] ids = {1, 2};
        public Object none = null;
        private String hidden = "x";
        @Reflectable(name = "geom", raw = true)
        public String geometry = "{\"type\":\"Point\"}";
        @Reflectable(false)
        public String skipped = "y";
        @Reflectable(nullable = false)
        public String dropped = null;

        @Reflectable(name = "km")
        public double length() {
            return 1.5;
        }
    }

    @Test
    public void buildsAndParsesBack() {
        Map<String, Object> map = new LinkedHashMap<>();
        map.put("route", new Route());
        map.put("list", Arrays.asList("a", 2L, true));
        map.put("names", new String[] {"ä", null});

        String json = JsonBuilder.build(map);
        // int arrays are written with ", " between items, while lists are not. Quotes, newlines
        // and the non-ASCII "ä" are escaped.
        assertEquals("{\"route\":{\"name\":\"Main \\\"Street\\\"\\n\",\"ids\":[1, 2],\"none\":null,"
                + "\"geom\":{\"type\":\"Point\"},\"km\":1.5},\"list\":[\"a\",2,true],\"names\":[\"\\u00e4\",null]}", json);

        Map<?, ?> parsed = (Map<?, ?>) JsonParser.parse(json);
        Map<?, ?> route = (Map<?, ?>) parsed.get("route");
        assertEquals("Main \"Street\"\n", route.get("name"));
        // Parsed integers come back as Long, so the int array turns into a list of 1L and 2L.
        assertEquals(Arrays.asList(1L, 2L), route.get("ids"));
        assertEquals("Point", ((Map<?, ?>) route.get("geom")).get("type"));
        assertEquals(1.5, route.get("km"));
        assertEquals(Arrays.asList("a", 2L, true), parsed.get("list"));
        assertEquals("ä", ((List<?>) parsed.get("names")).get(0));
        // Builds a single value wrapped in an object under the given key.
        assertEquals("{\"n\":7}", JsonBuilder.build(7, "n").replace(" ", ""));
    }

    @Test
    public void parsesDataUrls() throws Exception {
        assertEquals("the data", DataUrlParser.parseDataUrl("data:text/plain;charset=UTF-8,the data").object);
        // Base64 data is decoded to a byte array, and mimeSubType holds the part after the slash.
        DataUrlParser.DataUrl bin = DataUrlParser.parseDataUrl("data:application/zip;base64,AQID");
        assertEquals("zip", bin.mimeSubType);
        assertArrayEquals(new byte[] {1, 2, 3}, (byte[]) bin.object);
        assertNull(DataUrlParser.parseDataUrl("http://example.org/x"));
        // A data URL without a comma, a non-data URL and null all give null.
        assertNull(DataUrlParser.parseDataUrl("data:text/plain"));
        assertNull(DataUrlParser.parseDataUrl(null));
        // Percent escapes are decoded as UTF-8, while the plus sign stays as it is.
        assertEquals("a b+ä", DataUrlParser.parseDataUrl("data:text/plain,a%20b+%C3%A4").object);
        assertEquals("hällo", DataUrlParser.parseDataUrl("data:text/plain;charset=UTF-8;base64,aMOkbGxv").object);
        assertEquals("svg+xml", DataUrlParser.parseDataUrl("data:image/svg+xml;base64,AQID").mimeSubType);
    }

    @Test
    public void datesInParallelAndCalendarsUnchanged() throws Exception {
        ExecutorService pool = Executors.newFixedThreadPool(4);
        List<String> texts = new ArrayList<>();
        List<Future<Object>> dates = new ArrayList<>();
        for (int i = 0; i < 1000; i++) {
            // Builds distinct ISO instants from i. For example, i = 123 gives 2023-07-13T13:30:00Z
            // (year 23, month 1 + 6, day and hour 1 + 3, minute 3 × 10).
            String text = String.format("20%02d-0%d-1%dT1%d:%d0:00Z", i % 100, 1 + i % 9, i % 10, i % 10, i % 6);
            texts.add(text);
            // Four threads parse the strings at the same time, and each result is compared with
            // Instant.parse of the same text.
            dates.add(pool.submit(() -> JsonParser.parse('"' + text + '"')));
        }
        for (int i = 0; i < texts.size(); i++) {
            assertEquals(Date.from(Instant.parse(texts.get(i))), dates.get(i).get());
        }
        pool.shutdown();

        TimeZone zone = TimeZone.getDefault();
        // Sets a default zone other than UTC. The finally block restores the original zone so
        // later tests are not affected.
        TimeZone.setDefault(TimeZone.getTimeZone("Europe/Berlin"));
        try {
            Calendar cal = Calendar.getInstance();
            long time = cal.getTimeInMillis();
            JsonBuilder.build(cal);
            assertEquals(time, cal.getTimeInMillis());
        } finally {
            TimeZone.setDefault(zone);
        }
    }
}
