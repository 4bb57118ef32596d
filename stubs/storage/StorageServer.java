/*
 * StorageServer: a stand-in for the cloud storage service and its sign-in, for runs and tests. It is
 * not part of the app.
 *
 * It answers the app's storage client (remote.NoteServer, net.ServerSession) over plain HTTP on the
 * loopback address, and keeps each account's files, with the metadata fragment each upload sends, in
 * a folder on disk. Sign-in knows only the fixed test accounts below; a wrong password is refused
 * (403). Every account is a free account; only a test's own call (setPremium) makes one premium.
 *
 * Calls (the session token from login/resume comes back in the X-Session header):
 *   POST /login   user, password          -> <session><token/><account/></session>, 403 if refused
 *   POST /resume  user, dir, auth, secret -> <session><token/>[<status>bound</status>]<account/></session>
 *   POST /device  device                  -> <device><status>bound</status><time/></device>
 *   GET  /account                         -> <account><quota/><free/><premium/><expire/></account>
 *   GET  /files?since=ms                  -> <files time="ms"><file>...</file>...</files>, newest first,
 *                                            files changed at or after since (0: all)
 *   GET  /find?name=                      -> <id>..</id>, 404 if none
 *   GET  /info?id=                        -> <file>..</file>, 404 if none
 *   GET  /file?id=                        -> content, 404 if none
 *   POST /file?name=&id=&sha=             body = content, X-File-Meta = URL-encoded metadata fragment
 *                                         -> <result><code>1</code><id/></result>; 409 (code 0) when sha is
 *                                            given and the stored FileSHA differs
 * A file element holds display (name), id, createdtime ("yyyy-MM-dd HH:mm:ss", this machine's zone,
 * the time of the last upload) and the stored metadata elements.
 *
 * The app finds this server through the setting remote.NoteServer.SERVER_SETTING (the system property
 * "supernotepro.sync.server", e.g. http://127.0.0.1:<port>/), or through the server address an account
 * token carries (accountToken below, for the AccountManager sign-in).
 *
 * In-process (JUnit):  StorageServer s = new StorageServer(dir); int port = s.start(0);
 *                      System.setProperty("supernotepro.sync.server", s.url()); ... s.stop();
 * Standalone:          java storage.StorageServer <port> [data folder]
 */
package storage;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.UUID;

import javax.xml.parsers.DocumentBuilderFactory;

public final class StorageServer {
    /** The fixed test accounts: user name -> password. */
    public static final Map<String, String> ACCOUNTS;
    static {
        Map<String, String> accounts = new LinkedHashMap<String, String>();
        accounts.put("tester", "secret123");
        accounts.put("tester2", "secret456");
        ACCOUNTS = Collections.unmodifiableMap(accounts);
    }

    /** Storage quota of every account, in KB as the app shows it (divided by 1024: MB). */
    public static final long QUOTA_KB = 2L * 1024 * 1024;

    private static final String TIME_PATTERN = "yyyy-MM-dd HH:mm:ss";

    /** One signed-in client. */
    private static final class Session {
        final String user;
        final String deviceSecret;
        boolean bound;

        Session(String user, String deviceSecret) {
            this.user = user;
            this.deviceSecret = deviceSecret;
        }
    }

    /** A device session handed out through an account token. */
    private static final class DeviceSession {
        final String user;
        final String dir;
        final String auth;
        boolean bound;

        DeviceSession(String user, String dir, String auth) {
            this.user = user;
            this.dir = dir;
            this.auth = auth;
        }
    }

    /** One stored file: content in <id>.bin, name, time and metadata in <id>.properties. */
    private static final class StoredFile {
        final String id;
        final String name;
        final long modified;
        final String meta;

        StoredFile(String id, String name, long modified, String meta) {
            this.id = id;
            this.name = name;
            this.modified = modified;
            this.meta = meta;
        }
    }

    private final File root;
    private final Map<String, Session> sessions = new HashMap<String, Session>();
    private final Map<String, DeviceSession> deviceSessions = new HashMap<String, DeviceSession>();
    private final Map<String, Long> premiumUntil = new HashMap<String, Long>();
    private HttpServer server;
    private long lastModified;

    /** Keeps the accounts' files in a new temporary folder. */
    public StorageServer() throws IOException {
        this(Files.createTempDirectory("storage-server").toFile());
    }

    /** Keeps the accounts' files in root, one folder per account. */
    public StorageServer(File root) {
        this.root = root;
        root.mkdirs();
    }

    /**
     * Starts listening on the loopback address. Port 0 takes any free port.
     *
     * @return the port listened on
     */
    public synchronized int start(int port) throws IOException {
        if (server != null) {
            throw new IllegalStateException("already started");
        }
        HttpServer s = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
        s.createContext("/", new StorageHandler());
        s.start();
        server = s;
        return s.getAddress().getPort();
    }

