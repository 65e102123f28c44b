// Part of the stand-in for the company's sync server (a small local replacement used for development and tests).
package sfaserver;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;
import sfaserver.Auth.Session;
import sfaserver.Http.Fail;
import sfaserver.Http.Req;
import sfaserver.Http.Res;

import java.io.File;
import java.io.IOException;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.StandardOpenOption;
import java.time.LocalDateTime;
import java.time.format.DateTimeFormatter;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import static sfaserver.Http.fail;

/**
 * Stand-in for the company's sync server: a plain HTTP server on 127.0.0.1 that answers the
 * endpoints the app's Retrofit client calls, with real state kept as JSON files in a data folder.
 *
 * <pre>
 *   java -cp classes sfaserver.SyncServer [port] [dataDir] [assetsDir]      (defaults 8765 ./server-data)
 *   java -cp classes sfaserver.SyncServer admin dataDir devices | device ID STATUS | user NAME PASSWORD
 *                                                     | tfa NAME on|off | tfa-code NAME
 *   SyncServer s = SyncServer.start(0, dir);  s.port();  s.stop();           (in-process, for tests)
 * </pre>
 */
public final class SyncServer {
    private static final DateTimeFormatter TS = DateTimeFormatter.ofPattern("yyyy-MM-dd'T'HH:mm:ss");

    final Store store;
    final Auth auth;
    final Sync sync;
    final Docs docs;
    final Reports reports;
    final Custom custom;
    private final File assets;
    private HttpServer http;
    private ExecutorService pool;
    private boolean quiet = Boolean.getBoolean("sfaserver.quiet");

    private SyncServer(File dataDir, File assetsDir) {
        dataDir.mkdirs();
        this.store = new Store(dataDir);
        this.assets = assetsDir;
        this.auth = new Auth(this);
        this.sync = new Sync(this);
        this.docs = new Docs(this);
        this.reports = new Reports(this);
        this.custom = new Custom(this, assetsDir);
        Seed.ensure(this);
    }

    // ---------------------------------------------------------------- public API

    /** Starts on 127.0.0.1; port 0 picks a free port. Customizations come from the default assets folder. */
    public static SyncServer start(int port, File dataDir) throws IOException {
        return start(port, dataDir, defaultAssets());
    }

    public static SyncServer start(int port, File dataDir, File assetsDir) throws IOException {
        SyncServer s = new SyncServer(dataDir, assetsDir);
        s.http = HttpServer.create(new InetSocketAddress(InetAddress.getByName("127.0.0.1"), port), 50);
        s.pool = Executors.newFixedThreadPool(8, r -> {
            Thread t = new Thread(r, "sfa-server");
            t.setDaemon(true);
            return t;
        });
        s.http.setExecutor(s.pool);
        s.http.createContext("/", s::handle);
        s.http.start();
        s.log("listening on http://127.0.0.1:" + s.port() + "  data " + dataDir.getAbsolutePath()
                + "  assets " + (assetsDir == null ? "-" : assetsDir.getAbsolutePath()));
        return s;
    }

    public int port() { return http.getAddress().getPort(); }

    public void stop() {
        http.stop(0);
        pool.shutdownNow();
    }

    public File dataDir() { return store.dir; }

    /** Quiet servers print nothing per request (useful in tests). */
    public SyncServer quiet(boolean q) {
        quiet = q;
        return this;
    }

    /** The last two-factor code "sent" to a user, as the real server would text or mail it. */
    public String lastTfaCode(String userName) {
        synchronized (store) { return auth.lastCode(userName); }
    }

    /** Sets a device to UNREGISTERED, INACTIVE or REGISTERED (what the administrator does on the real server). */
    public void setDeviceStatus(String deviceId, String status) {
        synchronized (store) { auth.setDeviceStatus(deviceId, status); }
    }

    /** Adds a user or resets the password; the user gets the seed company and warehouse. */
    public void setUser(String userName, String password, boolean requireTfa) {
        synchronized (store) { Seed.user(this, userName, password, requireTfa); }
    }

    public static void main(String[] args) throws IOException {
        if (args.length > 0 && args[0].equalsIgnoreCase("admin")) {
            admin(args);
            return;
        }
        int port = args.length > 0 ? Integer.parseInt(args[0]) : 8765;
        File data = new File(args.length > 1 ? args[1] : "server-data");
        File assets = args.length > 2 ? new File(args[2]) : defaultAssets();
        SyncServer s = start(port, data, assets);
        Runtime.getRuntime().addShutdownHook(new Thread(s::stop));
        System.out.println("SFA sync server stand-in ready: set the app's server to http://127.0.0.1:" + s.port()
                + " (user demo / demo, device demo-device is registered)");
    }

