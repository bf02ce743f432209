/*
 * Serves a small demo site by subclassing RouteManager and registering one instance as the handler
 * for every path. Each override first checks the HTTP method, then resolves the path to an alias
 * with PathManager and picks a Response. Unmatched requests get a 404 HTML page.
 */
import com.ixmeza.httpserver.PathManager;
import com.ixmeza.httpserver.Response;
import com.ixmeza.httpserver.RouteManager;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.net.InetSocketAddress;
import java.util.Map;

/**
 * Example server on the library. After the build, from this folder:
 * java -cp ../target/classes ExampleServer.java 8080
 */
public class ExampleServer extends RouteManager {

    private static final String PAGE = "<!DOCTYPE html><html><head><title>Example</title>"
            + "<link rel=\"stylesheet\" href=\"/style.css\"></head><body><h1>Example</h1>"
            + "<form method=\"post\" action=\"/greet\"><input name=\"name\"><button>Greet</button></form>"
            + "</body></html>";

    public static void main(String[] args) throws IOException {
        // The first argument is the port, defaulting to 8080; a non-numeric argument throws
        // NumberFormatException before anything binds.
        int port = args.length > 0 ? Integer.parseInt(args[0]) : 8080;
        HttpServer server = HttpServer.create(new InetSocketAddress("localhost", port), 0);
        // A single "/" context sends every request path here, so all routing happens in the
        // overrides below.
        server.createContext("/", new ExampleServer());
        server.start();
        System.out.println("Listening on http://localhost:" + port + "/");
    }

    /**
     * A fresh PathManager per call; per the test table, "/users/5/posts/9" gives alias
     * "/users/:id/posts/:id" and params [5, 9].
     */
    private static PathManager route(String path) {
        PathManager pathManager = new PathManager();
        pathManager.process(path);
        return pathManager;
    }

    private static Response notFound() {
        return new Response("Not found", Response.HTML, 404, 0);
    }

    @Override
    public Response formUrlencoded(String method, String path, Map<String, String> dataForm, Map<String, String> dataQuery) {
        if (!method.equals("POST") || !route(path).getPathAlias().equals("/greet")) {
            return notFound();
        }
        String name = dataForm.getOrDefault("name", "");
        // A missing or empty name sends the browser back to the form instead of greeting nobody.
        if (name.isEmpty()) {
            return new Response().setResponseRedirect("/");
        }
        // "&" is escaped before "<", otherwise the "&lt;" just produced would become "&amp;lt;";
        // "a<b" yields "a&lt;b".
        return new Response().setResponseHTML("<p>Hello, " + name.replace("&", "&amp;").replace("<", "&lt;") + "!</p>");
    }

    @Override
    public Response applicationJson(String method, String path, String bodyParams, Map<String, String> dataQuery) {
        if (!method.equals("POST") || !route(path).getPathAlias().equals("/users")) {
            return notFound();
        }
        return new Response().setResponseJSON(bodyParams);
    }

    @Override
    public Response noContentType(String method, String path, Map<String, String> dataQuery) {
        if (!method.equals("GET")) {
            return notFound();
        }
        PathManager pathManager = route(path);
        switch (pathManager.getPathAlias()) {
            case "/":
                return new Response().setResponseHTML(PAGE);
            case "/users/:id":
            case "/users/:id/posts/:id":
                // Both ids share the ":id" alias, so only their order in getParams tells them
                // apart: "/users/7/posts/3" gives {"ids": ["7", "3"]}.
                return new Response().setResponseJSON("{\"ids\": [\"" + String.join("\", \"", pathManager.getParams()) + "\"]}");
            default:
                return notFound();
        }
    }
}
