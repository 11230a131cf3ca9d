/*
 * Runs a JDK HttpServer on a free loopback port for tests. serve stores a body under a path and
 * returns its full URL, and handle answers each request from that map while logging the request's
 * Device-Id header.
 */
package com.seldedex;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;

/** An HTTP server on 127.0.0.1 for tests: serves the bodies it was given by path, 404 for any other. */
public class LocalServer implements HttpHandler {
    private final HttpServer server;
    private final Map<String, byte[]> bodies = new ConcurrentHashMap<>();
    /** The Device-Id header of every request, in order. */
    public final List<String> deviceIds = new CopyOnWriteArrayList<>();

    public LocalServer() throws IOException {
        // Port 0 lets the system pick a free port, and url() reads the chosen one back, so several
        // servers can run at once.
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/", this);
        server.start();
    }

    public String serve(String path, byte[] body) {
        bodies.put(path, body);
        return url(path);
    }

    public String serve(String path, String body) {
        return serve(path, body.getBytes(StandardCharsets.UTF_8));
    }

    public String url(String path) {
        return "http://127.0.0.1:" + server.getAddress().getPort() + path;
    }

    public void stop() {
        server.stop(0);
    }

    @Override
    public void handle(HttpExchange exchange) throws IOException {
        // A request without the header is logged as the string "null" through String.valueOf.
        deviceIds.add(String.valueOf(exchange.getRequestHeaders().getFirst("Device-Id")));
        byte[] body = bodies.get(exchange.getRequestURI().getPath());
        if (body == null) {
            // A content length of -1 sends the headers with no body.
            exchange.sendResponseHeaders(404, -1);
        } else {
            exchange.sendResponseHeaders(200, body.length);
            try (OutputStream out = exchange.getResponseBody()) {
                out.write(body);
            }
        }
        exchange.close();
    }
}