    /** -Dsfaserver.assets, $SFA_ASSETS, else the app's src/main/assets seen from the working folder. */
    static File defaultAssets() {
        String p = System.getProperty("sfaserver.assets");
        if (p == null || p.isEmpty()) p = System.getenv("SFA_ASSETS");
        if (p != null && !p.isEmpty()) return new File(p);
        // The folder may not exist yet; it is looked at on every request. The app's tree is the one
        // whose src/main holds AndroidManifest.xml (run from the repo root or from stubs/server).
        for (String base : new String[]{"", "../../", "../"}) {
            File f = new File(base + "src/main/assets");
            if (f.isDirectory() || new File(base + "src/main/AndroidManifest.xml").isFile()) return f.getAbsoluteFile();
        }
        return new File("src/main/assets").getAbsoluteFile();
    }

    private static void admin(String[] a) {
        if (a.length < 3) {
            System.out.println("usage: admin DATADIR devices | device ID STATUS | user NAME PASSWORD | tfa NAME on|off | tfa-code NAME");
            return;
        }
        SyncServer s = new SyncServer(new File(a[1]), defaultAssets());
        s.quiet = true;
        String cmd = a[2].toLowerCase();
        synchronized (s.store) {
            switch (cmd) {
                case "devices":
                    for (Map<String, Object> d : s.auth.devices())
                        System.out.println(Json.getStr(d, "DeviceID") + "  " + Json.getStr(d, "Status") + "  " + Json.getStr(d, "DeviceName")
                                + "  (" + Json.getStr(d, "UserName") + ")");
                    break;
                case "device":
                    s.auth.setDeviceStatus(a[3], a[4]);
                    System.out.println(a[3] + " -> " + a[4].toUpperCase());
                    break;
                case "user":
                    Map<String, Object> u = s.auth.user(a[3]);
                    Seed.user(s, a[3], a[4], u != null && Boolean.TRUE.equals(Json.get(u, "RequireTfa")));
                    System.out.println("user " + a[3] + " saved");
                    break;
                case "tfa":
                    Map<String, Object> t = s.auth.user(a[3]);
                    if (t == null) throw new IllegalArgumentException("No user " + a[3]);
                    t.put("RequireTfa", a[4].equalsIgnoreCase("on"));
                    s.store.save("users.json");
                    System.out.println(a[3] + " two-factor " + (a[4].equalsIgnoreCase("on") ? "on" : "off"));
                    break;
                case "tfa-code":
                    System.out.println(s.auth.lastCode(a[3]));
                    break;
                default:
                    System.out.println("unknown admin command " + cmd);
            }
        }
    }

    // ---------------------------------------------------------------- plumbing

    static String now() { return LocalDateTime.now().format(TS); }

    void log(String line) {
        if (!quiet) System.out.println("[sfa-server] " + line);
    }

    /** Messages the real server would send (codes by SMS or mail) go to outbox/ in the data folder. */
    void outbox(String file, String line) {
        File f = store.file("outbox/" + file);
        f.getParentFile().mkdirs();
        try {
            Files.write(f.toPath(), (line + "\n").getBytes(StandardCharsets.UTF_8), StandardOpenOption.CREATE, StandardOpenOption.APPEND);
        } catch (IOException e) {
            throw new IllegalStateException(e);
        }
        log("outbox: " + line);
    }

    static String mime(String name) {
        String n = name == null ? "" : name.toLowerCase();
        if (n.endsWith(".pdf")) return "application/pdf";
        if (n.endsWith(".jpg") || n.endsWith(".jpeg")) return "image/jpeg";
        if (n.endsWith(".png")) return "image/png";
        if (n.endsWith(".zip")) return "application/zip";
        if (n.endsWith(".xml") || n.endsWith(".vwd") || n.endsWith(".act") || n.endsWith(".tbd")) return "application/xml";
        if (n.endsWith(".json")) return "application/json";
        if (n.endsWith(".txt")) return "text/plain";
        if (n.endsWith(".html")) return "text/html";
        return "application/octet-stream";
    }

    private void handle(HttpExchange ex) throws IOException {
        long t0 = System.currentTimeMillis();
        Res res;
        String what = ex.getRequestMethod() + " " + ex.getRequestURI();
        try {
            Req req = new Req(ex);
            synchronized (store) {
                res = route(req);
            }
        } catch (Fail f) {
            res = Res.error(f.status, f.code, f.getMessage());
        } catch (Exception e) {
            e.printStackTrace();
            res = Res.error(500, e.getClass().getSimpleName(), e.getMessage() == null ? e.toString() : e.getMessage());
        }
        try {
            res.send(ex);
        } finally {
            log(what + " -> " + res.status + " (" + (System.currentTimeMillis() - t0) + " ms)");
        }
    }

