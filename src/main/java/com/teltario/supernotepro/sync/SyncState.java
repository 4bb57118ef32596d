/*
 * Holds process-wide sync session state in static fields and persists it to a binary file,
 * sync.fn, under AppSettings.dataDir. The setters and session methods take syncLock, change
 * fields, then call save, which writes a full snapshot built by serialize. load reads the same
 * layout back in the same field order, so serialize and load must change together. Every caller in
 * this class swallows save failures, and any failure while loading resets the persisted fields to
 * empty defaults. A list of SyncEntry2 version records is kept alongside and matched against the
 * current accountId.
 */
package com.teltario.supernotepro.sync;

import static com.teltario.supernotepro.util.SuperNoteUtils.readInt;
import static com.teltario.supernotepro.util.SuperNoteUtils.readLong;
import static com.teltario.supernotepro.util.SuperNoteUtils.readShort;
import static com.teltario.supernotepro.util.SuperNoteUtils.writeInt;
import static com.teltario.supernotepro.util.SuperNoteUtils.writeLong;
import static com.teltario.supernotepro.util.SuperNoteUtils.writeShort;

import com.teltario.supernotepro.common.AppSettings;

import java.io.BufferedInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

public final class SyncState {
    public static int retryCount;
    public static boolean expiring;
    public static long expireTime;
    public static String accountId;
    public static String authKey;
    /**
     * The transient fields here are not part of the sync.fn layout; serialize never writes them
     * and load never sets them.
     */
    public static transient String pendingUrl;
    public static String syncKey;
    /**
     * Starts as the empty string rather than null, but it is written as length 0 and so reads back
     * as null after load.
     */
    public static String sessionSecret = "";
    public static int pendingCount;
    public static String clientVersion;
    public static String userToken;
    public static String sessionCookie = "";
    public static String serverUrl;
    public static boolean locked;
    public static String remoteDir;
    public static long uploadedBytes;
    public static long downloadedBytes;
    /**
     * Monitor guarding each read-modify-save sequence; save and load also take it, so calls from
     * inside a locked method re-enter it.
     */
    public static final Object syncLock = new Object();
    public static transient String pendingCookie;
    public static transient long lastCheckTime;

    /**
     * Replaced wholesale by load and updateEntry rather than resized, and never null after class
     * init or load.
     */
    public static SyncEntry2[]           entries = new SyncEntry2[0];

    public static transient String       pendingToken;
    public static transient String       pendingSecret;

    /**
     * Clears the session fields and saves, but keeps accountId, expireTime and entries, so the
     * account's version records survive.
     */
    public static final void reset() {
        synchronized (syncLock) {
            remoteDir = userToken = syncKey = authKey = pendingToken = pendingUrl = serverUrl = clientVersion = null;
            sessionSecret = "";
            sessionCookie = "";
            retryCount = pendingCount = 0;
            uploadedBytes = downloadedBytes = 0;
            expiring = false;
            locked = false;
            try {
                save();
            } catch (Exception e) {
            }
        }
    }
    
    /**
     * Does the same clearing as reset, plus switching accountId; expireTime and entries are kept,
     * so findEntry then matches against the new account.
     */
    public final static void setAccountId(String aid) {
        synchronized (syncLock) {
            remoteDir = userToken = syncKey = authKey = pendingToken = pendingUrl = serverUrl = clientVersion = null;
            sessionSecret = "";
            sessionCookie = "";
            retryCount = pendingCount = 0;
            uploadedBytes = downloadedBytes = 0;
            accountId = aid;
            expiring = false;
            locked = false;
            try {
                save();
            } catch (Exception e) {
            }
        }
    }

    public final static void setClientVersion(String cver) {
        synchronized (syncLock) {
            // Saves only when the value changes, so repeated calls with the same version cause no
            // file write.
            if (!cver.equals(clientVersion)) {
                clientVersion = cver;
                try {
                    save();
                } catch (Exception e) {
                }
            }
        }
    }

    public final static void setUserToken(String tk) {
        synchronized (syncLock) {
            userToken = tk;
            try {
                save();
            } catch (Exception e) {
            }
        }
    }

