// Part of the replacement of the app's backend server (stand-in): /service/* (the JSON-RPC mail, calendar and Evernote services).
package backend;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.node.ArrayNode;
import com.fasterxml.jackson.databind.node.ObjectNode;

import java.util.LinkedHashSet;
import java.util.Set;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * /service/*: the JSON-RPC services. "auth" on imap, exchange and pop checks a mail account from
 * the address, password, host (or the host found from the address's domain) and port given;
 * "detect" on calendar finds the place, distance and phone numbers of calendar events; and
 * "isPremiumUser" on evernote answers that Evernote premium cannot be confirmed here.
 */
final class ServiceApi {
    private static final Pattern EMAIL = Pattern.compile("^[\\w.+-]+@([\\w-]+(\\.[\\w-]+)*\\.[A-Za-z]{2,})$");
    private static final Pattern HOST = Pattern.compile("^(?=.{1,253}$)([A-Za-z0-9]([A-Za-z0-9-]{0,61}[A-Za-z0-9])?\\.)+[A-Za-z]{2,}$");
    private static final Pattern PHONE = Pattern.compile("\\+?\\(?\\d[\\d ().-]{5,}\\d");

    private final BackendServer server;

    ServiceApi(BackendServer server) {
        this.server = server;
    }

    void register() {
        server.route("/service/imap", c -> auth(c, "imap"));
        server.route("/service/exchange", c -> auth(c, "exchange"));
        server.route("/service/pop", c -> auth(c, "pop"));
        server.route("/service/calendar", this::detect);
        server.route("/service/evernote", this::evernote);
    }

    void auth(Call c, String kind) throws Exception {
        JsonNode b = c.json();
        JsonNode p = b.path("params");
        if (!"auth".equals(b.path("method").asText())) {
            c.sendRpc(b.path("id"), null, "Unknown method " + b.path("method").asText() + ".");
            return;
        }
        String email = ("imap".equals(kind) ? p.path("account") : p.path("email")).asText("").trim();
        String password = p.path("password").asText("");
        String host = p.path("host").asText("").trim().toLowerCase();
        ObjectNode result = Call.JSON.createObjectNode();
        Matcher m = EMAIL.matcher(email);
        if (!m.matches() || password.isEmpty()) {
            result.put("code", 401);
            result.put("message", m.matches() ? "The password is missing." : email + " is not a valid mail account.");
            c.sendRpc(b.path("id"), result, null);
            return;
        }
        if (host.isEmpty()) {
            String prefix = "imap".equals(kind) ? "imap." : "pop".equals(kind) ? "pop." : "mail.";
            host = prefix + m.group(1).toLowerCase();
        }
        String port = p.path("port").asText("");
        boolean portOk = port.isEmpty() || (port.matches("[0-9]{1,5}") && Integer.parseInt(port) > 0 && Integer.parseInt(port) < 65536);
        if (!HOST.matcher(host).matches() || !portOk) {
            result.put("code", 404);
            result.put("message", portOk ? host + " is not a valid mail server." : port + " is not a valid port.");
            c.sendRpc(b.path("id"), result, null);
            return;
        }
        result.put("code", 200);
        String account = p.path("account").asText("").trim();
        result.put("account", account.isEmpty() ? email : account);
        result.put("host", host);
        c.sendRpc(b.path("id"), result, null);
    }

    /** {"tasks":[{"taskId","payload":{address,EDOLocation,distanceInMeter?,phoneNumber?}}]}. */
    void detect(Call c) throws Exception {
        JsonNode b = c.json();
        JsonNode p = b.path("params");
        boolean hasStart = p.has("taskStartLocationKeyLat") && p.has("taskStartLocationKeyLong");
        double startLat = p.path("taskStartLocationKeyLat").asDouble();
        double startLng = p.path("taskStartLocationKeyLong").asDouble();
        ObjectNode result = Call.JSON.createObjectNode();
        ArrayNode tasks = result.putArray("tasks");
        for (JsonNode t : p.path("tasks")) {
            ObjectNode payload = Call.JSON.createObjectNode();
            String location = t.path("location").asText("");
            Geo.Place place = location.isEmpty() ? null : server.geo.geocode(location);
            if (place != null) {
                payload.put("address", place.formatted);
                ObjectNode loc = payload.putObject("EDOLocation");
                loc.put("taskLocationKeyString", place.formatted);
                loc.put("latitude", place.lat);
                loc.put("longitude", place.lng);
                if (hasStart) {
                    loc.put("taskStartLocationKeyLat", startLat);
                    loc.put("taskStartLocationKeyLong", startLng);
                    payload.put("distanceInMeter", Geo.roadMeters(startLat, startLng, place.lat, place.lng));
                }
            }
            Set<String> numbers = new LinkedHashSet<>();
            Matcher m = PHONE.matcher(location + "\n" + t.path("notes").asText(""));
            while (m.find()) {
                String digits = m.group().replaceAll("[^0-9+]", "");
                if (digits.replace("+", "").length() >= 7) {
                    numbers.add(m.group().trim());
                }
            }
            if (!numbers.isEmpty()) {
                ArrayNode list = payload.putArray("phoneNumber");
                numbers.forEach(list::add);
            }
            ObjectNode out = tasks.addObject();
            out.put("taskId", t.path("taskId").asText());
            out.set("payload", payload);
        }
        c.sendRpc(b.path("id"), result, null);
    }

    void evernote(Call c) throws Exception {
        JsonNode b = c.json();
        String token = b.path("params").path("evernoteCredentials").path("accessToken").asText("");
        if (token.isEmpty()) {
            c.sendRpc(b.path("id"), null, "evernoteCredentials.accessToken is required.");
            return;
        }
        ObjectNode result = Call.JSON.createObjectNode();
        result.put("isPremium", false);
        result.put("message", "The Evernote premium status cannot be confirmed.");
        c.sendRpc(b.path("id"), result, null);
    }
}
