// Part of the replacement of the app's backend server (stand-in): one HTTP request and its answer.
package backend;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.fasterxml.jackson.databind.node.ObjectNode;
import com.sun.net.httpserver.HttpExchange;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.util.LinkedHashMap;
import java.util.Map;

/**
 * One HTTP request to the backend replacement and its answer: path, query, body (read as JSON
 * whatever the Content-Type says) and the caller's EDOUserToken.
 */
final class Call {
    static final ObjectMapper JSON = new ObjectMapper();

    final HttpExchange exchange;
    final String method;
    /** Path below the family prefix the handler was registered for, starting with "/" or empty. */
    final String path;
    final Map<String, String> query;
    final byte[] body;
    private JsonNode json;

    Call(HttpExchange exchange, String path) throws IOException {
        this.exchange = exchange;
        this.method = exchange.getRequestMethod().toUpperCase();
        this.path = path;
        this.query = parseForm(exchange.getRequestURI().getRawQuery());
        this.body = readAll(exchange.getRequestBody());
    }

    /** Base URL the caller reached this server under, e.g. http://localhost:18765. */
    String baseUrl() {
        String host = header("Host");
        if (host == null || host.isEmpty()) {
            host = "localhost:" + exchange.getLocalAddress().getPort();
        }
        return "http://" + host;
    }

    String header(String name) {
        return exchange.getRequestHeaders().getFirst(name);
    }

    String token() {
        return header("EDOUserToken");
    }

    String bodyText() {
        return new String(body, StandardCharsets.UTF_8);
    }

    /** The body as JSON; an empty body is an empty object. */
    JsonNode json() throws BadRequest {
        if (json == null) {
            String text = bodyText().trim();
            if (text.isEmpty()) {
                json = JSON.createObjectNode();
            } else {
                try {
                    json = JSON.readTree(text);
                } catch (IOException e) {
                    throw new BadRequest("The request body is not JSON: " + e.getMessage());
                }
            }
        }
        return json;
    }

    /** The body as form fields (name=value&...). */
    Map<String, String> form() {
        return parseForm(bodyText());
    }

    String param(String name) {
        return query.get(name);
    }

    void send(int status, JsonNode reply) throws IOException {
        send(status, "application/json; charset=utf-8", JSON.writeValueAsBytes(reply));
    }

    void send(int status, String contentType, byte[] data) throws IOException {
        if (contentType != null) {
            exchange.getResponseHeaders().set("Content-Type", contentType);
        }
        boolean noBody = status == 304 || status == 204 || "HEAD".equals(method) || data.length == 0;
        exchange.sendResponseHeaders(status, noBody ? -1 : data.length);
        if (!noBody) {
            try (OutputStream out = exchange.getResponseBody()) {
                out.write(data);
            }
        }
        exchange.close();
    }

    void sendHtml(int status, String html) throws IOException {
        send(status, "text/html; charset=utf-8", html.getBytes(StandardCharsets.UTF_8));
    }

    void redirect(String location) throws IOException {
        exchange.getResponseHeaders().set("Location", location);
        send(302, null, new byte[0]);
    }

    /** {"code":code,"errorMessage":message} with the given HTTP status. */
    void sendError(int status, int code, String message) throws IOException {
        ObjectNode reply = JSON.createObjectNode();
        reply.put("code", code);
        reply.put("errorMessage", message);
        send(status, reply);
    }

    /** A JSON-RPC 2.0 answer; errors travel as {"error":{"message":...}} with HTTP 200. */
    void sendRpc(JsonNode id, JsonNode result, String error) throws IOException {
        ObjectNode reply = JSON.createObjectNode();
        reply.put("jsonrpc", "2.0");
        reply.set("id", id);
        if (error != null) {
            reply.putObject("error").put("message", error);
        } else {
            reply.set("result", result);
        }
        send(200, reply);
    }

    static Map<String, String> parseForm(String raw) {
        Map<String, String> map = new LinkedHashMap<>();
        if (raw == null || raw.isEmpty()) {
            return map;
        }
        for (String pair : raw.split("&")) {
            if (pair.isEmpty()) {
                continue;
            }
            int eq = pair.indexOf('=');
            String key = eq < 0 ? pair : pair.substring(0, eq);
            String value = eq < 0 ? "" : pair.substring(eq + 1);
            map.put(URLDecoder.decode(key, StandardCharsets.UTF_8), URLDecoder.decode(value, StandardCharsets.UTF_8));
        }
        return map;
    }

    static byte[] readAll(InputStream in) throws IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        byte[] buf = new byte[8192];
        int n;
        while ((n = in.read(buf)) > 0) {
            out.write(buf, 0, n);
        }
        return out.toByteArray();
    }

    /** A malformed request; answered with HTTP 400. */
    static final class BadRequest extends Exception {
        private static final long serialVersionUID = 1L;

        BadRequest(String message) {
            super(message);
        }
    }

    /** The handler's work for one call. */
    interface Handler {
        void handle(Call call) throws Exception;
    }
}