    public final static void load() {
        synchronized (syncLock) {
            InputStream is = null;
            try {
                is = new BufferedInputStream(new FileInputStream(AppSettings.dataDir + "sync.fn"));
                // An 8-byte scratch buffer is reused for every fixed-width field; the first two
                // bytes are the header written by serialize, and only their count is checked.
                byte[] buffer = new byte[8];
                if (2 != is.read(buffer, 0, 2))
                    throw new IOException();

                // Strings must be read in exactly the order serialize writes them; userToken and
                // serverUrl go through the XOR reader.
                accountId   = readString(is, buffer);
                userToken   = readXorString(is, buffer);
                serverUrl   = readXorString(is, buffer);
                syncKey     = readString(is, buffer);
                authKey     = readString(is, buffer);
                remoteDir   = readString(is, buffer);
                sessionCookie = readString(is, buffer);
                sessionSecret = readString(is, buffer);
                clientVersion = readString(is, buffer);
                if (8 != is.read(buffer, 0, 8))
                    throw new IOException();
                expireTime = readLong(buffer, 0);
                if (4 != is.read(buffer, 0, 4))
                    throw new IOException();
                retryCount = readInt(buffer, 0);
                if (4 != is.read(buffer, 0, 4))
                    throw new IOException();
                pendingCount = readInt(buffer, 0);

                // bit 0: expiring, bit 1: locked
                int mask = is.read();
                // For example, a flag byte of 3 sets both flags, and 2 sets only locked.
                expiring = 1 == (mask & 1);
                locked = 2 == (mask & 2);
                if (8 != is.read(buffer, 0, 8))
                    throw new IOException();
                uploadedBytes = readLong(buffer, 0);
                if (8 != is.read(buffer, 0, 8))
                    throw new IOException();
                downloadedBytes = readLong(buffer, 0);

                if (4 != is.read(buffer, 0, 4))
                    throw new IOException();
                // Entry count, followed by that many records of one string and two 4-byte ints.
                int count = readInt(buffer, 0);
                entries = new SyncEntry2[count];
                for (int i = 0; i < count; i++) {
                    entries[i] = new SyncEntry2();
                    entries[i].accountId = readString(is, buffer);
                    if (4 != is.read(buffer, 0, 4))
                        throw new IOException();
                    entries[i].lastSyncedVersion = readInt(buffer, 0);
                    if (4 != is.read(buffer, 0, 4))
                        throw new IOException();
                    entries[i].pendingVersion = readInt(buffer, 0);
                }
            } catch (Throwable e) {
                // Any failure, including a missing file or a short read, lands here and resets
                // every persisted field to its default; the transient pending fields are left as
                // they were.
                accountId = userToken = serverUrl = syncKey = authKey = remoteDir = clientVersion = null;
                sessionSecret = "";
                sessionCookie = "";
                uploadedBytes = downloadedBytes = 0;
                expiring = false;
                locked = false;
                entries = new SyncEntry2[0];
                expireTime = 0;
                pendingCount = retryCount = 0;
            } finally {
                if (is != null) {
                    try {
                        is.close();
                    } catch (Exception e) {
                    }
                }
            }
        }
    }

    /**
     * Builds the whole file image in memory: header bytes 2 and 0, nine length-prefixed strings,
     * expireTime, retryCount, pendingCount, a flag byte, the two byte counters, then the entry
     * count and records.
     */
    private final static byte[] serialize() throws IOException {
        final ByteArrayOutputStream baos = new ByteArrayOutputStream();
        byte[] buffer = new byte[8];
        buffer[0] = 2;
        buffer[1] = 0;
        baos.write(buffer, 0, 2);
        writeString(baos, accountId, buffer);
        writeXorString(baos, userToken, buffer); // token 异或 0x26 混淆后持久化
        writeXorString(baos, serverUrl, buffer); // serverUrl 异或 0x26 混淆后持久化
        writeString(baos, syncKey, buffer);
        writeString(baos, authKey, buffer);
        writeString(baos, remoteDir, buffer);
        writeString(baos, sessionCookie, buffer);
        writeString(baos, sessionSecret, buffer);
        writeString(baos, clientVersion, buffer);
        writeLong(buffer, 0, expireTime);
        // writeLong fills all eight buffer bytes, so the whole buffer is written, while int fields
        // write only the first four.
        baos.write(buffer);
        writeInt(buffer, 0, retryCount);
        baos.write(buffer, 0, 4);
        writeInt(buffer, 0, pendingCount);
        baos.write(buffer, 0, 4);

        baos.write((expiring ? 1 : 0) | (locked ? 2 : 0));
        writeLong(buffer, 0, uploadedBytes);
        baos.write(buffer);
        writeLong(buffer, 0, downloadedBytes);
        baos.write(buffer);

        writeInt(buffer, 0, entries.length);
        baos.write(buffer, 0, 4);
        for (int i = 0; i < entries.length; i++) {
            writeString(baos, entries[i].accountId, buffer);
            writeInt(buffer, 0, entries[i].lastSyncedVersion);
            baos.write(buffer, 0, 4);
            writeInt(buffer, 0, entries[i].pendingVersion);
            baos.write(buffer, 0, 4);
        }

        byte[] bytes = baos.toByteArray();
        return bytes;
    }

    public final static void save() throws IOException {
        synchronized (syncLock) {
            // The file is opened, which truncates it, before serialize runs, and the snapshot then
            // goes out in a single write call.
            final OutputStream os = new FileOutputStream(new File(AppSettings.dataDir, "sync.fn"));
            final byte[] wb = serialize();
            try {
                os.write(wb);
            } finally {
                try {
                    os.close();
                } catch (Exception e) { }
            }
        }
    }

