/*
 * Static helpers for request handling: detecting a public file by extension and mapping it to a
 * content type, decoding a URL-encoded query or form string into an ordered map, and reading a
 * request body as UTF-8 text. The methods share no state and can be called in any order.
 */
package com.ixmeza.httpserver;

import java.io.IOException;
import java.io.InputStream;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.util.LinkedHashMap;
import java.util.Map;

public class MaryServer {

    private static final Map<String, String> RESOURCE_TYPES = Map.of(
            ".css", "text/css",
            ".js", "text/javascript",
            ".png", "image/png",
            ".jpg", "image/jpeg",
            ".jpeg", "image/jpeg",
            ".gif", "image/gif",
            ".svg", "image/svg+xml",
            ".ico", "image/x-icon");

    /**
     * Content type of a public file, by the extension of path, or "" when path is not one.
     */
    public static String isPathResource(String path) {
        int dot = path.lastIndexOf('.');
        // A dot before the last slash belongs to a directory, so "/v1.2/users" is not a file while
        // "/style.css" maps to "text/css".
        if (dot < path.lastIndexOf('/')) {
            return "";
        }
        // Keys match exactly, so ".CSS" or an unlisted extension gives "".
        return RESOURCE_TYPES.getOrDefault(path.substring(dot), "");
    }

    /**
     * Parses "a=1&b=x+y%21" into {a=1, b=x y!}, in order, decoding names and values as UTF-8.
     */
    public static Map<String, String> queryParams(String query) {
        Map<String, String> params = new LinkedHashMap<>();
        // Splitting before decoding keeps an encoded "%26" inside its value; empty pairs from "&&"
        // or an empty query are skipped.
        for (String pair : query.split("&")) {
            if (pair.isEmpty()) {
                continue;
            }
            String[] nameValue = pair.split("=", 2);
            String value = nameValue.length > 1 ? nameValue[1] : "";
            // A repeated name keeps its last value; "+" decodes to a space.
            params.put(URLDecoder.decode(nameValue[0], StandardCharsets.UTF_8),
                    URLDecoder.decode(value, StandardCharsets.UTF_8));
        }
        return params;
    }

    /**
     * The whole request body as UTF-8 text, "" when it is empty.
     */
    public static String bodyParams(InputStream body) throws IOException {
        // Reads to end of stream and leaves closing it to the caller.
        return new String(body.readAllBytes(), StandardCharsets.UTF_8);
    }
}
