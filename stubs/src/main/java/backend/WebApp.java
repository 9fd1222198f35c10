// Part of the replacement of the app's backend server (stand-in): the web app's pages, /webdo/htmls.zip and /images/.
package backend;

import com.fasterxml.jackson.databind.node.ObjectNode;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.nio.file.Files;
import java.time.Instant;
import java.time.ZoneOffset;
import java.time.ZonedDateTime;
import java.time.format.DateTimeFormatter;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

/**
 * The backend's web app: the pages the app opens (terms, privacy, user guide, password reset),
 * /webdo/htmls.zip zipped at request time from the app's html assets (with Last-Modified and
 * If-Modified-Since/304), and the images under /images/ drawn by {@link Images}.
 */
final class WebApp {
    private final BackendServer server;

    WebApp(BackendServer server) {
        this.server = server;
    }

    void register() {
        server.route("/tos.php", c -> page(c, "tos.html", null));
        server.route("/privacy.php", c -> page(c, "privacy.html", null));
        server.route("/faq_mobile.php", this::faq);
        server.route("/reset", this::reset);
        server.route("/webdo/htmls.zip", this::htmlsZip);
        server.route("/images", this::image);
    }

    private static String escape(String s) {
        return s == null ? "" : s.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;").replace("\"", "&quot;");
    }

    private void page(Call c, String file, Map<String, String> vars) throws Exception {
        String html = DoDefinitions.resourceText("web/" + file).replace("${baseUrl}", c.baseUrl());
        if (vars != null) {
            for (Map.Entry<String, String> v : vars.entrySet()) {
                html = html.replace("${" + v.getKey() + "}", escape(v.getValue()));
            }
        }
        c.sendHtml(200, html);
    }

    /** ?type=android[&isPremium=0|1&appVersion=x]. */
    void faq(Call c) throws Exception {
        page(c, "faq.html", Map.of(
                "type", c.query.getOrDefault("type", "android"),
                "appVersion", c.query.getOrDefault("appVersion", "unknown"),
                "accountKind", "1".equals(c.param("isPremium")) ? "Premium" : "Standard"));
    }

    /** GET shows the form; POST email=... records the request. */
    void reset(Call c) throws Exception {
        if ("POST".equals(c.method)) {
            String email = c.form().getOrDefault("email", "").trim();
            if (email.isEmpty()) {
                page(c, "reset.html", Map.of("message", "Please enter your e-mail address.", "email", ""));
                return;
            }
            ObjectNode req = Call.JSON.createObjectNode();
            req.put("email", email);
            req.put("time", Store.now());
            synchronized (server.store) {
                req.put("accountExists", server.store.accounts.containsKey(email));
                server.store.resetRequests.add(req);
            }
            page(c, "reset.html", Map.of("message",
                    "If " + email + " belongs to an account, instructions to reset its password will be sent to it.", "email", email));
        } else {
            page(c, "reset.html", Map.of("message", "Enter the e-mail address of your account.", "email", ""));
        }
    }

    void htmlsZip(Call c) throws Exception {
        File dir = server.htmlsDir();
        List<File> files = new ArrayList<>();
        if (dir != null) {
            collect(dir, files);
        }
        if (files.isEmpty()) {
            c.sendHtml(404, "<html><body>No html assets</body></html>");
            return;
        }
        long newest = 0;
        for (File f : files) {
            newest = Math.max(newest, f.lastModified() / 1000);
        }
        String since = c.header("If-Modified-Since");
        if (since != null) {
            try {
                long ims = ZonedDateTime.parse(since, DateTimeFormatter.RFC_1123_DATE_TIME).toEpochSecond();
                if (newest <= ims) {
                    c.send(304, null, new byte[0]);
                    return;
                }
            } catch (RuntimeException e) {
                // an unreadable date asks for the whole file
            }
        }
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        try (ZipOutputStream zip = new ZipOutputStream(out)) {
            String root = dir.getCanonicalPath() + File.separator;
            for (File f : files) {
                ZipEntry e = new ZipEntry(f.getCanonicalPath().substring(root.length()).replace(File.separatorChar, '/'));
                e.setTime(f.lastModified());
                zip.putNextEntry(e);
                zip.write(Files.readAllBytes(f.toPath()));
                zip.closeEntry();
            }
        }
        c.exchange.getResponseHeaders().set("Last-Modified",
                DateTimeFormatter.RFC_1123_DATE_TIME.format(Instant.ofEpochSecond(newest).atZone(ZoneOffset.UTC)));
        c.send(200, "application/zip", out.toByteArray());
    }

    private static void collect(File dir, List<File> files) {
        File[] list = dir.listFiles();
        if (list == null) {
            return;
        }
        java.util.Arrays.sort(list);
        for (File f : list) {
            if (f.isDirectory()) {
                collect(f, files);
            } else {
                files.add(f);
            }
        }
    }

    /** /images/{weather|doit|avatar|trending|...}/{name}.png[?size=n]. */
    void image(Call c) throws Exception {
        String name = c.path.startsWith("/") ? c.path.substring(1) : c.path;
        if (!name.matches("[a-z]+/[A-Za-z0-9_.-]+\\.(png|jpg)")) {
            c.sendHtml(404, "<html><body>No such image</body></html>");
            return;
        }
        int size = (int) Math.max(16, Math.min(1024, Store.longOf(c.query.getOrDefault("size", "256"))));
        c.send(200, "image/png", Images.png(name.substring(0, name.lastIndexOf('.')), size));
    }
}
