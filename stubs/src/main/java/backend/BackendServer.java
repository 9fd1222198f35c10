// Part of the replacement of the app's backend server (stand-in): the HTTP server that answers all its paths.
package backend;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.node.ObjectNode;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.io.IOException;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;

/**
 * Replacement for the app's backend server and for the other web services its helpers call, in one
 * plain-JDK HTTP server on this machine (default http://localhost:18765). Path families: the
 * backend API (/authentication, /persistence, /configuration, /execution, /service, /storage,
 * /misc, /rewards, /payment, /do_proposer), the web app (/tos.php, /privacy.php, /faq_mobile.php,
 * /reset/, /webdo/htmls.zip, /images), weather (/weather), maps (/maps), URL shortening
 * (/shortener, /s), object storage (/s3) and social posting (/social). A timer runs the actions
 * scheduled on the server when their time comes ({@link #runScheduledActions}).
 *
 * <p>From Java: {@code BackendServer s = new BackendServer(0); s.start(); ... s.stop();} (port 0
 * picks a free port, see {@link #getPort()}). From the shell: {@code java -cp <stubs classes and
 * jackson> backend.BackendServer [port [htmlsDir]]}. The html assets zipped into htmls.zip are read
 * from the system property backend.htmls, else from 001_com/src/main/assets/htmls found from the
 * working directory or its parents.
 */
public final class BackendServer {
    public static final int DEFAULT_PORT = 18765;
    /** Seconds between two runs of the scheduled actions that are due. */
    static final int SCHEDULER_PERIOD = 10;

    final Store store = new Store();
    volatile DoDefinitions defs;
    /** The remote configuration getEDConfiguration serves. */
    volatile String config;
    final Geo geo;
    final SocialService social;

    private final int requestedPort;
    private final Map<String, Call.Handler> routes = new LinkedHashMap<>();
    private File htmls;
    private HttpServer http;
    private ExecutorService executor;
    private ScheduledExecutorService timer;

    public BackendServer() throws IOException {
        this(DEFAULT_PORT);
    }

    public BackendServer(int port) throws IOException {
        this.requestedPort = port;
        try {
            defs = DoDefinitions.load();
            geo = new Geo();
            social = new SocialService(this);
            new AuthApi(this).register();
            new PersistenceApi(this).register();
            new ConfigurationApi(this).register();
            new ExecutionApi(this).register();
            new ServiceApi(this).register();
            new ContactStorageApi(this).register();
            new MiscApi(this).register();
            new WebApp(this).register();
            new WeatherService(this).register();
            new MapsService(this).register();
            new ShortenerService(this).register();
            new ObjectStore(this).register();
            social.register();
        } catch (IOException e) {
            throw e;
        } catch (Exception e) {
            throw new IOException(e);
        }
    }

    public static void main(String[] args) throws Exception {
        int port = args.length > 0 ? Integer.parseInt(args[0]) : Integer.getInteger("backend.port", DEFAULT_PORT);
        BackendServer server = new BackendServer(port);
        if (args.length > 1) {
            server.setHtmlsDir(new File(args[1]));
        }
        server.start();
        System.out.println("Backend replacement listening on " + server.getBaseUrl());
    }

