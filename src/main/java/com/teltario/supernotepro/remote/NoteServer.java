package com.teltario.supernotepro.remote;

import android.util.Log;

import com.teltario.supernotepro.sync.SyncEntry;
import com.teltario.supernotepro.sync.SyncState;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;

/**
 * Client of the cloud storage service over HTTP(S). The service address is SyncState.serverUrl when
 * the account brought one (sign-in through an account token), otherwise the setting named by
 * SERVER_SETTING. After login or resume every call carries the session token in the X-Session
 * header.
 *
 * Calls: POST login (user, password), GET files?since=ms (newest first), GET find?name=, GET
 * info?id=, GET file?id= (content), POST file?id=&name=&sha= (content, metadata fragment in the
 * X-File-Meta header). A 401 or 403 answer becomes RemoteException(NOT_AUTHORIZED).
 */
public class NoteServer {
    /** System property holding the service address, e.g. http://127.0.0.1:8080/ */
    public static final String SERVER_SETTING = "supernotepro.sync.server";

    private static final String TAG = "NoteServer";
    private static final int TIMEOUT = 30000;

    /** Session token of this client; empty until login or resume. */
    protected String session;
    /** The command this client works for; its dirty flag cancels pending calls. May be null. */
    protected SyncEntry command;

    public NoteServer() {
        this.session = SyncState.sessionCookie;
    }

    /**
     * Signs the current account (SyncState.accountId) in with the given secret and stores the
     * account's level in SyncState. A refused secret throws RemoteException(NOT_AUTHORIZED).
     */
    public void login(String secret) throws RemoteException {
        if (SyncState.accountId == null || secret == null || secret.length() == 0) {
            throw new RemoteException(RemoteException.NOT_AUTHORIZED);
        }
        Element root = post("login", null, form("user", SyncState.accountId, "password", secret));
        readSession(root);
    }

    /**
     * Listing of the account's files as a document of file elements, newest first. since 0 lists
     * every file, otherwise only files changed at or after that time (ms). The service time is
     * stored in SyncState.lastCheckTime.
     */
    public Document getFileList(long since) throws RemoteException {
        Element root = get("files?since=" + since);
        if (root == null) {
            throw new RemoteException(RemoteException.BAD_ANSWER);
        }
        SyncState.lastCheckTime = parseLong(root.getAttribute("time"));
        return root.getOwnerDocument();
    }

    /**
     * Id of the file with that name, or null when the account has none.
     */
    public String findFileId(String name) throws RemoteException {
        Element root = get("find?name=" + encode(name));
        if (root == null) {
            return null;
        }
        return root.getTextContent().trim();
    }

    /**
     * The file element of one file, with the same children as in the listing, or null when the id
     * is unknown.
     */
    public Node getFileInfo(String id) throws RemoteException {
        return get("info?id=" + encode(id));
    }

    /**
     * Writes the file's content to localPath. Returns 1 on success, 0 when the id is unknown.
     */
    public int downloadFile(String id, String localPath) throws RemoteException {
        try {
            return fetch(id, localPath);
        } catch (IOException e) {
            Log.w(TAG, "download " + id + ": " + e);
            throw new RemoteException(RemoteException.IO_ERROR);
        }
    }

    /**
     * Same as downloadFile, with local file errors passed on as IOException.
     */
    public int download(String id, String localPath) throws RemoteException, IOException {
        return fetch(id, localPath);
    }

    /**
     * Uploads localPath under its file name. An empty remoteId creates the file, or replaces the
     * one with that name. metaXml is the metadata fragment the listing gives back. With
     * expectedSha set, the service replaces the file only while its stored FileSHA still equals
     * it. Returns 1 on success, 0 when the service refused because the file changed meanwhile.
     */
    public int saveFile(String localPath, String remoteId, String metaXml, String expectedSha) throws RemoteException, IOException {
        File file = new File(localPath);
        StringBuilder path = new StringBuilder("file?name=").append(encode(file.getName()));
        path.append("&id=").append(encode(remoteId));
        if (expectedSha != null) {
            path.append("&sha=").append(encode(expectedSha));
        }
        HttpURLConnection connection = open("POST", path.toString());
        try {
            connection.setDoOutput(true);
            connection.setFixedLengthStreamingMode(file.length());
            connection.setRequestProperty("Content-Type", "application/octet-stream");
            connection.setRequestProperty("X-File-Meta", encode(metaXml));
            OutputStream os = connection.getOutputStream();
            InputStream is = new BufferedInputStream(new FileInputStream(file));
            try {
                copy(is, os);
            } finally {
                is.close();
                os.close();
            }
            int status = connection.getResponseCode();
            if (status == HttpURLConnection.HTTP_CONFLICT) {
                return 0;
            }
            Element root = parse(connection, status);
            return (int) parseLong(childText(root, "code"));
        } finally {
            connection.disconnect();
        }
    }

    /**
     * Stores the session token and status of a login or resume answer, and the account's level.
     */
    protected final void readSession(Element root) throws RemoteException {
        String token = childText(root, "token");
        if (token == null || token.length() == 0) {
            throw new RemoteException(RemoteException.BAD_ANSWER);
        }
        this.session = token;
        SyncState.pendingCookie = childText(root, "status");
        Node account = root.getElementsByTagName("account").item(0);
        if (account != null) {
            readAccount((Element) account);
        }
    }

