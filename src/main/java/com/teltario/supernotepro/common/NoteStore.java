/*
 * Keeps the in-memory catalogue of notes for the device-local root and, when an account is signed
 * in, a user root with its trash, and persists each root to an nbs.fn index file under
 * AppSettings.dataDir. Loading reads that index; if it cannot, it rebuilds the list from numbered
 * note directories and writes a fresh index. Creating, copying and deleting notes update the lists
 * and then rewrite the index through saveRoot. Ids come from the clock and are reserved in
 * usedIds, so one session does not hand out the same id twice until reset. The export entry points
 * look up a note, ask for a file name and pass the work to listener classes, while
 * renderPageImages and buildPdf turn pages into JPEG slices and assemble them into a PDF.
 */
package com.teltario.supernotepro.common;

import android.app.AlertDialog;
import android.content.Context;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.RectF;
import android.preference.PreferenceManager;
import android.text.Layout;
import android.text.TextPaint;

import com.teltario.supernotepro.R;
import com.teltario.supernotepro.browser.dialog.MoveTarget;
import com.teltario.supernotepro.note.PageEditHelper;
import com.teltario.supernotepro.stroke.Page;
import com.teltario.supernotepro.stroke.PageImage;
import com.teltario.supernotepro.stroke.PageList;
import com.teltario.supernotepro.sync.SyncState;
import com.teltario.supernotepro.ui.TextInputDialog;
import com.teltario.supernotepro.util.SuperNoteUtils;
import com.itextpdf.text.BaseColor;
import com.itextpdf.text.Chunk;
import com.itextpdf.text.Document;
import com.itextpdf.text.Element;
import com.itextpdf.text.Font;
import com.itextpdf.text.Image;
import com.itextpdf.text.Paragraph;
import com.itextpdf.text.Phrase;
import com.itextpdf.text.Rectangle;
import com.itextpdf.text.html.simpleparser.HTMLWorker;
import com.itextpdf.text.html.simpleparser.StyleSheet;
import com.itextpdf.text.pdf.BaseFont;
import com.itextpdf.text.pdf.PdfWriter;

import java.io.BufferedInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Set;

/**
 * A single shared instance whose public lists and counters are read directly by other code;
 * countItems reads them under NoteLock's shared lock.
 */
public final class NoteStore {

    // ── Singleton ──
    private static NoteStore instance = new NoteStore();

    /**
     * Returns the eagerly created instance; reset clears its state rather than replacing it.
     */
    public static NoteStore getInstance() {
        return instance;
    }

    // ── Fields ──
    public final NoteLoader scratch = new NoteLoader();
    /**
     * Notes stored directly under AppSettings.dataDir; null until loadFolder runs, and again after
     * reset.
     */
    public ItemList localRoot;
    /**
     * Notes of the signed-in account, stored under dataDir/<accountId>/; loadRoots makes it an
     * empty list when signed out.
     */
    public ItemList userRoot;
    /**
     * Notes removed by deleteNote; saved in the same index file as userRoot, after its entries.
     */
    public ItemList userTrash;
    /**
     * Every id tried by the create methods this session, including ones whose directory already
     * existed, so an id is never offered twice until reset.
     */
    public HashSet usedIds = new HashSet<>();
    /**
     * Keyed by note id; only reset touches it here.
     */
    public HashMap<Long, NotePage> cache = new HashMap<>();
    /**
     * Highest N seen in a title of the form "<untitled> N"; notes named during a directory rebuild
     * take the numbers after it.
     */
    public int untitledCounter;

    /**
     * Totals the pages across the roots under the shared lock. If the lock cannot be taken, a
     * plain Exception is raised and rethrown unchecked through sneakyThrow, so callers get it
     * without a throws clause.
     */
    public static int countItems() {
        try {
            if (!NoteLock.tryLockShared()) {
                throw new Exception();
            }
            try {
                int count = 0;
                NoteStore store = instance;

                // User notes are counted only while a token or server URL is set, the same check
                // loadRoots uses to decide whether a user root is loaded from disk.
                if (SyncState.userToken != null || SyncState.serverUrl != null) {
                    if (store.userRoot != null) {
                        for (NotePage note = store.userRoot.head; note != null; note = note.nextPage) {
                            count += note.pageList.size;
                        }
                    }
                }

                for (NotePage note = store.localRoot.head; note != null; note = note.nextPage) {
                    count += note.pageList.size;
                }

                return count;
            } finally {
                // Runs on every path out of the inner try, including the return, so each
                // successful tryLockShared is paired with one unlock.
                NoteLock.unlockSync();
            }
        } catch (Throwable t) {
            throw sneakyThrow(t);
        }
    }

    /**
     * Loads sync state, the local root and then the user root, in that order, so findNote can see
     * every note before stale preferences are pruned.
     */
    public final void cleanupPreferences(Context ctx) {
        SyncState.load();
        loadFolder(ctx, null, AppSettings.dataDir);
        loadRoots(ctx);

        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(ctx);
        // Example: for the key "zoom_42", the suffix 42 is parsed, and the key is removed if no
        // note 42 exists; keys whose suffix is not a number are skipped by the empty catch.
        Set<String> keys = prefs.getAll().keySet();
        SharedPreferences.Editor editor = prefs.edit();
        boolean modified = false;

        for (String key : keys) {
            if (key.startsWith("zoom_")) {
                try {
                    // substring(5) drops the five characters of "zoom_".
                    long id = Long.parseLong(key.substring(5));
                    if (findNote(id) == null) {
                        editor.remove("zoom_" + id);
                        modified = true;
                    }
                } catch (Exception itemAccess) {
                }
            }
        }
        
        // Commits asynchronously with apply, and only when at least one key was removed.
        if (modified) {
            editor.apply();
        }
    }

