package com.teltario.supernotepro.net;

import android.util.Log;

import com.teltario.supernotepro.remote.NoteServer;
import com.teltario.supernotepro.remote.RemoteException;
import com.teltario.supernotepro.sync.SyncEntry;
import com.teltario.supernotepro.sync.SyncState;

import org.w3c.dom.Element;
import org.w3c.dom.Node;

/**
 * The storage client one sync command works with. Besides the NoteServer calls it can resume a
 * device session that an account token started, and bind this device to it. connection, started
 * once the device is bound, reads the account's level for the settings screen.
 *
 * Calls: POST resume (user, dir, auth, secret), POST device (device), GET account.
 */
public final class ServerSession extends NoteServer {
    public final Thread connection;

    public ServerSession(SyncEntry command) {
        this.command = command;
        this.connection = new AccountThread(this);
    }

    /**
     * Opens a new session for the device session kept in SyncState (remoteDir, authKey,
     * sessionSecret) and stores its token as SyncState.sessionCookie. The caller saves SyncState.
     */
    public final void resume() throws RemoteException {
        Element root = post("resume", null, form("user", SyncState.accountId, "dir", SyncState.remoteDir,
                "auth", SyncState.authKey, "secret", SyncState.sessionSecret));
        readSession(root);
        SyncState.sessionCookie = this.session;
    }

    /**
     * Registers this device with the session. The service answers with the binding status and its
     * time.
     */
    public final void bindDevice(String deviceId) throws RemoteException {
        Element root = post("device", null, form("device", deviceId));
        SyncState.pendingCookie = text(root, "status");
        String time = text(root, "time");
        if (time != null) {
            try {
                SyncState.lastCheckTime = Long.parseLong(time);
            } catch (NumberFormatException e) {
            }
        }
    }

    final void loadAccount() throws RemoteException {
        Element root = get("account");
        if (root != null) {
            readAccount(root);
        }
    }

    private static String text(Element root, String tag) {
        Node node = root.getElementsByTagName(tag).item(0);
        return node == null ? null : node.getTextContent().trim();
    }

    /**
     * Reads the account level once; a failure only costs the settings summary.
     */
    private static final class AccountThread extends Thread {
        private final ServerSession session;

        AccountThread(ServerSession session) {
            this.session = session;
        }

        @Override
        public final void run() {
            try {
                session.loadAccount();
            } catch (RemoteException e) {
                Log.w("ServerSession", "account level: " + e.getCode());
            }
        }
    }
}
