/*
 * Turns a request path into a route pattern plus the values it captured. process splits the path
 * on "/" and, by segment count, alternates resource names with ":id" placeholders in pathAlias,
 * adding the matching segments to params in order. pathAlias starts as "/" and both fields only
 * grow, so a second process call appends to the first result.
 */
package com.ixmeza.httpserver;

import java.util.LinkedList;
import java.util.List;

public class PathManager {

    private String pathAlias = "/";
    private List<String> params = new LinkedList<>();

    public PathManager() {
    }

    public String getPathAlias() {
        return pathAlias;
    }
    public List<String> getParams() {
        return params;
    }

    /**
     * parts[0] is always skipped, so url is expected to start with "/"; "users/5" would yield
     * resource "5".
     */
    public void process(String url) {
        String resource0 = "", resource1 = "", param0 = "", param1 = "", method = "";

        //remove last '/'
        if (url.endsWith("/")) {
            // Dropping one trailing slash makes "/users/" and "/users" give the same alias.
            url = url.substring(0, url.length() - 1);
        }

        String[] parts = url.split("/");
        // Example: "/users/5/posts/9" splits into "", "users", "5", "posts", "9" (length 5),
        // giving "/users/:id/posts/:id" with params 5 and 9.
        switch (parts.length) {
            case 2:
                resource0 = parts[1];
                this.pathAlias += resource0;
                break;

            case 3:
                resource0 = parts[1];
                param0 = parts[2];

                this.pathAlias += resource0 + "/:id";
                this.params.add(param0);
                break;

            case 4:
                resource0 = parts[1];
                param0 = parts[2];
                method = parts[3];

                this.pathAlias += resource0 + "/:id" + "/" + method;
                this.params.add(param0);
                break;

            case 5:
                resource0 = parts[1];
                param0 = parts[2];
                resource1 = parts[3];

                param1 = parts[4];

                this.pathAlias += resource0 + "/:id" + "/" + resource1 + "/:id";
                this.params.add(param0);
                this.params.add(param1);
                break;

            case 6:
                resource0 = parts[1];
                param0 = parts[2];

                resource1 = parts[3];
                param1 = parts[4];

                method = parts[5];

                this.pathAlias += resource0 + "/:id" + "/" + resource1 + "/:id" + "/" + method;
                this.params.add(param0);
                this.params.add(param1);
                break;
            // Reached for "/" (split yields one element) and for seven or more parts; resource0 is
            // still empty here, so the alias stays "/".
            default:
                this.pathAlias += resource0;
                break;
        }
    }

}