    /**
     * Signed out (no token and no server URL) gives empty user lists; otherwise the account folder
     * under dataDir is loaded, which also sets userTrash.
     */
    public final void loadRoots(Context ctx) {
        if (SyncState.userToken == null && SyncState.serverUrl == null) {
            userRoot = new ItemList();
            userTrash = new ItemList();
        } else {
            loadFolder(ctx, SyncState.accountId, (new StringBuilder()).append(AppSettings.dataDir).append(SyncState.accountId).append("/").toString());
        }
    }

    /**
     * Replaces localRoot (folderName null) or userRoot with the list read from dir/nbs.fn; any
     * failure to open or parse that file falls back to scanning dir.
     */
    private void loadFolder(Context ctx, String folderName, String dir) {
        ItemList list;
        if (folderName == null) {
            list = localRoot;
        } else {
            list = userRoot;
        }

        try {
            ItemList root = readTree(ctx.getString(R.string.untitled),
                    new BufferedInputStream(new FileInputStream((new StringBuilder()).append(dir).append("nbs.fn").toString())), folderName);
            if (folderName != null) {
                userRoot = root;
            } else {
                localRoot = root;
            }
        } catch (Exception exception) {
            ItemList root = new ItemList();
            if (folderName != null) {
                userRoot = root;
                // The trash cannot be recovered from directories, so it starts empty.
                userTrash = new ItemList();
            } else {
                localRoot = root;
            }

            String untitled = ctx.getString(R.string.untitled);
            File[] files = (new File(dir)).listFiles();
            // A missing or unreadable directory yields null here, which leaves the root empty and
            // writes no index.
            if (files != null) {
                for (int i = 0; i < files.length; i++) {
                    try {
                        if (files[i].isDirectory()) {
                            long id = Long.parseLong(files[i].getName());
                            if (id >= 0L) {
                                NotePage note = new NotePage(id,
                                        (new StringBuilder()).append(untitled).append(" ").append(++untitledCounter).toString(),
                                        29, -1, folderName, 0);
                                root.append(note);
                                note.loadIndex(this);
                            }
                        }
                    } catch (Exception e) {
                    }
                }

                // Only a non-empty rebuild is written back, so the next load can read the index
                // instead of scanning; write failures are ignored.
                if (root.size > 0) {
                    try {
                        saveRoot(folderName);
                    } catch (Exception e) {
                    }
                }
            }
        }
    }

    /**
     * Reads one version byte (at most 2) and a two-byte note count read by
     * SuperNoteUtils.readShort, then that many note headers. For a user folder, version 2 adds a
     * second count followed by the trash headers, and version 1 leaves the trash empty. Example: a
     * version byte of 2 and a count of 3 mean three headers follow, then the trash section.
     */
    private ItemList readTree(String untitledName, InputStream in, String folderName) throws IOException {
        ItemList list = new ItemList();
        try {
            byte[] buffer = new byte[8];
            // A stream shorter than the three leading bytes is treated as a bad index, which sends
            // loadFolder to its fallback.
            if (3 != in.read(buffer, 0, 3)) {
                throw new IOException();
            }

            int version = buffer[0];
            if (version > 2) {
                throw new IOException();
            }

            short count = SuperNoteUtils.readShort(buffer, 1);
            for (int i = 0; i < count; i++) {
                NotePage note = NotePage.readHeader(in, buffer, folderName);
                // Each note's page index is loaded as it is read, and its title feeds the untitled
                // counter, so later rebuild names continue after it.
                note.loadIndex(this);
                trackUntitledNumber(untitledName, note.text);
                list.append(note);
            }

            if (folderName != null) {
                // The trash is reset here, so a successful read never keeps entries from an
                // earlier load.
                userTrash = new ItemList();
                if (version > 1) {
                    if (2 != in.read(buffer, 0, 2)) {
                        throw new IOException();
                    }

                    count = SuperNoteUtils.readShort(buffer, 0);
                    for (int i = 0; i < count; i++) {
                        NotePage note = NotePage.readHeader(in, buffer, folderName);
                        note.loadIndex(this);
                        userTrash.append(note);
                    }
                }
            }
        } finally {
            // The stream is closed on both success and failure; errors from close are ignored.
            if (in != null) {
                try {
                    in.close();
                } catch (Exception e) {
                }
            }
        }

        return list;
    }

    /**
     * Returns true whenever text starts with "<untitledName> ", even if the rest is not a number.
     * Example: with "Untitled", the title "Untitled 7" raises a counter of 3 to 7, while "Untitled
     * x" leaves the counter unchanged.
     */
    private boolean trackUntitledNumber(String untitledName, String text) {
        if (!text.startsWith((new StringBuilder()).append(untitledName).append(" ").toString())) {
            return false;
        }

        try {
            int number = Integer.parseInt(text.substring(untitledName.length() + 1));
            if (number > untitledCounter) {
                untitledCounter = number;
            }
        } catch (Exception e) {
        }

        return true;
    }