    public synchronized void stop() {
        if (server != null) {
            server.stop(0);
            server = null;
        }
    }

    /** The port listened on, or -1 when not started. */
    public synchronized int getPort() {
        return server == null ? -1 : server.getAddress().getPort();
    }

    /** The address the app's setting takes: http://127.0.0.1:<port>/ */
    public String url() {
        return "http://127.0.0.1:" + getPort() + "/";
    }

    /** The folder the accounts' files are kept in. */
    public File getRoot() {
        return root;
    }

    /**
     * Makes the account premium until expireTime (ms); 0 makes it free again. Only tests call this.
     */
    public synchronized void setPremium(String user, long expireTime) {
        if (expireTime <= 0) {
            premiumUntil.remove(user);
        } else {
            premiumUntil.put(user, expireTime);
        }
    }

    /**
     * The token an account authenticator hands the app for a test account (the AccountManager
     * sign-in): nine "@@"-separated fields, of which the app reads 0 server address, 1 session
     * token, 2 device secret, 7 device folder and 8 device auth key. Null when the password is wrong.
     */
    public synchronized String accountToken(String user, String password) {
        if (!checkPassword(user, password)) {
            return null;
        }
        String secret = newToken();
        DeviceSession device = new DeviceSession(user, newToken(), newToken());
        deviceSessions.put(secret, device);
        String token = newToken();
        sessions.put(token, new Session(user, secret));
        return url() + "@@" + token + "@@" + secret + "@@-@@-@@-@@-@@" + device.dir + "@@" + device.auth;
    }

    /** Names of the account's stored files, newest first (for tests). */
    public synchronized List<String> fileNames(String user) throws IOException {
        List<String> names = new ArrayList<String>();
        for (StoredFile f : listFiles(user)) {
            names.add(f.name);
        }
        return names;
    }

    /** The stored metadata fragment of the account's file with that name, or null (for tests). */
    public synchronized String fileMeta(String user, String name) throws IOException {
        StoredFile f = findByName(user, name);
        return f == null ? null : f.meta;
    }

    private static boolean checkPassword(String user, String password) {
        return user != null && password != null && password.equals(ACCOUNTS.get(user));
    }

    private static String newToken() {
        return UUID.randomUUID().toString().replace("-", "");
    }

    // ---- storage on disk ----

    private File accountDir(String user) {
        StringBuilder hex = new StringBuilder();
        for (byte b : user.getBytes(StandardCharsets.UTF_8)) {
            hex.append(String.format("%02x", b & 0xFF));
        }
        File dir = new File(root, hex.toString());
        dir.mkdirs();
        return dir;
    }

    private StoredFile readFile(String user, String id) throws IOException {
        if (id == null || id.length() == 0 || !id.matches("[0-9a-f]+")) {
            return null;
        }
        File props = new File(accountDir(user), id + ".properties");
        if (!props.isFile()) {
            return null;
        }
        Properties p = new Properties();
        InputStream is = new FileInputStream(props);
        try {
            p.load(is);
        } finally {
            is.close();
        }
        return new StoredFile(id, p.getProperty("name"), Long.parseLong(p.getProperty("modified")), p.getProperty("meta", ""));
    }

    private List<StoredFile> listFiles(String user) throws IOException {
        List<StoredFile> files = new ArrayList<StoredFile>();
        File[] entries = accountDir(user).listFiles();
        if (entries != null) {
            for (File entry : entries) {
                String name = entry.getName();
                if (name.endsWith(".properties")) {
                    StoredFile f = readFile(user, name.substring(0, name.length() - ".properties".length()));
                    if (f != null) {
                        files.add(f);
                    }
                }
            }
        }
        Collections.sort(files, new Comparator<StoredFile>() {
            @Override
            public int compare(StoredFile a, StoredFile b) {
                if (a.modified != b.modified) {
                    return a.modified > b.modified ? -1 : 1;
                }
                return b.id.compareTo(a.id);
            }
        });
        return files;
    }

    private StoredFile findByName(String user, String name) throws IOException {
        for (StoredFile f : listFiles(user)) {
            if (f.name.equals(name)) {
                return f;
            }
        }
        return null;
    }

    private void writeFile(String user, StoredFile f, byte[] content) throws IOException {
        File dir = accountDir(user);
        OutputStream os = new FileOutputStream(new File(dir, f.id + ".bin"));
        try {
            os.write(content);
        } finally {
            os.close();
        }
        Properties p = new Properties();
        p.setProperty("name", f.name);
        p.setProperty("modified", Long.toString(f.modified));
        p.setProperty("meta", f.meta);
        os = new FileOutputStream(new File(dir, f.id + ".properties"));
        try {
            p.store(os, null);
        } finally {
            os.close();
        }
    }

