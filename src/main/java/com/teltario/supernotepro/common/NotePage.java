/*
 * Stores a note's header, its page index and each page's styled text as compact binary files under
 * the directory from getDir. readHeader and writeHeader move the header through a stream the
 * caller supplies. loadIndex and saveIndex read and write idx.fn, which lists PageRecords and
 * attachment records, and register each page id in noteStore.cache. saveContent writes each page's
 * "00" file as text followed by tagged span records, and loadSpans parses it back with parseSpans.
 * The page methods create a child directory through NoteStore, edit pageList, then persist; they
 * rely on loadIndex having filled pageList first.
 */
package com.teltario.supernotepro.common;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.drawable.Drawable;
import android.text.Layout;
import android.text.Spannable;
import android.text.SpannableStringBuilder;
import android.text.style.BackgroundColorSpan;
import android.text.style.ForegroundColorSpan;
import android.text.style.ImageSpan;
import android.text.style.StrikethroughSpan;
import android.text.style.StyleSpan;
import android.text.style.URLSpan;

import com.teltario.supernotepro.R;
import com.teltario.supernotepro.sync.NoteSyncState;
import com.teltario.supernotepro.sync.SyncState;
import com.teltario.supernotepro.text.AttachmentSpan;
import com.teltario.supernotepro.text.ByteArraySpan;
import com.teltario.supernotepro.text.DateSpan;
import com.teltario.supernotepro.text.HandwritingSpan;
import com.teltario.supernotepro.text.ImageData;
import com.teltario.supernotepro.text.MediaIconSpan;
import com.teltario.supernotepro.text.MyForegroundColorSpan;
import com.teltario.supernotepro.text.MyStyleSpan;
import com.teltario.supernotepro.text.PointBuffer;
import com.teltario.supernotepro.util.SuperNoteUtils;

import java.io.BufferedOutputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.UnsupportedEncodingException;
import java.util.HashSet;
import java.util.LinkedList;

public final class NotePage {

    /**
     * prevPage and nextPage link notes into an in-memory chain; they are transient, and neither
     * the header nor the index writer stores them.
     */
    public transient NotePage prevPage;
    public transient NotePage nextPage;
    public long noteId;
    public String text;
    public int kind;
    public int color;
    /**
     * Bit 0 of the header flags byte, as read by readHeader; bits 1 and 2 of that byte become
     * locked and mode instead.
     */
    public int flags;
    public long modifiedTime;
    /**
     * Every constructor sets this to -1 first; readHeader keeps -1 for headers of version 1 or
     * earlier, which carry no sync time.
     */
    public long syncedAt;
    public boolean locked;
    public String folder;
    /**
     * readHeader only yields 0 or 4 here, from bit 2 of the flags byte; writeHeader sets that bit
     * again only when mode is 4.
     */
    public int mode;
    /**
     * Stays null until loadIndex runs, unless a sync-based constructor creates it; loadIndex
     * returns at once when it is non-null, and the page methods below use it without a null check.
     */
    public IndexList pageList;
    /**
     * Attachment records from a version 2 idx.fn; readIndex replaces it with a fresh list, and
     * buildIndexBytes writes a zero count when it is null.
     */
    public IndexList attachments;

    /**
     * Leaves pageList and attachments null, so the first loadIndex call reads them from idx.fn
     * under getDir().
     */
    public NotePage(long noteId, String text, int kind, int color, String folder, int mode) {
        this.syncedAt = -1;
        this.noteId = noteId;
        this.text = text;
        this.kind = kind;
        this.color = color;
        this.folder = folder;
        this.mode = mode;
    }

    /**
     * Differs from the public constructor only in also taking locked; readHeader builds every note
     * it reads through this constructor.
     */
    private NotePage(long noteId, String text, int kind, int color, boolean locked, String folder, int mode) {
        this.syncedAt = -1;
        this.noteId = noteId;
        this.text = text;
        this.kind = kind;
        this.color = color;
        this.locked = locked;
        this.mode = mode;
        this.folder = folder;
    }

    /**
     * Maps a NoteSyncState onto a note: revision becomes color, sync key becomes text, style
     * becomes kind, folder id becomes mode, and folder comes from SyncState.accountId. The
     * timestamp fills both syncedAt and modifiedTime. Because pageList and attachments start empty
     * but non-null, loadIndex returns early and never reads idx.fn for this instance.
     */
    public NotePage(NoteSyncState ns) {
        this.syncedAt = -1;
        this.noteId = ns.getNoteId();
        this.color = ns.getRevision();
        this.text = ns.getSyncKey();
        this.folder = SyncState.accountId;
        this.kind = ns.getStyle();
        this.mode = ns.getFolderId();
        this.syncedAt = ns.getTimestamp();
        this.modifiedTime = this.syncedAt;
        this.locked = ns.isLocked();
        this.pageList = new IndexList();
        this.attachments = new IndexList();
    }

    /**
     * Same pattern for a sync PageRecord: notebook id, default background as color, title as text,
     * font size as kind, and note type as mode. The lists start empty here too, so loadIndex skips
     * the index file, and locked keeps its default of false.
     */
    public NotePage(com.teltario.supernotepro.sync.PageRecord pr) {
        this.syncedAt = -1;
        this.noteId = pr.getNotebookId();
        this.color = pr.getDefaultBackground();
        this.text = pr.getNotebookTitle();
        this.folder = SyncState.accountId;
        this.kind = pr.getNoteFontSize();
        this.mode = pr.getNoteType();
        this.syncedAt = pr.getLastChangeTime();
        this.modifiedTime = this.syncedAt;
        this.pageList = new IndexList();
        this.attachments = new IndexList();
    }

