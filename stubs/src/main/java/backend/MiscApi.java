// Part of the replacement of the app's backend server (stand-in): /misc/*, /rewards/*, /do_proposer/* and /payment/*.
package backend;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.node.ArrayNode;
import com.fasterxml.jackson.databind.node.ObjectNode;

/**
 * The smaller backend paths: /misc/sendAlarm (error reports), /misc/appInstall (first-run ping),
 * /misc/updateLocation (last known position), /rewards/* (referral rewards),
 * /do_proposer/proposeDosForUser (Facebook-stream proposals from the stored tasks) and /payment/*
 * (in-app purchases are never confirmed; card details are kept as tokens).
 */
final class MiscApi {
    private final BackendServer server;

    MiscApi(BackendServer server) {
        this.server = server;
    }

    void register() {
        server.route("/misc/sendAlarm", this::sendAlarm);
        server.route("/misc/appInstall", this::appInstall);
        server.route("/misc/updateLocation", this::updateLocation);
        server.route("/rewards/getUserRewardsTransactions", this::getRewards);
        server.route("/rewards/updateUserRewards", this::updateRewards);
        server.route("/do_proposer/proposeDosForUser", this::propose);
        server.route("/payment/verifyInAppPurchase", this::verifyInAppPurchase);
        server.route("/payment/createCCToken", this::createCCToken);
        server.route("/payment/updateCCToken", this::updateCCToken);
    }

    void sendAlarm(Call c) throws Exception {
        JsonNode b = c.json();
        ObjectNode report = Call.JSON.createObjectNode();
        report.put("id", b.path("id").asText(""));
        report.put("message", b.path("message").asText(""));
        report.put("userName", b.path("userName").asText(""));
        report.put("deviceId", b.path("deviceId").asText(""));
        report.put("time", Store.now());
        synchronized (server.store) {
            server.store.errorReports.add(report);
        }
        c.sendError(200, 0, "");
    }

    void appInstall(Call c) throws Exception {
        ObjectNode install = Call.JSON.createObjectNode();
        install.put("device", String.valueOf(c.header("EdoUserDeviceType")));
        install.put("appVersion", String.valueOf(c.header("EDOAppVersion")));
        install.put("time", Store.now());
        synchronized (server.store) {
            server.store.installs.add(install);
        }
        c.sendError(200, 0, "");
    }

    /** Body {latitude,longitude,timeZone,timeZoneName}; kept as the user's geoLocation. */
    void updateLocation(Call c) throws Exception {
        JsonNode b = c.json();
        if (!b.hasNonNull("latitude") || !b.hasNonNull("longitude")) {
            c.sendError(400, 400, "latitude and longitude are required.");
            return;
        }
        synchronized (server.store) {
            Store.Account a = server.store.byToken(c.token());
            if (a == null) {
                c.sendError(401, 401, "The session has ended.");
                return;
            }
            ObjectNode geo = a.user.putObject("geoLocation");
            b.fields().forEachRemaining(f -> geo.put(f.getKey(), f.getValue().asText()));
            geo.put("lastUpdateTime", String.valueOf(Store.now()));
        }
        c.sendError(200, 0, "");
    }

    /** ?staleTime= ; {"staleTime":now,"transactions":[transactions since staleTime]}. */
    void getRewards(Call c) throws Exception {
        ObjectNode reply = Call.JSON.createObjectNode();
        synchronized (server.store) {
            Store.Account a = server.store.byToken(c.token());
            if (a == null) {
                c.sendError(401, 401, "The session has ended.");
                return;
            }
            long since = Store.longOf(c.param("staleTime"));
            ArrayNode list = reply.putArray("transactions");
            for (ObjectNode t : a.rewards) {
                if (t.path("insertDate").asLong() >= since) {
                    list.add(t);
                }
            }
            reply.put("staleTime", Store.now());
        }
        c.send(200, reply);
    }

    /** Body {"userName","featureId"}: records the redemption; {"points","totalPoints"}. Grants nothing. */
    void updateRewards(Call c) throws Exception {
        JsonNode b = c.json();
        String feature = b.path("featureId").asText("");
        ObjectNode reply = Call.JSON.createObjectNode();
        synchronized (server.store) {
            Store.Account a = server.store.byToken(c.token());
            if (a == null) {
                c.sendError(401, 401, "The session has ended.");
                return;
            }
            if (feature.isEmpty()) {
                c.sendError(400, 400, "featureId is required.");
                return;
            }
            for (ObjectNode t : a.rewards) {
                if (t.path("featureId").asText().equals(feature)) {
                    c.sendError(409, 409, feature + " was already redeemed.");
                    return;
                }
            }
            ObjectNode t = Call.JSON.createObjectNode();
            t.put("id", a.rewards.size() + 1);
            t.put("userName", a.userName);
            t.put("insertDate", Store.now());
            t.put("featureId", feature);
            t.put("pointsChange", 0);
            t.putObject("payload");
            a.rewards.add(t);
            int total = 0;
            for (ObjectNode r : a.rewards) {
                total += Math.max(0, r.path("pointsChange").asInt());
            }
            int points = 0;
            for (ObjectNode r : a.rewards) {
                points += r.path("pointsChange").asInt();
            }
            reply.put("points", points);
            reply.put("totalPoints", total);
        }
        c.send(200, reply);
    }