    /**
     * Each string is a 2-byte length of its UTF-8 bytes followed by the bytes; null and the empty
     * string both become length 0, which the readers turn back into null.
     */
    private static void writeString(final OutputStream m, final String value, final byte[] b) throws IOException {
        if (null == value) {
            writeShort(b, 0, (short)0);
            m.write(b, 0, 2);
            return;
        }
        byte[] bytes = value.getBytes("UTF-8");
        writeShort(b, 0, (short)bytes.length);
        m.write(b, 0, 2);
        m.write(bytes);
    }

    /**
     * XOR with a constant is its own inverse, so the same method encodes in writeXorString and
     * decodes in readXorString; it changes the array in place and returns it.
     */
    private static byte[] xorBytes(byte[] bytes) {
        for (int i = 0; i < bytes.length; i++)
            bytes[i] = (byte) ((bytes[i] & 0xFF) ^ 0x26);
        return bytes;
    }

    /**
     * Uses the same layout as writeString; the length prefix is taken from the plain UTF-8 bytes
     * and is not XORed.
     */
    private static void writeXorString(final OutputStream m, final String value, final byte[] b) throws IOException {
        if (null == value) {
            writeShort(b, 0, (short) 0);
            m.write(b, 0, 2);
        } else {
            byte[] bytes = value.getBytes("UTF-8");
            writeShort(b, 0, (short) bytes.length);
            m.write(b, 0, 2);
            m.write(xorBytes(bytes));
        }
    }

    private static String readXorString(final InputStream m, byte[] b) throws IOException {
        if (2 != m.read(b, 0, 2))
            throw new IOException();
        final short length = readShort(b, 0);
        // A zero or negative length yields null without reading any payload bytes.
        if (length <= 0) return null;
        byte[] bytes = new byte[length];
        if (length != m.read(bytes))
            throw new IOException();
        return new String(xorBytes(bytes), "UTF-8");
    }

    /**
     * Returns true while locked, or while expiring and now is strictly before expireTime; for
     * example, expireTime 1000 gives true at now 999 and false at 1000. It reads the fields
     * without taking syncLock.
     */
    public final static boolean shouldSync(long now) {
    	return locked || (expiring && now < expireTime);
    }

    /**
     * Sets locked, which makes shouldSync true regardless of expiry, installs the given
     * credentials and clears the tokens, client version and counters before saving; expireTime and
     * entries are left as they were.
     */
    public final static void beginSession(String accountId, String remoteDir, String serverUrl, String syncKey, String authKey, String cookie, String sessionSecret) {
        synchronized (syncLock) {
            locked = true;
            SyncState.authKey = authKey;
            SyncState.serverUrl = serverUrl;
            SyncState.remoteDir = remoteDir;
            SyncState.syncKey = syncKey;
            pendingToken = pendingUrl = userToken = clientVersion = null;
            SyncState.sessionCookie = cookie;
            SyncState.sessionSecret = sessionSecret;
            retryCount = pendingCount = 0;
            uploadedBytes = downloadedBytes = 0;
            SyncState.accountId = accountId;
            expiring = false;
            try {
                save();
            } catch (Exception e) { }
        }
    }
    /**
     * Linear search for the record whose accountId equals the current one; returns null when none
     * matches or entries is empty.
     */
    public final static SyncEntry2 findEntry() {
        synchronized (syncLock) {
            for (SyncEntry2 se : entries) {
                if (se.accountId.equals(accountId))
                    return se;
            }
        }
        return null;
    }

    /**
     * Allocates a fresh array for the payload, so the caller's scratch buffer only ever holds the
     * length bytes.
     */
    private final static String readString(final InputStream m, byte[] b) throws IOException {
        if (2 != m.read(b, 0, 2))
            throw new IOException();
        final short length = readShort(b, 0);
        if (length <= 0) return null;
        b = new byte[length];
        if (length != m.read(b))
            throw new IOException();
        return new String(b, "UTF-8");
    }

    public final static void setAuthKey(String key) {
        synchronized (syncLock) {
            authKey = key;
            try {
                save();
            } catch (Exception e) { }
        }
    }

    /**
     * Updates the current account's record in place, or adds one if none exists; the in-place
     * branch returns before save, so the file keeps the old values until some later save.
     */
    public final static void updateEntry(int last, int pending) {
        synchronized (syncLock) {
            for (SyncEntry2 se : entries) {
                if (se.accountId.equals(accountId)) {
                    se.lastSyncedVersion = last;
                    se.pendingVersion = pending;
                    return;
                }
            }
            // A new record goes at index 0, ahead of the existing ones; for example, two records
            // become three, with the old ones at indexes 1 and 2.
            final SyncEntry2[] se = new SyncEntry2[entries.length + 1];
            se[0] = new SyncEntry2();
            se[0].accountId = accountId;
            se[0].lastSyncedVersion = last;
            se[0].pendingVersion = pending;
            if (entries.length > 0) System.arraycopy(entries, 0, se, 1, entries.length);
            entries = se;
            try {
                save();
            } catch (Exception e) { }
        }
    }
}
