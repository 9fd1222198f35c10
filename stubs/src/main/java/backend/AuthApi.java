// Part of the replacement of the app's backend server (stand-in): /authentication/* (sign up, log in, guest upgrade, log out).
package backend;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.node.ObjectNode;

import java.util.regex.Pattern;

/**
 * /authentication/*: sign up, log in, guest upgrade and log out. Answers HTTP 200 with
 * {"code":0,"accessToken":...,"userName":...} on success and {"code":n,"errorMessage":...} on a
 * refused request (1 bad user or password / name taken, 2 unacceptable password); HTTP 401 for an
 * unknown or ended session token.
 */
final class AuthApi {
    private static final Pattern EMAIL = Pattern.compile("^[\\w.+-]+@[\\w-]+(\\.[\\w-]+)*\\.[A-Za-z]{2,}$");

    private final BackendServer server;

    AuthApi(BackendServer server) {
        this.server = server;
    }

    void register() {
        server.route("/authentication/createAccount", this::createAccount);
        server.route("/authentication/login", this::login);
        server.route("/authentication/registerAccount", this::registerAccount);
        server.route("/authentication/logout", this::logout);
    }

    /** User name and secret of a request: e-mail or guest name and password, or OAuth id and token. */
    private static String[] credentials(JsonNode b, int conn) {
        if (conn == Store.CONN_FACEBOOK || conn == Store.CONN_GOOGLE) {
            return new String[] {b.path("accountId").asText(""), b.path("oauthAccessToken").asText("")};
        }
        return new String[] {b.path("userName").asText("").trim(), b.path("password").asText("")};
    }

    /** Null if acceptable, else the refusal (code and message). */
    private static Object[] checkNew(String name, String secret, int conn) {
        if (name.isEmpty() || secret.isEmpty()) {
            return new Object[] {1, "A user name and a password are required."};
        }
        if (conn == Store.CONN_EMAIL) {
            if (!EMAIL.matcher(name).matches()) {
                return new Object[] {1, name + " is not a valid e-mail address."};
            }
            if (!strongPassword(secret)) {
                return new Object[] {2, "The password must have at least 8 characters, an upper-case letter and a digit."};
            }
        }
        return null;
    }

    /**
     * The app's own rule (sign-up screen): at least 8 characters, with an upper-case letter and a
     * digit as Character.isUpperCase / isDigit see them.
     */
    private static boolean strongPassword(String p) {
        boolean upper = false;
        boolean digit = false;
        for (int i = 0; i < p.length(); i++) {
            upper |= Character.isUpperCase(p.charAt(i));
            digit |= Character.isDigit(p.charAt(i));
        }
        return p.length() >= 8 && upper && digit;
    }

    private static void fill(Store.Account a, JsonNode b) {
        for (String f : new String[] {"email", "firstName", "lastName", "locale", "deviceId", "pushToken"}) {
            if (b.hasNonNull(f)) {
                a.user.put(f, b.get(f).asText());
            }
        }
        if (!a.user.has("email") && EMAIL.matcher(a.userName).matches()) {
            a.user.put("email", a.userName);
        }
    }

    private static void setSecret(Store.Account a, String secret) {
        if (a.isSocial()) {
            a.oauthToken = secret;
        } else {
            a.setPassword(secret);
        }
    }

    private void replyOk(Call c, Store.Account a, String token) throws Exception {
        ObjectNode reply = Call.JSON.createObjectNode();
        reply.put("code", 0);
        reply.put("accessToken", token);
        reply.put("userName", a.userName);
        c.send(200, reply);
    }

    void createAccount(Call c) throws Exception {
        JsonNode b = c.json();
        int conn = b.path("connectionId").asInt(Store.CONN_EMAIL);
        String[] cred = credentials(b, conn);
        Object[] refusal = checkNew(cred[0], cred[1], conn);
        if (refusal != null) {
            c.sendError(200, (Integer) refusal[0], (String) refusal[1]);
            return;
        }
        Store.Account a;
        String token;
        synchronized (server.store) {
            if (server.store.accounts.containsKey(cred[0])) {
                c.sendError(200, 1, "An account with the user name " + cred[0] + " already exists.");
                return;
            }
            a = server.store.newAccount(cred[0], conn);
            setSecret(a, cred[1]);
            fill(a, b);
            token = server.store.openSession(a);
        }
        replyOk(c, a, token);
    }

    void login(Call c) throws Exception {
        JsonNode b = c.json();
        int conn = b.path("connectionId").asInt(Store.CONN_EMAIL);
        String[] cred = credentials(b, conn);
        Store.Account a;
        String token;
        synchronized (server.store) {
            a = server.store.accounts.get(cred[0]);
            boolean ok;
            if (a == null || cred[1].isEmpty()) {
                ok = false;
            } else if (a.isSocial()) {
                // The sign-in provider is a stand-in: a social account is proven by the provider
                // having handed the app a token for that account id.
                ok = a.connectionId == conn;
                if (ok) {
                    a.oauthToken = cred[1];
                }
            } else {
                ok = !(conn == Store.CONN_FACEBOOK || conn == Store.CONN_GOOGLE) && a.checkPassword(cred[1]);
            }
            if (!ok) {
                c.sendError(200, 1, "The user name or password is not correct.");
                return;
            }
            // Logging in again ends a deactivation.
            a.deactivated = false;
            token = server.store.openSession(a);
        }
        replyOk(c, a, token);
    }

    /** Turns the guest account of the given token into a real account, keeping its data. */
    void registerAccount(Call c) throws Exception {
        JsonNode b = c.json();
        int conn = b.path("connectionId").asInt(Store.CONN_EMAIL);
        String[] cred = credentials(b, conn);
        String guestToken = b.path("accessToken").asText(c.token());
        Store.Account a;
        String token;
        synchronized (server.store) {
            a = server.store.byToken(guestToken);
            if (a == null) {
                c.sendError(401, 401, "The session has ended.");
                return;
            }
            if (a.connectionId != Store.CONN_GUEST) {
                c.sendError(200, 3, "Only a guest account can be registered.");
                return;
            }
            Object[] refusal = checkNew(cred[0], cred[1], conn);
            if (refusal != null) {
                c.sendError(200, (Integer) refusal[0], (String) refusal[1]);
                return;
            }
            if (server.store.accounts.containsKey(cred[0])) {
                c.sendError(200, 1, "An account with the user name " + cred[0] + " already exists.");
                return;
            }
            server.store.endAllSessions(a.userName);
            server.store.rename(a, cred[0]);
            a.connectionId = conn;
            setSecret(a, cred[1]);
            fill(a, b);
            token = server.store.openSession(a);
        }
        replyOk(c, a, token);
    }

    void logout(Call c) throws Exception {
        JsonNode b = c.json();
        String token = b.path("accessToken").asText(c.token());
        synchronized (server.store) {
            if (server.store.byToken(token) == null) {
                c.sendError(401, 401, "The session has ended.");
                return;
            }
            server.store.endSession(token);
        }
        c.sendError(200, 0, "");
    }
}
