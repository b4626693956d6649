/*
 * Stand-in for the market version server, which can't be had here: a small HTTP server that
 * answers GET /version?package=NAME with the version code that its data file (package=code lines,
 * stubs/market-versions.properties) holds for NAME, and 404 for a package it does not know.
 *
 *   java -cp target/classes com.fenvalix.stubs.MarketVersionServer PORT DATA_FILE
 */
package com.fenvalix.stubs;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.util.Properties;

public class MarketVersionServer {

    private final Properties versions = new Properties();
    private final HttpServer server;

    public MarketVersionServer(int port, File data) throws IOException {
        try (InputStream in = new FileInputStream(data)) {
            versions.load(in);
        }
        server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
        server.createContext("/version", new HttpHandler() {
            @Override
            public void handle(HttpExchange exchange) throws IOException {
                answer(exchange);
            }
        });
    }

    private void answer(HttpExchange exchange) throws IOException {
        int status = 405;
        String body = "method not allowed";
        if ("GET".equals(exchange.getRequestMethod())) {
            String code = versions.getProperty(packageOf(exchange.getRequestURI().getRawQuery()));
            status = code == null ? 404 : 200;
            body = code == null ? "not found" : code.trim();
        }
        byte[] bytes = body.getBytes(StandardCharsets.UTF_8);
        exchange.sendResponseHeaders(status, bytes.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(bytes);
        }
    }

    private static String packageOf(String query) throws IOException {
        if (query != null) {
            for (String pair : query.split("&")) {
                if (pair.startsWith("package=")) {
                    return URLDecoder.decode(pair.substring("package=".length()), "UTF-8");
                }
            }
        }
        return "";
    }

    /**
     * The address to give the app as its market.version.server property.
     */
    public String getAddress() {
        return "http://" + server.getAddress().getAddress().getHostAddress() + ":" + server.getAddress().getPort() + "/version";
    }

    public void start() {
        server.start();
    }

    public void stop() {
        server.stop(0);
    }

    public static void main(String[] args) throws IOException {
        MarketVersionServer server = new MarketVersionServer(Integer.parseInt(args[0]), new File(args[1]));
        server.start();
        System.out.println("Serving " + server.getAddress());
    }
}
