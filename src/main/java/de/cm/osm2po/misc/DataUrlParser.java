/*
 * Turns a data URL string into a DataUrl holding its media type and decoded content. parseDataUrl
 * splits the string at the first comma and matches the part before it against a pattern. It then
 * passes the captured parts and the payload to the DataUrl constructor, which does the decoding.
 */
package de.cm.osm2po.misc;

import java.net.URLDecoder;
import java.nio.charset.Charset;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Parser for Data-URL like {@code data:text/plain;charset=UTF-8,the%20data}
 */
public class DataUrlParser {


    private DataUrlParser() {
    }


    public static final class DataUrl {

        public final String mimeType;
        public final String mimeSubType;
        public final Object object;


        public DataUrl(String mimeType, String mimeSubType, String charset, String encoding, String payload) {
            this.mimeType = mimeType;
            this.mimeSubType = mimeSubType;
            // A text payload becomes a String. Base64 bytes are read with the given charset, or
            // Utils.UTF8 when none is given. Otherwise the payload is URL-decoded after '+' is
            // turned into %2B, so a plus stays a plus and does not become a space. Any other type
            // must be base64 and yields the decoded bytes; without that encoding a
            // RuntimeException is thrown.
            if ("text".equalsIgnoreCase(mimeType)) {
                Charset ch = null == charset ? Utils.UTF8 : Charset.forName(charset);
                object = "base64".equalsIgnoreCase(encoding) ? new String(Base64.decode(payload), ch)
                        : URLDecoder.decode(payload.replace("+", "%2B"), ch);
            } else if ("base64".equalsIgnoreCase(encoding)) {
                object = Base64.decode(payload);
            } else {
                throw new RuntimeException("Unsupported DataUrl-Encoding " + encoding);
            }
        }
    }

    public static DataUrl parseDataUrl(String dataUrl) throws Exception {
        if (null == dataUrl) return null;
        if (!dataUrl.startsWith("data:")) return null;
        int commaIndex = dataUrl.indexOf(',');
        if (commaIndex == -1) {
            return null;
        }

        String meta = dataUrl.substring(0, commaIndex);
        String payload = dataUrl.substring(commaIndex + 1);

        // The groups are type, subtype, optional charset and optional encoding, in that order. For
        // example "data:text/plain;charset=UTF-8,the%20data" gives text, plain, UTF-8, no encoding
        // and the payload "the data".
        String regex = "^data:(\\w+)/([\\w.+\\-]+)(?:;charset=([a-zA-Z_0-9\\-]+))?(?:;(\\w+))?$";
        Pattern pattern = Pattern.compile(regex);
        Matcher matcher = pattern.matcher(meta);
        if (!matcher.matches()) return null;

        return new DataUrl(matcher.group(1), matcher.group(2), matcher.group(3), matcher.group(4), payload);
    }
}
