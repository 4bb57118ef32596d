/*
 * Imports a list of text, image and AAC audio files into a note named MyBitCast, adding at most
 * one new page. onCreate reads the paths from the launching intent, shows a progress dialog and
 * starts a worker thread that runs importFiles under the exclusive note lock. importFiles checks
 * every path, then lays the images out in rows and writes their index file and copies. It joins
 * text files and audio placeholders into one string, writes that string with its attachment
 * records, and renders a 161x218 PNG thumbnail. Results reach the main thread as IMPORT_COMPLETE
 * or IMPORT_FAIL messages on the handler.
 */
package com.teltario.supernotepro.tool;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Intent;
import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.os.Handler;
import android.text.Layout;
import android.text.SpannableStringBuilder;
import android.text.Spanned;
import android.text.StaticLayout;
import android.text.TextPaint;
import android.view.Window;

import com.teltario.supernotepro.R;
import com.teltario.supernotepro.common.AppSettings;
import com.teltario.supernotepro.common.NoteLock;
import com.teltario.supernotepro.common.NotePage;
import com.teltario.supernotepro.common.NoteStore;
import com.teltario.supernotepro.common.PageRecord;
import com.teltario.supernotepro.sync.SyncState;
import com.teltario.supernotepro.text.MediaIconSpan;
import com.teltario.supernotepro.util.SuperNoteUtils;

import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.nio.ByteBuffer;
import java.nio.charset.Charset;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.LinkedList;

/**
 * isLargeScreen selects text size 52 and paper width 966; otherwise the size is 35 and the width
 * 1164. These values must stay in step across writeImageIndex, buildTextLayout, renderThumbnail,
 * importFiles and onCreate.
 */
public class ImportNote extends Activity {
    /**
     * Lays the images out in rows, copies each into npageDir as files 1, 2, 3 and so on, and
     * writes index file 05. Returns the bottom edge of the lowest image, which buildTextLayout
     * uses to push text below the images.
     */
    private int writeImageIndex(NotePage note, long pageId, LinkedList images,
            File npageDir) throws Exception {
        npageDir.mkdirs();

        int bitmapHeight = 0;

        // The thumbnail version
        if (renderThumbnail(images, null, note, pageId, isLargeScreen) == false) {
            // renderThumbnail runs first because it sets each NoteImage's width and height, with
            // the longer side 480, and the layout below depends on those sizes. A decode failure
            // lands here, and importFiles turns the exception into IMPORT_FAIL.
            throw new Exception();
        }

        BufferedOutputStream fos = new BufferedOutputStream(
                new FileOutputStream(new File(npageDir, "05")));

        try {
            // Write the photo count.
            byte[] buffer = new byte[26]; // field length = 1 + 4 + 4 + 4 + 4 +
                                          // 1 + 8
            int layoutX = 0, layoutY = 0;
            // Must match paperWidth in renderThumbnail so the index and the thumbnail wrap rows at
            // the same place.
            int paperWidth = (isLargeScreen) ? 966
                    : 1164;
            int dataBlockId = 1;
            // Header: type byte 0x02, then the image count in two bytes, so the count must fit in
            // 0 to 65535.
            buffer[0] = 0x02;
            SuperNoteUtils.writeShortBe(buffer, 1, images.size());
            fos.write(buffer, 0, 3);

            for (Iterator i = images.iterator(); i.hasNext();) {
                NoteImage attachImage = (NoteImage) i.next();
                
                // Use default size.
                if (attachImage.width == 0) {
                    // Scaling in renderThumbnail can truncate a side to 0; for example, a 1x600
                    // image gives width (int)(1*480/600) = 0, so 480 is used instead.
                    attachImage.width = 480;
                }
                if (attachImage.height == 0) {
                    attachImage.height = 480;
                }

                // Each copy is named by its data block id, the same id stored at offset 18 of its
                // record.
                SuperNoteUtils.copyFiles(attachImage.file,
                        new File(npageDir, String.valueOf(dataBlockId)), true, null);

                buffer[0] = 0x02;

                // Example with paperWidth 1164 and 480-wide images: the first goes at x 0 and the
                // second at x 500 (980 <= 1164). A third would end at 1480, so it wraps to x 0 and
                // y = the tallest bottom so far + 20.
                if (attachImage.width + layoutX > paperWidth) {
                    // Wrap to the next row.
                    layoutX = 0;
                    layoutY = bitmapHeight + 20;
                }

                // x
                SuperNoteUtils.writeInt(buffer, 1, layoutX);
                // y
                SuperNoteUtils.writeInt(buffer, 5, layoutY);
                // right
                SuperNoteUtils.writeInt(buffer, 9, layoutX + attachImage.width);
                // bottom
                SuperNoteUtils.writeInt(buffer, 13, layoutY + attachImage.height);

                layoutX += attachImage.width + 20;
                bitmapHeight = Math.max(layoutY + attachImage.height,
                        bitmapHeight);
                // Record: type byte, four ints for left/top/right/bottom, a zero byte at 17, then
                // the 8-byte block id, giving 26 bytes.
                buffer[17] = 0;
                SuperNoteUtils.writeLong(buffer, 18, dataBlockId); // Data block id
                fos.write(buffer, 0, 26);
                dataBlockId++;
            }
        } finally {
            fos.close();
        }

        return bitmapHeight;
    }

