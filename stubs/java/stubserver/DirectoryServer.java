// Stand-in for the organisation's directory server: the directory API (XML over HTTP, one endpoint
// whose action is the request's root element) and the groups' apps (viewer-XML item lists, check-in,
// comments, likes, uploads, home-page JSON), which cannot be had here. State lives in memory, seeded
// from stubserver/seed.xml on the class path. Runs on the JDK's com.sun.net.httpserver, loopback only; the
// feed's photos also over https, with a certificate of its own that the JVM which starts it trusts.
package stubserver;

import java.awt.Color;
import java.awt.Graphics2D;
import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.security.GeneralSecurityException;
import java.security.KeyStore;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import javax.imageio.ImageIO;
import javax.net.ssl.HttpsURLConnection;
import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;
import javax.net.ssl.TrustManagerFactory;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;

/**
 * Routes (relative to {@link #getBaseUrl()}):
 * <ul>
 * <li>{@code api/ClientRequest/} (and any other path given an {@code xml} parameter): the directory actions,
 * {@code xml} as a form field (POST), query parameter (GET) or the raw body;</li>
 * <li>{@code apps/{appId}/{type}?app={appId}}: each app's viewer URL, signed with uid, gid, timestamp, hash;</li>
 * <li>{@code api/store/S3?filename=..&mimetype=..} (POST body = file): Filestack-like upload, JSON with url and handle;
 * {@code files/{handle}}: the stored file; {@code photos/{name}}: a generated PNG;</li>
 * <li>{@code site/status}: the maintenance JSON.</li>
 * </ul>
 */
public final class DirectoryServer {
    private final HttpServer http;
    private final HttpsServer https;
    private final ExecutorService executor;
    private final Store store;
    private final DirectoryActions directory;
    private final AppEndpoints appEndpoints;

    private static SSLContext tls;

    private DirectoryServer(HttpServer http, HttpsServer https, ExecutorService executor, Store store) {
        this.http = http;
        this.https = https;
        this.executor = executor;
        this.store = store;
        this.directory = new DirectoryActions(store);
        this.appEndpoints = new AppEndpoints(store);
    }

    /** Starts a server on 127.0.0.1 (port 0 = a free port), seeded from stubserver/seed.xml. */
    public static DirectoryServer start(int port) throws IOException {
        HttpServer http = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
        Store store = new Store("http://127.0.0.1:" + http.getAddress().getPort() + "/");
        // the feed asks for its photos over https (it turns their http:// into https://): the same routes on a second
        // port, whose certificate this JVM's https connections trust, as a device trusts the real server's
        HttpsServer https = HttpsServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
        https.setHttpsConfigurator(new HttpsConfigurator(tls()));
        HttpsURLConnection.setDefaultSSLSocketFactory(tls().getSocketFactory());
        store.secureBaseUrl = "https://127.0.0.1:" + https.getAddress().getPort() + "/";
        try (InputStream seed = DirectoryServer.class.getResourceAsStream("/stubserver/seed.xml")) {
            if (seed == null) throw new IOException("stubserver/seed.xml is not on the class path");
            store.load(seed);
        } catch (IOException e) {
            throw e;
        } catch (Exception e) {
            throw new IOException("Cannot read stubserver/seed.xml", e);
        }
        ExecutorService executor = Executors.newCachedThreadPool(r -> {
            Thread t = new Thread(r, "stub-directory-server");
            t.setDaemon(true);
            return t;
        });
        DirectoryServer server = new DirectoryServer(http, https, executor, store);
        http.createContext("/", server::serve);
        http.setExecutor(executor);
        http.start();
        https.createContext("/", server::serve);
        https.setExecutor(executor);
        https.start();
        return server;
    }

    public static void main(String[] args) throws Exception {
        int port = args.length > 0 ? Integer.parseInt(args[0]) : Integer.getInteger("stubserver.port", 8089);
        DirectoryServer server = start(port);
        System.out.println("Stand-in directory server at " + server.getBaseUrl() + " (API: " + server.getApiUrl() + "); Ctrl-C stops it");
        Thread.currentThread().join();
    }

    /** "http://127.0.0.1:PORT/": every URL the server hands out starts with it, but the feed's photos' (https, another port). */
    public String getBaseUrl() {
        return store.baseUrl;
    }

