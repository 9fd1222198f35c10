// Part of the replacement of the app's backend server (stand-in): /persistence/* (user data, tasks, time-saved statistics).
package backend;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.node.ArrayNode;
import com.fasterxml.jackson.databind.node.ObjectNode;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;

/**
 * /persistence/*: the user's data (user object, preferences, tasks), completed tasks and their
 * time-saved statistics, the premium upgrade (never granted here) and account removal.
 */
final class PersistenceApi {
    /** Account maps keyed by account id; the app sends changed entries only. */
    private static final String[] CONNECTION_MAPS = {"googleAccount", "yahooAccounts", "exchangeAccounts", "imapAccounts"};
    /** Single-account maps; the app sends {} when nothing changed. */
    private static final String[] SINGLE_ACCOUNTS = {"facebookAccount", "twitterAccount", "linkedInAccount",
            "evernoteAccount", "dropboxAccount", "boxAccount", "salesforceAccount", "instagramAccount"};
    /** Fields only the server sets (paymentMethods holds the card tokens of /payment/*). */
    private static final String[] SERVER_OWNED = {"userName", "syteviaAccessToken", "accessType", "createDate", "doPreferences",
            "paymentMethods"};

    private final BackendServer server;

    PersistenceApi(BackendServer server) {
        this.server = server;
    }

    void register() {
        server.route("/persistence/getData", this::getData);
        server.route("/persistence/storeData", this::storeData);
        server.route("/persistence/getCompletedTasks", this::getCompletedTasks);
        server.route("/persistence/getCompletedTaskStats", this::getCompletedTaskStats);
        server.route("/persistence/upgradeUser", this::upgradeUser);
        server.route("/persistence/deletemydata/deactivateMyAccount", this::deactivateMyAccount);
        server.route("/persistence/deletemydata/deleteMyAccount", this::deleteMyAccount);
    }

    /** {"user":{...},"genericList":[tasks stored since staleTime],"staleTime":now}. */
    void getData(Call c) throws Exception {
        ObjectNode reply = Call.JSON.createObjectNode();
        synchronized (server.store) {
            Store.Account a = server.store.byToken(c.token());
            if (a == null) {
                c.sendError(401, 401, "The session has ended.");
                return;
            }
            long since = Store.longOf(c.param("staleTime"));
            ObjectNode user = Store.userForClient(a, c.token());
            user.put("totalCompletedCount", completedStats(a).path("totalCompletedCount").asInt());
            reply.set("user", user);
            ArrayNode list = reply.putArray("genericList");
            for (Map.Entry<String, ObjectNode> e : a.tasks.entrySet()) {
                if (since == 0 || a.taskStamps.getOrDefault(e.getKey(), 0L) >= since) {
                    list.add(e.getValue());
                }
            }
            reply.put("staleTime", Store.now());
        }
        c.send(200, reply);
    }

    /** Body {"user":{...},"genericList":[...],"deviceId":...}; reply {"code":0,"staleTime":n,"storedTasks":n}. */
    void storeData(Call c) throws Exception {
        JsonNode b = c.json();
        ObjectNode reply = Call.JSON.createObjectNode();
        synchronized (server.store) {
            Store.Account a = server.store.byToken(c.token());
            if (a == null) {
                c.sendError(401, 401, "The session has ended.");
                return;
            }
            long now = Store.now();
            if (b.path("user").isObject()) {
                mergeUser(a, b.get("user"), now);
            }
            int stored = 0;
            for (JsonNode t : b.path("genericList")) {
                if (t.isObject() && Store.storeTask(a, (ObjectNode) t, now)) {
                    stored++;
                }
            }
            reply.put("code", 0);
            reply.put("staleTime", now);
            reply.put("storedTasks", stored);
        }
        c.send(200, reply);
    }

    static void mergeUser(Store.Account a, JsonNode in, long now) {
        Iterator<Map.Entry<String, JsonNode>> fields = in.fields();
        while (fields.hasNext()) {
            Map.Entry<String, JsonNode> f = fields.next();
            String name = f.getKey();
            JsonNode value = f.getValue();
            if (contains(SERVER_OWNED, name)) {
                continue;
            }
            if (contains(CONNECTION_MAPS, name)) {
                ObjectNode mine = a.user.has(name) && a.user.get(name).isObject()
                        ? (ObjectNode) a.user.get(name) : a.user.putObject(name);
                Iterator<Map.Entry<String, JsonNode>> accts = value.fields();
                while (accts.hasNext()) {
                    Map.Entry<String, JsonNode> acct = accts.next();
                    if ("3".equals(acct.getValue().path("state").asText())) {
                        mine.remove(acct.getKey());
                    } else {
                        mine.set(acct.getKey(), stored(acct.getValue()));
                    }
                }
            } else if (contains(SINGLE_ACCOUNTS, name)) {
                if (value.size() > 0) {
                    if ("3".equals(value.path("state").asText())) {
                        a.user.putObject(name);
                    } else {
                        a.user.set(name, stored(value));
                    }
                }
            } else {
                a.user.set(name, value);
            }
        }
        for (JsonNode p : in.path("doPreferences")) {
            if (p.isObject() && p.has("doType")) {
                a.preferences.put(p.get("doType").asText(), (ObjectNode) p);
            }
        }
        a.user.put("lastUpdateTime", now);
    }

