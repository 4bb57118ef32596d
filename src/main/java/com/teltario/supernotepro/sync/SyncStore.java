package com.teltario.supernotepro.sync;

import android.os.Environment;

import com.teltario.supernotepro.cloud.XmlHelper;
import com.teltario.supernotepro.remote.NoteServer;
import com.teltario.supernotepro.remote.RemoteException;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

import org.w3c.dom.Node;

/**
 * The account's notebook table, one NoteSyncState per notebook, kept on the service as the file
 * book.info and locally in the sync temp directory. SyncManager merges it with the local notebooks.
 */
final class SyncStore {
    private static final int VERSION = 1;

    private final ArrayList<NoteSyncState> tasks = new ArrayList<NoteSyncState>();
    // Id and FileSHA of the service's book.info as checkRemote found it; null when it has none.
    private String remoteId;
    private String remoteSha;

    private static File getFile() {
        File directory = new File(Environment.getExternalStorageDirectory() + "/supernotepro_temp/sync");
        if (!directory.exists())
            directory.mkdirs();
        return new File(directory, "book.info");
    }

    /**
     * The table in memory. The list itself is returned, so what the caller adds is saved by save.
     */
    final ArrayList<NoteSyncState> loadTasks() {
        return tasks;
    }

    /**
     * Replaces the table in memory, in the same list, with the downloaded book.info.
     */
    final void reload() throws IOException {
        DataInputStream is = new DataInputStream(new BufferedInputStream(new FileInputStream(getFile())));
        try {
            if (is.readInt() > VERSION)
                throw new IOException("book.info version");
            int count = is.readInt();
            ArrayList<NoteSyncState> read = new ArrayList<NoteSyncState>(count);
            for (int i = 0; i < count; i++) {
                NoteSyncState state = new NoteSyncState();
                state.setNoteId(is.readLong());
                state.setSyncKey(is.readBoolean() ? is.readUTF() : null);
                state.setLocked(is.readBoolean());
                state.setStyle(is.readInt());
                state.setFolderId(is.readInt());
                state.setRevision(is.readInt());
                state.setTimestamp(is.readLong());
                state.setDirty(is.readBoolean());
                readIds(is, state.getItemIds());
                readIds(is, state.getDirtyItemIds());
                readIds(is, state.getDeletedItemIds());
                read.add(state);
            }
            tasks.clear();
            tasks.addAll(read);
        } finally {
            is.close();
        }
    }

    /**
     * True when the service's table is the one this device uploaded last (SyncState.clientVersion)
     * or there is none, so the local table may replace it without a merge. Also points
     * SyncState.pendingUrl at the service's book.info for a download.
     */
    final boolean checkRemote(NoteServer server) throws RemoteException {
        remoteSha = null;
        remoteId = server.findFileId("book.info");
        if (remoteId == null || remoteId.length() == 0) {
            remoteId = null;
            return true;
        }
        SyncState.pendingUrl = remoteId;
        Node info = server.getFileInfo(remoteId);
        if (info != null)
            remoteSha = XmlHelper.getChildText(info, "FileSHA");
        return remoteSha != null && remoteSha.equals(SyncState.clientVersion);
    }

    /**
     * Writes the table in memory to the local book.info.
     */
    final void save() throws IOException {
        DataOutputStream os = new DataOutputStream(new BufferedOutputStream(new FileOutputStream(getFile())));
        try {
            os.writeInt(VERSION);
            os.writeInt(tasks.size());
            for (NoteSyncState state : tasks) {
                os.writeLong(state.getNoteId());
                os.writeBoolean(state.getSyncKey() != null);
                if (state.getSyncKey() != null)
                    os.writeUTF(state.getSyncKey());
                os.writeBoolean(state.isLocked());
                os.writeInt(state.getStyle());
                os.writeInt(state.getFolderId());
                os.writeInt(state.getRevision());
                os.writeLong(state.getTimestamp());
                os.writeBoolean(state.isDirty());
                writeIds(os, state.getItemIds());
                writeIds(os, state.getDirtyItemIds());
                writeIds(os, state.getDeletedItemIds());
            }
        } finally {
            os.close();
        }
    }

    /**
     * Uploads the local book.info over the service's one, only while that one is still what
     * checkRemote saw. Returns the new table's FileSHA, which the next sync compares with.
     */
    final String upload(NoteServer server) throws RemoteException, IOException {
        String path = getFile().getAbsolutePath();
        String sha = XmlHelper.computeFileSha(path);
        String meta = "<FileSHA>" + sha + "</FileSHA><LastChangeTime>" + System.currentTimeMillis() + "</LastChangeTime>";
        if (server.saveFile(path, remoteId == null ? "" : remoteId, meta, remoteSha) != 1)
            throw new RemoteException(RemoteException.TRANSFER_FAILED);
        return sha;
    }

    private static void readIds(DataInputStream is, List ids) throws IOException {
        int count = is.readInt();
        for (int i = 0; i < count; i++)
            ids.add(Long.valueOf(is.readLong()));
    }

    private static void writeIds(DataOutputStream os, List ids) throws IOException {
        os.writeInt(ids.size());
        for (Object id : ids)
            os.writeLong(((Long) id).longValue());
    }
}
