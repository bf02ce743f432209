/*
 * Starts a real HttpServer on a loopback ephemeral port with a Recorder subclass of RouteManager
 * as its only handler, then sends requests through java.net.http and checks which override ran,
 * the decoded arguments it received, and the status, headers and body that came back. The Recorder
 * is shared by all tests: each test may set the Response it returns before sending, and reset puts
 * back an empty one before every test. A last test drives PathManager directly to check its
 * aliases and parameters.
 */
package com.ixmeza.httpserver;

import com.sun.net.httpserver.HttpServer;
import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import java.io.File;
import java.net.InetSocketAddress;
import java.net.URI;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Map;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotEquals;

class RouteManagerTest {

    /**
     * Each override stores its arguments and a tag naming itself, then returns whatever response
     * the test set, so assertions after a send read the last request.
     */
    static class Recorder extends RouteManager {
        String call, method, path, body;
        Map<String, String> dataForm, dataQuery;
        Response response;

        @Override
        public Response formUrlencoded(String method, String path, Map<String, String> dataForm, Map<String, String> dataQuery) {
            this.dataForm = dataForm;
            return record("form", method, path, dataQuery);
        }

        @Override
        public Response applicationJson(String method, String path, String bodyParams, Map<String, String> dataQuery) {
            this.body = bodyParams;
            return record("json", method, path, dataQuery);
        }

        @Override
        public Response noContentType(String method, String path, Map<String, String> dataQuery) {
            return record("none", method, path, dataQuery);
        }

        /**
         * Only the override that ran refreshes dataForm or body, so those fields may still hold
         * values from an earlier request; tests read just the field of the call they expect.
         */
        private Response record(String call, String method, String path, Map<String, String> dataQuery) {
            this.call = call;
            this.method = method;
            this.path = path;
            this.dataQuery = dataQuery;
            return response;
        }
    }

    static HttpServer server;
    static final Recorder recorder = new Recorder();
    /**
     * Pins HTTP/1.1 instead of the client's HTTP/2 default, keeping requests plain for the server.
     */
    static final HttpClient client = HttpClient.newBuilder().version(HttpClient.Version.HTTP_1_1).build();

    @BeforeAll
    static void start() throws Exception {
        // Port 0 lets the system choose a free port; send reads the real one from getAddress.
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/", recorder);
        server.start();
    }

    @AfterAll
    static void stop() {
        server.stop(0);
    }

    @BeforeEach
    void reset() {
        // Without this a response set by one test would leak into the next.
        recorder.response = new Response();
    }

    static HttpResponse<byte[]> send(String method, String target, String contentType, String body) throws Exception {
        HttpRequest.Builder request = HttpRequest.newBuilder(
                URI.create("http://127.0.0.1:" + server.getAddress().getPort() + target));
        // Omitting the header when contentType is null is what routes a request to noContentType.
        if (contentType != null) {
            request.header("Content-Type", contentType);
        }
        request.method(method, body == null ? HttpRequest.BodyPublishers.noBody() : HttpRequest.BodyPublishers.ofString(body));
        return client.send(request.build(), HttpResponse.BodyHandlers.ofByteArray());
    }

    @Test
    void servesPublicFilesFromTheWorkingDirectoryOnly() throws Exception {
        byte[] css = "body { color: red; }\n".getBytes(StandardCharsets.UTF_8);
        // The file goes under "target" relative to the working directory, so that folder must
        // exist, and "/target/public-test.css" names it.
        Files.write(Path.of("target", "public-test.css"), css);

        HttpResponse<byte[]> response = send("GET", "/target/public-test.css", null, null);
        assertEquals(200, response.statusCode());
        assertEquals("text/css", response.headers().firstValue("Content-type").orElse(""));
        assertArrayEquals(css, response.body());
        // The file is closed again: no descriptor of this process still points at it.
        String served = Path.of("target", "public-test.css").toRealPath().toString();
        // Relies on Linux /proc: every open descriptor of this process resolves to its target, so
        // a match would mean the served file was left open.
        for (File fd : new File("/proc/self/fd").listFiles()) {
            assertNotEquals(served, fd.getCanonicalPath());
        }

        assertEquals(404, send("GET", "/target/missing.css", null, null).statusCode());
        Path outside = Files.createTempFile("public-test", ".css");
        // Twenty "/.." segments climb above the root before the absolute temp path, and the file
        // must still be refused because it lies outside the working directory.
        assertEquals(404, send("GET", "/..".repeat(20) + outside, null, null).statusCode());
        Files.delete(outside);
    }