    /** Upload times only move forward, so the newest upload is listed first. */
    private long nextModified() {
        long now = System.currentTimeMillis();
        lastModified = now > lastModified ? now : lastModified + 1;
        return lastModified;
    }

    private static String elementText(String fragment, String tag) {
        int start = fragment.indexOf("<" + tag + ">");
        int end = fragment.indexOf("</" + tag + ">");
        if (start < 0 || end < start) {
            return null;
        }
        return fragment.substring(start + tag.length() + 2, end);
    }

    private static boolean wellFormed(String fragment) {
        try {
            DocumentBuilderFactory.newInstance().newDocumentBuilder()
                    .parse(new ByteArrayInputStream(("<meta>" + fragment + "</meta>").getBytes(StandardCharsets.UTF_8)));
            return true;
        } catch (Exception e) {
            return false;
        }
    }

    private static String escape(String text) {
        return text.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;").replace("\"", "&quot;");
    }

    private String fileElement(StoredFile f) {
        String time = new SimpleDateFormat(TIME_PATTERN).format(new Date(f.modified));
        return "<file><display>" + escape(f.name) + "</display><id>" + f.id + "</id><createdtime>" + time
                + "</createdtime>" + f.meta + "</file>";
    }

    private String accountElement(String user) throws IOException {
        long used = 0;
        File[] entries = accountDir(user).listFiles();
        if (entries != null) {
            for (File entry : entries) {
                used += entry.length();
            }
        }
        Long until = premiumUntil.get(user);
        boolean premium = until != null && until.longValue() > System.currentTimeMillis();
        long freeKb = QUOTA_KB - used / 1024;
        return "<account><quota>" + QUOTA_KB + "</quota><free>" + (freeKb < 0 ? 0 : freeKb) + "</free><premium>"
                + premium + "</premium><expire>" + (premium ? until.longValue() : 0L) + "</expire></account>";
    }

    // ---- HTTP ----

    private static final class Answer {
        final int status;
        final byte[] body;
        final String type;

        Answer(int status, byte[] body, String type) {
            this.status = status;
            this.body = body;
            this.type = type;
        }

        static Answer xml(int status, String xml) {
            return new Answer(status, ("<?xml version=\"1.0\" encoding=\"UTF-8\"?>" + xml).getBytes(StandardCharsets.UTF_8),
                    "text/xml; charset=UTF-8");
        }
    }

    private static Map<String, String> params(String encoded) throws IOException {
        Map<String, String> map = new HashMap<String, String>();
        if (encoded == null || encoded.length() == 0) {
            return map;
        }
        for (String pair : encoded.split("&")) {
            int eq = pair.indexOf('=');
            String key = eq < 0 ? pair : pair.substring(0, eq);
            String value = eq < 0 ? "" : pair.substring(eq + 1);
            map.put(URLDecoder.decode(key, "UTF-8"), URLDecoder.decode(value, "UTF-8"));
        }
        return map;
    }

    private static byte[] readAll(InputStream is) throws IOException {
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        byte[] buffer = new byte[8192];
        int n;
        while ((n = is.read(buffer)) > 0) {
            bytes.write(buffer, 0, n);
        }
        return bytes.toByteArray();
    }

    private synchronized Answer handle(String method, String call, Map<String, String> query, Map<String, String> form,
            String sessionToken, String metaHeader, byte[] body) throws IOException {
        if (call.equals("login") && method.equals("POST")) {
            String user = form.get("user");
            if (!checkPassword(user, form.get("password"))) {
                return Answer.xml(403, "<error>sign-in refused</error>");
            }
            String token = newToken();
            sessions.put(token, new Session(user, null));
            return Answer.xml(200, "<session><token>" + token + "</token>" + accountElement(user) + "</session>");
        }
        if (call.equals("resume") && method.equals("POST")) {
            DeviceSession device = deviceSessions.get(form.get("secret"));
            if (device == null || !device.user.equals(form.get("user")) || !device.dir.equals(form.get("dir"))
                    || !device.auth.equals(form.get("auth"))) {
                return Answer.xml(403, "<error>session refused</error>");
            }
            String token = newToken();
            Session session = new Session(device.user, form.get("secret"));
            session.bound = device.bound;
            sessions.put(token, session);
            return Answer.xml(200, "<session><token>" + token + "</token>" + (device.bound ? "<status>bound</status>" : "")
                    + accountElement(device.user) + "</session>");
        }

        Session session = sessionToken == null ? null : sessions.get(sessionToken);
        if (session == null) {
            return Answer.xml(401, "<error>no session</error>");
        }
        String user = session.user;

        if (call.equals("device") && method.equals("POST")) {
            String deviceId = form.get("device");
            if (deviceId == null || deviceId.length() == 0) {
                return Answer.xml(400, "<error>no device</error>");
            }
            session.bound = true;
            DeviceSession device = session.deviceSecret == null ? null : deviceSessions.get(session.deviceSecret);
            if (device != null) {
                device.bound = true;
            }
            return Answer.xml(200, "<device><status>bound</status><time>" + System.currentTimeMillis() + "</time></device>");
        }
        if (call.equals("account") && method.equals("GET")) {
            return Answer.xml(200, accountElement(user));
        }
        if (call.equals("files") && method.equals("GET")) {
            long since = 0;
            try {
                since = Long.parseLong(query.containsKey("since") ? query.get("since") : "0");
            } catch (NumberFormatException e) {
                return Answer.xml(400, "<error>bad since</error>");
            }
            StringBuilder xml = new StringBuilder("<files time=\"" + System.currentTimeMillis() + "\">");
            for (StoredFile f : listFiles(user)) {
                if (since <= 0 || f.modified >= since) {
                    xml.append(fileElement(f));
                }
            }
            return Answer.xml(200, xml.append("</files>").toString());
        }
        if (call.equals("find") && method.equals("GET")) {
            StoredFile f = findByName(user, query.get("name") == null ? "" : query.get("name"));
            return f == null ? Answer.xml(404, "<error>no such file</error>") : Answer.xml(200, "<id>" + f.id + "</id>");
        }
        if (call.equals("info") && method.equals("GET")) {
            StoredFile f = readFile(user, query.get("id"));
            return f == null ? Answer.xml(404, "<error>no such file</error>") : Answer.xml(200, fileElement(f));
        }
        if (call.equals("file") && method.equals("GET")) {
            StoredFile f = readFile(user, query.get("id"));
            if (f == null) {
                return Answer.xml(404, "<error>no such file</error>");
            }
            return new Answer(200, Files.readAllBytes(new File(accountDir(user), f.id + ".bin").toPath()),
                    "application/octet-stream");
        }
        if (call.equals("file") && method.equals("POST")) {
            String name = query.get("name");
            String meta = metaHeader == null ? "" : URLDecoder.decode(metaHeader, "UTF-8");
            if (name == null || name.length() == 0 || !wellFormed(meta)) {
                return Answer.xml(400, "<error>bad upload</error>");
            }
            StoredFile old = readFile(user, query.get("id"));
            if (old == null) {
                old = findByName(user, name);
            }
            String expectedSha = query.get("sha");
            if (expectedSha != null && old != null && !expectedSha.equals(elementText(old.meta, "FileSHA"))) {
                return Answer.xml(409, "<result><code>0</code></result>");
            }
            String id = old != null ? old.id : newToken();
            writeFile(user, new StoredFile(id, name, nextModified(), meta), body);
            return Answer.xml(200, "<result><code>1</code><id>" + id + "</id></result>");
        }
        return Answer.xml(404, "<error>unknown call</error>");
    }

    private final class StorageHandler implements HttpHandler {
        @Override
        public void handle(HttpExchange exchange) throws IOException {
            Answer answer;
            try {
                String path = exchange.getRequestURI().getPath();
                String call = path.substring(path.lastIndexOf('/') + 1);
                String method = exchange.getRequestMethod();
                byte[] body = readAll(exchange.getRequestBody());
                String type = exchange.getRequestHeaders().getFirst("Content-Type");
                Map<String, String> form = type != null && type.startsWith("application/x-www-form-urlencoded")
                        ? params(new String(body, StandardCharsets.UTF_8)) : new HashMap<String, String>();
                answer = StorageServer.this.handle(method, call, params(exchange.getRequestURI().getRawQuery()), form,
                        exchange.getRequestHeaders().getFirst("X-Session"),
                        exchange.getRequestHeaders().getFirst("X-File-Meta"), body);
            } catch (Exception e) {
                answer = Answer.xml(500, "<error>" + escape(String.valueOf(e)) + "</error>");
            }
            exchange.getResponseHeaders().set("Content-Type", answer.type);
            exchange.sendResponseHeaders(answer.status, answer.body.length == 0 ? -1 : answer.body.length);
            OutputStream os = exchange.getResponseBody();
            try {
                os.write(answer.body);
            } finally {
                os.close();
            }
        }
    }

    public static void main(String[] args) throws IOException {
        if (args.length < 1) {
            System.err.println("usage: java storage.StorageServer <port> [data folder]");
            System.exit(2);
        }
        StorageServer s = args.length > 1 ? new StorageServer(new File(args[1])) : new StorageServer();
        int port = s.start(Integer.parseInt(args[0]));
        System.out.println("storage server on http://127.0.0.1:" + port + "/ keeping files in " + s.getRoot());
    }
}