    /**
     * Moves a note from the user root into its trash. Its pages are stamped with the current time
     * and handed to the attachments list, and pageList is then emptied by resetting its head, tail
     * and size, so the note keeps its records but lists no pages. The note index and the root
     * index are rewritten afterwards, with save errors ignored.
     */
    public final void deleteNote(NotePage note) {
        userRoot.remove(note);
        userTrash.append(note);
        
        long now = System.currentTimeMillis();
        for (PageRecord page = note.pageList.head; page != null; page = page.next) {
            page.accessTime = now;
        }
        
        note.attachments.appendAll(note.pageList);
        IndexList pages = note.pageList;
        pages.size = 0;
        pages.tail = null;
        pages.head = null;
        note.modifiedTime = now;
        
        try {
            note.saveIndex();
        } catch (Exception e) {
        }
        
        try {
            saveRoot(note.folder);
        } catch (Exception e) {
        }
    }

    /**
     * Creates a new entry through createNote using the source's kind and color, with the last
     * argument passed as the mode. It then copies the source directory's files into the new
     * directory and compacts it. Copy failures are swallowed, so the new entry stays in its root
     * even when its files are incomplete.
     */
    public final void copyNote(NotePage src, String displayName, String parentFolder, int color) {
        NotePage dest = createNote(displayName, src.kind, src.color, parentFolder, color);
        try {
            File destDir = new File(dest.getDir());
            destDir.mkdirs();
            SuperNoteUtils.copyFiles(new File(src.getDir()), destDir, true, null);
            SuperNoteUtils.compactNote(this, dest);
        } catch (Exception e) {
        }
    }

    /**
     * Reserves an id for a new directory inside parent's directory. Ids start at the current time
     * in milliseconds, shifted by a fixed offset when the parent has a folder, and the loop steps
     * up by one until an id is both new to usedIds and free on disk. Example: if the clock gives
     * 1000 and 1000 is already in usedIds, 1001 is tried next.
     */
    public final long createChildDir(NotePage parent) {
        long id = System.currentTimeMillis();
        if (parent.folder != null) {
            id += 10000000000000L;
        }
        
        while (true) {
            if (usedIds.add(id)) {
                // getDir's result is joined to the id directly, so it has to end in a separator.
                File dir = new File((new StringBuilder()).append(parent.getDir()).append(id).toString());
                if (!dir.exists()) {
                    dir.mkdirs();
                    return id;
                }
            }
            id++;
        }
    }

    /**
     * Uses the same search as createChildDir, but always adds the offset, and uses folder as the
     * path prefix exactly as given, so folder must end with a separator.
     */
    public final long createNoteDir(String folder) {
        long id = System.currentTimeMillis() + 10000000000000L;
        while (true) {
            if (usedIds.add(id)) {
                File file = new File((new StringBuilder()).append(folder).append(id).toString());
                if (!file.exists()) {
                    file.mkdirs();
                    return id;
                }
            }
            id++;
        }
    }

    /**
     * Returns null when storage is unavailable or the root index cannot be written; in the second
     * case the note is taken back out of the list, though its directory stays on disk. On success
     * the note is already in the matching root, and the index on disk lists it.
     */
    public final NotePage createNote(String displayName, int version, int color, String folderName, int mode) {
        if (!SuperNoteUtils.isStorageAvailable()) {
            return null;
        } else {
            long id = System.currentTimeMillis();
            String basePath = AppSettings.dataDir;
            if (folderName != null) {
                // Folder notes get the offset and live under dataDir/<folderName>/, the same
                // directory whose nbs.fn saveRoot writes.
                id += 10000000000000L;
                basePath = (new StringBuilder()).append(basePath).append(folderName).append("/").toString();
            }
            while (true) {
                if (usedIds.add(id)) {
                    File file = new File((new StringBuilder()).append(basePath).append(id).toString());
                    if (!file.exists()) {
                        file.mkdirs();
                        NotePage note = new NotePage(id, displayName, version, color, folderName, mode);
                        ItemList list;
                        if (folderName != null) {
                            list = userRoot;
                        } else {
                            list = localRoot;
                        }
                        list.append(note);
                        try {
                            saveRoot(folderName);
                        } catch (Exception e) {
                            list.remove(note);
                            return null;
                        }

                        // A new note starts with empty page and attachment lists rather than
                        // loading an index.
                        note.pageList = new IndexList();
                        note.attachments = new IndexList();
                        return note;
                    }
                }
                id++;
            }
        }
    }

    /**
     * Derives a title not yet used in the chosen root by appending a negative-looking suffix.
     * minIndex starts at 1; an exact match lowers it to 0, and a numeric suffix lowers it to that
     * number. Example: titles "Note" and "Note-1" give minIndex -1, so the result is "Note-2";
     * "Note" alone gives "Note-1"; "Note5" alone returns "Note" unchanged, since 5 is not below 1.
     */
    public final String uniqueName(String baseName, boolean isUserRoot) {
        int minIndex = 1;
        ItemList list = isUserRoot ? userRoot : localRoot;
        for (NotePage note = list.head; note != null; note = note.nextPage) {
            if (note.text.startsWith(baseName)) {
                if (note.text.length() == baseName.length()) {
                    if (minIndex > 0) {
                        minIndex = 0;
                    }
                } else {
                    try {
                        int val = Integer.parseInt(note.text.substring(baseName.length()));
                        if (minIndex > val) {
                            minIndex = val;
                        }
                    } catch (Exception e) {
                    }
                }
            }
        }
        
        if (minIndex <= 0) {
            baseName = (new StringBuilder()).append(baseName).append(minIndex - 1).toString();
        }
        return baseName;
    }

