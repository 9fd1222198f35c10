// Part of the replacement of the app's backend server (stand-in): /execution/* (tasks' server actions, now or scheduled).
package backend;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.node.ArrayNode;
import com.fasterxml.jackson.databind.node.ObjectNode;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;

/**
 * /execution/executeActions[/method]: runs a task's server actions (JSON-RPC "scheduleAction"
 * without a future payload.scheduledDate), keeps actions scheduled per user ("scheduleAction" with
 * a future scheduledDate, "scheduleMultipleActions") and cancels them ("unscheduleAction",
 * "unscheduleMultipleActions"); the bare path takes the old batch form {"doId":taskId,"actions":[...]}.
 * A run marks the stored task completed; a Facebook greeting (action 55) is posted through the
 * social stand-in with the user's stored Facebook token. Scheduled actions run when their time
 * comes ({@link #runDue}).
 */
final class ExecutionApi {
    private final BackendServer server;

    ExecutionApi(BackendServer server) {
        this.server = server;
    }

    void register() {
        server.route("/execution/executeActions", this::handle);
    }

    void handle(Call c) throws Exception {
        JsonNode b = c.json();
        if (c.path.isEmpty() || "/".equals(c.path)) {
            executeBatch(c, b);
            return;
        }
        JsonNode id = b.path("id");
        String method = b.path("method").asText("");
        JsonNode p = b.path("params");
        synchronized (server.store) {
            Store.Account a = server.store.byToken(p.path("accessToken").asText(c.token()));
            if (a == null) {
                c.sendError(401, 401, "The session has ended.");
                return;
            }
            String taskId = p.path("taskId").asText("");
            if (taskId.isEmpty()) {
                c.sendRpc(id, null, "A taskId is required.");
                return;
            }
            switch (method) {
                case "scheduleAction":
                case "scheduleMultipleActions": {
                    long when = Store.longOf(p.path("payload").get("scheduledDate"));
                    if (when > Store.now()) {
                        c.sendRpc(id, schedule(a, p, when, method), null);
                    } else if ("scheduleAction".equals(method)) {
                        execute(c, id, a, p);
                    } else {
                        c.sendRpc(id, null, "payload.scheduledDate must be a time in the future.");
                    }
                    return;
                }
                case "unscheduleAction":
                case "unscheduleMultipleActions":
                    c.sendRpc(id, unschedule(a, taskId, p.path("actionId").asText("")), null);
                    return;
                default:
                    c.sendRpc(id, null, "Unknown method " + method + ".");
            }
        }
    }

    /** The server actions among those the payload enables, or the recipe's when the payload names none. */
    private Set<Integer> serverActions(int doId, JsonNode payload) {
        Set<Integer> ids = new LinkedHashSet<>();
        JsonNode chosen = payload.path("enabledActionIds");
        for (JsonNode n : chosen.isMissingNode() ? server.defs.actionIds(doId) : chosen) {
            ids.add(n.asInt());
        }
        ids.removeIf(i -> !server.defs.isServerAction(i));
        return ids;
    }

    /** Keeps the task's server actions to run at the given time; method is the JSON-RPC method that asked. */
    ObjectNode schedule(Store.Account a, JsonNode p, long when, String method) {
        ObjectNode entry = Call.JSON.createObjectNode();
        String taskId = p.path("taskId").asText();
        entry.put("taskId", taskId);
        entry.put("method", method);
        entry.put("doId", p.path("doId").asInt());
        entry.put("streamId", p.path("streamId").asText(""));
        entry.put("scheduledDate", when);
        ArrayNode ids = entry.putArray("actionIds");
        for (int i : serverActions(p.path("doId").asInt(), p.path("payload"))) {
            ids.add(i);
        }
        entry.set("payload", p.path("payload"));
        a.scheduled.put(taskId, entry);
        ObjectNode result = Call.JSON.createObjectNode();
        result.put("taskId", taskId);
        result.put("status", "scheduled");
        result.put("scheduledDate", when);
        result.set("actionIds", ids);
        return result;
    }

    private ObjectNode unschedule(Store.Account a, String taskId, String actionId) {
        int removed = 0;
        ObjectNode entry = a.scheduled.get(taskId);
        if (entry != null) {
            ArrayNode ids = (ArrayNode) entry.get("actionIds");
            if (!actionId.isEmpty()) {
                for (int i = ids.size() - 1; i >= 0; i--) {
                    if (ids.get(i).asText().equals(actionId)) {
                        ids.remove(i);
                        removed++;
                    }
                }
            }
            if (actionId.isEmpty() || ids.size() == 0) {
                a.scheduled.remove(taskId);
                removed = Math.max(removed, 1);
            }
        }
        ObjectNode result = Call.JSON.createObjectNode();
        result.put("taskId", taskId);
        result.put("removed", removed);
        return result;
    }

