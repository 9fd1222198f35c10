// Part of the replacement of the app's backend server (stand-in): /storage/contact (the per-user contact backup).
package backend;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.node.ArrayNode;
import com.fasterxml.jackson.databind.node.ObjectNode;

import java.util.Iterator;

/**
 * /storage/contact (JSON-RPC): the per-user contact backup. "addContacts" keeps the device's contacts
 * (one record per device and source id; contacts without a source id, such as two of one name, are
 * kept as they were sent, a record sent again unchanged replacing itself); "queryContacts" answers, for each
 * {firstName,lastName} asked, the backed-up records of that name on every device.
 */
final class ContactStorageApi {
    private final BackendServer server;

    ContactStorageApi(BackendServer server) {
        this.server = server;
    }

    void register() {
        server.route("/storage/contact", this::handle);
    }

    void handle(Call c) throws Exception {
        JsonNode b = c.json();
        JsonNode p = b.path("params");
        String method = b.path("method").asText("");
        synchronized (server.store) {
            Store.Account a = server.store.byToken(c.token());
            if (a == null) {
                c.sendError(401, 401, "The session has ended.");
                return;
            }
            if ("addContacts".equals(method)) {
                if (!p.path("contactObjects").isArray() || p.path("deviceId").asText("").isEmpty()) {
                    c.sendError(400, 400, "params.deviceId and params.contactObjects are required.");
                    return;
                }
                String device = p.get("deviceId").asText();
                int stored = 0;
                for (JsonNode contact : p.get("contactObjects")) {
                    if (!contact.isObject()) {
                        continue;
                    }
                    ObjectNode record = ((ObjectNode) contact).deepCopy();
                    record.put("deviceId", device);
                    record.put("backupTime", Store.now());
                    for (Iterator<ObjectNode> it = a.contacts.iterator(); it.hasNext(); ) {
                        if (sameRecord(it.next(), record)) {
                            it.remove();
                        }
                    }
                    a.contacts.add(record);
                    stored++;
                }
                ObjectNode result = Call.JSON.createObjectNode();
                result.put("code", 200);
                result.put("stored", stored);
                result.put("total", a.contacts.size());
                c.sendRpc(b.path("id"), result, null);
            } else if ("queryContacts".equals(method)) {
                ObjectNode result = Call.JSON.createObjectNode();
                ArrayNode groups = result.putArray("contacts");
                for (JsonNode q : p.path("queryFields")) {
                    ArrayNode group = groups.addArray();
                    for (ObjectNode r : a.contacts) {
                        if (same(r, q, "firstName") && same(r, q, "lastName")) {
                            ObjectNode out = r.deepCopy();
                            out.remove("backupTime");
                            group.add(out);
                        }
                    }
                }
                c.sendRpc(b.path("id"), result, null);
            } else {
                c.sendRpc(b.path("id"), null, "Unknown method " + method + ".");
            }
        }
    }

    /** Same device, and the same source id or, without one, the same content. */
    private static boolean sameRecord(ObjectNode stored, ObjectNode sent) {
        if (!stored.path("deviceId").equals(sent.path("deviceId"))) {
            return false;
        }
        String source = sent.path("sourceId").asText("");
        if (!source.isEmpty() && !"null".equals(source)) {
            return source.equals(stored.path("sourceId").asText(""));
        }
        ObjectNode a = stored.deepCopy();
        ObjectNode b = sent.deepCopy();
        a.remove("backupTime");
        b.remove("backupTime");
        return a.equals(b);
    }

    private static boolean same(JsonNode record, JsonNode query, String field) {
        return record.path(field).asText("").trim().equalsIgnoreCase(query.path(field).asText("").trim());
    }
}
