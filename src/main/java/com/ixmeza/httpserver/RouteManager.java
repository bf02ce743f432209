/*
 * Handles each HTTP exchange it receives. A path that MaryServer.isPathResource maps to a content
 * type is served as a file from the working directory. Anything else is parsed into query values
 * and a body string and passed to one of three abstract hooks, chosen by the Content-type header.
 * The returned Response then supplies the headers, status, length and UTF-8 body that are written
 * back.
 */
package com.ixmeza.httpserver;

import com.sun.net.httpserver.Headers;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;

import java.io.BufferedInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.net.URI;
import java.nio.charset.StandardCharsets;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.LinkedHashMap;
import java.util.Map;

public abstract class RouteManager implements HttpHandler {

    /**
     * Each hook must return a non-null Response, since handle calls its getters at once.
     */
    public abstract Response formUrlencoded(String method, String path, Map<String, String> dataForm, Map<String, String> dataQuery);
    public abstract Response applicationJson(String method, String path, String bodyParams, Map<String, String> dataQuery);
    public abstract Response noContentType(String method, String path, Map<String, String> dataQuery);

    @Override
    public void handle(HttpExchange httpExchange) throws IOException {
        String method = httpExchange.getRequestMethod();
        System.out.println("method: " + method);

        Headers headers = httpExchange.getRequestHeaders();
        String contentType = headers.containsKey("Content-type") ? headers.getFirst("Content-type") : "";
        System.out.println("contentType: " + contentType);

        URI uri = httpExchange.getRequestURI();
        String path = uri.getPath();
        String query = uri.getRawQuery();
        System.out.println("path: " + path);
        System.out.println("query: " + query);


        // view public files
        String resourceType = MaryServer.isPathResource(path);
        if (!resourceType.isEmpty()) {
            httpExchange.getResponseHeaders().set("Content-type", resourceType);

            // The icon type is always served from ./favicon.ico whatever the path; other resources
            // map the URL path onto the working directory, so "/css/a.css" reads "./css/a.css".
            String pathReal = resourceType.equals("image/x-icon") ? "./favicon.ico" : "." + path;
            Path basePath = Paths.get(".").toAbsolutePath().normalize();
            Path filePath = Paths.get(pathReal).toAbsolutePath().normalize();
            // Normalized paths outside the working directory, e.g. "/../x.css", and files that do
            // not exist get a 404 with no body (-1).
            if (!filePath.startsWith(basePath) || !filePath.toFile().isFile()) {
                httpExchange.sendResponseHeaders(404, -1);
                httpExchange.close();
                return;
            }
            File file = filePath.toFile();
            // The file is loaded into one array sized by its length, and that same length is sent
            // as the body size.
            byte[] bytearray = new byte[(int) file.length()];
            try (FileInputStream fis = new FileInputStream(file)) {
                BufferedInputStream bis = new BufferedInputStream(fis);
                bis.read(bytearray, 0, bytearray.length);
            }

            httpExchange.sendResponseHeaders(200, file.length());

            OutputStream os = httpExchange.getResponseBody();
            os.write(bytearray, 0, bytearray.length);
            os.close();
        } else {

            Map<String, String> dataQuery = new LinkedHashMap<>();
            // If queryParams throws, dataQuery stays the empty map made above, so a bad query
            // never aborts the request.
            try {
                dataQuery = MaryServer.queryParams(query);
            } catch (Exception e) {
            }


            String bodyParams = MaryServer.bodyParams(httpExchange.getRequestBody());

            Response response;

            // Matching is exact, so "application/json; charset=utf-8" falls through to
            // noContentType.
            if (contentType.equals("application/x-www-form-urlencoded")) {
                Map<String, String> dataForm = new LinkedHashMap<>();
                try {
                    dataForm = MaryServer.queryParams(bodyParams);
                } catch (Exception e) {
                }

                response = formUrlencoded(method, path, dataForm, dataQuery);
            } else if (contentType.equals("application/json")) {
                response = applicationJson(method, path, bodyParams, dataQuery);
            } else {
                response = noContentType(method, path, dataQuery);
            }

            System.out.println(response.getContentType());
            System.out.println(response.getData());

            // Headers must be set before sendResponseHeaders sends them.
            if (response.realiceRedirect()) {
                httpExchange.getResponseHeaders().set("Location", response.getRedirect());
            }

            httpExchange.getResponseHeaders().set("Content-type", response.getContentType());

            // A statusParam of 0 sends the body chunked; a positive value must equal the UTF-8
            // byte count written below, as setResponseHTML computes.
            httpExchange.sendResponseHeaders(response.getStatus(), response.getStatusParam());

            OutputStream os = httpExchange.getResponseBody();
            os.write(response.getData().getBytes(StandardCharsets.UTF_8));
            os.flush();
            os.close();

        }
    }
}