    /** ?sourceStream=facebook&accessToken= ; the user's open Facebook-stream tasks. */
    void propose(Call c) throws Exception {
        ObjectNode reply = Call.JSON.createObjectNode();
        synchronized (server.store) {
            Store.Account a = server.store.byToken(c.token());
            if (a == null) {
                c.sendError(401, 401, "The session has ended.");
                return;
            }
            String stream = c.param("sourceStream");
            String fbToken = c.param("accessToken");
            if (!"facebook".equals(stream) || fbToken == null || fbToken.isEmpty()) {
                c.sendError(400, 400, "sourceStream=facebook and a Facebook accessToken are required.");
                return;
            }
            ArrayNode list = reply.putArray("genericList");
            for (ObjectNode t : a.tasks.values()) {
                int state = t.path("state").asInt();
                if (t.path("inputStream").asInt() == 2 && (state == 1 || state == 4)) {
                    list.add(t);
                }
            }
        }
        c.send(200, reply);
    }

    /** No store can be asked to confirm the purchase here, so it is always refused. */
    void verifyInAppPurchase(Call c) throws Exception {
        JsonNode b = c.json();
        synchronized (server.store) {
            if (server.account(c, b.path("userName").asText(null)) == null) {
                c.sendError(401, 401, "The session has ended.");
                return;
            }
        }
        c.sendError(402, 402, "The purchase could not be verified.");
    }

    /** Keeps the card's last digits under a new token in user.paymentMethods.ccTokens. */
    void createCCToken(Call c) throws Exception {
        JsonNode b = c.json();
        String number = b.path("cardNumber").asText("").replaceAll("[ -]", "");
        ObjectNode reply = Call.JSON.createObjectNode();
        if (!number.matches("[0-9]{12,19}") || !luhn(number)) {
            reply.put("errorCode", 1);
            reply.put("status", "The card number is not valid.");
            c.send(200, reply);
            return;
        }
        synchronized (server.store) {
            Store.Account a = server.store.byToken(c.token());
            if (a == null) {
                c.sendError(401, 401, "The session has ended.");
                return;
            }
            ObjectNode tokens = ccTokens(a);
            String token = "cc_" + Store.newToken().substring(0, 24);
            ObjectNode card = tokens.putObject(token);
            card.put("cardNumber", number.substring(number.length() - 4));
            card.put("cardType", b.path("cardType").asText(""));
            card.put("expiryMonth", b.path("expiryMonth").asText(""));
            card.put("expirtyYear", b.path("expiryYear").asText(""));
            card.put("zipCode", b.path("zipCode").asText(""));
            card.put("ccToken", token);
            card.put("defaultCC", tokens.size() == 1 ? "1" : "0");
            card.put("state", "1");
            reply.put("errorCode", 0);
            reply.put("ccToken", token);
        }
        c.send(200, reply);
    }

    /** With expiry or zip fields: edits the card; with the token alone: deletes it. */
    void updateCCToken(Call c) throws Exception {
        JsonNode b = c.json();
        String token = b.path("ccToken").asText("");
        ObjectNode reply = Call.JSON.createObjectNode();
        synchronized (server.store) {
            Store.Account a = server.store.byToken(c.token());
            if (a == null) {
                c.sendError(401, 401, "The session has ended.");
                return;
            }
            ObjectNode tokens = ccTokens(a);
            if (!tokens.has(token)) {
                reply.put("errorCode", 2);
                reply.put("status", "Unknown card.");
                c.send(200, reply);
                return;
            }
            if (b.has("expiryMonth") || b.has("expiryYear") || b.has("zipCode")) {
                ObjectNode card = (ObjectNode) tokens.get(token);
                card.put("expiryMonth", b.path("expiryMonth").asText(card.path("expiryMonth").asText()));
                card.put("expirtyYear", b.path("expiryYear").asText(card.path("expirtyYear").asText()));
                card.put("zipCode", b.path("zipCode").asText(card.path("zipCode").asText()));
            } else {
                tokens.remove(token);
            }
            reply.put("errorCode", 0);
            reply.put("ccToken", token);
        }
        c.send(200, reply);
    }

    private static ObjectNode ccTokens(Store.Account a) {
        JsonNode pm = a.user.path("paymentMethods");
        ObjectNode methods = pm.isObject() ? (ObjectNode) pm : a.user.putObject("paymentMethods");
        JsonNode t = methods.path("ccTokens");
        return t.isObject() ? (ObjectNode) t : methods.putObject("ccTokens");
    }

    private static boolean luhn(String number) {
        int sum = 0;
        boolean dbl = false;
        for (int i = number.length() - 1; i >= 0; i--) {
            int d = number.charAt(i) - '0';
            if (dbl) {
                d *= 2;
                if (d > 9) {
                    d -= 9;
                }
            }
            sum += d;
            dbl = !dbl;
        }
        return sum % 10 == 0;
    }
}
