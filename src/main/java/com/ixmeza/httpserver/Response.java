/*
 * Holds what a handler sends back: body text, content type, HTTP status, the length passed to
 * sendResponseHeaders and an optional redirect target. The setters overwrite fields and return
 * this, so a handler can build and return it in one expression for RouteManager to read.
 */
package com.ixmeza.httpserver;

import java.nio.charset.StandardCharsets;

public class Response {

    private String data;
    private String contentType;
    private int status;
    /**
     * Passed straight to sendResponseHeaders as the body length, where 0 means a chunked body.
     */
    private long statusParam;
    private String redirect;

    public static final String JSON = "application/json; charset=utf-8";
    public static final String HTML = "text/html; charset=utf-8";

    public Response() {
        this.data = "";
        this.contentType = HTML;
        this.status = 200;
        this.statusParam = 0;
        this.redirect = "";
    }

    public Response(String data, String contentType, int status, long statusParam) {
        this.data = data;
        this.contentType = contentType;
        this.status = status;
        this.statusParam = statusParam;
        this.redirect = "";
    }

    public Response setResponseHTML(String data) {
        this.data = data;
        contentType = HTML;
        status = 200;
        // response length in bytes, as sent in UTF-8
        statusParam = data.getBytes(StandardCharsets.UTF_8).length;
        return this;
    }

    public Response setResponseJSON(String data) {
        this.data = data;
        contentType = JSON;
        status = 200;
        // 0 lets the JSON body go out chunked, so no byte count is needed.
        statusParam = 0;
        return this;
    }

    /**
     * data keeps its earlier value, so any body set before is still written after the 301.
     */
    public Response setResponseRedirect(String url) {
        contentType = HTML;
        status = 301;
        statusParam = 0;
        redirect = url;
        return this;
    }

    public String getData() {
        return data;
    }

    public String getContentType() {
        return contentType;
    }

    public int getStatus() {
        return status;
    }

    public long getStatusParam() {
        return statusParam;
    }

    public String getRedirect() {
        return redirect;
    }

    /**
     * True once a non-empty URL was set, which makes the handler add a Location header.
     */
    public boolean realiceRedirect() {
        return !redirect.isEmpty();
    }
}