    /** The directory API endpoint, as the app's request factory addresses it. */
    public String getApiUrl() {
        return store.baseUrl + "api/ClientRequest/";
    }

    public int getPort() {
        return http.getAddress().getPort();
    }

    public void stop() {
        http.stop(0);
        https.stop(0);
        executor.shutdownNow();
    }

    /** TLS with a self-signed certificate for 127.0.0.1, made once by the JDK's keytool and trusting it. */
    private static synchronized SSLContext tls() throws IOException {
        if (tls != null) return tls;
        try {
            Path keys = Files.createTempDirectory("stubserver").resolve("tls.p12");
            Process keytool = new ProcessBuilder(Path.of(System.getProperty("java.home"), "bin", "keytool").toString(),
                    "-genkeypair", "-keystore", keys.toString(), "-storetype", "PKCS12", "-storepass", "stubserver", "-alias", "stub",
                    "-keyalg", "RSA", "-keysize", "2048", "-validity", "30", "-dname", "CN=127.0.0.1", "-ext", "san=ip:127.0.0.1")
                    .redirectErrorStream(true).start();
            keytool.getInputStream().readAllBytes();
            if (keytool.waitFor() != 0) throw new IOException("keytool could not make the certificate");
            KeyStore mine = KeyStore.getInstance("PKCS12");
            try (InputStream in = Files.newInputStream(keys)) {
                mine.load(in, "stubserver".toCharArray());
            }
            Files.delete(keys);
            Files.delete(keys.getParent());
            KeyStore trusted = KeyStore.getInstance(KeyStore.getDefaultType());
            trusted.load(null, null);
            trusted.setCertificateEntry("stub", mine.getCertificate("stub"));
            KeyManagerFactory km = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
            km.init(mine, "stubserver".toCharArray());
            TrustManagerFactory tm = TrustManagerFactory.getInstance(TrustManagerFactory.getDefaultAlgorithm());
            tm.init(trusted);
            SSLContext context = SSLContext.getInstance("TLS");
            context.init(km.getKeyManagers(), tm.getTrustManagers(), null);
            return tls = context;
        } catch (GeneralSecurityException | InterruptedException e) {
            throw new IOException("Cannot set up TLS", e);
        }
    }

    // ---- for in-process tests ----

    /** The last sign-in code issued for an e-mail address or phone number (null if none is pending). */
    public String lastCodeFor(String address) {
        synchronized (store) {
            Store.Code c = store.codes.get(Store.normalizeAddress(address));
            return c == null ? null : c.code;
        }
    }

    /** Makes every pending sign-in code expired. */
    public void expireCodes() {
        synchronized (store) {
            for (Store.Code c : store.codes.values()) c.expires = 0;
        }
    }

    /** Makes every issued token invalid (the app then gets a "token" error message). */
    public void expireTokens() {
        synchronized (store) {
            for (Store.Session s : store.sessions.values()) s.expires = 0;
        }
    }

    /** Issues a token for a seeded contact, as a finished sign-in would. */
    public String issueToken(long contactId) {
        synchronized (store) {
            if (!store.contacts.containsKey(contactId)) throw new IllegalArgumentException("No contact " + contactId);
            return store.issueToken(contactId);
        }
    }

    public void setMaintenance(boolean on, String message) {
        synchronized (store) {
            store.maintenance = on;
            store.maintenanceMessage = message == null ? "" : message;
        }
    }

    /** Marks a contact as changed now, so the next changes request returns it. */
    public void touchContact(long contactId) {
        synchronized (store) {
            store.contacts.get(contactId).modified = System.currentTimeMillis();
        }
    }

    /** Deletes a contact; the next changes request reports its memberships as deleted members. */
    public void deleteContact(long contactId) {
        synchronized (store) {
            store.deleteContact(contactId);
        }
    }

    /** Adds a sub-group under a group; the next changes request reports it as an added group. Returns its id. */
    public long addGroup(long parentGroupId, String name) {
        synchronized (store) {
            return store.addGroup(parentGroupId, name).id;
        }
    }

    /** Adds a check-in written as the seed writes one (a {@code <checkin .../>} element; times may be relative to now). */
    public void addCheckIn(String checkinElement) {
        synchronized (store) {
            try {
                store.loadCheckIn(Xml.parse(checkinElement));
            } catch (Exception e) {
                throw new IllegalArgumentException("Not a check-in element: " + checkinElement, e);
            }
        }
    }

