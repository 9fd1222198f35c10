// Part of the replacement of the app's backend server (stand-in): the URL-shortening web service (/shortener/..., /s/...).
package backend;

import com.fasterxml.jackson.databind.node.ObjectNode;

import java.net.URI;
import java.util.HashMap;
import java.util.Map;

/**
 * Stands in for a URL-shortening web service (Google URL Shortener API shape): POST
 * /shortener/v1/url {"longUrl":...} keeps the link and answers {"kind","id":short link,"longUrl"};
 * GET /s/{code} redirects to the long URL.
 */
final class ShortenerService {
    private static final String ALPHABET = "0123456789abcdefghijklmnopqrstuvwxyzABCDEFGHIJKLMNOPQRSTUVWXYZ";

    private final BackendServer server;
    private final Map<String, String> links = new HashMap<>();

    ShortenerService(BackendServer server) {
        this.server = server;
    }

    void register() {
        server.route("/shortener/v1/url", this::shorten);
        server.route("/s", this::follow);
    }

    void shorten(Call c) throws Exception {
        String longUrl = c.json().path("longUrl").asText("");
        boolean valid;
        try {
            URI u = new URI(longUrl);
            valid = ("http".equals(u.getScheme()) || "https".equals(u.getScheme())) && u.getHost() != null;
        } catch (Exception e) {
            valid = false;
        }
        if (!valid) {
            ObjectNode reply = Call.JSON.createObjectNode();
            reply.putObject("error").put("code", 400).put("message", "Invalid Value");
            c.send(400, reply);
            return;
        }
        String code = code(longUrl);
        synchronized (links) {
            links.put(code, longUrl);
        }
        ObjectNode reply = Call.JSON.createObjectNode();
        reply.put("kind", "urlshortener#url");
        reply.put("id", c.baseUrl() + "/s/" + code);
        reply.put("longUrl", longUrl);
        c.send(200, reply);
    }

    void follow(Call c) throws Exception {
        String target;
        synchronized (links) {
            target = links.get(c.path.startsWith("/") ? c.path.substring(1) : c.path);
        }
        if (target == null) {
            c.sendHtml(404, "<html><body>Unknown link</body></html>");
        } else {
            c.redirect(target);
        }
    }

    /** Seven base-62 characters taken from a hash of the long URL, so a link keeps its code. */
    private static String code(String longUrl) {
        byte[] h = Geo.digest(longUrl);
        long v = 0;
        for (int i = 0; i < 6; i++) {
            v = (v << 8) | (h[i] & 0xff);
        }
        StringBuilder sb = new StringBuilder();
        for (int i = 0; i < 7; i++) {
            sb.append(ALPHABET.charAt((int) (v % 62)));
            v /= 62;
        }
        return sb.toString();
    }
}