    /**
     * Parses a page "00" file: a version byte (1 or 2), an unsigned 16-bit UTF-8 text length and
     * the text, then tagged span records until tag 125 or the end. With a null loader it only
     * walks the records; otherwise it attaches spans to loader.text. It returns -1 for an unknown
     * version or fewer than 3 bytes, 3 for empty text, bytes.length when a record is cut short,
     * and otherwise the offset where parsing stopped.
     */
    private static int parseSpans(Context context, byte[] bytes, NoteLoader loader) throws UnsupportedEncodingException {
        byte fileVersion = bytes[0];
        // bytes[0] is read before the length test, so an empty array throws here instead of
        // returning -1; loadSpans catches that and reports failure.
        if ((fileVersion != 1 && fileVersion != 2) || bytes.length < 3) {
            return -1;
        }
        int i, index = 0;

        // read text
        int textLength = SuperNoteUtils.readUnsignedShort(bytes, 1);
        // With empty text, loader.text becomes null and no span records are read; the return value
        // of 3 still counts as success in loadSpans.
        if (textLength == 0) {
            if (loader != null) {
                loader.text = null;
            }
            return 3;
        }
        // Example: a 10-byte array that claims a textLength of 20 is rejected, since 10 < 23.
        if (bytes.length < 3 + textLength) {
            return -1;
        }
        if (loader != null) {
            loader.text = new SpannableStringBuilder(new String(bytes, 3, textLength, "UTF-8"));
        }
        index += 3 + textLength;

        String url;
        int linkInfoLength;

        // read metadata: e.g. spans, attached files
        while (index < bytes.length && (loader == null || loader.enabled)) {
            if (bytes[index] == 2) {
                // foreground color span
                index += 1;
                // Tags 2, 12 and 7 each carry an int value and start and end shorts, 8 bytes in
                // all. Example: with a length of 20 and an index of 13 after the tag, 13 > 12, so
                // the record is truncated and the method returns 20.
                if (index > (bytes.length - (Integer.SIZE / 8 + 2 * (Short.SIZE / 8)))) {
                    return bytes.length;
                }
                if (loader != null) {
                    // Out-of-range offsets make setSpan throw; the span is dropped, but index
                    // still advances below, so the next record stays aligned.
                    try {
                        loader.text.setSpan(new MyForegroundColorSpan(SuperNoteUtils.readInt(bytes, index)),
                                SuperNoteUtils.readUnsignedShort(bytes, index + (Integer.SIZE / 8)),
                                SuperNoteUtils.readUnsignedShort(bytes, index + (Integer.SIZE / 8) + (Short.SIZE / 8)),
                                Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
                    } catch (Exception e) {
                    }
                }
                index += Integer.SIZE / 8 + 2 * (Short.SIZE / 8);
            } else if (bytes[index] == 12) {
                // background color span
                index += 1;
                if (index > (bytes.length - (Integer.SIZE / 8 + 2 * (Short.SIZE / 8)))) {
                    return bytes.length;
                }
                if (loader != null) {
                    try {
                        loader.text.setSpan(new BackgroundColorSpan(SuperNoteUtils.readInt(bytes, index)),
                                SuperNoteUtils.readUnsignedShort(bytes, index + (Integer.SIZE / 8)),
                                SuperNoteUtils.readUnsignedShort(bytes, index + (Integer.SIZE / 8) + (Short.SIZE / 8)),
                                Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
                    } catch (Exception e) {
                    }
                }
                index += Integer.SIZE / 8 + 2 * (Short.SIZE / 8);
            } else if (bytes[index] == 7) {
                // style span
                index += 1;
                if (index > (bytes.length - (Integer.SIZE / 8 + 2 * (Short.SIZE / 8)))) {
                    return bytes.length;
                }
                if (loader != null) {
                    try {
                        loader.text.setSpan(new MyStyleSpan(SuperNoteUtils.readInt(bytes, index)),
                                SuperNoteUtils.readUnsignedShort(bytes, index + (Integer.SIZE / 8)),
                                SuperNoteUtils.readUnsignedShort(bytes, index + (Integer.SIZE / 8) + (Short.SIZE / 8)),
                                Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
                    } catch (Exception e) {
                    }
                }
                index += Integer.SIZE / 8 + 2 * (Short.SIZE / 8);
            } else if (bytes[index] == 5) {
                // strikethrough span
                index += 1;
                // Tag 5 carries only start and end, 4 bytes.
                if (index > (bytes.length - 2 * (Short.SIZE / 8))) {
                    return bytes.length;
                }
                if (loader != null) {
                    try {
                        loader.text.setSpan(new StrikethroughSpan(),
                                SuperNoteUtils.readUnsignedShort(bytes, index),
                                SuperNoteUtils.readUnsignedShort(bytes, index + (Short.SIZE / 8)),
                                Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
                    } catch (Exception e) {
                    }
                }
                index += 2 * (Short.SIZE / 8);
            } else if (bytes[index] == 125) {
                // end of span data
                return index + 1;
            } else if (bytes[index] == 124) {
                // handwriting span
                index += 1;
                // The version 1 handwriting header is 14 bytes: a float at 0 scaled by
                // AppSettings.panelWidth, an int at 4, a nibble byte at 8, a byte at 9, the
                // anchor character at 10 and the stroke data length at 12. The stroke bytes
                // follow.
                if (fileVersion == 1) {
                    // Version 1 needs the whole 14-byte header before the data length at offset 12
                    // can be read; the second check then also requires the stroke bytes.
                    if (index > (bytes.length - 14)) {
                        return bytes.length;
                    }
                    linkInfoLength = SuperNoteUtils.readUnsignedShort(bytes, index + 12);
                    if (index > (bytes.length - linkInfoLength - 14)) {
                        return bytes.length;
                    }
                    if (linkInfoLength > 0 && loader != null) {
                        // A handwriting span covers exactly one character, from the anchor offset
                        // i to i + 1.
                        i = SuperNoteUtils.readUnsignedShort(bytes, index + 10);
                        try {
                            PointBuffer buf = HandwritingSpan.decodeStrokes(bytes, index + 14, linkInfoLength);
                            loader.text.setSpan(new HandwritingSpan(buf.points,
                                            buf.count,
                                            SuperNoteUtils.readInt(bytes, index + 4),
                                            (short) (AppSettings.panelWidth * SuperNoteUtils.readFloat(bytes, index)),
                                            (short) (bytes[index + 9] & 0xFF),
                                            (byte) (bytes[index + 8] & 0xF),
                                            (byte) ((bytes[index + 8] >> 4) & 0xF)
                                    ),
                                    i,
                                    i + 1,
                                    Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
                        } catch (Exception e) {
                            // do nothing
                        }
                    }
                    index += 14 + linkInfoLength;
                } else {
                    // The version 2 header is 13 bytes: a short at 0, a short at 2, an int at 4
                    // (written from the drawable's color), the nibble byte at 8, the anchor at 9
                    // and the data length at 11. This is the layout writeSpans produces, with the
                    // nibbles packed and split the same way.
                    if (index > (bytes.length - 13)) {
                        return bytes.length;
                    }
                    linkInfoLength = SuperNoteUtils.readUnsignedShort(bytes, index + 11);
                    if (index > (bytes.length - linkInfoLength - 13)) {
                        return bytes.length;
                    }
                    if (linkInfoLength > 0 && loader != null) {
                        i = SuperNoteUtils.readUnsignedShort(bytes, index + 9);
                        try {
                            // linkInfoLength is a byte count here; writeSpans stores pointCount *
                            // 2 in that field, so data.length comes back as the point count.
                            short[] data = SuperNoteUtils.bytesToShorts(bytes, index + 13, linkInfoLength);
                            loader.text.setSpan(new HandwritingSpan(data,
                                            data.length,
                                            SuperNoteUtils.readInt(bytes, index + 4),
                                            SuperNoteUtils.readShort(bytes, index),
                                            SuperNoteUtils.readShort(bytes, index + 2),
                                            (byte) (bytes[index + 8] & 0xF),
                                            (byte) ((bytes[index + 8] >> 4) & 0xF)
                                    ),
                                    i,
                                    i + 1,
                                    Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
                        } catch (Exception e) {
                            // do nothing
                        }
                    }
                    index += 13 + linkInfoLength;
                }
            } else if (bytes[index] == 123) {
                // encoded object span
                index += 1;
                // Tag 123 holds an anchor short and a length short, then that many raw bytes,
                // which are wrapped in a ByteArraySpan over one character.
                if (index > (bytes.length - 2 * (Short.SIZE / 8))) {
                    return bytes.length;
                }
                linkInfoLength = SuperNoteUtils.readUnsignedShort(bytes, index + (Short.SIZE / 8));
                if (index > (bytes.length - linkInfoLength - 2 * (Short.SIZE / 8))) {
                    return bytes.length;
                }
                if (loader != null) {
                    i = SuperNoteUtils.readUnsignedShort(bytes, index);
                    try {
                        loader.text.setSpan(new ByteArraySpan(bytes, index + 2 * (Short.SIZE / 8), linkInfoLength),
                                i,
                                i + 1,
                                Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
                    } catch (Exception e) {
                    }
                }
                index += 2 * (Short.SIZE / 8) + linkInfoLength;
            } else if (bytes[index] == 122) {
                // media icon span
                index += 1;
                // Tag 122 holds an anchor short and one type byte, 3 bytes. The type indexes
                // MediaIconSpan.iconResIds; a type out of range throws inside the try, so that
                // icon is skipped. context must be non-null when a loader is given and this tag
                // appears.
                if (index > (bytes.length - ((Short.SIZE / 8) + 1))) {
                    return bytes.length;
                }
                if (loader != null) {
                    i = SuperNoteUtils.readUnsignedShort(bytes, index);
                    try {
                        short type = (short) (bytes[index + (Short.SIZE / 8)] & 0xff);
                        loader.text.setSpan(new MediaIconSpan(
                                        context.getResources().getDrawable(
                                                MediaIconSpan.iconResIds[type]),
                                        type, 0),
                                i,
                                i + 1,
                                Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
                    } catch (Exception e) {
                    }
                }
                index += (Short.SIZE / 8) + 1;
            } else if (bytes[index] == 121) {
                // attachment span
                index += 1;
                // Tag 121 holds a start short, an end short and a one-byte name length, so a name
                // is at most 255 UTF-8 bytes, followed by the name. start and end are read even
                // without a loader, because index must move past them.
                if (index > (bytes.length - (2 * (Short.SIZE / 8) + 1))) {
                    return bytes.length;
                }
                int startLoc = SuperNoteUtils.readUnsignedShort(bytes, index);
                int endLoc = SuperNoteUtils.readUnsignedShort(bytes, index + 2);
                short length = (short) (bytes[index + 4] & 0xff);
                index += 2 * (Short.SIZE / 8) + 1;
                // A zero length adds no span and consumes no name bytes.
                if (loader != null && length > 0) {
                    try {
                        String fileName = new String(bytes, index, length, "UTF-8");
                        // A name stored with the full dataDir + "attach/" prefix is reduced to the
                        // part after that prefix; any other name, including other absolute paths,
                        // is kept as it is.
                        if (fileName.startsWith(AppSettings.dataDir + "attach/")) {
                            fileName = fileName.substring((AppSettings.dataDir + "attach/").length());
                        }
                        loader.text.setSpan(new AttachmentSpan(fileName), startLoc, endLoc,
                                Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
                    } catch (Exception e) {
                    }
                }
                index += length;
            } else if (bytes[index] == 120) {
                // date span
                index += 1;
                // Tag 120 holds an anchor short and then an 8-byte time, 10 bytes in all.
                if (index > (bytes.length - (Short.SIZE / 8 + Long.SIZE / 8))) {
                    return bytes.length;
                }
                if (loader != null) {
                    i = SuperNoteUtils.readUnsignedShort(bytes, index);
                    try {
                        loader.text.setSpan(new DateSpan(SuperNoteUtils.readLong(bytes, index + Short.SIZE / 8), 0),
                                i,
                                i + 1,
                                Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
                    } catch (Exception e) {
                    }
                }
                index += Short.SIZE / 8 + Long.SIZE / 8;
            } else if (bytes[index] == 11) {
                // URL span
                index += 1;
                // Tag 11 holds start, end and URL-length shorts, 6 bytes, then the UTF-8 URL. This
                // check covers only the 6 fixed bytes; if the URL runs past the end, new String
                // throws and the catch below drops the span.
                if (index > (bytes.length - (1 * (Short.SIZE / 8)
                        + 1 * (Short.SIZE / 8) + 1 * (Short.SIZE / 8)))) {
                    return bytes.length;
                }
                i = SuperNoteUtils.readUnsignedShort(bytes, index);
                int endLoc = SuperNoteUtils.readUnsignedShort(bytes, index + (1 * (Short.SIZE / 8)));
                linkInfoLength = SuperNoteUtils.readUnsignedShort(bytes, index + (1 * (Short.SIZE / 8)
                        + 1 * (Short.SIZE / 8)));
                index += (1 * (Short.SIZE / 8)
                        + 1 * (Short.SIZE / 8) + 1 * (Short.SIZE / 8));
                if (loader != null && linkInfoLength > 0) {
                    try {
                        url = new String(bytes, index,
                                linkInfoLength, "UTF-8");
                        loader.text.setSpan(new URLSpan(url), i, endLoc,
                                Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
                    } catch (Exception e) {
                    }
                }
                index += linkInfoLength;
            } else {
                // An unknown tag ends parsing at that tag's offset, and loadSpans still treats the
                // result as success.
                return index;
            }
        }

        return index;
    }

    /**
     * Reads idx.fn: a version byte (at most 2) and a page-count short, then that many PageRecords;
     * version 2 adds an attachment count and its records. Each page id is put in noteStore.cache,
     * pointing at this note. The stream is closed here in every case, and any short header read
     * throws, so loadIndex falls back to scanning directories.
     */
    private IndexList readIndex(NoteStore noteStore, InputStream is) throws IOException {
        IndexList l = new IndexList();
        try {
            // version
            byte[] tmp = new byte[Long.SIZE / 8];
            if (3 != is.read(tmp, 0, 1 + (Short.SIZE / 8))) {
                throw new IOException();
            }
            byte fileVersion = tmp[0];
            if (fileVersion > 2) {
                throw new IOException();
            }
            // The count is a signed short, so a negative value loads no pages.
            short size = SuperNoteUtils.readShort(tmp, 1);
            for (int i = 0; i < size; ++i) {
                PageRecord page = PageRecord.readFrom(is, this.kind, tmp, i);
                noteStore.cache.put(page.pageId, this);
                l.append(page);
            }

            // attachments
            attachments = new IndexList();
            if (fileVersion > 1) {
                if (2 != is.read(tmp, 0, Short.SIZE / 8)) {
                    throw new IOException();
                }
                size = SuperNoteUtils.readShort(tmp, 0);
                for (int i = 0; i < size; ++i) {
                    PageRecord link = PageRecord.readFrom(is, this.kind, tmp, i);
                    attachments.append(link);
                }
            }
        } finally {
            if (is != null) {
                try {
                    is.close();
                } catch (Exception e) {
                }
            }
        }
        return l;
    }

    /**
     * Reads one note header from a stream the caller owns, using buf (at least 8 bytes) as
     * scratch. The layout is a version byte, kind int, color int, id long, creation long, then for
     * version 2 the modified and synced longs, then a 7-byte block with a 16-bit text length at 4
     * and flags at 6, and finally the UTF-8 title. It mirrors writeHeader.
     */
    public static NotePage readHeader(InputStream is, byte[] buf, String folder) throws IOException {
        NotePage note;

        int fileVersion = is.read();
        if (fileVersion > 2) {
            throw new IOException();
        }
        is.read(buf, 0, 2 * (Integer.SIZE / 8));
        int kind = SuperNoteUtils.readInt(buf, 0);
        // Any kind below 29 is raised to 29, the same kind loadIndex gives to rebuilt pages; for
        // example, 12 becomes 29.
        if (kind < 29) {
            kind = 29;
        }
        int color = SuperNoteUtils.readInt(buf, (Integer.SIZE / 8));
        is.read(buf, 0, Long.SIZE / 8);
        long noteId = SuperNoteUtils.readLong(buf, 0);

        // creation time
        is.read(buf, 0, Long.SIZE / 8);

        long modifiedTime = 0;
        long syncedAt = -1;
        if (fileVersion > 1) {
            if (Long.SIZE / 8 != is.read(buf, 0, Long.SIZE / 8)) {
                throw new IOException();
            }
            modifiedTime = SuperNoteUtils.readLong(buf, 0);
            if (Long.SIZE / 8 != is.read(buf, 0, Long.SIZE / 8)) {
                throw new IOException();
            }
            syncedAt = SuperNoteUtils.readLong(buf, 0);
        }

        // text length at offset 4, flags at offset 6
        if (7 != is.read(buf, 0, 7)) {
            throw new IOException();
        }
        short textLen = SuperNoteUtils.readShort(buf, 4);
        byte[] textData = new byte[textLen];
        if (textLen != is.read(textData, 0, textLen)) {
            throw new IOException();
        }
        // Headers of version 1 or earlier take the id from the first four bytes of the 7-byte
        // block instead of the long read earlier. Flag bit 0x2 sets locked, and bit 0x4 sets mode
        // to 4; otherwise mode is 0.
        note = new NotePage(fileVersion > 1 ? noteId : SuperNoteUtils.readInt(buf, 0),
                new String(textData, 0, textLen, "UTF-8"),
                kind,
                color,
                2 == (buf[6] & 0x2),
                folder,
                4 == (buf[6] & 0x4) ? 4 : 0
        );
        note.flags = buf[6] & 0x1;
        note.modifiedTime = modifiedTime;
        note.syncedAt = syncedAt;

        return note;
    }

    /**
     * Lists the attachment names in a page content file; it returns null when the file is missing,
     * cannot be opened, cannot be read or fails to parse.
     */
    public static LinkedList readAttachmentNames(File idxFile) {
        LinkedList fileNames = null;
        if (idxFile.exists()) {
            FileInputStream is = null;
            try {
                is = new FileInputStream(idxFile);
            } catch (Exception e) {
                return fileNames;
            }
            byte[] data = SuperNoteUtils.readAllBytes(is);
            if (data != null) {
                try {
                    fileNames = parseAttachmentNames(data);
                } catch (Exception e) {
                    // do nothing
                }
            }
        }
        return fileNames;
    }

    /**
     * Walks the same record layout as parseSpans but keeps only the tag 121 names, stripped of the
     * dataDir + "attach/" prefix, and skips every other record by its size. It returns null when
     * the first byte is not 1, when there are fewer than 3 bytes, or when the text is empty or too
     * short; otherwise it returns a list, which may be empty. Tag 124 is skipped using the 14-byte
     * version 1 header.
     */
    private static LinkedList parseAttachmentNames(byte[] bytes) {
        LinkedList fileNames = null;
        int index = 0;
        if (bytes[index] != 1 || bytes.length < 3) {
            return fileNames;
        }
        int i;
        // read text
        int textLength = SuperNoteUtils.readUnsignedShort(bytes, 1);
        if (textLength == 0) {
            return fileNames;
        }
        if (bytes.length < 3 + textLength) {
            return fileNames;
        }
        index += 3 + textLength;
        fileNames = new LinkedList();
        // Fixed-size records are skipped without bounds checks; if index runs past the end, the
        // loop simply ends.
        while (index < bytes.length) {
            if (bytes[index] == 2) {
                index += 1;
                index += Integer.SIZE / 8 + 2 * (Short.SIZE / 8);
            } else if (bytes[index] == 12) {
                index += 1;
                index += Integer.SIZE / 8 + 2 * (Short.SIZE / 8);
            } else if (bytes[index] == 7) {
                index += 1;
                index += Integer.SIZE / 8 + 2 * (Short.SIZE / 8);
            } else if (bytes[index] == 5) {
                index += 1;
                index += 2 * (Short.SIZE / 8);
            } else if (bytes[index] == 125) {
                break;
            } else if (bytes[index] == 124) {
                index += 1;
                if (index > (bytes.length - 14)) {
                    return fileNames;
                }
                i = SuperNoteUtils.readUnsignedShort(bytes, index + 12);
                index += 14 + i;
            } else if (bytes[index] == 123) {
                index += 1;
                if (index > (bytes.length - (1 * (Short.SIZE / 8)
                        + 1 * (Short.SIZE / 8)))) {
                    return fileNames;
                }
                i = SuperNoteUtils.readUnsignedShort(bytes, index + (1 * (Short.SIZE / 8)));
                index += (1 * (Short.SIZE / 8)
                        + 1 * (Short.SIZE / 8)) + i;

            } else if (bytes[index] == 122) {
                index += 1;
                index += (1 * (Short.SIZE / 8)
                        + 1);

            } else if (bytes[index] == 121) {
                index += 1;
                if (index > (bytes.length - (2 * (Short.SIZE / 8) + 1))) {
                    return fileNames;
                }
                short fileNameLength = (short) (bytes[index + 4] & 0xff);
                index += 2 * (Short.SIZE / 8) + 1;
                if (fileNameLength > 0) {
                    try {
                        String fileName = new String(bytes, index, fileNameLength, "UTF-8");
                        if (fileName.startsWith(AppSettings.dataDir + "attach/")) {
                            fileName = fileName.substring((AppSettings.dataDir + "attach/").length());
                        }
                        fileNames.addLast(fileName);
                    } catch (Exception e) {
                    }
                }
                index += fileNameLength;
            } else if (bytes[index] == 120) {
                index += 1;
                index += (Short.SIZE / 8 + Long.SIZE / 8);
            } else if (bytes[index] == 11) {
                index += 1;
                if (index > (bytes.length - (1 * (Short.SIZE / 8)
                        + 1 * (Short.SIZE / 8) + 1 * (Short.SIZE / 8)))) {
                    return fileNames;
                }
                i = SuperNoteUtils.readUnsignedShort(bytes, index + (1 * (Short.SIZE / 8)
                        + 1 * (Short.SIZE / 8)));
                index += (1 * (Short.SIZE / 8)
                        + 1 * (Short.SIZE / 8) + 1 * (Short.SIZE / 8)) + i;
            } else {
                break;
            }
        }

        return fileNames;
    }

    /**
     * Replaces the contents of indexFile with the index bytes. A null pageList writes nothing and
     * leaves any existing file untouched. The stream is closed even when the write fails, and
     * close errors are ignored.
     */
    public static void writeIndex(IndexList pageList, File indexFile, NotePage note) throws IOException {

        if (pageList == null) {
            return;
        }

        FileOutputStream os;
        os = new FileOutputStream(indexFile);
        byte[] data = buildIndexBytes(pageList, note);
        try {
            os.write(data);
        } finally {
            try {
                os.close();
            } catch (Exception e) {
            }
        }
    }

    /**
     * Appends one record to a page content file for each span that starts before the end of the
     * text, in the tag formats parseSpans reads back; spans anchored at the very end are dropped.
     * Afterwards, on success or failure, it deletes every file in attachmentsDir whose name no
     * kept AttachmentSpan references. It returns false on both the normal path and the
     * caught-exception path.
     */
    private static boolean writeSpans(OutputStream out, SpannableStringBuilder text, File attachmentsDir) {

        // tmp holds 9 bytes: a tag plus an int and two shorts, the largest fixed part of any
        // record.
        byte[] tmp = new byte[1 + 2 * (Short.SIZE / 8) + Integer.SIZE / 8];
        Object[] spans = text.getSpans(0, text.length(), Object.class);
        // Names are gathered before any writing so the cleanup below sees every referenced
        // attachment, even if a write fails halfway. Names starting with "/" are never added, so
        // they never protect a file in attachmentsDir.
        HashSet<String> fileNames = new HashSet<String>();
        for (int i = 0; i < spans.length; ++i) {
            if (spans[i] instanceof AttachmentSpan && text.getSpanStart(spans[i]) < text.length()) {
                String name = ((AttachmentSpan) spans[i]).fileName;
                if (name != null && !name.startsWith("/")) {
                    fileNames.add(name);
                }
            }
        }

        try {
            for (int i = 0; i < spans.length; ++i) {
                if (spans[i] instanceof HandwritingSpan) {
                    int location = text.getSpanStart(spans[i]);
                    if (location < text.length()) {
                        HandwritingSpan p = (HandwritingSpan) spans[i];
                        // The first write sends 9 bytes (tag, offsetX, offsetY, drawable color);
                        // the next sends 5 (packed nibbles, anchor, data length in bytes), and
                        // then the point data follows.
                        tmp[0] = (byte) 124;
                        SuperNoteUtils.writeShort(tmp, 1, p.offsetX);
                        SuperNoteUtils.writeShort(tmp, 1 + (Short.SIZE / 8), p.offsetY);
                        ImageData d = ((ImageData) p.getDrawable());
                        SuperNoteUtils.writeInt(tmp, 1 + 2 * (Short.SIZE / 8), d.color);
                        out.write(tmp);
                        // The low nibble goes in bits 0-3 and the high nibble in bits 4-7;
                        // parseSpans splits them again with & 0xF and >> 4 & 0xF. Example:
                        // lowNibble 3 and highNibble 5 give 0x53.
                        tmp[0] = (byte) (d.lowNibble | (d.highNibble << 4));
                        SuperNoteUtils.writeShortBe(tmp, 1, location);
                        SuperNoteUtils.writeShortBe(tmp, 1 + (Short.SIZE / 8), p.pointCount * 2);
                        out.write(tmp, 0, 1 + (Short.SIZE / 8) + (Short.SIZE / 8));
                        out.write(SuperNoteUtils.shortsToBytes(p.data, p.pointCount));
                    }
                } else if (spans[i] instanceof ByteArraySpan) {
                    int location = text.getSpanStart(spans[i]);
                    if (location < text.length()) {
                        ByteArraySpan s = (ByteArraySpan) spans[i];
                        tmp[0] = (byte) 123;
                        SuperNoteUtils.writeShortBe(tmp, 1, location);
                        SuperNoteUtils.writeShortBe(tmp, 1 + (Short.SIZE / 8), s.length);
                        out.write(tmp, 0, 1 + (Short.SIZE / 8) + (Short.SIZE / 8));
                        out.write(s.data, s.offset, s.length);
                    }
                } else if (spans[i] instanceof MediaIconSpan) {
                    int location = text.getSpanStart(spans[i]);
                    if (location < text.length()) {
                        MediaIconSpan s = (MediaIconSpan) spans[i];
                        tmp[0] = (byte) 122;
                        SuperNoteUtils.writeShortBe(tmp, 1, location);
                        tmp[1 + (Short.SIZE / 8)] = (byte) (s.type & 0xff);
                        out.write(tmp, 0, 1 + (Short.SIZE / 8) + 1);
                    }
                } else if (spans[i] instanceof DateSpan) {
                    int location = text.getSpanStart(spans[i]);
                    if (location < text.length()) {
                        DateSpan s = (DateSpan) spans[i];
                        tmp[0] = (byte) 120;
                        // The tag and anchor are written first, then tmp is reused for the long,
                        // so the record goes out in two writes of 3 and 8 bytes.
                        SuperNoteUtils.writeShortBe(tmp, 1, location);
                        out.write(tmp, 0, 1 + (Short.SIZE / 8));
                        SuperNoteUtils.writeLong(tmp, 0, s.time);
                        out.write(tmp, 0, Long.SIZE / 8);
                    }
                } else if (spans[i] instanceof ForegroundColorSpan) {
                    int location = text.getSpanStart(spans[i]);
                    if (location < text.length()) {
                        tmp[0] = (byte) 2;
                        SuperNoteUtils.writeInt(tmp, 1, ((ForegroundColorSpan) spans[i])
                                .getForegroundColor());
                        SuperNoteUtils.writeShortBe(tmp, 1 + (Integer.SIZE / 8), location);
                        SuperNoteUtils.writeShortBe(tmp, 1 + (Integer.SIZE / 8) + (Short.SIZE / 8),
                                text.getSpanEnd(spans[i]));
                        out.write(tmp);
                    }
                } else if (spans[i] instanceof BackgroundColorSpan) {
                    int location = text.getSpanStart(spans[i]);
                    if (location < text.length()) {
                        tmp[0] = (byte) 12;
                        SuperNoteUtils.writeInt(tmp, 1, ((BackgroundColorSpan) spans[i])
                                .getBackgroundColor());
                        SuperNoteUtils.writeShortBe(tmp, 1 + (Integer.SIZE / 8), location);
                        SuperNoteUtils.writeShortBe(tmp, 1 + (Integer.SIZE / 8) + (Short.SIZE / 8),
                                text.getSpanEnd(spans[i]));
                        out.write(tmp);
                    }
                } else if (spans[i] instanceof StyleSpan) {
                    int location = text.getSpanStart(spans[i]);
                    if (location < text.length()) {
                        tmp[0] = (byte) 7;
                        SuperNoteUtils.writeInt(tmp, 1, ((StyleSpan) spans[i])
                                .getStyle());
                        SuperNoteUtils.writeShortBe(tmp, 1 + (Integer.SIZE / 8), location);
                        SuperNoteUtils.writeShortBe(tmp, 1 + (Integer.SIZE / 8) + (Short.SIZE / 8),
                                text.getSpanEnd(spans[i]));
                        out.write(tmp);
                    }
                } else if (spans[i] instanceof StrikethroughSpan) {
                    int location = text.getSpanStart(spans[i]);
                    if (location < text.length()) {
                        tmp[0] = (byte) 5;
                        SuperNoteUtils.writeShortBe(tmp, 1, location);
                        SuperNoteUtils.writeShortBe(tmp, 3, text.getSpanEnd(spans[i]));
                        out.write(tmp, 0, 1 + 2 * (Short.SIZE / 8));
                    }
                } else if (spans[i] instanceof AttachmentSpan) {
                    int location = text.getSpanStart(spans[i]);
                    if (location < text.length()) {
                        tmp[0] = (byte) 121;
                        SuperNoteUtils.writeShortBe(tmp, 1, location);
                        SuperNoteUtils.writeShortBe(tmp, 3, text.getSpanEnd(spans[i]));
                        String fileName = ((AttachmentSpan) spans[i]).fileName;
                        if (fileName.charAt(0) != '/') {
                            fileNames.add(fileName);
                        }
                        byte[] bytes = fileName.getBytes("UTF-8");
                        // Only the low 8 bits of the name length fit in the record's one-byte
                        // length field.
                        tmp[5] = (byte) (bytes.length & 0xff);
                        out.write(tmp, 0, 1 + 2 * (Short.SIZE / 8)
                                + 1);
                        out.write(bytes);
                    }
                } else if (spans[i] instanceof URLSpan) {
                    int location = text.getSpanStart(spans[i]);
                    if (location < text.length()) {
                        tmp[0] = (byte) 11;
                        SuperNoteUtils.writeShortBe(tmp, 1, location);
                        SuperNoteUtils.writeShortBe(tmp, 1 + (Short.SIZE / 8),
                                text.getSpanEnd(spans[i]));
                        out.write(tmp, 0, 1 + (Short.SIZE / 8) + (Short.SIZE / 8));
                        byte[] bytes = ((URLSpan) spans[i]).getURL().getBytes("UTF-8");
                        // The URL length is written after start and end, reusing tmp from offset
                        // 0, so the record reads tag, start, end, length, then the URL bytes.
                        SuperNoteUtils.writeShortBe(tmp, 0, bytes.length);
                        out.write(tmp, 0, Short.SIZE / 8);
                        out.write(bytes);
                    }
                }
            }
        } catch (Exception e) {
            // delete unreferenced attachments
            File[] files = attachmentsDir.listFiles();
            if (files != null) {
                for (int i = 0; i < files.length; ++i) {
                    if (!fileNames.contains(files[i].getName())) {
                        files[i].delete();
                    }
                }
            }
            // An Exception ends writing at the failing span; records already written stay in the
            // stream.
            return false;
        } catch (Throwable t) {
            // delete unreferenced attachments, then rethrow
            File[] files = attachmentsDir.listFiles();
            if (files != null) {
                for (int i = 0; i < files.length; ++i) {
                    if (!fileNames.contains(files[i].getName())) {
                        files[i].delete();
                    }
                }
            }
            // Errors other than Exception still trigger the cleanup before they propagate.
            throw t;
        }

        // delete unreferenced attachments
        File[] files = attachmentsDir.listFiles();
        if (files != null) {
            for (int i = 0; i < files.length; ++i) {
                if (!fileNames.contains(files[i].getName())) {
                    files[i].delete();
                }
            }
        }

        return false;
    }

    /**
     * Serializes the index as version 2: a version byte and a page-count short, each page through
     * PageRecord.writeTo in list order, then an attachment-count short and its records. Example:
     * two pages and no attachments give 3 bytes, the two records, then the bytes 00 00.
     */
    private static byte[] buildIndexBytes(IndexList pageList, NotePage note) {

        ByteArrayOutputStream bo;

        bo = new ByteArrayOutputStream();
        byte[] tmp = new byte[Long.SIZE / 8];
        tmp[0] = (byte) 2;
        SuperNoteUtils.writeShort(tmp, 1, (short) pageList.size);
        bo.write(tmp, 0, 1 + (Short.SIZE / 8));
        try {
            PageRecord page = pageList.head;
            while (page != null) {
                page.writeTo(bo, tmp);
                page = page.next;
            }
        } catch (Exception e) {
            // do nothing
        }
        if (note == null || note.attachments == null) {
            SuperNoteUtils.writeShort(tmp, 0, (short) 0);
            bo.write(tmp, 0, 2);
        } else {
            SuperNoteUtils.writeShort(tmp, 0, (short) note.attachments.size);
            bo.write(tmp, 0, 2);
            try {
                PageRecord link = note.attachments.head;
                while (link != null) {
                    link.writeTo(bo, tmp);
                    link = link.next;
                }
            } catch (Exception e) {
                // do nothing
            }

        }

        return bo.toByteArray();
    }

    /**
     * Appends a copy of page at the end of this note, with a new directory id from noteStore and a
     * number equal to the old page count. The copy has the same enabled and bookmarked values and
     * shares the same linkedIds array object. The page's files are copied into the new id's
     * directory. Only when folder is set does it stamp modifiedTime and save the folder root.
     */
    public final PageRecord duplicatePage(NoteStore noteStore, PageRecord page) {
        PageRecord p = new PageRecord(noteStore.createChildDir(this), pageList.size, this.kind, page.enabled);
        p.bookmarked = page.bookmarked;
        p.linkedIds = page.linkedIds;
        pageList.append(p);
        noteStore.cache.put(p.pageId, this);
        File dir = new File(getDir());
        NoteStore.copyNoteFiles(dir, page.pageId, dir, p.pageId);
        if (this.folder != null) {
            this.modifiedTime = System.currentTimeMillis();
            try {
                noteStore.saveRoot(this.folder);
            } catch (Exception e) {
                // do nothing
            }
        }
        return p;
    }

    /**
     * Inserts a new page right after page, saves the index and the layout's text as its content,
     * and renders a 161 x 218 PNG preview of the layout into "<id>/01". It returns null, changing
     * nothing, when the SuperNoteUtils device check fails. Errors while saving or drawing are
     * swallowed, so the new page is returned even if its files are incomplete.
     */
    public final PageRecord addPageWithPreview(NoteStore noteStore, PageRecord page, Layout layout, int vScroll) {
        if (!SuperNoteUtils.isAsusDevice()) {
            return null;
        }
        // Number 0 is only a placeholder; renumberPages below rewrites every number after the
        // insertion.
        PageRecord p = new PageRecord(noteStore.createChildDir(this), 0, this.kind, page.enabled);
        pageList.insertAfter(page, p);
        renumberPages();
        noteStore.cache.put(p.pageId, this);
        SpannableStringBuilder editable = (SpannableStringBuilder) layout.getText();
        // Empty text is passed on as null, so saveContent deletes any content file and attachment
        // folder instead of writing an empty record.
        if (editable.length() == 0) {
            editable = null;
        }
        DateSpan dateSpans[] = null;
        if (editable != null) {
            dateSpans = editable.getSpans(0, editable.length(), DateSpan.class);
        }
        long[] linkedIds = null;
        // Every DateSpan's time is copied into linkedIds in the order getSpans returns them; when
        // there are none, linkedIds stays null.
        if (dateSpans != null && dateSpans.length > 0) {
            linkedIds = new long[dateSpans.length];
            for (int i = 0; i < dateSpans.length; i++) {
                linkedIds[i] = dateSpans[i].time;
            }
        }
        p.linkedIds = linkedIds;
        p.modifyTime = System.currentTimeMillis();
        // accessTime follows modifyTime only for notes inside a folder, as in updateTime.
        if (this.folder != null) {
            p.accessTime = p.modifyTime;
        }
        try {
            this.saveIndex();
        } catch (Exception e) {
            // do nothing
        }
        try {
            this.saveContent(p, editable);
        } catch (Exception e) {
            // do nothing
        }

        long id = p.pageId;
        boolean largePreview = SuperNoteUtils.exceedsThreshold(this.kind);
        BufferedOutputStream os = null;
        Bitmap bm = null;
        try {
            // The canvas first shrinks by 0.8 / AppSettings.scale, then scales by the usable-width
            // factor chosen through exceedsThreshold(kind), then shifts by vScroll before drawing.
            // Example: with a scale of 2, the first step is 0.4.
            bm = Bitmap.createBitmap(161, 218, Bitmap.Config.ARGB_8888);
            Canvas canvas = new Canvas(bm);
            canvas.scale(0.8f / AppSettings.scale, 0.8f / AppSettings.scale);
            canvas.scale(AppSettings.getUsableWidth(!largePreview), AppSettings.getUsableWidth(!largePreview));
            canvas.translate(0, vScroll);
            layout.draw(canvas);
            os = new BufferedOutputStream(new FileOutputStream(getDir() + id + "/01"));
            bm.compress(Bitmap.CompressFormat.PNG, 100, os);
        } catch (Throwable t) {
            t.printStackTrace();
        } finally {
            if (os != null) {
                try {
                    os.close();
                } catch (Exception e) {
                    // do nothing
                }
            }
            // The stream is closed first, then the bitmap is recycled in every case so its pixel
            // memory is released at once.
            if (bm != null) {
                bm.recycle();
            }
        }
        return p;
    }

    /**
     * Appends a new page numbered after the last one and registers it in noteStore.cache. It does
     * not write idx.fn; for a note in a folder, it only stamps modifiedTime and saves the folder
     * root.
     */
    public final PageRecord addPage(NoteStore noteStore, boolean enabled) {
        PageRecord p = new PageRecord(noteStore.createChildDir(this), pageList.size, this.kind, enabled);
        pageList.append(p);
        noteStore.cache.put(p.pageId, this);
        if (this.folder != null) {
            this.modifiedTime = System.currentTimeMillis();
            try {
                noteStore.saveRoot(this.folder);
            } catch (Exception e) {
                // do nothing
            }
        }
        return p;
    }

    /**
     * An unlocked note shows its title as it is. A locked note gets an object replacement
     * character appended and covered by an ImageSpan of the lock drawable, 24 x 15 scaled by
     * AppSettings.scale; with a scale of 2 the icon is 48 x 30 pixels.
     */
    public final CharSequence getDisplayText(final Context context) {
        SpannableStringBuilder text;
        if (!this.locked) {
            text = new SpannableStringBuilder(this.text);
        } else {
            text = new SpannableStringBuilder();
            text.append(this.text);
            text.append("\uFFFC");
            Drawable drawable = context.getResources().getDrawable(R.drawable.book_lock);
            drawable.setBounds(0, 0, (int) (24 * AppSettings.scale),
                    (int) (15 * AppSettings.scale));
            text.setSpan(new ImageSpan(drawable, ImageSpan.ALIGN_BASELINE), text.length() - 1,
                    text.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
        }
        return text;
    }

    /**
     * Example: with folder "f" and noteId 42 the result is dataDir + "f/42/"; with no folder it is
     * dataDir + "42/". The trailing slash lets callers append page ids and file names directly.
     */
    public final String getDir() {
        String parentDir;
        if (this.folder == null) {
            parentDir = AppSettings.dataDir + this.noteId + "/";
        } else {
            parentDir = AppSettings.dataDir + this.folder + "/" + this.noteId + "/";
        }
        return parentDir;
    }

    /**
     * Removes a page's directory and all its files; updating the index and the cache is left to
     * the caller, as removePage does.
     */
    public final void deletePage(long pageId) {
        File dir = new File(this.getDir() + pageId);
        SuperNoteUtils.deleteRecursively(dir);
    }

    /**
     * saveIndex failures are swallowed, so the new times may exist only in memory.
     */
    public final void updateTime(PageRecord page) {
        page.modifyTime = System.currentTimeMillis();
        if (this.folder != null) {
            page.accessTime = page.modifyTime;
        }
        try {
            this.saveIndex();
        } catch (Exception e) {
            // do nothing
        }
    }

    /**
     * Writes a page's "00" file: version byte 2, a big-endian 16-bit byte length, the UTF-8 text,
     * then the span records from writeSpans, which also prunes the page's attach folder. Null or
     * empty text instead deletes the "00" file and the attach folder.
     */
    public final void saveContent(PageRecord page, SpannableStringBuilder text) throws IOException {
        File dir = new File(getDir());
        dir.mkdirs();

        byte[] data;
        try {
            // The assignment inside the condition fills data for use below; if encoding throws,
            // the method returns without writing anything.
            if (text == null || (data = text.toString().getBytes("UTF-8")).length == 0) {
                File attachmentsDir = new File(getDir() + page.pageId + "/attach/");
                SuperNoteUtils.deleteRecursively(attachmentsDir);
                (new File(dir, page.pageId + "/00")).delete();
                return;
            }
        } catch (Exception e) {
            return;
        }

        byte[] tmp = new byte[Short.SIZE / 8];
        BufferedOutputStream os = null;
        try {
            os = new BufferedOutputStream(new FileOutputStream
                    (new File(dir, page.pageId + "/00")), 2048);
            os.write(2);
            int length = data.length;
            // Text whose UTF-8 form exceeds 65535 bytes is cut to its first 21845 (0xffff / 3)
            // chars, and each char takes at most 3 bytes. Example: 30000 chars of 3 bytes each
            // make 90000 bytes, cut to 21845 chars, which is 65535 bytes. The spans then come from
            // the cut text, so none point past it.
            if (length > 0xffff) {
                // truncate the text so that its UTF-8 form fits the 16-bit length field
                length = 0xffff / 3;
                SpannableStringBuilder sb = (SpannableStringBuilder)
                        text.subSequence(0, length);
                data = sb.toString().getBytes("UTF-8");
                text = sb;
            }
            SuperNoteUtils.writeShortBe(tmp, 0, data.length);
            os.write(tmp, 0, tmp.length);
            os.write(data);
            writeSpans(os, text, new File(getDir() + page.pageId + "/attach/"));
        } finally {
            try {
                if (os != null) {
                    os.close();
                }
            } catch (Exception e) {
                // do nothing
            }
        }
    }

    /**
     * Moves the page's whole directory (content, preview and attach folder) under newBook's
     * directory. Any existing target is deleted first so renameTo can succeed. Nothing happens
     * when both notes have the same id.
     */
    public final void moveAttachments(PageRecord page, NotePage newBook) {
        if (newBook.noteId != noteId) {
            File attachDirNew = new File(newBook.getDir());
            attachDirNew.mkdirs();
            attachDirNew = new File(attachDirNew, String.valueOf(page.pageId));
            File attachDirOld = new File(getDir() + page.pageId);
            SuperNoteUtils.deleteRecursively(attachDirNew);
            attachDirOld.renameTo(attachDirNew);
        }
    }

    /**
     * Loads pageList and attachments once; later calls return at once. If idx.fn cannot be read or
     * parsed, it rebuilds the index from the note's non-empty subdirectories whose names parse as
     * numbers of at least 10000. Each one becomes an enabled page of kind 29, in listing order,
     * and the rebuilt index is saved if any pages were found.
     */
    public final void loadIndex(NoteStore noteStore) {

        if (pageList != null) {
            return;
        }
        attachments = null;

        File dir = new File(getDir());
        // mkdirs gives a new note its directory, so listFiles below returns an empty array rather
        // than null.
        dir.mkdirs();

        try {
            // readIndex closes the stream itself; a missing idx.fn makes the FileInputStream
            // constructor throw, which leads into the rebuild.
            pageList = readIndex(noteStore, new FileInputStream(getDir() + "idx.fn"));
        } catch (Exception e) {
            pageList = new IndexList();
            this.attachments = new IndexList();
            File[] files = dir.listFiles();
            if (files != null) {
                long id;
                for (int i = 0; i < files.length; ++i) {
                    if (files[i].isDirectory()
                            && files[i].list().length > 0) {
                        String dirName = files[i].getName();

                        id = -1;
                        try {
                            id = Long.parseLong(dirName);
                        } catch (Exception ex) {
                            // do nothing
                        }

                        // Names that do not parse stay at -1 and are skipped, as are numbers below
                        // 10000.
                        if (id >= 10000) {
                            PageRecord p = new PageRecord(id, pageList.size, 29, true);
                            noteStore.cache.put(p.pageId, this);
                            pageList.append(p);
                        }
                    }
                }

                if (pageList.size > 0) {
                    try {
                        this.saveIndex();
                    } catch (Exception ex) {
                        // do nothing
                    }
                }
            }
        }
    }

    /**
     * Writes the header that readHeader parses, always as version 2; arr must hold at least 8
     * bytes and serves as scratch. Example: a locked note with mode 4 gets the flags byte 0x06.
     */
    public final void writeHeader(OutputStream os, final byte[] arr) throws IOException {

        byte[] tmp = arr;
        byte[] body = text.getBytes("UTF-8");
        os.write(2);
        SuperNoteUtils.writeInt(tmp, 0, kind);
        SuperNoteUtils.writeInt(tmp, Integer.SIZE / 8, color);
        os.write(tmp, 0, Integer.SIZE / 8 + Integer.SIZE / 8);
        SuperNoteUtils.writeLong(tmp, 0, noteId);
        os.write(tmp, 0, Long.SIZE / 8);

        os.write(tmp, 0, Long.SIZE / 8); // creation time slot, skipped on read
        SuperNoteUtils.writeLong(tmp, 0, modifiedTime);
        os.write(tmp, 0, Long.SIZE / 8);
        SuperNoteUtils.writeLong(tmp, 0, syncedAt);
        os.write(tmp, 0, Long.SIZE / 8);

        // text length at offset 4, flags at offset 6
        SuperNoteUtils.writeShort(tmp, 4, (short) body.length);
        // Bytes 0-3 of the 7-byte block still hold bytes from the syncedAt write; readHeader reads
        // them as an id only for version 1 or earlier.
        tmp[6] = (byte) 0;
        if (locked) {
            tmp[6] |= 0x2;
        }

        if (mode == 4) {
            tmp[6] |= 0x4;
        }

        os.write(tmp, 0, 7);
        os.write(body);
    }

    /**
     * Reads "<dir>/<loader.id>/00" and fills loader.text through parseSpans. It returns false when
     * the file is missing, cannot be opened or read, or is rejected with -1; any other result,
     * including a partial parse, counts as success.
     */
    public final boolean loadSpans(Context context, NoteLoader loader) {

        File txtFile = new File(getDir() + loader.id + "/00");
        boolean succeeded = false;
        if (txtFile.exists()) {
            FileInputStream is = null;
            try {
                is = new FileInputStream(txtFile);
            } catch (Exception e) {
                return succeeded;
            }
            byte[] data = SuperNoteUtils.readAllBytes(is);
            if (data != null) {
                try {
                    if (parseSpans(context, data, loader) != -1) {
                        succeeded = true;
                    }
                } catch (Exception e) {
                    // do nothing
                }
            }
        }
        return succeeded;
    }

    /**
     * Searches linearly from the tail backward and returns the last record with that id, or null
     * if there is none; pageList must already be loaded.
     */
    public final PageRecord findPage(long p) {
        PageRecord page = pageList.tail;
        while (page != null) {
            if (page.pageId == p) {
                return page;
            }
            page = page.prev;
        }
        return null;
    }

    /**
     * Unlike addPage, this writes idx.fn at once; it returns null, changing nothing, when the
     * SuperNoteUtils device check fails.
     */
    public final PageRecord addNewPage(NoteStore noteStore) {
        if (!SuperNoteUtils.isAsusDevice()) {
            return null;
        }
        PageRecord page = new PageRecord(noteStore.createChildDir(this), pageList.size, this.kind, true);
        pageList.append(page);
        noteStore.cache.put(page.pageId, this);
        try {
            saveIndex();
        } catch (Exception e) {
            // do nothing
        }
        if (this.folder != null) {
            this.modifiedTime = System.currentTimeMillis();
            try {
                noteStore.saveRoot(this.folder);
            } catch (Exception e) {
                // do nothing
            }
        }
        return page;
    }

    /**
     * Numbers start at 0 in list order, so they stay contiguous after an insertion or removal.
     */
    public final void renumberPages() {
        // number pages in list order
        int i = 0;
        PageRecord p = pageList.head;
        while (p != null) {
            p.number = i;
            p = p.next;
            ++i;
        }
    }

    /**
     * The record leaves the list and the cache before its files are deleted; renumbering then
     * closes the gap before the index is saved.
     */
    public final void removePage(NoteStore noteStore, PageRecord page) {
        pageList.remove(page);
        noteStore.cache.remove(page.pageId);
        deletePage(page.pageId);
        renumberPages();
        try {
            saveIndex();
        } catch (Exception e) {
            // do nothing
        }
    }

    /**
     * Removes the note's entire directory, including idx.fn and every page folder.
     */
    public final void deleteDir() {
        File dir = new File(getDir());
        SuperNoteUtils.deleteRecursively(dir);
    }

    /**
     * Creates the note directory if needed, then writes idx.fn through writeIndex; nothing is
     * written while pageList is null.
     */
    public final void saveIndex() throws IOException {
        File dir = new File(getDir());
        dir.mkdirs();
        File indexFile = new File(getDir() + "idx.fn");
        NotePage.writeIndex(pageList, indexFile, this);
    }
}
