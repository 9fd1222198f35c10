// Part of the replacement of the app's backend server (stand-in): the Amazon S3 object storage (/s3/...).
package backend;

import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.util.HashMap;
import java.util.Map;

/**
 * Stands in for Amazon S3 object storage under /s3/{bucket}/{key}: PUT stores the bytes and their
 * Content-Type, GET serves them back at the same URL. The bucket sytevia-user-images starts with
 * trending.json, the trending-photos list from the data file trending.json.
 */
final class ObjectStore {
    static final String BUCKET = "sytevia-user-images";

    private static final class Obj {
        byte[] data;
        String type;
        /** Whether ${baseUrl} in the data is replaced by the caller's address when served. */
        boolean template;
    }

    private final BackendServer server;
    private final Map<String, Obj> objects = new HashMap<>();

    ObjectStore(BackendServer server) throws Exception {
        this.server = server;
        Obj trending = new Obj();
        trending.data = DoDefinitions.resourceText("trending.json").getBytes(StandardCharsets.UTF_8);
        trending.type = "application/json";
        trending.template = true;
        objects.put("/" + BUCKET + "/trending.json", trending);
    }

    void register() {
        server.route("/s3", this::handle);
    }

    void handle(Call c) throws Exception {
        String key = c.path;
        if (key.split("/").length < 3) {
            error(c, 400, "InvalidURI", "The request needs a bucket and an object key.");
            return;
        }
        if ("PUT".equals(c.method) || "POST".equals(c.method)) {
            if (c.body.length == 0) {
                error(c, 400, "MissingContent", "The object has no content.");
                return;
            }
            Obj o = new Obj();
            o.data = c.body;
            o.type = c.header("Content-Type") == null ? "application/octet-stream" : c.header("Content-Type");
            synchronized (objects) {
                objects.put(key, o);
            }
            StringBuilder md5 = new StringBuilder();
            for (byte b : MessageDigest.getInstance("MD5").digest(o.data)) {
                md5.append(String.format("%02x", b));
            }
            c.exchange.getResponseHeaders().set("ETag", "\"" + md5 + "\"");
            c.send(200, null, new byte[0]);
            return;
        }
        Obj o;
        synchronized (objects) {
            o = "DELETE".equals(c.method) ? objects.remove(key) : objects.get(key);
        }
        if ("DELETE".equals(c.method)) {
            c.send(204, null, new byte[0]);
        } else if (o == null) {
            error(c, 404, "NoSuchKey", "The specified key does not exist.");
        } else if (o.template) {
            c.send(200, o.type, new String(o.data, StandardCharsets.UTF_8).replace("${baseUrl}", c.baseUrl())
                    .getBytes(StandardCharsets.UTF_8));
        } else {
            c.send(200, o.type, o.data);
        }
    }

    private static void error(Call c, int status, String code, String message) throws Exception {
        String xml = "<?xml version=\"1.0\" encoding=\"UTF-8\"?><Error><Code>" + code + "</Code><Message>" + message
                + "</Message></Error>";
        c.send(status, "application/xml", xml.getBytes(StandardCharsets.UTF_8));
    }
}