    /**
     * Writes the text and its audio attachment records into file 00, copies the audio into an
     * attach subfolder, and returns a layout of the same text with icon spans for the thumbnail.
     * When imageHeight is nonzero, newlines are prepended so the text starts below the images, and
     * every stored and spanned offset is shifted by that count.
     */
    private StaticLayout buildTextLayout(LinkedList attachments, String text,
            File npageDir, int imageHeight) throws Exception {
        // Initial the directory.
        npageDir.mkdirs();
        // Initial the text paint.
        TextPaint textPaint = new TextPaint();
        // (int)(1.5 * 35) = 52 or 35, the same size used when the note is created and in onCreate.
        textPaint.setTextSize((int) ((isLargeScreen ? 1.5f : 1f)
                * 35.0f));
        textPaint.setColor(Color.BLACK);
        
        int lineOffset = 0;
        if (imageHeight != 0) {
            // Need to compensate for the image height.
            int lineHeight = textPaint
                    .getFontMetricsInt(new Paint.FontMetricsInt());
            // Reserves one line plus a 20-unit gap scaled by AppSettings.scale, rounded to the
            // nearest integer.
            int topOffset = (int) (lineHeight + 20.0f
                    * AppSettings.scale + 0.5f);
            topOffset = imageHeight - topOffset;

            lineHeight = Math.round(lineHeight
                    * (1f + AppSettings.lineSpacingRatio));
            // Example: imageHeight 480, line height 41, scale 1, ratio 0.2 gives topOffset = 480 -
            // (int)(61.5) = 419 and scaled line height round(49.2) = 49, so lineOffset = 419/49 +
            // 2 = 10. A negative topOffset truncates toward zero, which still gives at least 2
            // newlines.
            lineOffset = topOffset / lineHeight + 2;
            StringBuilder offsetBuilder = new StringBuilder();

            for (int i = 0; i < lineOffset; i++) {
                offsetBuilder.append('\n');
            }

            text = offsetBuilder.append(text).toString();
        }
        
        FileOutputStream fos = new FileOutputStream(new File(npageDir, "00"));

        try {
            byte[] buff = new byte[3]; // field length = 1 + 2
            // File layout: type byte 1, the UTF-8 byte length in two bytes, then the text bytes,
            // followed by any attachment records.
            buff[0] = 1;

            // Transfer to UTF-8
            byte[] utf8 = text.getBytes("UTF-8");
            // Maximum for the text length is 65535 ((byte) 0xFF, 0xFF)
            if (utf8.length > 65535) {
                // Text over 65535 UTF-8 bytes cannot be described by the two-byte length, so it
                // throws and importFiles reports IMPORT_FAIL.
                throw new Exception();
            }

            // Write the length of text.
            SuperNoteUtils.writeShortBe(buff, 1, utf8.length); // Field:
                                                               // (byte) 0x00,
                                                               // (byte)
                                                               // 0x00 for
                                                               // 2 bytes.

            fos.write(buff);
            fos.write(utf8);

            // Write the attachments.
            for (Iterator i = attachments.iterator(); i.hasNext();) {
                AttachmentItem attachItem = (AttachmentItem) i.next();
                // Create the folder of attachments.
                File attachDir = new File(npageDir.getAbsolutePath()
                        + "/attach");
                attachDir.mkdirs();

                // Each copy keeps the source file name, so two attachments with the same name map
                // to the same destination path.
                SuperNoteUtils.copyFiles(attachItem.file,
                        new File(attachDir, attachItem.file.getName()), true, null);

                // Attachment record: marker 121, start and end offsets one character apart, a name
                // length byte (fos.write(int) keeps only the low 8 bits), the UTF-8 name, then
                // marker 122, the offset again and the icon type.
                fos.write(121);
                // Start offset.
                SuperNoteUtils.writeShortBe(buff, 0, attachItem.position
                        + lineOffset);
                fos.write(buff, 0, 2);
                // End offset.
                SuperNoteUtils.writeShortBe(buff, 0, attachItem.position + 1
                        + lineOffset);
                fos.write(buff, 0, 2);
                // File name.
                byte[] fileName = attachItem.file.getName().getBytes("UTF-8");
                fos.write(fileName.length);
                fos.write(fileName);
                fos.write(122);
                // Offset.
                SuperNoteUtils.writeShortBe(buff, 0, attachItem.position
                        + lineOffset);
                // Icon type.
                buff[2] = attachItem.iconType;
                // buff is reused: bytes 0-1 hold the offset and byte 2 holds the icon type.
                fos.write(buff, 0, 3);
            }
        } finally {
            fos.close();
        }

        SpannableStringBuilder spanText = new SpannableStringBuilder(text);

        for (Iterator i = attachments.iterator(); i.hasNext();) {
            AttachmentItem attachItem = (AttachmentItem) i.next();
            // iconType is used directly as an index into MediaIconSpan.iconResIds.
            Drawable icon = getResources().getDrawable(
                    MediaIconSpan.iconResIds[attachItem.iconType]);
            MediaIconSpan is = new MediaIconSpan(icon, attachItem.iconType, 0);
            // Offsets are the same padded ones written to the file.
            spanText.setSpan(is, attachItem.position + lineOffset,
                    attachItem.position + lineOffset + 1, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
        }

        // Width equals paperWidth, with spacing multiplier 1.2, no added spacing and font padding
        // included.
        return new StaticLayout(spanText, textPaint,
                (isLargeScreen) ? 966
                        : 1164,
                Layout.Alignment.ALIGN_NORMAL, 1.2f, 0, true);
    }

    /**
     * Returns null for an empty file. Throws above 20480 bytes, which makes importFiles fail the
     * whole import.
     */
    private static String readTextFile(String path) throws Exception {
        String text = null;

        // Read the file content.
        FileInputStream fis = null;

        try {
            File f = new File(path);
            int size = (int) f.length();

            // Don't support empty text file.
            if (size == 0) {
                return null;
            }

            // Limit the maximum size to 20KiB
            if (size > 20 * 1024) {
                throw new Exception();
            }

            byte[] buff = new byte[size];
            fis = new FileInputStream(f);
            fis.read(buff);

            // newDecoder reports malformed input by throwing instead of substituting, so any
            // invalid UTF-8 sequence sends the whole file through the Big5 fallback.
            try {
                // Check whether the character set is UTF-8 or Big5
                text = Charset.forName("UTF-8").newDecoder()
                        .decode(ByteBuffer.wrap(buff)).toString();
            } catch (Exception e) {
                text = new String(buff, "Big5");
            }

            // Remove return char
            text = text.replaceAll("\\r", "");
        } finally {
            // A close failure is swallowed so it doesn't replace the returned text or the
            // exception from the try block.
            try {
                if (fis != null) {
                    fis.close();
                }
            } catch (Exception e) {

            }
        }

        return text;
    }

    /**
     * Draws the images, then the optional text layout, into a 161x218 ARGB bitmap and saves it as
     * PNG file 01 under the page directory. It also sets each NoteImage's width and height.
     * Returns false only when an image fails to decode.
     */
    private static boolean renderThumbnail(LinkedList images,
            StaticLayout textLayout, NotePage note,
            long pageId, boolean isLargeScreen) {
        Bitmap bitmap = null;
        BufferedOutputStream fos = null;
        Bitmap attachImage = null;
        int padding = 20;

        try {
            bitmap = Bitmap.createBitmap(161, 218,
                    Bitmap.Config.ARGB_8888);
            Canvas canvas = new Canvas(bitmap);
            // This scale combines with the next one so the drawing below uses the same units and
            // paperWidth as the index written by writeImageIndex.
            canvas.scale(0.8f / AppSettings.scale, 0.8f / AppSettings.scale);

            // calculate the scale of the thumbnail.
            canvas.scale(AppSettings.getUsableWidth(!isLargeScreen),
                    AppSettings.getUsableWidth(!isLargeScreen));

            // aligh the thumbnail with the page
            canvas.translate(0, padding);

            int x = 0;
            int y = 0;
            int paperWidth = (isLargeScreen) ? 966 : 1164;
            int bitmapHeight = 0;

            // Draw the images to canvas.
            Paint bitmapPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
            Rect rSrc = new Rect();
            Rect rDest = new Rect();

            for (Iterator imageIterator = images.iterator(); imageIterator
                    .hasNext();) {
                NoteImage img = (NoteImage) imageIterator.next();

                // Decoded with 161x218 as the target, and only the aspect ratio of the result is
                // kept, since the size is normalised just below.
                attachImage = SuperNoteUtils.decodeSampledBitmap(img.file,
                        new BitmapFactory.Options(),
                        161,
                        218);
                if (attachImage == null) {
                    return false;
                }

                img.width = attachImage.getWidth();
                img.height = attachImage.getHeight();

                // Scales the longer side to 480 and keeps the aspect ratio; for example, a decoded
                // 800x600 becomes 480x360. A square goes to the else branch and becomes 480x480.
                if (img.width > img.height) {
                    img.height = (int) (img.height * 480f
                            / img.width);
                    img.width = 480;
                } else {
                    img.width = (int) (img.width * 480f
                            / img.height);
                    img.height = 480;
                }

                // Same wrap rule and 20-unit gap as writeImageIndex, so thumbnail positions match
                // the stored rectangles.
                if (img.width + x > paperWidth) {
                    // Wrap to the next row.
                    x = 0;
                    y = bitmapHeight + padding;
                }

                rSrc.set(0, 0, attachImage.getWidth(), attachImage.getHeight());
                rDest.set(x, y, img.width + x, img.height + y);
                canvas.drawBitmap(attachImage, rSrc, rDest, bitmapPaint);
                // Freed before the next image loads, and cleared so the finally block does not
                // recycle it again.
                attachImage.recycle();
                attachImage = null;

                x += img.width + padding;
                bitmapHeight = Math.max(img.height + y, bitmapHeight);
            }

            if (textLayout != null) {
                // Drawn from the top over the same origin; the leading newlines from
                // buildTextLayout place the text below the image rows.
                textLayout.draw(canvas);
            }

            // Write to the output stream.
            fos = new BufferedOutputStream(new FileOutputStream(note.getDir()
                    + pageId + "/01"));
            // Replaces any earlier 01: with images and text, the image-only thumbnail from
            // writeImageIndex is overwritten by the second call. The quality argument has no
            // effect for PNG.
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, fos);

            return true;
        } catch (Throwable e) {
            e.printStackTrace();
        } finally {
            try {
                if (fos != null) {
                    fos.close();
                }
            } catch (Exception e2) {

            }

            if (bitmap != null) {
                bitmap.recycle();
            }

            if (attachImage != null) {
                attachImage.recycle();
            }
        }

        return true;
    }

    
    /**
     * Runs on ImportNoteThread and reports through handler; every early return and the catch send
     * IMPORT_FAIL.
     */
    public final void importFiles() {
        // Taken before any note lookup; the finally block releases it on every exit, including the
        // early returns.
        NoteLock.lockExclusive();

        try {
            NoteStore noteStore = NoteStore.getInstance();
            noteStore.cleanupPreferences(this);
            NotePage note;

            // The synced user root is searched only when a token or server URL, an account id and
            // a user root are all present. If the note is missing there, the local root is
            // searched, and then a new note is created.
            if ((SyncState.userToken != null || SyncState.serverUrl != null) && (SyncState.accountId != null) && (noteStore.userRoot != null)) {
                note = NoteStore.findByName(noteStore.userRoot, "MyBitCast");
            } else {
                note = null;
            }

            if (note == null) {
                note = NoteStore.findByName(noteStore.localRoot, "MyBitCast");
            }

            // The bit cast note is not found
            if (note == null) {
                // Uses the same 52/35 text-size rule as isLargeScreen.
                note = noteStore.createNote("MyBitCast",
                        (int) (((getResources().getConfiguration().screenLayout & Configuration.SCREENLAYOUT_SIZE_MASK) == 
                            Configuration.SCREENLAYOUT_SIZE_NORMAL ? 1.5f : 1f)
                        * 35.0f),
                        -1, null,
                        0);
            }

            if (note == null) {
                handler.sendEmptyMessage(IMPORT_FAIL);
                return;
            }

            // All paths are checked before any page is added. One unreadable file, or a lowercased
            // extension outside txt, png, jpg, bmp and aac, fails the whole import.
            for (Iterator i = filePaths.iterator(); i.hasNext();) {
                String path = (String) i.next();
                File f = new File(path);

                if (f.canRead() == false) {
                    handler.sendEmptyMessage(IMPORT_FAIL);
                    return;
                }

                String fileName = path.toLowerCase();
                if (fileName.endsWith(".txt") || fileName.endsWith(".png")
                        || fileName.endsWith(".jpg") || fileName.endsWith(".bmp")
                        || fileName.endsWith(".aac")) {
                    continue;
                }
                // Unsupported file type
                handler.sendEmptyMessage(IMPORT_FAIL);
                return;
            }

            PageRecord pageRecord;

            LinkedList images = new LinkedList();

            for (Iterator i = filePaths.iterator(); i.hasNext();) {
                String path = (String) i.next();
                File f = new File(path);
                String fileName = path.toLowerCase();

                // Check the photo.
                if ((fileName.endsWith(".png") || fileName.endsWith(".jpg")
                        || fileName.endsWith(".bmp")) && f.exists()) {
                    images.add(new NoteImage(f));
                }
            }

            int imageBlockHeight = 0;
            pageRecord = null;

            // Images and text share one page: it is created here and reused below when text
            // exists.
            if (images.isEmpty() == false) {
                // Exist photo, add image page to the note.
                pageRecord = note.addPage(noteStore, false);
                // The returned bottom of the image rows tells buildTextLayout how many newlines to
                // prepend; it stays 0 without images.
                imageBlockHeight = writeImageIndex(note, pageRecord.pageId, images,
                        new File(note.getDir() + pageRecord.pageId));
            }

            LinkedList attachments = new LinkedList();
            String text = null;
            // Where the next audio placeholder will land in text; it is kept equal to
            // text.length() after each append.
            int offset = 0;

            for (Iterator i = filePaths.iterator(); i.hasNext();) {
                String path = (String) i.next();
                File f = new File(path);

                // Check the text.
                String fileName = path.toLowerCase();

                // Text files are joined with a newline in list order; readTextFile returns null
                // for empty files, and those are skipped.
                if (fileName.endsWith(".txt")) {
                    String s = readTextFile(path);

                    // Null means empty file.
                    if (s != null) {
                        if (text != null) {
                            text = text + "\n" + s;
                        } else {
                            text = s;
                        }

                        offset = text.length();
                    }
                }
                // Check the photo.
                else if (fileName.endsWith(".png") || fileName.endsWith(".jpg")
                        || fileName.endsWith(".bmp")) {
                    // continue
                } else if (fileName.endsWith(".aac") && f.exists()) {
                    // Insert an attachment.
                    if (text == null) {
                        // When nothing precedes it, the placeholder sits at offset 0.
                        text = "\ufffc"; // Note: the "\ufffc" is an attachment
                        // place-holder.
                    } else {
                        text = text + "\n\ufffc"; // Note: the "\ufffc" is an
                        // attachment
                        // place-holder.
                        offset++;
                    }

                    attachments.add(new AttachmentItem(offset, f));
                    offset = text.length();
                }
            }

            // text stays null when no non-empty text file and no AAC file was seen, so only the
            // image page, if any, is kept.
            if (text != null) {
                // Create a new note as the text or attachment exists.
                if (pageRecord == null) {
                    // A text-only page is added with true; a page that already holds images gets
                    // enabled set instead.
                    pageRecord = note.addPage(noteStore, true);
                } else {
                    // Enable text page.
                    pageRecord.enabled = true;
                }

                long pageId = pageRecord.pageId;
                StaticLayout layout = buildTextLayout(attachments, text, new File(note.getDir()
                        + pageRecord.pageId), imageBlockHeight);
                // Second render, now with the text layout, so the thumbnail shows both images and
                // text.
                renderThumbnail(images, layout, note, pageId, isLargeScreen);
            }

            // Reached only after all page files are written; any exception skips the save and
            // posts IMPORT_FAIL.
            note.saveIndex();
            handler.sendEmptyMessage(IMPORT_COMPLETE);
        } catch (final Throwable e) {
            e.printStackTrace();
            handler.sendEmptyMessage(IMPORT_FAIL);
        } finally {
            NoteLock.releaseWaiter();
        }
    }

