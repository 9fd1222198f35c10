// Part of the replacement of the app's backend server (stand-in): Facebook, Twitter, LinkedIn and Instagram (/social/...).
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
 * share API under /social/{facebook,twitter,linkedin}/..., and for the like and comment calls of the
 * Graph API and the Instagram API (/social/instagram/v1/media/...): it records each post, like and
 * comment and answers with the success or error shapes those services use (missing token, empty,
 * too long or duplicate text). Facebook profile pictures are drawn from the profile id.
 */
final class SocialService {
    private static final Pattern OAUTH_TOKEN = Pattern.compile("oauth_token=\"([^\"]*)\"");

    private final BackendServer server;
    /** Every accepted post: {service, kind (post, like, unlike, comment), token, to, message, id, time}. */
    final List<ObjectNode> posts = new ArrayList<>();

    SocialService(BackendServer server) {
        this.server = server;
    }

    void register() {
        server.route("/social/facebook", this::facebook);
        server.route("/social/twitter/1.1/statuses/update.json", this::twitter);
        server.route("/social/linkedin/v1/people/~/shares", this::linkedin);
        server.route("/social/instagram/v1/media", this::instagram);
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

    private String add(String service, String token, String to, String message) {
        return add(service, "post", token, to, message);
    }

    private synchronized String add(String service, String kind, String token, String to, String message) {
        String id = String.valueOf(100000 + posts.size() + 1);
        ObjectNode p = Call.JSON.createObjectNode();
        p.put("service", service);
        p.put("kind", kind);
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

    /**
     * POST /social/facebook/{profile}/feed?access_token=... with form field message; also
     * {object}/likes (POST likes, DELETE unlikes), {object}/comments (POST, form field message) and
     * GET {profile}/picture?width=.
     */
    void facebook(Call c) throws Exception {
        String[] parts = c.path.split("/");
        if (parts.length == 3 && "picture".equals(parts[2]) && "GET".equals(c.method)) {
            int size = (int) Math.max(16, Math.min(1024, Store.longOf(c.query.getOrDefault("width", "200"))));
            c.send(200, "image/png", Images.png("avatar/" + parts[1], size));
            return;
        }
        if (parts.length == 3 && ("likes".equals(parts[2]) || "comments".equals(parts[2]))) {
            graphReaction(c, parts[1], parts[2]);
            return;
        }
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

    /** A like, unlike or comment on a Graph object. */
    private void graphReaction(Call c, String object, String edge) throws Exception {
        String token = c.param("access_token");
        boolean like = "likes".equals(edge);
        if (token == null || token.isEmpty()) {
            graphError(c, 401, 2500, "An active access token must be used to query information about the current user.");
        } else if (!"POST".equals(c.method) && !(like && "DELETE".equals(c.method))) {
            graphError(c, 400, 100, "(#100) Unsupported method");
        } else if (like) {
            add("facebook", "POST".equals(c.method) ? "like" : "unlike", token, object, "");
            ObjectNode reply = Call.JSON.createObjectNode();
            reply.put("success", true);
            c.send(200, reply);
        } else {
            String message = c.form().getOrDefault("message", "");
            if (message.trim().isEmpty()) {
                graphError(c, 400, 100, "(#100) Missing message or attachment");
                return;
            }
            String id = add("facebook", "comment", token, object, message);
            ObjectNode reply = Call.JSON.createObjectNode();
            reply.put("id", object + "_" + id);
            c.send(200, reply);
        }
    }

    /**
     * /social/instagram/v1/media/{media}/likes?access_token= (POST likes, DELETE unlikes) and
     * /comments?access_token=&text= (POST).
     */
    void instagram(Call c) throws Exception {
        String[] parts = c.path.split("/");
        String token = c.param("access_token");
        String edge = parts.length == 3 ? parts[2] : "";
        ObjectNode reply = Call.JSON.createObjectNode();
        ObjectNode meta = reply.putObject("meta");
        if (!"likes".equals(edge) && !"comments".equals(edge)) {
            meta.put("error_type", "APINotFoundError").put("code", 404).put("error_message", "this request does not exist");
            c.send(404, reply);
        } else if (token == null || token.isEmpty()) {
            meta.put("error_type", "OAuthParameterException").put("code", 400)
                    .put("error_message", "Missing client_id or access_token URL parameter.");
            c.send(400, reply);
        } else if ("likes".equals(edge) && ("POST".equals(c.method) || "DELETE".equals(c.method))) {
            add("instagram", "POST".equals(c.method) ? "like" : "unlike", token, parts[1], "");
            meta.put("code", 200);
            reply.putNull("data");
            c.send(200, reply);
        } else if ("comments".equals(edge) && "POST".equals(c.method)) {
            String text = c.param("text") != null ? c.param("text") : c.form().getOrDefault("text", "");
            if (text.trim().isEmpty()) {
                meta.put("error_type", "APIInvalidParametersError").put("code", 400).put("error_message", "Missing 'text'");
                c.send(400, reply);
                return;
            }
            String id = add("instagram", "comment", token, parts[1], text);
            meta.put("code", 200);
            reply.putObject("data").put("id", id).put("text", text).put("created_time", String.valueOf(Store.now()));
            c.send(200, reply);
        } else {
            meta.put("error_type", "APIInvalidParametersError").put("code", 400).put("error_message", "Invalid method");
            c.send(400, reply);
        }
    }

    private static void graphError(Call c, int status, int code, String message) throws Exception {
        ObjectNode reply = Call.JSON.createObjectNode();
        ObjectNode e = reply.putObject("error");
        e.put("message", message);
        e.put("type", "OAuthException");
        e.put("code", code);
        c.send(status, reply);
    }

    /** The oauth_token of an OAuth 1.0a Authorization header that carries a consumer key and a signature, or null. */
    private static String oauthToken(Call c) {
        String auth = c.header("Authorization");
        if (auth == null || !auth.startsWith("OAuth ") || !auth.contains("oauth_consumer_key=")
                || !auth.contains("oauth_signature=")) {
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
