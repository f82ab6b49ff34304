/*
 * Serves one set HTTP answer on a loopback port for tests. answer() sets the status, content type
 * and body that every later request gets, and handle records each request for the test to read.
 * handle runs on the server's threads while the test reads and writes the same fields, so the list
 * is synchronized and the fields are volatile.
 */
package com.fenvalia.host;

import com.sun.net.httpserver.Headers;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.Collections;
import java.util.ArrayList;
import java.util.List;

import org.apache.commons.io.IOUtils;

/** A test's own HTTP server on this machine: answers every request with the set answer. */
public final class LocalServer implements AutoCloseable {
    private final HttpServer server;
    /** "METHOD uri body" of each request. */
    public final List<String> requests = Collections.synchronizedList(new ArrayList<String>());
    public volatile Headers lastHeaders;
    private volatile int status = 200;
    private volatile String type = "application/json";
    private volatile byte[] body = new byte[0];

    public LocalServer() throws IOException {
        // Port 0 lets the system pick a free port, and url() reads back the port that was actually
        // bound.
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/", this::handle);
        server.start();
    }

    public String url() {
        return "http://127.0.0.1:" + server.getAddress().getPort() + "/";
    }

    public LocalServer answer(int status, String type, byte[] body) {
        this.status = status;
        this.type = type;
        this.body = body;
        return this;
    }

    public LocalServer answer(int status, String type, String body) {
        return answer(status, type, body.getBytes(StandardCharsets.UTF_8));
    }

    private void handle(HttpExchange exchange) throws IOException {
        lastHeaders = exchange.getRequestHeaders();
        // The whole request body is read before the reply is sent, which gives entries such as
        // "POST /api?id=3 {"a":1}".
        requests.add(exchange.getRequestMethod() + " " + exchange.getRequestURI() + " "
                + IOUtils.toString(exchange.getRequestBody(), StandardCharsets.UTF_8));
        exchange.getResponseHeaders().set("Content-Type", type);
        exchange.getResponseHeaders().set("X-Served-By", "local");
        // In this API a length of -1 means no body, while 0 would mean a chunked body of unknown
        // length. So an empty body is sent as -1, and a 5-byte body is sent with Content-Length 5.
        exchange.sendResponseHeaders(status, body.length == 0 ? -1 : body.length);
        exchange.getResponseBody().write(body);
        exchange.close();
    }

    @Override
    public void close() {
        // A delay of 0 stops the server at once, without waiting for open exchanges to finish.
        server.stop(0);
    }
}
