package com.torrotro.stubs;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Base64;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Stand-in base for the remote services the crawlers call (not part of the product): a plain
 * HTTP server on localhost that serves a JSON data file, checks each request's credentials
 * against the file's "users", and answers through handle(). A user named in "rateLimited"
 * (or added by a test) gets the service's rate-limit status instead of data.
 */
public abstract class StubServer {
    protected static final ObjectMapper MAPPER = new ObjectMapper();

    protected final JsonNode data;
    protected final Set<String> rateLimited = ConcurrentHashMap.newKeySet();
    private final HttpServer server;

    protected StubServer(int port, Path dataFile) throws IOException {
        data = MAPPER.readTree(Files.readAllBytes(dataFile));
        data.path("rateLimited").forEach(u -> rateLimited.add(u.asText()));
        server = HttpServer.create(new InetSocketAddress("localhost", port), 0);
        server.createContext("/", this::serve);
        server.start();
    }

    public int getPort() {
        return server.getAddress().getPort();
    }

    public String baseUrl() {
        return "http://localhost:" + getPort();
    }

    public void rateLimit(String username) {
        rateLimited.add(username);
    }

    public void stop() {
        server.stop(0);
    }

    /**
     * Answers one authenticated request: path without the query, decoded query parameters and
     * the caller's user name.
     */
    protected abstract Object handle(String path, Map<String, String> query, String user, HttpExchange exchange) throws IOException;

    /**
     * The user name when the Authorization header holds a known user's credentials, else null.
     * Basic credentials by default; a service that takes tokens overrides it.
     */
    protected String authenticate(HttpExchange exchange) {
        String header = exchange.getRequestHeaders().getFirst("Authorization");
        if (header == null || !header.startsWith("Basic ")) {
            return null;
        }
        String[] pair = new String(Base64.getDecoder().decode(header.substring(6)), StandardCharsets.UTF_8).split(":", 2);
        return pair.length == 2 && pair[1].equals(data.path("users").path(pair[0]).asText(null)) ? pair[0] : null;
    }

    protected int rateLimitStatus() {
        return 429;
    }

    private void serve(HttpExchange exchange) throws IOException {
        try {
            String user = authenticate(exchange);
            if (user == null) {
                reply(exchange, 401, "{\"message\":\"Unauthorized\"}");
            } else if (rateLimited.contains(user)) {
                reply(exchange, rateLimitStatus(), "{\"message\":\"Rate limit exceeded\"}");
            } else {
                Object answer = handle(exchange.getRequestURI().getPath(), query(exchange.getRequestURI().getRawQuery()), user, exchange);
                if (answer == null) {
                    reply(exchange, 404, "{\"message\":\"Not Found\"}");
                } else {
                    reply(exchange, 200, answer instanceof String ? (String) answer : MAPPER.writeValueAsString(answer));
                }
            }
        } catch (RuntimeException e) {
            reply(exchange, 500, "{\"message\":\"" + e + "\"}");
        } finally {
            exchange.close();
        }
    }

    private static Map<String, String> query(String rawQuery) {
        Map<String, String> params = new LinkedHashMap<>();
        if (rawQuery != null) {
            for (String pair : rawQuery.split("&")) {
                String[] kv = pair.split("=", 2);
                params.put(URLDecoder.decode(kv[0], StandardCharsets.UTF_8), kv.length > 1 ? URLDecoder.decode(kv[1], StandardCharsets.UTF_8) : "");
            }
        }
        return params;
    }

    private static void reply(HttpExchange exchange, int status, String body) throws IOException {
        byte[] bytes = body.getBytes(StandardCharsets.UTF_8);
        exchange.getResponseHeaders().set("Content-Type", "application/json");
        exchange.sendResponseHeaders(status, bytes.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(bytes);
        }
    }
}