    /**
     * Account level: quota (KB), free (KB), premium and its end time (ms). Saved with the rest of
     * the sync state.
     */
    protected static void readAccount(Element account) {
        synchronized (SyncState.syncLock) {
            SyncState.retryCount = (int) parseLong(childText(account, "quota"));
            SyncState.pendingCount = (int) parseLong(childText(account, "free"));
            SyncState.expiring = Boolean.parseBoolean(childText(account, "premium"));
            SyncState.expireTime = parseLong(childText(account, "expire"));
            try {
                SyncState.save();
            } catch (Exception e) {
            }
        }
    }

    protected final Element get(String path) throws RemoteException {
        try {
            HttpURLConnection connection = open("GET", path);
            try {
                int status = connection.getResponseCode();
                if (status == HttpURLConnection.HTTP_NOT_FOUND) {
                    return null;
                }
                return parse(connection, status);
            } finally {
                connection.disconnect();
            }
        } catch (IOException e) {
            Log.w(TAG, path + ": " + e);
            throw new RemoteException(RemoteException.IO_ERROR);
        }
    }

    protected final Element post(String path, String query, byte[] body) throws RemoteException {
        try {
            HttpURLConnection connection = open("POST", query == null ? path : path + "?" + query);
            try {
                connection.setDoOutput(true);
                connection.setFixedLengthStreamingMode(body.length);
                connection.setRequestProperty("Content-Type", "application/x-www-form-urlencoded; charset=UTF-8");
                OutputStream os = connection.getOutputStream();
                try {
                    os.write(body);
                } finally {
                    os.close();
                }
                return parse(connection, connection.getResponseCode());
            } finally {
                connection.disconnect();
            }
        } catch (IOException e) {
            Log.w(TAG, path + ": " + e);
            throw new RemoteException(RemoteException.IO_ERROR);
        }
    }

    /**
     * Form body of name/value pairs; null values are sent empty.
     */
    protected static byte[] form(String... pairs) {
        StringBuilder builder = new StringBuilder();
        for (int i = 0; i + 1 < pairs.length; i += 2) {
            if (builder.length() > 0) {
                builder.append('&');
            }
            builder.append(encode(pairs[i])).append('=').append(encode(pairs[i + 1]));
        }
        try {
            return builder.toString().getBytes("UTF-8");
        } catch (IOException e) {
            return builder.toString().getBytes();
        }
    }

    private int fetch(String id, String localPath) throws RemoteException, IOException {
        HttpURLConnection connection = open("GET", "file?id=" + encode(id));
        try {
            int status = connection.getResponseCode();
            if (status == HttpURLConnection.HTTP_NOT_FOUND) {
                return 0;
            }
            checkStatus(status);
            InputStream is = new BufferedInputStream(connection.getInputStream());
            OutputStream os = new BufferedOutputStream(new FileOutputStream(localPath));
            try {
                copy(is, os);
            } finally {
                is.close();
                os.close();
            }
            return 1;
        } finally {
            connection.disconnect();
        }
    }

    private HttpURLConnection open(String method, String path) throws RemoteException, IOException {
        if (this.command != null && this.command.dirty) {
            throw new RemoteException(RemoteException.CANCELLED);
        }
        HttpURLConnection connection = (HttpURLConnection) new URL(getBaseUrl() + path).openConnection();
        connection.setRequestMethod(method);
        connection.setConnectTimeout(TIMEOUT);
        connection.setReadTimeout(TIMEOUT);
        connection.setUseCaches(false);
        if (this.session != null && this.session.length() > 0) {
            connection.setRequestProperty("X-Session", this.session);
        }
        return connection;
    }

    /**
     * The account's service address, always ending with a slash.
     */
    private static String getBaseUrl() throws RemoteException {
        String url = SyncState.serverUrl;
        if (url == null || url.length() == 0) {
            url = System.getProperty(SERVER_SETTING);
        }
        if (url == null || url.length() == 0) {
            throw new RemoteException(RemoteException.NO_SERVER);
        }
        return url.endsWith("/") ? url : url + "/";
    }

    private static void checkStatus(int status) throws RemoteException {
        if (status == HttpURLConnection.HTTP_UNAUTHORIZED || status == HttpURLConnection.HTTP_FORBIDDEN) {
            throw new RemoteException(RemoteException.NOT_AUTHORIZED);
        }
        if (status != HttpURLConnection.HTTP_OK) {
            throw new RemoteException(status);
        }
    }

    private static Element parse(HttpURLConnection connection, int status) throws RemoteException, IOException {
        checkStatus(status);
        InputStream is = connection.getInputStream();
        try {
            ByteArrayOutputStream bytes = new ByteArrayOutputStream();
            copy(is, bytes);
            DocumentBuilder builder = DocumentBuilderFactory.newInstance().newDocumentBuilder();
            Document document = builder.parse(new ByteArrayInputStream(bytes.toByteArray()));
            return document.getDocumentElement();
        } catch (IOException e) {
            throw e;
        } catch (Exception e) {
            throw new RemoteException(RemoteException.BAD_ANSWER);
        } finally {
            is.close();
        }
    }

    private static void copy(InputStream is, OutputStream os) throws IOException {
        byte[] buffer = new byte[8192];
        int n;
        while ((n = is.read(buffer)) > 0) {
            os.write(buffer, 0, n);
        }
    }

    private static String childText(Element element, String tag) {
        Node node = element.getElementsByTagName(tag).item(0);
        return node == null ? null : node.getTextContent().trim();
    }

    private static long parseLong(String text) {
        if (text == null || text.length() == 0) {
            return 0L;
        }
        try {
            return Long.parseLong(text.trim());
        } catch (NumberFormatException e) {
            return 0L;
        }
    }

    private static String encode(String text) {
        if (text == null) {
            return "";
        }
        try {
            return URLEncoder.encode(text, "UTF-8");
        } catch (IOException e) {
            return text;
        }
    }
}