    /**
     * Searches the user root first, so an id present in both roots resolves to the user note.
     */
    public final NotePage findNote(long noteId) {
        NotePage note = findById(userRoot, noteId);
        if (note == null) {
            note = findById(localRoot, noteId);
        }
        return note;
    }

    /**
     * Moves src's directory to dst's path. mkdirs creates any missing parent directories, and
     * delete then removes the empty leaf so renameTo can take its place. The result of renameTo is
     * not checked, compactNote runs on dst afterwards, and all errors are ignored.
     */
    public static void moveNote(NoteStore store, NotePage src, NotePage dst) {
        try {
            File dstDir = new File(dst.getDir());
            dstDir.mkdirs();
            dstDir.delete();
            (new File(src.getDir())).renameTo(dstDir);
            SuperNoteUtils.compactNote(store, dst);
        } catch (Exception e) {
        }
    }

    /**
     * Produces the layout readTree reads, always with version byte 2. The trash section is filled
     * only for userRoot; other lists get a zero trash count, so the section is present either way.
     * The counts are cast to short.
     */
    private byte[] serializeTree(ItemList list) {
        ByteArrayOutputStream bos = new ByteArrayOutputStream();
        byte[] buffer = new byte[8];
        buffer[0] = 2;
        SuperNoteUtils.writeShort(buffer, 1, (short) list.size);
        bos.write(buffer, 0, 3);
        try {
            for (NotePage note = list.head; note != null; note = note.nextPage) {
                note.writeHeader(bos, buffer);
            }
        } catch (Exception e) {
        }

        if (list == userRoot) {
            SuperNoteUtils.writeShort(buffer, 0, (short) userTrash.size);
            bos.write(buffer, 0, 2);
            try {
                for (NotePage note = userTrash.head; note != null; note = note.nextPage) {
                    note.writeHeader(bos, buffer);
                }
            } catch (Exception e) {
            }
        } else {
            SuperNoteUtils.writeShort(buffer, 0, (short) 0);
            bos.write(buffer, 0, 2);
        }
        
        return bos.toByteArray();
    }

    /**
     * Picks the root for folderName and writes it to dataDir/<folderName>/nbs.fn or
     * dataDir/nbs.fn; a null root writes nothing.
     */
    public final void saveRoot(String folderName) throws IOException {
        ItemList list;
        if (folderName != null) {
            list = userRoot;
        } else {
            list = localRoot;
        }
        
        if (list != null) {
            String path;
            if (folderName != null) {
                path = (new StringBuilder()).append(AppSettings.dataDir).append(folderName).append("/nbs.fn").toString();
            } else {
                path = (new StringBuilder()).append(AppSettings.dataDir).append("nbs.fn").toString();
            }
            saveTree(this, path, list);
        }
    }

    /**
     * Drops all loaded state; loadFolder and loadRoots must run again before the roots are used.
     */
    public final void reset() {
        cache.clear();
        usedIds.clear();
        localRoot = null;
        userRoot = null;
        userTrash = null;
        untitledCounter = 0;
    }

    /**
     * Suggests "<sanitized title>.sne" as the file name; the export itself runs in
     * SneExportNameListener once the user confirms.
     */
    public static void exportSneNote(Context ctx, NotePage note, long[] pageIds) {
        String fileName = (new StringBuilder()).append(SuperNoteUtils.sanitizeFileName(note.text)).append(".sne").toString();
        TextInputDialog dialog = new TextInputDialog(ctx, R.string.prompt_export_to_, 0, fileName, false, false, new SneExportNameListener(note, ctx, pageIds));
        dialog.show();
    }

    /**
     * Clears sync state and installs empty user lists; the local root and the index files on disk
     * are left as they are.
     */
    public final void resetRoots() {
        SyncState.reset();
        userRoot = new ItemList();
        userTrash = new ItemList();
    }

    /**
     * Splits the pages of every visible note into groups of 4, or 6 in landscape, and returns one
     * IdSnapshot per group holding the note id, that group's page ids and whether it is the note's
     * first group. Notes that are locked while sync is off, and notes with no pages, are left out.
     * User notes come first, sorted by title, then local notes, also sorted by title.
     */
    public final IdSnapshot[] buildPageGroups() {
        int pagesPerGroup;
        if (AppSettings.isLandscape) {
            pagesPerGroup = 6;
        } else {
            pagesPerGroup = 4;
        }
        
        int totalGroupCount = 0;
        NotePage[] notes = new NotePage[userRoot.size + localRoot.size];
        
        int noteCount = 0;
        for (NotePage note = userRoot.head; note != null; note = note.nextPage) {
            if (note.locked && !AppSettings.syncEnabled) {
                continue;
            }
            if (note.pageList.size > 0) {
                notes[noteCount] = note;
                // Ceiling division: 9 pages in portrait give (9 - 1) / 4 + 1 = 3 groups, of sizes
                // 4, 4 and 1.
                totalGroupCount = totalGroupCount + ((note.pageList.size - 1) / pagesPerGroup) + 1;
                noteCount++;
            }
        }
        
        sortByName(notes, 0, noteCount);
        
        // userEnd continues from noteCount, so local notes land right after the user notes in the
        // same array.
        int userEnd = noteCount;
        for (NotePage note = localRoot.head; note != null; note = note.nextPage) {
            if (note.locked && !AppSettings.syncEnabled) {
                continue;
            }
            if (note.pageList.size > 0) {
                notes[userEnd] = note;
                totalGroupCount = totalGroupCount + ((note.pageList.size - 1) / pagesPerGroup) + 1;
                userEnd++;
            }
        }
        
        sortByName(notes, noteCount, userEnd);
        
        IdSnapshot[] snapshots = new IdSnapshot[totalGroupCount];
        int snapshotIndex = -1;
        
        for (int i = 0; i < userEnd; i++) {
            NotePage note = notes[i];
            if (note.pageList.size > 0) {
                boolean isFirstGroup = true;
                int groupIndex = 0;
                PageRecord record = note.pageList.head;
                
                while (record != null) {
                    // A new snapshot starts at each group boundary; in a short last group the
                    // unused slots stay 0.
                    if (groupIndex == 0) {
                        snapshotIndex++;
                        snapshots[snapshotIndex] = new IdSnapshot(note.noteId, new long[pagesPerGroup], isFirstGroup);
                        isFirstGroup = false;
                    }
                    
                    snapshots[snapshotIndex].values[groupIndex] = record.pageId;
                    groupIndex++;
                    if (groupIndex == pagesPerGroup) {
                        groupIndex = 0;
                    }
                    
                    record = record.next;
                }
            }
        }
        
        return snapshots;
    }

