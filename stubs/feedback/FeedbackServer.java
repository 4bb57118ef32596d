/*
 * FeedbackServer: a stand-in for the feedback server, for runs and tests. It is not part of the app.
 *
 * The app (setting/SendThread) posts feedback to a fixed URL on an outside host, with the body
 * "usesfeedbacks=<b64(text)>&useraccount=<b64(user)>" (URL-safe Base64 with '+' -> '-', '/' -> '_',
 * '=' -> '.', line-wrapped as android.util.Base64.DEFAULT does), and counts the send as done only
 * when the answer is HTTP 200. This server takes that POST on this machine, keeps what it got (in
 * memory, and appended to a file when one is given) and answers 200.
 *
 * The app's URL stays as it is; the JVM's proxy settings send the request here instead:
 *   -Dhttp.proxyHost=127.0.0.1 -Dhttp.proxyPort=<port of this server>
 * (or System.setProperty of both in a test). A proxied request carries the absolute URI
 * (http://host/apps/supernotepro.php); a direct one carries only the path. Both are accepted, by path.
 *
 * In-process (JUnit):  FeedbackServer s = new FeedbackServer(); int port = s.start(0); ...
 *                      s.received(); s.stop();
 * Standalone:          java feedback.FeedbackServer <port> [file]
 */
package feedback;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStreamWriter;
import java.io.Writer;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Base64;
import java.util.List;

public final class FeedbackServer {
    /** The path of the app's feedback URL (SendThread). */
    public static final String PATH = "/apps/supernotepro.php";

    /** One feedback post as received. */
    public static final class Feedback {
        public final long time;
        /** The Host header of the request (the host named in the app's URL). */
        public final String host;
        public final String path;
        /** The request body as sent. */
        public final String body;
        /** The decoded "usesfeedbacks" field: the feedback text. */
        public final String text;
        /** The decoded "useraccount" field: the chosen user name (anonymous or the account id). */
        public final String user;

        Feedback(long time, String host, String path, String body, String text, String user) {
            this.time = time;
            this.host = host;
            this.path = path;
            this.body = body;
            this.text = text;
            this.user = user;
        }

        @Override
        public String toString() {
            return "Feedback[user=" + user + ", text=" + text + "]";
        }
    }

    private final List<Feedback> received = new ArrayList<Feedback>();
    private final File file;
    private HttpServer server;

    /** Keeps the received posts in memory only. */
    public FeedbackServer() {
        this(null);
    }

    /** Keeps the received posts in memory and appends each one as a line to file (when not null). */
    public FeedbackServer(File file) {
        this.file = file;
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
        s.createContext("/", new FeedbackHandler());
        s.start();
        server = s;
        return s.getAddress().getPort();
    }

    /** The port listened on, or -1 when not started. */
    public synchronized int getPort() {
        return server == null ? -1 : server.getAddress().getPort();
    }

    public synchronized void stop() {
        if (server != null) {
            server.stop(0);
            server = null;
        }
    }

    /** A copy of the posts received so far, oldest first. */
    public List<Feedback> received() {
        synchronized (received) {
            return new ArrayList<Feedback>(received);
        }
    }

    /** Reverses FeedbackDialog.urlSafeBase64. Returns null when value is not such a string. */
    static String decode(String value) {
        try {
            byte[] binary = Base64.getMimeDecoder().decode(value.replace('-', '+').replace('_', '/').replace('.', '='));
            return new String(binary, StandardCharsets.UTF_8);
        } catch (IllegalArgumentException e) {
            return null;
        }
    }

    private static String field(String body, String name) {
        for (String pair : body.split("&")) {
            int eq = pair.indexOf('=');
            if (eq > 0 && pair.substring(0, eq).equals(name)) {
                return pair.substring(eq + 1);
            }
        }
        return null;
    }

    private static String escape(String s) {
        return s == null ? "" : s.replace("\\", "\\\\").replace("\t", "\\t").replace("\r", "\\r").replace("\n", "\\n");
    }

    private void keep(Feedback feedback) throws IOException {
        synchronized (received) {
            received.add(feedback);
            if (file != null) {
                Writer out = new OutputStreamWriter(new FileOutputStream(file, true), StandardCharsets.UTF_8);
                try {
                    out.write(feedback.time + "\t" + escape(feedback.host) + "\t" + escape(feedback.user) + "\t" + escape(feedback.text) + "\n");
                } finally {
                    out.close();
                }
            }
        }
    }

    private final class FeedbackHandler implements HttpHandler {
        @Override
        public void handle(HttpExchange exchange) throws IOException {
            try {
                // getRequestURI is the absolute URI when the request came through the proxy
                // settings, the bare path otherwise; getPath is the same in both cases.
                String path = exchange.getRequestURI().getPath();
                if (!PATH.equals(path)) {
                    exchange.sendResponseHeaders(404, -1);
                    return;
                }
                if (!"POST".equals(exchange.getRequestMethod())) {
                    exchange.sendResponseHeaders(405, -1);
                    return;
                }
                InputStream in = exchange.getRequestBody();
                String body = new String(in.readAllBytes(), StandardCharsets.UTF_8);
                String text = field(body, "usesfeedbacks");
                String user = field(body, "useraccount");
                text = text == null ? null : decode(text);
                user = user == null ? null : decode(user);
                if (text == null || user == null) {
                    exchange.sendResponseHeaders(400, -1);
                    return;
                }
                String host = exchange.getRequestHeaders().getFirst("Host");
                keep(new Feedback(System.currentTimeMillis(), host, path, body, text, user));
                byte[] answer = "OK".getBytes(StandardCharsets.UTF_8);
                exchange.sendResponseHeaders(200, answer.length);
                exchange.getResponseBody().write(answer);
            } finally {
                exchange.close();
            }
        }
    }

    /** java feedback.FeedbackServer <port> [file]: runs until the process is stopped. */
    public static void main(String[] args) throws IOException {
        if (args.length < 1) {
            System.err.println("usage: java feedback.FeedbackServer <port> [file]");
            System.exit(2);
        }
        FeedbackServer feedbackServer = new FeedbackServer(args.length > 1 ? new File(args[1]) : null);
        int port = feedbackServer.start(Integer.parseInt(args[0]));
        System.out.println("feedback stand-in listening on " + InetAddress.getLoopbackAddress().getHostAddress() + ":" + port
                + " (run the app with -Dhttp.proxyHost=" + InetAddress.getLoopbackAddress().getHostAddress() + " -Dhttp.proxyPort=" + port + ")");
    }
}
