/*
 * Runs the JDK's built-in HttpServer on the loopback address, on a port the system picks. Tests
 * register fixed byte bodies or their own handlers at paths and get back the matching URL. close
 * stops the server at once, without waiting for open exchanges.
 */
package com.fennodex.lagulawasindonesia;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;

/** A loopback HTTP server for the tests. */
final class LocalHttpServer implements AutoCloseable {
    private final HttpServer server;

    LocalHttpServer() throws IOException {
        // Port 0 lets the system pick a free port, which url reads back; a backlog of 0 takes the
        // system default.
        server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
        server.start();
    }

    /** Serves body with the given content type at path; returns its URL. */
    String serve(String path, String contentType, byte[] body) {
        return handle(path, exchange -> send(exchange, contentType, body));
    }

    /**
     * HttpServer rejects a second context for the same path, so each path can be registered only
     * once per server.
     */
    String handle(String path, HttpHandler handler) {
        server.createContext(path, handler);
        return url(path);
    }

    String url(String path) {
        return "http://127.0.0.1:" + server.getAddress().getPort() + path;
    }

    static void send(HttpExchange exchange, String contentType, byte[] body) throws IOException {
        exchange.getResponseHeaders().set("Content-Type", contentType);
        // The length is declared up front, so exactly body.length bytes must follow. Closing the
        // stream ends the exchange.
        exchange.sendResponseHeaders(200, body.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(body);
        }
    }

    @Override
    public void close() {
        server.stop(0);
    }
}