    /**
     * Counts first so the array has the exact size, then fills it with user notes and continues,
     * from the index where those ended, with local notes.
     */
    public final TimeRange[] getSelectedPages() {
        TimeRange[] selection = new TimeRange[countSelectedPages(userRoot) + countSelectedPages(localRoot)];
        fillSelectedPages(fillSelectedPages(0, selection, userRoot), selection, localRoot);
        return selection;
    }

    /**
     * Counts the bookmarked pages in the notes fillSelectedPages visits; its filter must stay
     * identical to that method's, or the array in getSelectedPages is sized wrongly.
     */
    private static int countSelectedPages(ItemList list) {
        int count = 0;
        for (NotePage note = list.head; note != null; note = note.nextPage) {
            if ((!note.locked || AppSettings.syncEnabled) && note.pageList.size > 0) {
                for (PageRecord page = note.pageList.head; page != null; page = page.next) {
                    if (page.bookmarked) {
                        count++;
                    }
                }
            }
        }
        return count;
    }

    // Stores the selected pages of the list from index on and returns the next free index.
    private static int fillSelectedPages(int index, TimeRange[] selection, ItemList list) {
        for (NotePage note = list.head; note != null; note = note.nextPage) {
            if ((!note.locked || AppSettings.syncEnabled) && note.pageList.size > 0) {
                for (PageRecord page = note.pageList.head; page != null; page = page.next) {
                    if (page.bookmarked) {
                        // Each entry pairs the note id with the page id.
                        selection[index] = new TimeRange(note.noteId, page.pageId);
                        index++;
                    }
                }
            }
        }
        return index;
    }

    /**
     * Copies the srcId subdirectory of srcDir into a new destId subdirectory of destDir; copy
     * errors are ignored.
     */
    public static void copyNoteFiles(File srcDir, long srcId, File destDir, long destId) {
        File destFile = new File(destDir, (new StringBuilder()).append(destId).toString());
        destFile.mkdirs();
        
        try {
            SuperNoteUtils.copyFiles(new File(srcDir, (new StringBuilder()).append(srcId).toString()), destFile, true, null);
        } catch (Exception e) {
        }
    }

    /**
     * Writes a ten-byte mf.fn into dir: a version byte 2, the kind as an int at offset 1, the
     * color as an int at offset 5, and a last byte of 4 when the mode is 4, otherwise 0. The
     * stream is closed even when the write fails.
     */
    public static void writeMetaFile(File dir, NotePage note) throws IOException {
        FileOutputStream fos = new FileOutputStream(new File(dir, "mf.fn"));
        try {
            byte[] buffer = new byte[10];
            buffer[0] = 2;
            SuperNoteUtils.writeInt(buffer, 1, note.kind);
            SuperNoteUtils.writeInt(buffer, 5, note.color);
            buffer[9] = 0;
            if (note.mode == 4) {
                buffer[9] = 4;
            }
            fos.write(buffer, 0, 10);
        } finally {
            try {
                fos.close();
            } catch (Exception e) {
            }
        }
    }

    /**
     * Looks up the first target's notebook under the UI lock and releases the lock before the
     * dialog is shown. If the lookup throws, the lock is released and the error rethrown; if no
     * note is found, no dialog is shown.
     */
    public static void exportSneBrowser(Context ctx, MoveTarget[] notes) {
        NoteLock.lockUI();
        NotePage note;
        try {
            note = instance.findNote(notes[0].notebook.id);
        } catch (Throwable t) {
            NoteLock.unlockUI();
            throw t;
        }
        if (note == null) {
            NoteLock.unlockUI();
        } else {
            NoteLock.unlockUI();
            String fileName = (new StringBuilder()).append(SuperNoteUtils.sanitizeFileName(note.text)).append(".sne").toString();
            TextInputDialog dialog = new TextInputDialog(ctx, R.string.prompt_export_to_, 0, fileName, false, false, new SneBrowserExportNameListener(note, ctx, notes));
            dialog.show();
        }
    }