    /** Starts listening on the loopback interface. */
    public synchronized void start() throws IOException {
        if (System.getProperty("java.awt.headless") == null) {
            System.setProperty("java.awt.headless", "true");
        }
        http = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), requestedPort), 50);
        executor = Executors.newFixedThreadPool(8, r -> {
            Thread t = new Thread(r, "backend-http");
            t.setDaemon(true);
            return t;
        });
        http.setExecutor(executor);
        http.createContext("/", this::dispatch);
        http.start();
        timer = Executors.newSingleThreadScheduledExecutor(r -> {
            Thread t = new Thread(r, "backend-scheduler");
            t.setDaemon(true);
            return t;
        });
        timer.scheduleWithFixedDelay(() -> {
            try {
                runScheduledActions(Store.now());
            } catch (RuntimeException e) {
                e.printStackTrace();
            }
        }, SCHEDULER_PERIOD, SCHEDULER_PERIOD, TimeUnit.SECONDS);
    }

    public synchronized void stop() {
        if (http != null) {
            http.stop(0);
            executor.shutdownNow();
            timer.shutdownNow();
            http = null;
        }
    }

    public int getPort() {
        return http.getAddress().getPort();
    }

    public String getBaseUrl() {
        return "http://localhost:" + getPort();
    }

    public void setHtmlsDir(File dir) {
        htmls = dir;
    }

    void route(String prefix, Call.Handler handler) {
        routes.put(prefix, handler);
    }

    private void dispatch(HttpExchange ex) throws IOException {
        String path = ex.getRequestURI().getPath();
        String best = null;
        for (String prefix : routes.keySet()) {
            if ((path.equals(prefix) || path.startsWith(prefix + "/")) && (best == null || prefix.length() > best.length())) {
                best = prefix;
            }
        }
        Call call = new Call(ex, best == null ? path : path.substring(best.length()));
        try {
            if (best == null) {
                call.sendError(404, 404, "No such path: " + path);
            } else {
                routes.get(best).handle(call);
            }
        } catch (Call.BadRequest e) {
            call.sendError(400, 400, e.getMessage());
        } catch (Exception e) {
            e.printStackTrace();
            try {
                call.sendError(500, 704, "Server error: " + e);
            } catch (IOException ignored) {
                // the answer was already under way
            }
        } finally {
            ex.close();
        }
    }

    /** The account of the caller's EDOUserToken, or of the token the body or query carries instead. */
    Store.Account account(Call c, String tokenInBody) {
        Store.Account a = store.byToken(c.token());
        return a != null ? a : store.byToken(tokenInBody);
    }

    /** Like {@link #account}, also accepting a token ended by logout (the app logs out before deleting). */
    Store.Account owner(Call c, String tokenInBody) {
        Store.Account a = account(c, tokenInBody);
        for (String t : new String[] {c.token(), tokenInBody}) {
            if (a == null && t != null && store.endedSessions.containsKey(t)) {
                a = store.accounts.get(store.endedSessions.get(t));
            }
        }
        return a;
    }

    File htmlsDir() {
        if (htmls != null) {
            return htmls;
        }
        String prop = System.getProperty("backend.htmls");
        if (prop != null) {
            return new File(prop);
        }
        File dir = new File("").getAbsoluteFile();
        for (int i = 0; i < 4 && dir != null; i++, dir = dir.getParentFile()) {
            File f = new File(dir, "001_com/src/main/assets/htmls");
            if (f.isDirectory()) {
                return f;
            }
        }
        return null;
    }

    /**
     * Runs the scheduled actions of every account that are due at the given time (epoch seconds);
     * the server's timer calls it with the current time every few seconds, and a test may call it
     * with a later time rather than wait. Returns how many scheduled tasks ran.
     */
    public int runScheduledActions(long time) {
        ExecutionApi execution = new ExecutionApi(this);
        int n = 0;
        synchronized (store) {
            for (Store.Account a : store.accounts.values()) {
                n += execution.runDue(a, time);
            }
        }
        return n;
    }

    // ---- test-only methods: called by tests and the start command, not reachable over HTTP ----

    /**
     * Creates an e-mail account (any password), or takes the one of that name (a test run again),
     * and returns an access token of a new session.
     */
    public String createAccount(String userName, String password) {
        synchronized (store) {
            Store.Account a = store.accounts.get(userName);
            if (a == null) {
                a = store.newAccount(userName, Store.CONN_EMAIL);
                a.user.put("email", userName);
            }
            a.setPassword(password);
            return store.openSession(a);
        }
    }

    /** Makes the account premium (user.accessType 1), the only way premium is granted here. */
    public void grantPremium(String userName) {
        synchronized (store) {
            existing(userName).accessType = 1;
        }
    }

    /**
     * Loads the tasks of the data file sample-tasks.json into the account, so the feed has cards;
     * returns how many. Dates in the file are offsets from now (see the file's comment); a task in
     * state 5 gets its action scheduled as scheduleAction would.
     */
    public int loadSampleTasks(String userName) throws IOException {
        JsonNode root = Call.JSON.readTree(DoDefinitions.resourceText("sample-tasks.json"));
        long now = Store.now();
        int n = 0;
        synchronized (store) {
            Store.Account a = existing(userName);
            for (JsonNode t : root.path("tasks")) {
                ObjectNode task = (ObjectNode) Call.JSON.readTree(
                        t.toString().replace("${baseUrl}", "http://localhost:" + getPort()));
                relativeDates(task, now, "insertDate", "lastUpdateTime", "lastUpdateDate", "completedDate", "dueDate",
                        "endDate", "expiryDate", "scheduledDate");
                if (task.path("payload").isObject()) {
                    relativeDates((ObjectNode) task.get("payload"), now, "birthday", "dueDate", "endDate", "scheduledDate");
                }
                String id = task.path("taskId").asText();
                a.tasks.put(id, task);
                a.taskStamps.put(id, now);
                if (task.path("state").asInt() == 5) {
                    ObjectNode params = Call.JSON.createObjectNode();
                    params.put("taskId", id).put("doId", task.path("taskType").asInt())
                            .put("streamId", task.path("streamId").asText(""));
                    params.set("payload", task.path("payload"));
                    new ExecutionApi(this).schedule(a, params, Store.longOf(task.path("payload").get("scheduledDate")),
                            "scheduleAction");
                }
                n++;
            }
        }
        return n;
    }

    /**
     * Adds one task (the JSON of a task the server's own discovery makes, such as contacts found in
     * mail) to the account; dates as in {@link #loadSampleTasks}. Returns the task id.
     */
    public String addTask(String userName, String taskJson) throws IOException {
        ObjectNode task = (ObjectNode) Call.JSON.readTree(taskJson);
        long now = Store.now();
        relativeDates(task, now, "insertDate", "lastUpdateTime", "lastUpdateDate", "completedDate", "dueDate",
                "endDate", "expiryDate", "scheduledDate");
        String id = task.path("taskId").asText();
        synchronized (store) {
            Store.Account a = existing(userName);
            a.tasks.put(id, task);
            a.taskStamps.put(id, now);
        }
        return id;
    }

    private static void relativeDates(ObjectNode o, long now, String... fields) {
        for (String f : fields) {
            if (o.has(f) && Math.abs(o.get(f).asLong()) < 1000000000L) {
                o.put(f, now + o.get(f).asLong());
            }
        }
    }

    /** Serves the given Do-definitions (the shape of edoDodef.json) in place of the data file. */
    public void setDoDefinitions(String json) throws IOException {
        defs = new DoDefinitions(json);
    }

    /** Serves the given configuration (the shape of edoConfigs.json) in place of the data file. */
    public void setConfiguration(String json) {
        config = json;
    }

    /** Copies of the first-run pings the app sent to /misc/appInstall: {device, appVersion, time}. */
    public List<JsonNode> getInstalls() {
        synchronized (store) {
            return copies(store.installs.iterator());
        }
    }

    /** Copies of the error reports the app sent to /misc/sendAlarm: {id, message, userName, deviceId, time}. */
    public List<JsonNode> getErrorReports() {
        synchronized (store) {
            return copies(store.errorReports.iterator());
        }
    }

    /** A copy of the user object getData would send (token field left empty). */
    public JsonNode getUser(String userName) {
        synchronized (store) {
            return Store.userForClient(existing(userName), "");
        }
    }

    /**
     * Marks a connected account of the user expired (state "-1"), as the server does when the
     * account's token or password stops working: field is the user's account map (e.g.
     * "facebookAccount", "imapAccounts"), key the account id inside a multi-account map or null.
     */
    public void expireConnection(String userName, String field, String key) {
        synchronized (store) {
            JsonNode acct = existing(userName).user.path(field);
            if (key != null) {
                acct = acct.path(key);
            }
            if (!acct.isObject() || acct.size() == 0) {
                throw new IllegalArgumentException("no connection " + field + (key == null ? "" : "/" + key));
            }
            ((ObjectNode) acct).put("state", "-1");
        }
    }

    /** Copies of the account's stored tasks. */
    public List<JsonNode> getTasks(String userName) {
        synchronized (store) {
            return copies(existing(userName).tasks.values().iterator());
        }
    }

    /** Copies of the contact records the account backed up to /storage/contact. */
    public List<JsonNode> getContacts(String userName) {
        synchronized (store) {
            return copies(existing(userName).contacts.iterator());
        }
    }

    /** Copies of the actions scheduled on the server for the account. */
    public List<JsonNode> getScheduledActions(String userName) {
        synchronized (store) {
            return copies(existing(userName).scheduled.values().iterator());
        }
    }

    /** Copies of the posts, likes and comments the social stand-in accepted: {service, kind, token, to, message, id, time}. */
    public List<JsonNode> getSocialPosts() {
        synchronized (social) {
            return copies(social.posts.iterator());
        }
    }

    private static List<JsonNode> copies(Iterator<ObjectNode> it) {
        List<JsonNode> list = new ArrayList<>();
        it.forEachRemaining(o -> list.add(o.deepCopy()));
        return list;
    }

    private Store.Account existing(String userName) {
        Store.Account a = store.accounts.get(userName);
        if (a == null) {
            throw new IllegalArgumentException("no account " + userName);
        }
        return a;
    }
}