    /** The app's viewer URL signed for a contact (uid, gid, timestamp, hash appended), as the app builds it. */
    public String signedAppUrl(long appId, long contactId) {
        synchronized (store) {
            Store.App a = store.apps.get(appId);
            String uid = store.extUserId(contactId, a.group), gid = store.group(a.group).ext;
            String[] sig = store.sign(appId, uid, gid);
            return store.viewerUrl(a) + "&gid=" + gid + "&uid=" + uid + "&timestamp=" + sig[1] + "&hash=" + sig[0];
        }
    }

    public Set<String> notificationTokensOf(long contactId) {
        synchronized (store) {
            return new LinkedHashSet<>(store.contacts.get(contactId).notificationTokens);
        }
    }

    /** The last login time the contact-update app recorded for the contact. */
    public String lastLoginOf(long contactId) {
        synchronized (store) {
            return store.contacts.get(contactId).lastLogin;
        }
    }

    public List<Long> favoritesOf(long contactId) {
        synchronized (store) {
            List<Long> out = new ArrayList<>();
            for (Store.Favorite f : store.contacts.get(contactId).favorites) out.add(f.contact);
            return out;
        }
    }

    /** Hide settings of a contact: email, name, cell_phone, work_phone, home_phone, address, all → "true"/"false". */
    public Map<String, String> hideSettingsOf(long contactId) {
        synchronized (store) {
            return new LinkedHashMap<>(store.contacts.get(contactId).hide);
        }
    }

    /** Records contactId as checked in to the check-in registrationId (as a scan at the door would). */
    public void checkIn(long registrationId, long contactId) {
        synchronized (store) {
            store.checkIns.get(registrationId).checkedIn.add(contactId);
        }
    }

    /** The codes scanned at the check-in registrationId so far. */
    public List<String> scansAt(long registrationId) {
        synchronized (store) {
            return new ArrayList<>(store.checkIns.get(registrationId).scans);
        }
    }

    public Set<Long> checkedInTo(long registrationId) {
        synchronized (store) {
            Store.CheckIn ci = store.checkIns.get(registrationId);
            Set<Long> out = new LinkedHashSet<>(ci.checkedIn);
            out.removeAll(ci.checkedOut);
            return out;
        }
    }

    public List<String> commentsOn(String itemId) {
        synchronized (store) {
            List<String> out = new ArrayList<>();
            for (Store.Comment c : store.items.get(itemId).comments) out.add(c.text);
            return out;
        }
    }

    /** Deletes a feed item; later likes and comments on it are refused as an unknown item. */
    public void deleteItem(String itemId) {
        synchronized (store) {
            store.items.remove(itemId);
        }
    }

    public Set<Long> likesOn(String itemId) {
        synchronized (store) {
            return new LinkedHashSet<>(store.items.get(itemId).likes);
        }
    }

    /** Ids of the items of an app (feed or calendar), newest first for feeds. */
    public List<String> itemsOf(long appId) {
        synchronized (store) {
            List<String> out = new ArrayList<>();
            for (Store.Item it : store.items.values()) if (it.app == appId) out.add(it.id);
            return out;
        }
    }

    /** Bad-content reports received, each as the request's fields. */
    public List<Map<String, String>> reports() {
        synchronized (store) {
            return new ArrayList<>(store.reports);
        }
    }

    public byte[] uploadedFile(String handle) {
        synchronized (store) {
            Store.Upload u = store.uploads.get(handle);
            return u == null ? null : u.data.clone();
        }
    }

    // ---- HTTP ----