    private Res route(Req r) {
        String m = r.method;
        boolean get = m.equals("GET"), post = m.equals("POST");
        int n = r.segs.size();

        if (r.is(0, "util") && r.is(1, "newguids") && get) {
            int count = Math.min(Math.max(Sync.intParam(r.q("count"), 10), 1), 1000);
            List<Object> ids = new ArrayList<>();
            for (int i = 0; i < count; i++) ids.add(UUID.randomUUID().toString());
            return Res.ok(ids);
        }
        if (r.is(0, "auth") && n == 2 && post) {
            if (r.is(1, "tfasend")) return auth.tfaSend(r);
            if (r.is(1, "tfavalidate")) return auth.tfaValidate(r);
        }
        if (r.is(0, "services") && r.is(1, "sfa") && n >= 3) {
            if (n >= 6 && r.is(3, "views") && get) {
                auth.require(r);
                return reports.dynamic(r);
            }
            if (r.is(2, "sync")) {
                if (n == 4 && post && r.is(3, "login")) return auth.login(r);
                if (n == 4 && post && r.is(3, "register")) return auth.register(r);
                Session s = auth.require(r);
                Res res = syncRoute(r, s, get, post, n);
                if (res != null) return res;
            } else if (r.is(2, "custom") && n == 4) {
                auth.require(r);
                if (get && r.is(3, "checkVersion")) return custom.checkVersion(r);
                if (get && r.is(3, "deviceConfigs")) return custom.download(r);
                if (post && r.is(3, "deviceConfigs")) return custom.upload(r);
                if (get && r.is(3, "file")) return custom.file(r);
            } else if (r.is(2, "insights") && n == 6 && get) {
                auth.require(r);
                return reports.insight(r);
            } else if (r.is(2, "reports") && n >= 4) {
                auth.require(r);
                if (get && r.is(3, "documents") && (n == 5 || (n == 6 && r.is(5, "metadata")))) return reports.document(r);
                if (post) return reports.info(r);
            }
        }
        // Report paths come from the app's definition files: any other POST carrying report filters.
        if (post && n > 0) {
            Map<String, Object> body;
            try {
                body = Json.obj(r.json());
            } catch (Fail f) {
                body = null;
            }
            if (body != null && Json.get(body, "filters") != null) {
                auth.require(r);
                return reports.info(r);
            }
        }
        // A web board's address (a ConfigDashboards row's Path) answers its page.
        Res board = get ? reports.board(r) : null;
        if (board != null) return board;
        throw fail(404, "NotFound", "No endpoint " + m + " /" + r.path);
    }

    private Res syncRoute(Req r, Session s, boolean get, boolean post, int n) {
        String a = r.seg(3);
        if (n == 4) {
            if (get) {
                switch (a.toLowerCase()) {
                    case "entities": return sync.entityList();
                    case "configs": return sync.configs(s);
                    case "itembalances":
                        // itembalances?id= is the online balance call; without id it is the ItemBalances entity.
                        if (r.q("id") != null) return sync.itemBalances(r);
                        return sync.getEntity(r, s, a);
                    case "app": return custom.app(r);
                    case "itemsimages": case "itemcategoryimages": return sync.images(a);
                    case "deviceconfigs": return custom.download(r);
                    default: return sync.getEntity(r, s, a);
                }
            }
            if (post) {
                switch (a.toLowerCase()) {
                    case "deviceupdate": return auth.deviceUpdate(r, s);
                    case "itemoffers": return sync.itemOffers(r);
                    default: return sync.postEntity(r, s, a);
                }
            }
            return null;
        }
        String b = r.seg(4);
        if (n == 5 && get) {
            if (r.is(3, "entities") && r.is(4, "groups")) return sync.groups();
            if (r.is(4, "profiles")) return auth.profiles(r, s);
            if (r.is(3, "documents") && r.is(4, "getstatus")) return sync.status(r);
            if (r.is(3, "documents") && r.is(4, "getPdf")) return docs.documentPdf(r);
            if (r.is(3, "activities") && r.is(4, "getPdf")) return docs.activityPdf(r);
            if (r.is(3, "customers") && r.is(4, "tinInformation")) return sync.tin(r);
            if (r.is(3, "customers") && r.is(4, "tradeentryrcnclopen")) return sync.openItems(r);
            if (r.is(3, "entitydocuments")) return sync.relatedList(b);
            if (r.is(3, "entitydocument")) return sync.relatedFile(b);
        }
        if (n == 5 && post && r.is(3, "documents")) {
            if (r.is(4, "getetoken")) return docs.eToken(r, s);
            if (r.is(4, "RegisterTransfer")) return docs.transfer(r, s, true, false);
            if (r.is(4, "ConfirmDelivery")) return docs.transfer(r, s, false, true);
            if (r.is(4, "RegisterTransferANDConfirmDelivery")) return docs.transfer(r, s, true, true);
        }
        if (n == 6 && post && r.is(4, "actions")) {
            if (r.is(3, "documents") && r.is(5, "computeentry")) return docs.computeEntry(r, s);
            if (r.is(3, "documents") && r.is(5, "CancelEntry")) return docs.cancelEntry(r, s);
            if (r.is(3, "documents") && r.is(5, "TransferReturnFromXVan")) return docs.returnFromXVan(r, s);
            if (r.is(3, "eftTransaction") && r.is(5, "EftPayment")) return docs.eft(r, s, "EftPayment");
            if (r.is(3, "eftTransaction") && r.is(5, "CancelPayment")) return docs.eft(r, s, "CancelPayment");
            if (r.is(3, "eftTransaction") && r.is(5, "Void")) return docs.eft(r, s, "Void");
        }
        return null;
    }
}