    /**
     * Uses the same lock pattern as exportSneBrowser; the end value of the first selection entry
     * is passed to findNote as the note id, and that note's title names the file.
     */
    public static void exportSneSelection(Context ctx, TimeRange[] selection) {
        NoteLock.lockUI();
        NotePage note;
        try {
            note = instance.findNote(selection[0].end);
        } catch (Throwable t) {
            NoteLock.unlockUI();
            throw t;
        }
        if (note == null) {
            NoteLock.unlockUI();
        } else {
            NoteLock.unlockUI();
            String fileName = (new StringBuilder()).append(SuperNoteUtils.sanitizeFileName(note.text)).append(".sne").toString();
            TextInputDialog dialog = new TextInputDialog(ctx, R.string.prompt_export_to_, 0, fileName, false, false, new SneSaveHandler(note, ctx, selection));
            dialog.show();
        }
    }

    /**
     * Works like exportSneSelection, but suggests a .pdf name and hands the selection to
     * PdfExportPageListener.
     */
    public static void exportPdfSelection(Context ctx, TimeRange[] selection) {
        NoteLock.lockUI();
        NotePage note;
        try {
            note = instance.findNote(selection[0].end);
        } catch (Throwable t) {
            NoteLock.unlockUI();
            throw t;
        }
        if (note == null) {
            NoteLock.unlockUI();
        } else {
            NoteLock.unlockUI();
            String fileName = (new StringBuilder()).append(SuperNoteUtils.sanitizeFileName(note.text)).append(".pdf").toString();
            TextInputDialog dialog = new TextInputDialog(ctx, R.string.prompt_export_to_, 0, fileName, false, false, new PdfExportPageListener(note, ctx, selection));
            dialog.show();
        }
    }

    /**
     * Serializes the whole list into memory and writes it to fileName, replacing any existing
     * file; the stream is closed even when the write fails.
     */
    public static void saveTree(NoteStore store, String fileName, ItemList list) throws IOException {
        OutputStream fos = new FileOutputStream(new File(fileName));
        byte[] data = store.serializeTree(list);
        try {
            fos.write(data);
        } finally {
            try {
                fos.close();
            } catch (Exception e) {
            }
        }
    }

    /**
     * Walks from the tail, so with duplicate ids the most recently appended note is returned;
     * returns null when none match.
     */
    public static NotePage findById(ItemList list, long id) {
        for (NotePage note = list.tail; note != null; note = note.prevPage) {
            if (note.noteId == id) {
                return note;
            }
        }
        return null;
    }

    /**
     * Exchange sort of notes from start to end, with end exclusive, comparing titles without
     * regard to case and using O(n²) comparisons.
     */
    public static void sortByName(NotePage[] notes, int start, int end) {
        for (int i = start; i < end; i++) {
            for (int j = i + 1; j < end; j++) {
                if (notes[i].text.compareToIgnoreCase(notes[j].text) > 0) {
                    NotePage tmp = notes[i];
                    notes[i] = notes[j];
                    notes[j] = tmp;
                }
            }
        }
    }

    /**
     * Matches the title exactly, with case, searching from the tail like findById.
     */
    public static NotePage findByName(ItemList list, String name) {
        for (NotePage note = list.tail; note != null; note = note.prevPage) {
            if (name.equals(note.text)) {
                return note;
            }
        }
        return null;
    }

    /**
     * Suggests "<sanitized title>.pdf"; PdfExportNameListener carries out the export with the
     * given page ids.
     */
    public static void exportPdfNote(Context ctx, NotePage note, long[] pageIds) {
        String fileName = (new StringBuilder()).append(SuperNoteUtils.sanitizeFileName(note.text)).append(".pdf").toString();
        TextInputDialog dialog = new TextInputDialog(ctx, R.string.prompt_export_to_, 0, fileName, false, false, new PdfExportNameListener(note, ctx, pageIds));
        dialog.show();
    }

    /**
     * Shows where the export was written, with one button that opens the file and one that
     * dismisses the dialog.
     */
    static void showExportFinished(Context ctx, String path) {
        new AlertDialog.Builder(ctx).setTitle(R.string.prompt)
                .setMessage((new StringBuilder()).append(ctx.getString(R.string.prompt_export_to_)).append(" ")
                        .append(path).toString())
                .setCancelable(true)
                .setNegativeButton(R.string.view_pdf, new OpenFileClickListener(path, ctx))
                .setPositiveButton(R.string.rtn, new CancelClickListener())
                .show();
    }

    /**
     * Uses the same lock and lookup as exportSneBrowser, then PdfExportBrowserNameListener runs
     * the export.
     */
    public static void exportPdfBrowser(Context ctx, MoveTarget[] notes) {
        NoteLock.lockUI();
        NotePage note;
        try {
            note = instance.findNote(notes[0].notebook.id);
        } catch (Throwable t) {
            NoteLock.unlockUI();
            throw t;
        }
        if (note == null) {
            NoteLock.unlockUI();
        } else {
            NoteLock.unlockUI();
            String fileName = (new StringBuilder()).append(SuperNoteUtils.sanitizeFileName(note.text)).append(".pdf").toString();
            TextInputDialog dialog = new TextInputDialog(ctx, R.string.prompt_export_to_, 0, fileName, false, false, new PdfExportBrowserNameListener(note, ctx, notes));
            dialog.show();
        }
    }

