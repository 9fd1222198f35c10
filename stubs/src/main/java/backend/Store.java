// Part of the replacement of the app's backend server (stand-in): the in-memory accounts, sessions and per-user data.
package backend;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.node.ArrayNode;
import com.fasterxml.jackson.databind.node.ObjectNode;

import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.security.SecureRandom;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;

/**
 * In-memory accounts, sessions and per-user data of the backend replacement. Callers lock the
 * store (synchronized on it) around every read or change.
 */
final class Store {
    static final int CONN_GUEST = 0;
    static final int CONN_FACEBOOK = 2;
    static final int CONN_EMAIL = 17;
    static final int CONN_GOOGLE = 21;

    /** One account and everything kept for it. */
    static final class Account {
        String userName;
        int connectionId;
        String salt;
        String passwordHash;
        String oauthToken;
        /** The user object as the app sends and reads it, without the server-owned fields. */
        ObjectNode user = Call.JSON.createObjectNode();
        int accessType;
        boolean deactivated;
        long createDate;
        final Map<String, ObjectNode> preferences = new TreeMap<>();
        final Map<String, ObjectNode> tasks = new LinkedHashMap<>();
        /** Server time (epoch seconds) at which each task was last stored. */
        final Map<String, Long> taskStamps = new HashMap<>();
        final List<ObjectNode> contacts = new ArrayList<>();
        /** Actions scheduled on the server, by task id. */
        final Map<String, ObjectNode> scheduled = new LinkedHashMap<>();
        /** Server actions run for tasks, newest last. */
        final List<ObjectNode> executions = new ArrayList<>();
        final List<ObjectNode> rewards = new ArrayList<>();

        boolean checkPassword(String password) {
            return passwordHash != null && passwordHash.equals(hash(salt, password));
        }

        void setPassword(String password) {
            salt = newToken().substring(0, 16);
            passwordHash = hash(salt, password);
        }

        boolean isSocial() {
            return connectionId == CONN_FACEBOOK || connectionId == CONN_GOOGLE;
        }
    }

    final Map<String, Account> accounts = new HashMap<>();
    /** Live access token to user name. */
    final Map<String, String> sessions = new HashMap<>();
    /** Tokens ended by logout, to user name; they only identify the owner for account removal. */
    final Map<String, String> endedSessions = new HashMap<>();
    final List<ObjectNode> errorReports = new ArrayList<>();
    final List<ObjectNode> installs = new ArrayList<>();
    final List<ObjectNode> resetRequests = new ArrayList<>();

    private static final SecureRandom RANDOM = new SecureRandom();

    static long now() {
        return System.currentTimeMillis() / 1000;
    }

    static String newToken() {
        byte[] b = new byte[20];
        RANDOM.nextBytes(b);
        StringBuilder sb = new StringBuilder();
        for (byte x : b) {
            sb.append(String.format("%02x", x));
        }
        return sb.toString();
    }

    static String hash(String salt, String password) {
        try {
            MessageDigest md = MessageDigest.getInstance("SHA-256");
            byte[] d = md.digest((salt + ":" + password).getBytes(StandardCharsets.UTF_8));
            StringBuilder sb = new StringBuilder();
            for (byte x : d) {
                sb.append(String.format("%02x", x));
            }
            return sb.toString();
        } catch (NoSuchAlgorithmException e) {
            throw new IllegalStateException(e);
        }
    }

    Account newAccount(String userName, int connectionId) {
        Account a = new Account();
        a.userName = userName;
        a.connectionId = connectionId;
        a.createDate = now();
        accounts.put(userName, a);
        return a;
    }

    /** Starts a session for the account and returns its access token. */
    String openSession(Account a) {
        String token = newToken();
        sessions.put(token, a.userName);
        return token;
    }

    /** The account of a live token, or null. */
    Account byToken(String token) {
        if (token == null || token.isEmpty()) {
            return null;
        }
        String name = sessions.get(token);
        return name == null ? null : accounts.get(name);
    }

    void endSession(String token) {
        String name = sessions.remove(token);
        if (name != null) {
            endedSessions.put(token, name);
        }
    }

    void endAllSessions(String userName) {
        Iterator<Map.Entry<String, String>> it = sessions.entrySet().iterator();
        while (it.hasNext()) {
            Map.Entry<String, String> e = it.next();
            if (e.getValue().equals(userName)) {
                endedSessions.put(e.getKey(), e.getValue());
                it.remove();
            }
        }
    }

    void removeAccount(Account a) {
        accounts.remove(a.userName);
        sessions.values().removeIf(a.userName::equals);
        endedSessions.values().removeIf(a.userName::equals);
    }

    /** Moves a guest account and its data to a new name (guest upgrade). */
    void rename(Account a, String newName) {
        accounts.remove(a.userName);
        for (Map.Entry<String, String> e : sessions.entrySet()) {
            if (e.getValue().equals(a.userName)) {
                e.setValue(newName);
            }
        }
        a.userName = newName;
        accounts.put(newName, a);
    }

    /** The user object the app reads from getData: stored fields plus the server-owned ones. */
    static ObjectNode userForClient(Account a, String token) {
        ObjectNode u = a.user.deepCopy();
        u.put("userName", a.userName);
        u.put("syteviaAccessToken", token);
        u.put("accessType", a.accessType);
        u.put("createDate", a.createDate);
        ArrayNode prefs = u.putArray("doPreferences");
        for (ObjectNode p : a.preferences.values()) {
            prefs.add(p);
        }
        return u;
    }

    /** Stores a task sent by the app unless the stored copy was updated later. */
    static boolean storeTask(Account a, ObjectNode task, long stamp) {
        String id = task.path("taskId").asText("");
        if (id.isEmpty()) {
            return false;
        }
        ObjectNode old = a.tasks.get(id);
        if (old != null && longOf(old.get("lastUpdateTime")) > longOf(task.get("lastUpdateTime"))) {
            return false;
        }
        a.tasks.put(id, task);
        a.taskStamps.put(id, stamp);
        return true;
    }

    /** Numeric text as a long; null, empty or other text is 0. */
    static long longOf(String s) {
        return s == null ? 0 : longOf(Call.JSON.getNodeFactory().textNode(s));
    }

    /** A number or numeric text as a long; anything else is 0. */
    static long longOf(JsonNode n) {
        if (n == null || n.isNull()) {
            return 0;
        }
        if (n.isNumber()) {
            return n.asLong();
        }
        try {
            return (long) Double.parseDouble(n.asText().trim());
        } catch (NumberFormatException e) {
            return 0;
        }
    }
}