    private void serve(HttpExchange ex) throws IOException {
        try {
            String path = ex.getRequestURI().getPath();
            byte[] body = ex.getRequestBody().readAllBytes();
            Map<String, String> params = new LinkedHashMap<>();
            parseQuery(ex.getRequestURI().getRawQuery(), params);
            String text = new String(body, StandardCharsets.UTF_8);
            String contentType = String.valueOf(ex.getRequestHeaders().getFirst("Content-Type"));
            if (!path.startsWith("/api/store")) {
                if (text.trim().startsWith("<")) params.put("xml", text);
                else if (contentType.contains("form") || text.contains("=")) parseQuery(text, params);
            }
            if (path.startsWith("/apps/")) {
                AppEndpoints.Reply r = appEndpoints.handle(path, ex.getRequestMethod(), params);
                send(ex, r.status, r.type, r.body.getBytes(StandardCharsets.UTF_8));
            } else if (path.equals("/site/status")) {
                synchronized (store) {
                    send(ex, 200, "application/json", AppEndpoints.Json.write(Map.of("maintenance", store.maintenance,
                            "message", store.maintenanceMessage)).getBytes(StandardCharsets.UTF_8));
                }
            } else if (path.startsWith("/api/store")) {
                store(ex, params, body);
            } else if (path.startsWith("/files/")) {
                Store.Upload u;
                synchronized (store) {
                    u = store.uploads.get(path.substring("/files/".length()));
                }
                if (u == null) send(ex, 404, "text/plain", "No such file".getBytes(StandardCharsets.UTF_8));
                else send(ex, 200, u.mime, u.data);
            } else if (path.startsWith("/photos/")) {
                send(ex, 200, "image/png", photo(ex.getRequestURI().toString()));
            } else if (params.containsKey("xml")) {
                send(ex, 200, "text/xml; charset=UTF-8", directory.handle(params.get("xml")).getBytes(StandardCharsets.UTF_8));
            } else {
                send(ex, 404, "text/plain", ("Stand-in directory server: nothing at " + path).getBytes(StandardCharsets.UTF_8));
            }
        } catch (Exception e) {
            e.printStackTrace();
            send(ex, 500, "text/plain", String.valueOf(e).getBytes(StandardCharsets.UTF_8));
        } finally {
            ex.close();
        }
    }

    private static void parseQuery(String raw, Map<String, String> into) {
        if (raw == null || raw.isEmpty()) return;
        for (String pair : raw.split("&")) {
            if (pair.isEmpty()) continue;
            int eq = pair.indexOf('=');
            String k = URLDecoder.decode(eq < 0 ? pair : pair.substring(0, eq), StandardCharsets.UTF_8);
            String v = eq < 0 ? "" : URLDecoder.decode(pair.substring(eq + 1), StandardCharsets.UTF_8);
            into.put(k, v); // a repeated key keeps its last value
        }
    }

    private static void send(HttpExchange ex, int status, String type, byte[] body) throws IOException {
        ex.getResponseHeaders().set("Content-Type", type);
        ex.sendResponseHeaders(status, body.length == 0 ? -1 : body.length);
        if (body.length > 0) {
            try (OutputStream out = ex.getResponseBody()) {
                out.write(body);
            }
        }
    }

    /** Filestack-like store: the body is the file; answers with its handle and URL. */
    private void store(HttpExchange ex, Map<String, String> params, byte[] body) throws IOException {
        if (!ex.getRequestMethod().equals("POST") || body.length == 0) {
            send(ex, 400, "application/json", "{\"error\":\"POST the file as the body\"}".getBytes(StandardCharsets.UTF_8));
            return;
        }
        Store.Upload u = new Store.Upload();
        synchronized (store) {
            u.handle = "H" + Long.toString(store.newId(), 36) + Long.toString(System.nanoTime() & 0xffffff, 36);
            u.name = params.getOrDefault("filename", u.handle);
            u.mime = params.getOrDefault("mimetype", "application/octet-stream");
            u.data = body;
            store.uploads.put(u.handle, u);
        }
        Map<String, Object> reply = new LinkedHashMap<>();
        reply.put("url", getBaseUrl() + "files/" + u.handle);
        reply.put("handle", u.handle);
        reply.put("size", body.length);
        reply.put("type", u.mime);
        reply.put("filename", u.name);
        reply.put("key", u.handle + "_" + u.name);
        send(ex, 200, "application/json", AppEndpoints.Json.write(reply).getBytes(StandardCharsets.UTF_8));
    }

    /** A small PNG whose colour follows the requested name. */
    private static byte[] photo(String path) throws IOException {
        int size = path.contains("size=thumb") ? 32 : 96;
        BufferedImage img = new BufferedImage(size, size, BufferedImage.TYPE_INT_RGB);
        Graphics2D g = img.createGraphics();
        g.setColor(Color.getHSBColor((path.hashCode() & 0xff) / 255f, 0.5f, 0.9f));
        g.fillRect(0, 0, size, size);
        g.dispose();
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        ImageIO.write(img, "png", out);
        return out.toByteArray();
    }
}