    // Renders one page into JPEG slices and adds their paths and background colors to the lists.
    static void renderPageImages(ArrayList imagePaths, ArrayList bgColors, String outputPrefix, Context ctx, NotePage note, PageRecord page) {
        if (page == null) {
            return;
        }
        int bgColor = note.color;
        PageList drawings = PageEditHelper.loadPageData(note, page.pageId);
        TextPaint paint = new TextPaint(1);
        paint.setColor(-16777216);
        paint.linkColor = -16776961;
        // The text size is the page's type value scaled by AppSettings.scale; largeText below is
        // derived from the same value.
        paint.setTextSize(page.type * AppSettings.scale);
        // 65 combines Paint's anti-alias flag (1) and linear-text flag (64).
        paint.setFlags(65);
        AppSettings.updateFontMetrics(paint);
        NoteLoader loader = new NoteLoader();
        loader.id = page.pageId;
        note.loadSpans(ctx, loader);
        boolean largeText = SuperNoteUtils.exceedsThreshold(page.type);
        // Horizontal margin on each side of the text column, wider when exceedsThreshold reports
        // large text.
        int margin = (int) ((largeText ? 157 : 58) * AppSettings.scale);
        int top = (int) (20.0F * AppSettings.scale);
        // Page height in the A4 aspect ratio for a 1280 wide page
        int pageHeight = (int) (1280.0F * AppSettings.scale * 842.0F / 595.0F);
        int textWidth = (int) (1280.0F * AppSettings.scale - (margin + margin));
        // The canvas is scaled by 0.8, so the 1280-wide logical page fits a 1024-wide bitmap. At
        // scale 1, pageHeight is 1280 * 842 / 595 = 1811 and the bitmap is 1024 by 1448.
        Bitmap bitmap = Bitmap.createBitmap((int) (1024.0F * AppSettings.scale), (int) (pageHeight * 0.8F), Bitmap.Config.ARGB_8888);
        RectF bounds;
        if (drawings == null) {
            bounds = null;
        } else {
            bounds = drawings.getBounds();
        }
        int drawingBottom;
        if (bounds == null) {
            drawingBottom = 0;
        } else {
            // Drawings extend the content 10 units below their bounding box.
            drawingBottom = (int) (bounds.bottom + 10.0F);
        }
        Canvas canvas = new Canvas(bitmap);
        canvas.scale(0.8F, 0.8F);
        canvas.translate(margin, 0.0F);
        try {
            int textBottom;
            Layout layout;
            if (loader.text != null) {
                layout = SuperNoteUtils.createStaticLayout(loader.text, paint, textWidth, Layout.Alignment.ALIGN_NORMAL);
                textBottom = top + layout.getHeight();
            } else {
                textBottom = top;
                layout = null;
            }
            // Slices continue until both the text and the drawings are covered.
            int contentBottom = drawingBottom > textBottom ? drawingBottom : textBottom;
            int sliceIndex = 0;
            int nextOffset;
            // Each pass renders a pageHeight-tall window, starting at offset, into the bitmap,
            // saves it, and moves offset forward.
            for (int offset = 0; offset < contentBottom; offset = nextOffset) {
                canvas.save();
                bitmap.eraseColor(bgColor);
                canvas.translate(0.0F, -offset);
                // Once the window reaches past the text, the next slice starts 25 density units
                // before this one ends, so consecutive slices overlap slightly. Example at scale
                // and density 1 with no text: offset 0 gives a next offset of 1811 - 25 = 1786, a
                // drawing bottom of 2500 then needs a second slice, and the following offset of
                // 3572 ends the loop.
                if (offset + pageHeight > textBottom) {
                    nextOffset = (int) (offset + pageHeight - 25.0F * AppSettings.density);
                } else {
                    // End the slice on a whole text line
                    int line = layout.getLineForVertical(offset + pageHeight - top);
                    nextOffset = layout.getLineBottom(line) + top;
                    // If the line found overruns the window, the slice ends one line earlier, so
                    // no line is split.
                    if (nextOffset > offset + pageHeight) {
                        nextOffset = layout.getLineBottom(line - 1) + top;
                    }
                    // Clipping keeps text below nextOffset out of this slice; that text is drawn
                    // at the top of the next slice instead.
                    canvas.clipRect(0, offset, textWidth, nextOffset);
                }
                // Drawings are redrawn only while the slice starts above their bottom; each
                // PageImage is drawn and its bitmaps are released at once.
                if (drawings != null && drawings.count > 0 && offset < drawingBottom) {
                    for (Page item = drawings.head; item != null; item = item.next) {
                        if (!item.isEmpty()) {
                            PageImage renderer = new PageImage(item, note.getDir(), page.pageId, item.hasErase(), true, 1.0F, null, largeText, 0, 0);
                            renderer.draw(canvas);
                            renderer.releaseBitmaps();
                        }
                    }
                }
                // Text is drawn shifted down by top, matching the top used in the line arithmetic
                // above.
                if (layout != null && offset < textBottom) {
                    canvas.translate(0.0F, top);
                    layout.draw(canvas);
                }
                // Restores the scale and margin translation, so the next slice starts from the
                // same base transform.
                canvas.restore();
                String path = (new StringBuilder()).append(outputPrefix).append(page.pageId).append("_").append(sliceIndex).append(".jpg").toString();
                sliceIndex++;
                File file = new File(path);
                SuperNoteUtils.saveBitmapJpeg(bitmap, file);
                if (file.exists()) {
                    imagePaths.add(path);
                    // Only slices that were actually written are recorded, with the background
                    // color's alpha byte masked off, so imagePaths and bgColors stay the same
                    // length.
                    bgColors.add(Integer.valueOf(0xffffff & bgColor));
                }
            }
        } finally {
            // The bitmap is recycled however the loop ends.
            bitmap.recycle();
        }
    }