    @Test
    void formBodyAndQueryReachFormUrlencodedDecoded() throws Exception {
        // "+" becomes a space and %C3%AD is the UTF-8 encoding of "í", giving "Ana María"; the
        // path reaches the handler without its query.
        send("POST", "/users?page=2", "application/x-www-form-urlencoded", "name=Ana+Mar%C3%ADa&age=30");

        assertEquals("form", recorder.call);
        assertEquals("POST", recorder.method);
        assertEquals("/users", recorder.path);
        assertEquals(Map.of("name", "Ana María", "age", "30"), recorder.dataForm);
        assertEquals(Map.of("page", "2"), recorder.dataQuery);
    }

    @Test
    void jsonBodyReachesApplicationJsonAndComesBack() throws Exception {
        String json = "{\"name\":\"Ana\",\"tags\":[1,2]}";
        // Set before sending because the server returns this object as the reply.
        recorder.response = new Response().setResponseJSON(json);

        HttpResponse<byte[]> response = send("POST", "/users", "application/json", json);

        assertEquals("json", recorder.call);
        assertEquals(json, recorder.body);
        assertEquals(Response.JSON, response.headers().firstValue("Content-type").orElse(""));
        assertEquals(json, new String(response.body(), StandardCharsets.UTF_8));
    }

    @Test
    void otherRequestsReachNoContentTypeWithTheQueryDecodedOnce() throws Exception {
        // A single decode turns "c%2B%2B" into "c++"; decoding twice would turn the plus signs
        // into spaces. "%26" stays inside the value of r.
        send("GET", "/users/5?q=c%2B%2B&r=a%26b", null, null);
        assertEquals("none", recorder.call);
        assertEquals("/users/5", recorder.path);
        assertEquals(Map.of("q", "c++", "r", "a&b"), recorder.dataQuery);

        // The dot sits in a directory segment, so the request is not treated as a file and reaches
        // the handler, with no query giving an empty map.
        send("GET", "/v1.2/users", null, null);
        assertEquals("none", recorder.call);
        assertEquals(Map.of(), recorder.dataQuery);
    }

    @Test
    void sendsHtmlWithItsUtf8LengthAndRedirects() throws Exception {
        String html = "<p>Olá, señor ✓</p>";
        recorder.response = new Response().setResponseHTML(html);
        HttpResponse<byte[]> response = send("GET", "/", null, null);
        assertEquals(200, response.statusCode());
        assertEquals(html, new String(response.body(), StandardCharsets.UTF_8));
        // Content-length must count bytes: "á" and "ñ" take two bytes each and "✓" three, so it is
        // four more than the character count.
        assertEquals(String.valueOf(html.getBytes(StandardCharsets.UTF_8).length),
                response.headers().firstValue("Content-length").orElse(""));

        recorder.response = new Response().setResponseRedirect("/");
        // HttpClient does not follow redirects by default, so the 301 itself is visible.
        response = send("GET", "/greet", null, null);
        assertEquals(301, response.statusCode());
        assertEquals("/", response.headers().firstValue("Location").orElse(""));
    }

    @Test
    void pathManagerGivesAliasAndParams() {
        // Each row is input path, expected alias, expected params joined by commas; "/users/5/"
        // shows a trailing slash gives the same result as "/users/5".
        String[][] cases = {
                {"/", "/", ""},
                {"/users", "/users", ""},
                {"/users/5", "/users/:id", "5"},
                {"/users/5/edit", "/users/:id/edit", "5"},
                {"/users/5/posts/9", "/users/:id/posts/:id", "5,9"},
                {"/users/5/posts/9/edit", "/users/:id/posts/:id/edit", "5,9"},
                {"/users/5/", "/users/:id", "5"},
        };
        for (String[] c : cases) {
            PathManager pathManager = new PathManager();
            pathManager.process(c[0]);
            assertEquals(c[1], pathManager.getPathAlias(), c[0]);
            assertEquals(c[2], String.join(",", pathManager.getParams()), c[0]);
        }
    }
}