    /**
     * The dialog is non-cancelable, and its only button finishes the activity through
     * FinishOnClickListener.
     */
    public final void showExportDialog()
    {
        dialogBuilder = new AlertDialog.Builder(this);
        dialogBuilder.setTitle(getString(R.string.prompt_export_supernote));
        dialogBuilder.setCancelable(false);
        dialogBuilder.setPositiveButton(android.R.string.ok, new FinishOnClickListener(this));
        dialogBuilder.show();
    }
    
    /**
     * Message codes posted by importFiles and matched in ImportNoteHandler.
     */
    static final int IMPORT_COMPLETE = 2;
    static final int IMPORT_FAIL    = 3;

    private Handler handler;
    private AlertDialog.Builder dialogBuilder;
    /**
     * Raw list of path strings from the "filePath" extra, read by the worker thread.
     */
    private ArrayList filePaths;
    /**
     * Package-private so ImportNoteHandler can dismiss it.
     */
    ProgressDialog progressDialog;
    
    /**
     * True when the screen size bucket is NORMAL.
     */
    boolean isLargeScreen;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        setContentView(R.layout.import_note);

        // Set before the worker thread starts, because importFiles and its helpers read it.
        isLargeScreen = (getResources().getConfiguration().screenLayout & Configuration.SCREENLAYOUT_SIZE_MASK) == Configuration.SCREENLAYOUT_SIZE_NORMAL;

        // Update the line spacing preference.
        if (AppSettings.lineSpacing == 0) {
            // Fills AppSettings font metrics from a paint at the note text size, only while
            // lineSpacing is still 0; buildTextLayout reads AppSettings.lineSpacingRatio.
            Paint tempPaint = new Paint();
            tempPaint.setTextSize((int) ((isLargeScreen ? 1.5f : 1f) * 35.0f)); 
            AppSettings.updateFontMetrics(tempPaint);
        }

        Intent intent = getIntent();
        Bundle extras = intent.getExtras();
        filePaths = extras.getStringArrayList("filePath");
        
        // Created here on the main thread, so its messages are handled there.
        handler = new ImportNoteHandler(this);

        progressDialog = new ProgressDialog(ImportNote.this);
        progressDialog
                .setProgressStyle(ProgressDialog.STYLE_HORIZONTAL);
        progressDialog.setIndeterminate(true);
        progressDialog.setTitle(R.string.prompt);
        // The user cannot dismiss it; only the handler does, once the import ends.
        progressDialog.setCancelable(false);

        progressDialog.show();

        // Started last so handler, filePaths and isLargeScreen are all set before importFiles
        // reads them.
        new ImportNoteThread(this).start();
    }
}