    /**
     * Builds a PDF at outputPath with one page per .png, .jpg or .bmp file and HTML-derived pages
     * for .htm and .html files; other extensions are skipped. bgColors, when given, must be
     * parallel to imagePaths, and its first entry sets the initial page color. That get(0) runs
     * before the try, so an empty list throws to the caller. Returns false after any failure
     * inside the try.
     */
    static boolean buildPdf(String outputPath, int width, int height, ArrayList bgColors, ArrayList imagePaths) {
        Rectangle pageSize = new Rectangle(width, height);
        if (bgColors != null) {
            pageSize.setBackgroundColor(new BaseColor(((Integer) bgColors.get(0)).intValue()));
        }
        Document document = new Document(pageSize, 0.0F, 0.0F, 0.0F, 0.0F);
        FileOutputStream pdfOut = null;
        
        try {
            StyleSheet css = new StyleSheet();
            // Body text from parsed HTML uses a leading of 16.
            css.loadTagStyle("body", "leading", "16,0");
            pdfOut = new FileOutputStream(outputPath);
            PdfWriter writer = PdfWriter.getInstance(document, pdfOut);
            document.open();
            
            BaseFont baseFont = BaseFont.createFont();
            Font defaultFont = new Font(baseFont, 20.0F, 0);
            Paragraph paragraph = new Paragraph();
            ArrayList elements = new ArrayList();
            
            for (int i = 0; i < imagePaths.size(); i++) {
                String filePath = (String) imagePaths.get(i);
                String extension = filePath.substring(filePath.lastIndexOf(".") + 1).toLowerCase();
                
                if (extension.equals("png") || extension.equals("jpg") || extension.equals("bmp")) {
                    Rectangle imageSize = new Rectangle(width, height);
                    if (bgColors != null) {
                        imageSize.setBackgroundColor(new BaseColor(((Integer) bgColors.get(i)).intValue()));
                    }
                    document.setPageSize(imageSize);
                    document.setMargins(0.0F, 0.0F, 0.0F, 0.0F);
                    document.newPage();
                    
                    Image image = Image.getInstance(filePath);
                    float imageHeight = image.getHeight();
                    float imageWidth = image.getWidth();
                    float availableWidth = (float) width - 0.0F - 0.0F;
                    float availableHeight = (float) height - 0.0F - 0.0F;
                    
                    float scale;
                    // Fits the image inside the page while keeping its aspect ratio. Example: a
                    // 1024 by 1448 slice on a 595 by 842 page has a ratio of 0.7072 against
                    // 0.7067, so it is fitted to the width: 595 / 1024 * 100 = 58.1, which rounds
                    // to 58 percent.
                    if (imageWidth / imageHeight <= availableWidth / availableHeight) {
                        scale = availableHeight / imageHeight * 100.0F;
                    } else {
                        scale = availableWidth / imageWidth * 100.0F;
                    }
                    
                    image.setAlignment(Image.MIDDLE);
                    // scalePercent receives the rounded percentage, so the fit can be off by up to
                    // half a percent.
                    image.scalePercent(Math.round(scale));
                    document.add(image);
                    
                } else if (extension.equals("htm") || extension.equals("html")) {
                    InputStreamReader reader = new InputStreamReader(new FileInputStream(filePath), "UTF-8");
                    try {
                        // The element list is replaced for each HTML file.
                        elements = (ArrayList) HTMLWorker.parseToList(reader, css);
                    } finally {
                        reader.close();
                    }
                    
                    Rectangle pageSize2 = new Rectangle(width, height);
                    if (bgColors != null) {
                        pageSize2.setBackgroundColor(new BaseColor(((Integer) bgColors.get(i)).intValue()));
                    }
                    document.setPageSize(pageSize2);
                    document.setMargins(0.0F, 0.0F, 0.0F, 0.0F);
                    document.newPage();
                    
                    for (int j = 0; j < elements.size(); j++) {
                        Element element = (Element) elements.get(j);
                        Phrase phrase = new Phrase();
                        
                        for (int k = 0; k < element.getChunks().size(); k++) {
                            // Each chunk is rebuilt with the built-in base font, keeping its size,
                            // style and color.
                            Font font = new Font(baseFont, ((Chunk) element.getChunks().get(k)).getFont().getSize(),
                                    ((Chunk) element.getChunks().get(k)).getFont().getStyle(),
                                    ((Chunk) element.getChunks().get(k)).getFont().getColor());
                            phrase.add(new Chunk(((Chunk) element.getChunks().get(k)).getContent(), font));
                        }
                        
                        // Every parsed element becomes its own paragraph.
                        paragraph = new Paragraph();
                        paragraph.add(phrase);
                        document.add(paragraph);
                    }
                }
            }
            
            // With iText's default setting, closing the document also closes the writer's output
            // stream, so only the failure path closes pdfOut explicitly.
            document.close();
            return true;
        } catch (Exception exception) {
            exception.printStackTrace();
            // On failure the stream is closed here, and the partly written file stays on disk.
            if (pdfOut != null) {
                try {
                    pdfOut.close();
                } catch (IOException e) {
                }
            }
            return false;
        }
    }

    // Rethrows a checked exception without declaring it.
    @SuppressWarnings("unchecked")
    private static <T extends Throwable> RuntimeException sneakyThrow(Throwable thrown) throws T {
        // At the call site T is inferred as RuntimeException, so the unchecked cast lets the
        // original throwable propagate unchanged; the declared return type lets callers write
        // throw sneakyThrow(t).
        throw (T) thrown;
    }
}
