package backend;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.node.ObjectNode;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Stands in for the posting calls of the Facebook Graph API, the Twitter REST API and the LinkedIn
 * share API under /social/{facebook,twitter,linkedin}/...: it records each post and answers with
 * the success or error shapes those services use (missing token, empty, too long or duplicate text).
 */
final class SocialService {
    private static final Pattern OAUTH_TOKEN = Pattern.compile("oauth_token=\"([^\"]*)\"");

    private final BackendServer server;
    /** Every accepted post: {service, token, to, message, id, time}. */
    final List<ObjectNode> posts = new ArrayList<>();

    SocialService(BackendServer server) {
        this.server = server;
    }

    void register() {
        server.route("/social/facebook", this::facebook);
        server.route("/social/twitter/1.1/statuses/update.json", this::twitter);
        server.route("/social/linkedin/v1/people/~/shares", this::linkedin);
    }

    private synchronized boolean duplicate(String service, String token, String message) {
        for (ObjectNode p : posts) {
            if (p.path("service").asText().equals(service) && p.path("token").asText().equals(token)
                    && p.path("message").asText().equals(message)) {
                return true;
            }
        }
        return false;
    }

    private synchronized String add(String service, String token, String to, String message) {
        String id = String.valueOf(100000 + posts.size() + 1);
        ObjectNode p = Call.JSON.createObjectNode();
        p.put("service", service);
        p.put("token", token);
        p.put("to", to);
        p.put("message", message);
        p.put("id", id);
        p.put("time", Store.now());
        posts.add(p);
        return id;
    }

    /** Posts to a Facebook feed; null on success, else the Graph error message. */
    String postToFacebook(String token, String to, String message, String[] idOut) {
        if (token == null || token.isEmpty()) {
            return "An active access token must be used to query information about the current user.";
        }
        if (message == null || message.trim().isEmpty()) {
            return "(#100) Missing message or attachment";
        }
        if (duplicate("facebook", token, message)) {
            return "(#506) Duplicate status message";
        }
        String id = add("facebook", token, to, message);
        if (idOut != null) {
            idOut[0] = to + "_" + id;
        }
        return null;
    }

    /** POST /social/facebook/{profile}/feed?access_token=... with form field message. */
    void facebook(Call c) throws Exception {
        String[] parts = c.path.split("/");
        if (parts.length != 3 || !"feed".equals(parts[2]) || !"POST".equals(c.method)) {
            graphError(c, 400, 803, "(#803) Some of the aliases you requested do not exist");
            return;
        }
        String token = c.param("access_token");
        Map<String, String> form = c.form();
        String[] id = new String[1];
        String error = postToFacebook(token, parts[1], form.get("message"), id);
        if (error != null) {
            boolean noToken = token == null || token.isEmpty();
            graphError(c, noToken ? 401 : 400, noToken ? 2500 : (error.contains("506") ? 506 : 100), error);
            return;
        }
        ObjectNode reply = Call.JSON.createObjectNode();
        reply.put("id", id[0]);
        c.send(200, reply);
    }

    private static void graphError(Call c, int status, int code, String message) throws Exception {
        ObjectNode reply = Call.JSON.createObjectNode();
        ObjectNode e = reply.putObject("error");
        e.put("message", message);
        e.put("type", "OAuthException");
        e.put("code", code);
        c.send(status, reply);
    }

    /** The oauth_token of an OAuth 1.0a Authorization header that carries a signature, or null. */
    private static String oauthToken(Call c) {
        String auth = c.header("Authorization");
        if (auth == null || !auth.startsWith("OAuth ") || !auth.contains("oauth_signature=")) {
            return null;
        }
        Matcher m = OAUTH_TOKEN.matcher(auth);
        return m.find() && !m.group(1).isEmpty() ? m.group(1) : null;
    }

    /** POST /social/twitter/1.1/statuses/update.json with form field status. */
    void twitter(Call c) throws Exception {
        String token = oauthToken(c);
        String status = c.form().getOrDefault("status", "");
        if (token == null) {
            twitterError(c, 401, 89, "Invalid or expired token.");
        } else if (status.trim().isEmpty()) {
            twitterError(c, 403, 170, "Missing required parameter: status.");
        } else if (status.codePointCount(0, status.length()) > 140) {
            twitterError(c, 403, 186, "Status is over 140 characters.");
        } else if (duplicate("twitter", token, status)) {
            twitterError(c, 403, 187, "Status is a duplicate.");
        } else {
            String id = add("twitter", token, "", status);
            ObjectNode reply = Call.JSON.createObjectNode();
            reply.put("id", Long.parseLong(id));
            reply.put("id_str", id);
            reply.put("text", status);
            c.send(200, reply);
        }
    }

    private static void twitterError(Call c, int status, int code, String message) throws Exception {
        ObjectNode reply = Call.JSON.createObjectNode();
        reply.putArray("errors").addObject().put("code", code).put("message", message);
        c.send(status, reply);
    }

    /** POST /social/linkedin/v1/people/~/shares with {"comment":...,"visibility":{"code":...}}. */
    void linkedin(Call c) throws Exception {
        String token = oauthToken(c);
        JsonNode b = c.json();
        String comment = b.path("comment").asText("");
        if (token == null) {
            linkedinError(c, 401, "[unauthorized]. The token used in the OAuth request is not valid.");
        } else if (comment.trim().isEmpty() || comment.length() > 700) {
            linkedinError(c, 400, "Share comment must be between 1 and 700 characters.");
        } else if (duplicate("linkedin", token, comment)) {
            linkedinError(c, 400, "Do not post duplicate content.");
        } else {
            String id = add("linkedin", token, "", comment);
            ObjectNode reply = Call.JSON.createObjectNode();
            reply.put("updateKey", "UPDATE-" + id);
            reply.put("updateUrl", c.baseUrl() + "/social/linkedin/updates/" + id);
            c.send(201, reply);
        }
    }

    private static void linkedinError(Call c, int status, String message) throws Exception {
        ObjectNode reply = Call.JSON.createObjectNode();
        reply.put("errorCode", 0);
        reply.put("message", message);
        reply.put("status", status);
        reply.put("timestamp", System.currentTimeMillis());
        c.send(status, reply);
    }
}