    private void execute(Call c, JsonNode id, Store.Account a, JsonNode p) throws Exception {
        String taskId = p.path("taskId").asText();
        int doId = p.path("doId").asInt();
        JsonNode payload = p.path("payload");
        ArrayNode done = Call.JSON.createArrayNode();
        String error = runActions(a, taskId, doId, serverActions(doId, payload), payload, done);
        if (error != null) {
            c.sendRpc(id, null, error);
            return;
        }
        complete(a, taskId);
        a.scheduled.remove(taskId);
        ObjectNode result = Call.JSON.createObjectNode();
        result.put("taskId", taskId);
        result.put("status", "completed");
        result.set("executed", done);
        c.sendRpc(id, result, null);
    }

    /**
     * Runs the actions in turn until one fails, recording each run (a failed one with its error)
     * in done; null on success, else the failed action's message.
     */
    private String runActions(Store.Account a, String taskId, int doId, Iterable<Integer> actionIds, JsonNode payload,
            ArrayNode done) {
        for (int actionId : actionIds) {
            String error = run(a, actionId, payload);
            ObjectNode run = record(a, taskId, doId, actionId, payload);
            if (error != null) {
                run.put("error", error);
                return error;
            }
            done.add(run);
        }
        return null;
    }

    /**
     * Runs the account's scheduled actions whose time (epoch seconds) has come, as an immediate
     * scheduleAction runs them, and takes them off the schedule. A task the app scheduled with
     * "scheduleAction" is then completed; one whose actions came with "scheduleMultipleActions"
     * (the time-to-leave alert ahead of a calendar event) stays as it is, as does a task whose
     * action failed. Returns how many scheduled tasks ran. The caller locks the store.
     */
    int runDue(Store.Account a, long time) {
        int n = 0;
        for (Iterator<ObjectNode> it = a.scheduled.values().iterator(); it.hasNext(); ) {
            ObjectNode entry = it.next();
            if (entry.path("scheduledDate").asLong() > time) {
                continue;
            }
            it.remove();
            String taskId = entry.path("taskId").asText();
            List<Integer> ids = new ArrayList<>();
            entry.path("actionIds").forEach(i -> ids.add(i.asInt()));
            String error = runActions(a, taskId, entry.path("doId").asInt(), ids, entry.path("payload"),
                    Call.JSON.createArrayNode());
            if (error == null && !"scheduleMultipleActions".equals(entry.path("method").asText())) {
                complete(a, taskId);
            }
            n++;
        }
        return n;
    }

    /** Does the action's outside work; null on success, else the message for the user. */
    private String run(Store.Account a, int actionId, JsonNode payload) {
        if (actionId == 55) {
            String token = a.user.path("facebookAccount").path("accessToken").asText("");
            String to = payload.path("receiverId").asText("me");
            String message = payload.path("message").asText("");
            return server.social.postToFacebook(token, to, message, null);
        }
        if (actionId == 56 && payload.path("receiverEmail").asText("").isEmpty()) {
            return "The greeting needs the receiver's e-mail address.";
        }
        return null;
    }

    private ObjectNode record(Store.Account a, String taskId, int doId, int actionId, JsonNode payload) {
        ObjectNode run = Call.JSON.createObjectNode();
        run.put("taskId", taskId);
        run.put("doId", doId);
        run.put("actionId", actionId);
        run.put("method", server.defs.methodName(actionId));
        run.put("time", Store.now());
        run.set("payload", payload);
        a.executions.add(run);
        return run;
    }

    private static void complete(Store.Account a, String taskId) {
        ObjectNode t = a.tasks.get(taskId);
        if (t != null && t.path("state").asInt() != 6) {
            long now = Store.now();
            t.put("state", 6);
            t.put("completedDate", now);
            t.put("lastUpdateTime", now);
            t.put("lastUpdateDate", now);
            a.taskStamps.put(taskId, now);
        }
    }

    /** The old form: {"doId":taskId,"actions":[{"id":actionId,"method":...,"params":{...}}]}. */
    private void executeBatch(Call c, JsonNode b) throws Exception {
        ObjectNode reply = Call.JSON.createObjectNode();
        synchronized (server.store) {
            Store.Account a = server.account(c, c.param("userName"));
            if (a == null) {
                c.sendError(401, 401, "The session has ended.");
                return;
            }
            String taskId = b.path("doId").asText("");
            ObjectNode task = a.tasks.get(taskId);
            int doId = task == null ? 0 : task.path("taskType").asInt();
            ArrayNode results = reply.putObject("result").put("taskId", taskId).putArray("actions");
            for (JsonNode action : b.path("actions")) {
                int actionId = action.path("id").asInt();
                String error = run(a, actionId, action.path("params"));
                if (error != null) {
                    reply.remove("result");
                    reply.putObject("error").put("message", error);
                    c.send(200, reply);
                    return;
                }
                record(a, taskId, doId, actionId, action.path("params"));
                results.addObject().put("id", actionId).put("status", "done");
            }
            complete(a, taskId);
        }
        c.send(200, reply);
    }
}