    /**
     * A connection as the server keeps it: one the app added ("1") or updated ("2") is held as "0"
     * (connected, nothing left to send), so the app stops sending it and a later "-1" (expired) the
     * server sets stays until the app reconnects.
     */
    private static JsonNode stored(JsonNode acct) {
        String state = acct.path("state").asText();
        if (acct.isObject() && ("1".equals(state) || "2".equals(state))) {
            ((ObjectNode) acct).put("state", "0");
        }
        return acct;
    }

    private static boolean contains(String[] names, String name) {
        for (String n : names) {
            if (n.equals(name)) {
                return true;
            }
        }
        return false;
    }

    /** ?taskType=&staleTime= ; {"genericList":[completed tasks of the type, newest first]}. */
    void getCompletedTasks(Call c) throws Exception {
        ObjectNode reply = Call.JSON.createObjectNode();
        synchronized (server.store) {
            Store.Account a = server.account(c, c.param("userName"));
            if (a == null) {
                c.sendError(401, 401, "The session has ended.");
                return;
            }
            String type = c.param("taskType");
            long since = Store.longOf(c.param("staleTime"));
            List<ObjectNode> done = new ArrayList<>();
            for (ObjectNode t : a.tasks.values()) {
                if (t.path("state").asInt() == 6
                        && (type == null || type.isEmpty() || type.equals(t.path("taskType").asText()))
                        && Store.longOf(t.get("completedDate")) >= since) {
                    done.add(t);
                }
            }
            done.sort((x, y) -> Long.compare(Store.longOf(y.get("completedDate")), Store.longOf(x.get("completedDate"))));
            ArrayNode list = reply.putArray("genericList");
            list.addAll(done);
        }
        c.send(200, reply);
    }

    void getCompletedTaskStats(Call c) throws Exception {
        ObjectNode reply;
        synchronized (server.store) {
            Store.Account a = server.store.byToken(c.token());
            if (a == null) {
                c.sendError(401, 401, "The session has ended.");
                return;
            }
            reply = completedStats(a);
        }
        c.send(200, reply);
    }

    /**
     * {"stats":[{taskType,title,completedCount,timeSaved}],"totalCompletedCount","totalTimeSaved","staleTime"},
     * counted from the stored tasks: one per completed task, or the completion counter of a recurring
     * task; time saved from the recipe's timeSaved. Announcements and types without a recipe are left out.
     */
    ObjectNode completedStats(Store.Account a) {
        Map<Integer, Integer> counts = new TreeMap<>();
        for (ObjectNode t : a.tasks.values()) {
            int type = t.path("taskType").asInt();
            if (type == 2082 || !server.defs.hasRecipe(type)) {
                continue;
            }
            int n = t.path("state").asInt() == 6 ? 1 : 0;
            n = Math.max(n, t.path("recurringCompletionCounter").asInt(-1));
            if (n > 0) {
                counts.merge(type, n, Integer::sum);
            }
        }
        ObjectNode reply = Call.JSON.createObjectNode();
        ArrayNode stats = reply.putArray("stats");
        int total = 0;
        int totalTime = 0;
        for (Map.Entry<Integer, Integer> e : counts.entrySet()) {
            int time = e.getValue() * server.defs.timeSaved(e.getKey());
            ObjectNode s = stats.addObject();
            s.put("taskType", e.getKey());
            s.put("title", server.defs.displayName(e.getKey()));
            s.put("completedCount", e.getValue());
            s.put("timeSaved", time);
            total += e.getValue();
            totalTime += time;
        }
        reply.put("totalCompletedCount", total);
        reply.put("totalTimeSaved", totalTime);
        reply.put("staleTime", Store.now());
        return reply;
    }

    /** No store can be asked to confirm a receipt here, so the upgrade is always refused. */
    void upgradeUser(Call c) throws Exception {
        JsonNode b = c.json();
        synchronized (server.store) {
            if (server.account(c, b.path("userName").asText(null)) == null) {
                c.sendError(401, 401, "The session has ended.");
                return;
            }
        }
        c.sendError(402, 402, "The purchase receipt could not be verified.");
    }

    /** Suspends the account and ends its sessions; the next login reactivates it. */
    void deactivateMyAccount(Call c) throws Exception {
        JsonNode b = c.json();
        synchronized (server.store) {
            Store.Account a = server.owner(c, b.path("userName").asText(null));
            if (a == null) {
                c.sendError(401, 401, "Unknown account.");
                return;
            }
            a.deactivated = true;
            a.user.put("deactivationFeedback", b.path("feedback").asText(""));
            server.store.endAllSessions(a.userName);
        }
        c.sendError(200, 0, "");
    }

    /** Removes the account and all its data: by token, or (developer tools) by the guest's device id. */
    void deleteMyAccount(Call c) throws Exception {
        JsonNode b = c.json();
        synchronized (server.store) {
            Store.Account a = server.owner(c, b.path("userName").asText(null));
            if (a == null && c.param("deviceId") != null) {
                Store.Account guest = server.store.accounts.get(c.param("deviceId"));
                if (guest != null && guest.connectionId == Store.CONN_GUEST) {
                    a = guest;
                }
            }
            if (a == null) {
                c.sendError(404, 404, "Unknown account.");
                return;
            }
            server.store.removeAccount(a);
        }
        c.sendError(200, 0, "");
    }
}
