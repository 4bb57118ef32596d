/*
 * Static helpers for a note app that stores notes and pages as folders under AppSettings.dataDir.
 * The helpers cover big-endian number encoding, file copy, zip and unzip, span copying and
 * recoloring, bitmap sampling, charset detection, sync prompts, and dialogs that hand work to
 * ProgressTaskDialog tasks. The storage upgrade runs in a fixed order: upgradeAllNotes first calls
 * loadNoteList, which moves note folders with small ids to unique ids and rewrites nbs.fn. It then
 * runs scanNoteFolder on each note, which moves flat page files into per-page folders and copies
 * attachments out of the shared attach folder, which is deleted last. Ids for notes and pages are
 * claimed through the shared NoteStore.getInstance().usedIds set, so one id is never handed out
 * twice across notes and pages. Reads of the live note tree are bracketed by NoteLock.lockUI and
 * unlockUI.
 */
package com.teltario.supernotepro.util;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Typeface;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Build;
import android.os.Environment;
import android.text.Editable;
import android.text.Layout;
import android.text.NoCopySpan;
import android.text.Spannable;
import android.text.SpannableStringBuilder;
import android.text.StaticLayout;
import android.text.TextPaint;
import android.text.style.BackgroundColorSpan;
import android.text.style.ForegroundColorSpan;
import android.text.style.StrikethroughSpan;
import android.text.style.StyleSpan;
import android.text.style.URLSpan;
import android.util.DisplayMetrics;
import android.view.View;
import android.widget.Toast;

import com.teltario.supernotepro.R;
import com.teltario.supernotepro.browser.AllPages;
import com.teltario.supernotepro.browser.DateTagPages;
import com.teltario.supernotepro.browser.Favorites;
import com.teltario.supernotepro.browser.Pages;
import com.teltario.supernotepro.common.AppSettings;
import com.teltario.supernotepro.common.IndexList;
import com.teltario.supernotepro.common.ItemList;
import com.teltario.supernotepro.common.NoteLock;
import com.teltario.supernotepro.common.NoteStore;
import com.teltario.supernotepro.common.NotePage;
import com.teltario.supernotepro.common.PageRecord;
import com.teltario.supernotepro.sync.LinkAccountDialog;
import com.teltario.supernotepro.sync.SyncManager2;
import com.teltario.supernotepro.sync.SyncState;
import com.teltario.supernotepro.sync.SyncView;
import com.teltario.supernotepro.text.AttachmentSpan;
import com.teltario.supernotepro.text.ByteArraySpan;
import com.teltario.supernotepro.text.DateSpan;
import com.teltario.supernotepro.text.HandwritingSpan;
import com.teltario.supernotepro.text.MediaIconSpan;
import com.teltario.supernotepro.text.MyForegroundColorSpan;
import com.teltario.supernotepro.text.MyStyleSpan;
import com.teltario.supernotepro.ui.ConfirmDialog;
import com.teltario.supernotepro.ui.FileDialog;
import com.teltario.supernotepro.ui.ProgressTaskDialog;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.RandomAccessFile;
import java.lang.reflect.Constructor;
import java.lang.reflect.Field;
import java.nio.channels.FileChannel;
import java.text.NumberFormat;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.LinkedList;
import java.util.Map;
import java.util.Properties;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;
import java.util.zip.ZipOutputStream;

import org.mozilla.universalchardet.UniversalDetector;

public final class SuperNoteUtils {

    /**
     * Shared formatter for formatSize, with grouping switched on in the static block below. It
     * uses the default locale, so a size of 12345 KB may come out as "12,345 KB" under a locale
     * that groups with commas.
     */
    private static final NumberFormat numberFormat = NumberFormat.getNumberInstance();

    static {
        numberFormat.setGroupingUsed(true);
    }

    /**
     * Shows an indeterminate dialog (count -1) whose work is done by ExportSizeTask. runImport and
     * installTutorial pass a real item count instead because their number of steps is known up
     * front.
     */
    public static void runWithProgress(Context context, File file, String msg) {
        ProgressTaskDialog dialog = new ProgressTaskDialog(context, R.string.prompt_processing, -1,
                new ExportSizeTask(file, context, msg));
        dialog.show();
    }

    /**
     * Decodes a bitmap downsampled by a power of two so it is not far larger than the requested
     * box. The caller's options object is changed: inSampleSize is set, and after a failed first
     * decode so are inDither and inPreferredConfig. Any failure, including an error on the retry,
     * returns null.
     */
    public static Bitmap decodeSampledBitmap(File file, BitmapFactory.Options options, int reqWidth, int reqHeight) {
        final String filePath = file.getAbsolutePath();

        Bitmap result = null;
        try {
            // A bounds-only decode reads the image size without allocating pixels. If the file
            // cannot be decoded, outWidth and outHeight stay negative, the loop below stops at
            // once, and the scale is clamped to 1.
            BitmapFactory.Options eo = new BitmapFactory.Options();
            eo.inJustDecodeBounds = true;
            BitmapFactory.decodeFile(filePath, eo);

            int width_tmp = eo.outWidth, height_tmp = eo.outHeight;
            int scale = 1;
            while (true) {
                // The loop halves both sides until halving once more would put both below the
                // request. For example, 4000x3000 with a 1000x1000 request goes 2000x1500 (scale
                // 2), then 1000x750 (scale 4), then stops because 500 and 375 are both below 1000.
                if (width_tmp >> 1 < reqWidth && height_tmp >> 1 < reqHeight) {
                    break;
                }
                width_tmp >>= 1;
                height_tmp >>= 1;
                scale <<= 1;
            }

            // The scale is stepped back one power of two, so the example above decodes at
            // inSampleSize 2 (about 2000x1500), which keeps the bitmap at or above the requested
            // size.
            scale >>= 1;
            // When the loop breaks on its first check, scale is still 1 and the shift makes it 0.
            // It is clamped back to 1 so the image decodes at full size.
            if (scale <= 0) {
                scale = 1;
            }

            options.inSampleSize = scale;
            try {
                result = BitmapFactory.decodeFile(filePath, options);
            } catch (Throwable error) {
                options.inDither = true;
                options.inPreferredConfig = Bitmap.Config.RGB_565;
                result = BitmapFactory.decodeFile(filePath, options);
            }
        } catch (Throwable error) {
        }
        return result;
    }

    /**
     * Builds a StaticLayout with line spacing multiplier 1.2, extra spacing 0 and includePad true
     * on every path. From API 14 on, it tries the constructor that takes a TextDirectionHeuristic
     * through reflection, so the direction can be fixed to FIRSTSTRONG_LTR.
     */
    public static final StaticLayout createStaticLayout(CharSequence source,
            TextPaint textPaint, int width, Layout.Alignment alignment) {
        StaticLayout staticLayout = null;
        // The SDK level is held as a float and compared with float literals. The value itself is
        // the plain integer API level.
        final float level = Build.VERSION.SDK_INT;
        if (level < 14f) {
            return new StaticLayout(source, textPaint, width, alignment, 1.2f,
                    0f, true);
        } else {
            try {
                // The classes and the constructor are looked up by name because the constructor
                // taking a TextDirectionHeuristic is not reachable directly from code compiled
                // against the public API.
                Class<?> staticLayoutClass = Class
                        .forName("android.text.StaticLayout");
                Class<?> textDirectionHeuristicClass = Class
                        .forName("android.text.TextDirectionHeuristic");

                Constructor<?> constructor = staticLayoutClass.getDeclaredConstructor(
                                CharSequence.class,TextPaint.class,int.class,
                                Layout.Alignment.class,textDirectionHeuristicClass,
                                float.class,float.class,boolean.class);

                Class<?> textDirectionHeuristicsClass = Class
                        .forName("android.text.TextDirectionHeuristics");
                Field field = textDirectionHeuristicsClass
                        .getField("FIRSTSTRONG_LTR");
                // FIRSTSTRONG_LTR is a static field, so the receiver passed to get is null.
                Object textDirectionHeuristicLTR = field.get(null);
                Object param[] = new Object[] {
                        source, textPaint, width, alignment,
                        textDirectionHeuristicLTR, 1.2f, 0f, true
                };

                staticLayout = (StaticLayout) constructor.newInstance(param);
            } catch (Exception e) {
                // An exception with a cause (for example one that wraps an error thrown inside the
                // constructor) on API 16 or later goes straight to MyStaticLayout. Any other
                // failure first tries the public constructor and falls back to MyStaticLayout only
                // if that throws too.
                if (e.getCause() != null && level >= 16f) {
                    staticLayout = new MyStaticLayout(source, textPaint, width, alignment, 1.2f, 0f, true);
                } else {
                    try {
                        staticLayout = new StaticLayout(source,textPaint,width,alignment,1.2f,0f, true);
                    } catch (Exception e2) {
                        staticLayout = new MyStaticLayout(source,textPaint,width,alignment,1.2f,0f,true);
                    }
                }
            }
        }
        return staticLayout;
    }

    /**
     * Returns a new SpannableStringBuilder with the same text and spans. Known span types are
     * rebuilt as new objects, so changing a span on the copy does not reach the source. Span types
     * not listed are attached as the same object to both texts.
     */
    public static Editable copySpans(Editable source) {
        SpannableStringBuilder ssb = new SpannableStringBuilder(source.toString());

        Object spans[] = source.getSpans(0, source.length(), Object.class);
        for (int i = 0; i < spans.length; i++) {
            // NoCopySpan instances are skipped, because such spans are not meant to travel to a
            // copied text.
            if (spans[i] instanceof NoCopySpan) {
                continue;
            }
            int start = source.getSpanStart(spans[i]);
            int end = source.getSpanEnd(spans[i]);
            int flags = source.getSpanFlags(spans[i]);

            // The instanceof checks run in order and the first match wins. ForegroundColorSpan and
            // StyleSpan come back as the app's MyForegroundColorSpan and MyStyleSpan types. A span
            // that fails to copy or attach is dropped silently, and the remaining spans are still
            // copied.
            try {
                if (spans[i] instanceof HandwritingSpan) {
                    ssb.setSpan(((HandwritingSpan) spans[i]).copy(), start, end, flags);
                } else if (spans[i] instanceof ForegroundColorSpan) {
                    ssb.setSpan(new MyForegroundColorSpan(((ForegroundColorSpan) spans[i]).getForegroundColor()), start, end, flags);
                } else if (spans[i] instanceof BackgroundColorSpan) {
                    ssb.setSpan(new BackgroundColorSpan(((BackgroundColorSpan) spans[i]).getBackgroundColor()), start, end, flags);
                } else if (spans[i] instanceof StyleSpan) {
                    ssb.setSpan(new MyStyleSpan(((StyleSpan) spans[i]).getStyle()), start, end, flags);
                } else if (spans[i] instanceof StrikethroughSpan) {
                    ssb.setSpan(new StrikethroughSpan(), start, end, flags);
                } else if (spans[i] instanceof ByteArraySpan) {
                    ssb.setSpan(((ByteArraySpan) spans[i]).copy(), start, end, flags);
                } else if (spans[i] instanceof MediaIconSpan) {
                    ssb.setSpan(((MediaIconSpan) spans[i]).copy(), start, end, flags);
                } else if (spans[i] instanceof DateSpan) {
                    ssb.setSpan(((DateSpan) spans[i]).copy(), start, end, flags);
                } else if (spans[i] instanceof AttachmentSpan) {
                    ssb.setSpan(new AttachmentSpan(((AttachmentSpan) spans[i]).fileName), start, end, flags);
                } else if (spans[i] instanceof URLSpan) {
                    ssb.setSpan(new URLSpan(((URLSpan) spans[i]).getURL()), start, end, flags);
                } else {
                    ssb.setSpan(spans[i], start, end, flags);
                }
            } catch (Exception e) {
            }
        }
        return ssb;
    }

    /**
     * Opens the page list screen that matches AppSettings.lastOpened: 3 is the date view, 1 all
     * pages, 2 favorites, and any other value Pages. Then it finishes the calling activity.
     */
    public static final void startPagesActivity(Activity context) {
        Intent intent;
        if(AppSettings.lastOpened == 3){//Date
            intent =new Intent(context,DateTagPages.class);
        } else if (AppSettings.lastOpened == 1) {// All
            intent = new Intent(context, AllPages.class);
        } else if (AppSettings.lastOpened == 2) {// Favorite
            intent = new Intent(context, Favorites.class);
        } else {
            intent = new Intent(context, Pages.class);
        }
        // These flags clear any activities above an existing copy of the target and reset the task
        // when needed, so the list screen is not stacked on the screens that led to it.
        intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_RESET_TASK_IF_NEEDED
                | Intent.FLAG_ACTIVITY_CLEAR_WHEN_TASK_RESET);
        try {
            context.startActivity(intent);
        } catch (Exception e) {
        }
        // finish runs even when startActivity threw, so the caller closes whether or not the list
        // screen opened.
        context.finish();
    }

    /**
     * Wraps the single path in an array because FileVersionTask takes a list of paths. The dialog
     * count is -1 because the number of steps is not known yet.
     */
    public static void importFile(Activity context, String path) {
        String files[] = new String[1];
        files[0] = path;
        ProgressTaskDialog dialog = new ProgressTaskDialog(context, R.string.prompt_import, -1,
                new FileVersionTask(files, context));
        dialog.show();
    }

    /**
     * Runs the import phase once the number of items is known. A count of 0 is reported with an
     * error toast and nothing is imported.
     */
    static void runImport(Activity activity, String[] paths, int count) {
        if (count == 0) {
            Toast.makeText(activity, R.string.prompt_import_err, Toast.LENGTH_LONG).show();
        } else {
            File importFolder = new File(Environment.getExternalStorageDirectory() + "/supernotepro_temp/import");
            // The temp import folder is wiped and recreated, so files from an earlier import
            // cannot mix with this one.
            deleteRecursively(importFolder);
            importFolder.mkdirs();
            // An account id is passed only when a user token or a server URL is present. Otherwise
            // null is passed even if SyncState.accountId is set.
            String accountId = SyncState.userToken == null && SyncState.serverUrl == null ? null
                    : SyncState.accountId;
            // The dialog is created without a callback and given ImportTask afterwards, because
            // ImportTask needs the dialog itself to report progress.
            ProgressTaskDialog dialog = new ProgressTaskDialog(activity, R.string.prompt_import, count, null);
            dialog.setCallback(new ImportTask(paths, activity, importFolder, dialog, accountId));
            dialog.show();
        }
    }

    /**
     * Picks the first backup name not yet taken in supernotepro_backup, counting from 1. If 1.snb
     * and 2.snb exist, the target is 3.snb. It then asks the user before BackupConfirmListener
     * starts the backup.
     */
    public static void showBackupDialog(Context context) {
        File supernoteDir = new File(Environment.getExternalStorageDirectory() + "/supernotepro_backup/");
        supernoteDir.mkdirs();
        File sourceFile;
        int i = 1;
        do {
            sourceFile = new File(supernoteDir, i++ + ".snb");
        } while (sourceFile.exists());

        new AlertDialog.Builder(context).setTitle(R.string.prompt)
                .setMessage(context.getString(R.string.prompt_backup_to).replace("%s", sourceFile.getAbsolutePath()))
                .setCancelable(true).setNegativeButton(android.R.string.cancel, new AlertCancelClickListener())
                .setPositiveButton(android.R.string.ok, new BackupConfirmListener(context, sourceFile)).show();
    }

    public static final void showMessageDialog(Context context, int title, int msg) {
        new AlertDialog.Builder(context).setTitle(title).setMessage(msg).setCancelable(true)
                .setNegativeButton(android.R.string.ok, new AlertCancelClickListener()).show();
    }

    /**
     * Runs the full storage upgrade and reports one progress step for loading the list. Exceptions
     * from loadNoteList or scanNoteFolder propagate, which stops the upgrade before sortOrder is
     * saved.
     */
    static void upgradeAllNotes(Context context, ProgressTaskDialog dialog) throws Exception {
        ItemList notes = loadNoteList(context);
        dialog.incrementProgressBy(1);
        for (NotePage note = notes.head; note != null; note = note.nextPage) {
            // Notes whose flags equal 1 are upgraded in v1 mode. Pages that are already
            // folder-based keep their ids here, because freshIds is false.
            scanNoteFolder(note, dialog, false, note.flags == 1);
        }
        // sortOrder (the data version) is saved as 2 before the shared folder is removed.
        AppSettings.current.sortOrder = 2;
        AppSettings.save();
        // The shared attach folder is deleted only after every page has copied the attachments it
        // names into its own attach folder.
        deleteRecursively(new File(new File(AppSettings.dataDir), "attach"));
    }

    /**
     * Starts a backup of the data folder to target. The size of the work is not known in advance,
     * so the dialog count is -1.
     */
    static void startBackup(Context context, File target) {
        File dataDir = new File(AppSettings.dataDir);
        new ProgressTaskDialog(context, R.string.prompt_backup, -1, new BackupDialogListener(dataDir, context, target)).show();
    }

    /**
     * Returns the number of notes in the local root while holding the UI lock, so the size is not
     * read while another holder of that lock changes the tree. The finally block releases the lock
     * even if getInstance throws.
     */
    public static int getCurrentCount() {
        NoteLock.lockUI();
        try {
            NoteStore store = NoteStore.getInstance();
            return store.localRoot.size;
        } finally {
            NoteLock.unlockUI();
        }
    }

    /**
     * Writes the bitmap as a JPEG at quality 100. Every failure, including a destination that
     * cannot be opened, is swallowed, so the caller gets no signal and may find the file missing
     * or short.
     */
    public static void saveBitmapJpeg(Bitmap bitmap, File destination) {

        BufferedOutputStream bos = null;
        try {
            bos = new BufferedOutputStream(new FileOutputStream(destination));
            bitmap.compress(Bitmap.CompressFormat.JPEG, 100, bos);
        } catch (Throwable error) {
        } finally {
            if (bos != null) {
                try {
                    bos.close();
                } catch (Exception exception) {
                }
            }
        }
    }

    /**
     * Recolors the range from start to end. Handwriting spans are replaced by copies built through
     * copyScaled with progress and color. Style and foreground color spans are trimmed so they no
     * longer cover the range. One color span is then laid over the whole range, plus bold when
     * progress is 3.
     */
    public static void replaceSpans(Editable t, int start, int end, int progress, int color) {

        // getSpans returns every span that overlaps or touches the range, including ones that
        // reach past either end, so each one is sorted by where it lies relative to start and end.
        Object spans[] = t.getSpans(start, end, Object.class);
        for (int i = 0; i < spans.length; i++) {
            int s = t.getSpanStart(spans[i]);
            int e = t.getSpanEnd(spans[i]);
            int f = t.getSpanFlags(spans[i]);
            // A handwriting span is removed and re-added as a scaled copy at its old bounds, even
            // when those bounds reach outside the range. If the copy fails, the span is lost.
            if (spans[i] instanceof HandwritingSpan) {
                t.removeSpan(spans[i]);
                try {
                    t.setSpan(((HandwritingSpan) spans[i]).copyScaled(progress, color), s, e, f);
                } catch (Exception er2) {
                }
            } else if (spans[i] instanceof StyleSpan) {
                // A style span lying wholly inside the range is removed. One that begins before
                // start is cut back to end at start. If it also runs past end, a new span covers
                // the tail: a span from 2 to 10 with a range from 4 to 6 becomes 2 to 4 plus a new
                // one from 6 to 10.
                if (s >= start && e <= end) {
                    t.removeSpan(spans[i]);
                } else if (s < start) {
                    t.setSpan(spans[i], s, start, f);
                    if (e > end) {
                        t.setSpan(new MyStyleSpan(((StyleSpan) spans[i]).getStyle()), end, e, f);
                    }
                } else {
                    // This branch covers a span that starts inside the range and ends past it. It
                    // is moved to begin at end.
                    t.setSpan(spans[i], end, e, f);
                }
            } else if (spans[i] instanceof ForegroundColorSpan) {
                // Foreground color spans are trimmed by the same rules as the style spans above,
                // so the new color is the only one left inside the range.
                if (s >= start && e <= end) {
                    t.removeSpan(spans[i]);
                } else if (s < start) {
                    t.setSpan(spans[i], s, start, f);
                    if (e > end) {
                        t.setSpan(new MyForegroundColorSpan(((ForegroundColorSpan) spans[i]).getForegroundColor()), end, e, f);
                    }
                } else {
                    t.setSpan(spans[i], end, e, f);
                }
            }
        }

        try {
            // The new color span is exclusive at both ends, so text typed right at start or end
            // does not take this color.
            t.setSpan(new MyForegroundColorSpan(color), start, end, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
        } catch (Exception er1) {
        }

        if (progress == 3) {
            try {
                t.setSpan(new MyStyleSpan(Typeface.BOLD), start, end,
                        Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
            } catch (Exception er2) {
            }
        }

    }

    /**
     * A disabled view is also dimmed to 30 percent opacity, so it looks inactive as well as
     * ignoring input.
     */
    public static void setViewEnabled(View v, boolean enabled) {
        v.setEnabled(enabled);
        float alpha = enabled ? 1.0f : 0.3f;
        v.setAlpha(alpha);
    }

    /**
     * Replaces the top byte of color with alpha. For example, withAlpha(0x80, 0xFF112233) gives
     * 0x80112233. Only the low 8 bits of alpha survive the shift into a 32-bit int.
     */
    public static int withAlpha(int alpha, int color) {
        return alpha << 24 | color & 0x00ffffff;
    }

    /**
     * Gives every page in the note's index a new unique folder id, renaming each existing page
     * folder to it. It then rewrites idx.fn and reloads the note's index. The index is read with
     * v1 false.
     */
    public static void compactNote(NoteStore noteStore, NotePage note) throws IOException {
        IndexList list = new IndexList();
        File directory = new File(note.getDir());
        readPageIndex(directory, note.kind, list, false);
        PageRecord current = list.head;
        while (current != null) {
            createUniqueDir(directory, current, note);
            current = current.next;
        }
        // note.getDir() is joined to "idx.fn" by plain string concatenation, while readPageIndex
        // uses new File(directory, "idx.fn"). The two name the same file only when getDir ends
        // with a separator.
        NotePage.writeIndex(list, new File(note.getDir() + "idx.fn"), note);
        // pageList is cleared so that loadIndex builds the page list again from the rewritten
        // index instead of keeping the old one.
        note.pageList = null;
        note.loadIndex(noteStore);
    }

    /**
     * Claims the first id at or above the current time in milliseconds that is free in usedIds and
     * has no folder of that name. The page's old folder is renamed to that id if it exists;
     * otherwise an empty folder is created. The page's pageId is updated, and the new folder is
     * returned.
     */
    public static File createUniqueDir(File parent, PageRecord page, NotePage note) {
        long time = System.currentTimeMillis();
        // Notes with a folder get ids offset by 10000000000000, which puts them in a separate
        // range from plain timestamps.
        if (note.folder != null)
            time += 10000000000000L;
        do {
            // usedIds.add returns false for an id that is already claimed, so that time is
            // skipped. An id that is claimed here but whose folder already exists stays claimed
            // and is also skipped, by incrementing time.
            if (NoteStore.getInstance().usedIds.add(time)) {
                File dir = new File(parent, "" + time);
                if (!dir.exists()) {
                    File newDir = new File(parent, "" + page.pageId);
                    if (newDir.exists()) {
                        // The result of renameTo is not checked, so page.pageId is set to the new
                        // id even if the old folder could not be moved.
                        newDir.renameTo(dir);
                    } else {
                        dir.mkdirs();
                    }
                    page.pageId = time;
                    return dir;
                }
            }
            time++;
        } while (true);
    }

    /**
     * A network counts as available only when there is an active network that is both available
     * and connected. A null active network gives false.
     */
    private static boolean isNetworkAvailable(ConnectivityManager connMgr) {
        NetworkInfo networkInfo = connMgr.getActiveNetworkInfo();
        return networkInfo != null && networkInfo.isAvailable() && networkInfo.isConnected();
    }

    /**
     * Sizes below 2048 bytes are shown in bytes and larger ones in whole kilobytes, rounded down.
     * For example, 2047 gives "2047 B" and 5000 gives "4 KB", since 5000 / 1024 truncates to 4.
     */
    public static final String formatSize(long size) {
        if (size < 2 * 1024) {
            return size + " B";
        }
        long kb = size / 1024;
        return numberFormat.format(kb) + " KB";
    }

    // Moves legacy flat page files (<id>_00, <id>_05, <id>_01) into one folder per page
    private static void scanNoteFolder(NotePage note, ProgressTaskDialog dialog, boolean freshIds,
            boolean v1) throws Exception {
        // freshIds makes every folder-based page take a fresh id even when its id is still
        // unclaimed. v1 is true for notes whose formatVersion is 1; it changes the page records
        // and the "_05" files below.
        IndexList list = new IndexList();
        // Records already listed in idx.fn are loaded first. If the index is missing or
        // unreadable, the list starts empty and is filled from the folder scan below.
        File directory = new File(note.getDir());
        readPageIndex(directory, note.kind, list, v1);

        File folderContent[] = directory.listFiles();

        if (folderContent != null) {
            // Ids found on disk are collected in a LinkedHashMap so that duplicates collapse and
            // discovery order is kept. For example, "12_00" and "12_05" both yield the single id
            // "12".
            Map<String, String> idMap = new LinkedHashMap<String, String>();
            for (int i = 0; i < folderContent.length; i++) {
                if (!folderContent[i].isDirectory()) {
                    String fileName = folderContent[i].getName();
                    // A file name must be longer than the three-character suffix, so a bare "_00"
                    // is ignored. Names whose prefix is not a number are dropped later, when
                    // parseLong fails.
                    if (fileName.length() > 3) {
                        if (fileName.endsWith("_05") || fileName.endsWith("_00")) {
                            String id = fileName.substring(0, fileName.length() - 3);
                            idMap.put(id, id);
                        }
                    }
                } else {
                    // A folder counts only if it is not empty and its name parses as a number of
                    // at least 10000. Other folders are ignored.
                    if (folderContent[i].list().length > 0) {
                        String dirName = folderContent[i].getName();
                        long id = -1;
                        try {
                            id = Long.parseLong(dirName);
                            if (id >= 10000)
                                idMap.put(dirName, dirName);
                        } catch (Exception e) {
                        }
                    }
                }
            }

            Iterator<String> keys = idMap.values().iterator();
            while (keys.hasNext()) {
                try {
                    long id = Long.parseLong(keys.next());
                    // Ids found on disk but missing from the index are appended as new records at
                    // the end, with list.size as their position. Negative ids and names that do
                    // not parse are skipped.
                    if (id >= 0 && !list.containsId(id)) {
                        list.append(new PageRecord(id, list.size, 29, !v1));
                    }
                } catch (Exception e) {
                }
            }
        }

        PageRecord page = list.head;
        while (page != null) {
            // Ids above 10000 are already folder-based. Such a page keeps its id unless another
            // page has claimed it or freshIds asks for fresh ids.
            if (page.pageId > 10000) {
                // Besides testing the id, usedIds.add claims it when it is free. Later pages and
                // notes then cannot take the same id.
                if (freshIds || !NoteStore.getInstance().usedIds.add(page.pageId)) {
                    createUniqueDir(directory, page, note);
                }
            } else {
                long oldId = page.pageId;
                // The legacy layout keeps each page as flat files named by its id: _00, _05, _01
                // and _04.
                File oldResFile = new File(directory, oldId + "_00");
                File oldAuxFile = new File(directory, oldId + "_05");
                if (!oldResFile.exists() && !oldAuxFile.exists()) {
                    // remove clears the record's links, so the next record is taken first.
                    PageRecord next = page.next;
                    list.remove(page);
                    page = next;
                    continue;
                }
                // Attachment names are read from the _00 file before it is moved, because the copy
                // below needs them from the shared attach folder.
                LinkedList<String> oldAttNames = NotePage.readAttachmentNames(oldResFile);
                File newDir = createUniqueDir(directory, page, note);
                // Only the attachments this page names are copied into the page's own attach
                // folder. The shared folder is left in place until upgradeAllNotes removes it.
                copyAttachments(new File(AppSettings.dataDir), oldAttNames,
                        new File(newDir, "attach"));

                if (oldResFile.exists()) {
                    // Each file that is moved adds one progress step, so a page can add up to
                    // three steps.
                    oldResFile.renameTo(new File(newDir, "00"));
                    if (dialog != null) {
                        dialog.incrementProgressBy(1);
                    }
                }

                if (oldAuxFile.exists()) {
                    // In v1 mode, the first byte of the _05 file is overwritten with 1 before the
                    // move. Failures while writing are ignored, and the file is moved either way.
                    if (v1) {
                        RandomAccessFile in = null;
                        try {
                            in = new RandomAccessFile(oldAuxFile, "rw");
                            in.seek(0);
                            in.write(1);
                        } catch (Exception e) {
                        } finally {
                            if (in != null) {
                                try {
                                    in.close();
                                } catch (IOException e) {
                                    e.printStackTrace();
                                }
                            }
                        }
                    }
                    oldAuxFile.renameTo(new File(newDir, "05"));
                    if (dialog != null) {
                        dialog.incrementProgressBy(1);
                    }
                }

                File oldMediaIdxFile = new File(directory, oldId + "_01");
                if (oldMediaIdxFile.exists()) {
                    oldMediaIdxFile.renameTo(new File(newDir, "01"));
                    if (dialog != null) {
                        dialog.incrementProgressBy(1);
                    }
                }

                File oldMediaFile = new File(directory, oldId + "_04");
                // The _04 file is deleted, not moved, so it does not appear in the new page
                // folder.
                oldMediaFile.delete();
            }
            page = page.next;
        }
        // The index is written again with the updated ids, the removed records and the appended
        // records. One final progress step follows.
        NotePage.writeIndex(list, new File(note.getDir() + "idx.fn"), note);
        if (dialog != null) {
            dialog.incrementProgressBy(1);
        }
    }

    /**
     * Starts a background sync of everything (page id -1) only when a sync manager exists and is
     * idle. When it cannot start, it shows the reason in the view's status line instead of a
     * dialog.
     */
    public static void startSyncIfLinked(SyncView activity) {
        SyncManager2 syncMan = activity.getSyncManager();
        if (syncMan != null && !syncMan.isSyncing()) {
            // An account counts as linked when it has an id and either a user token or a server
            // URL. promptSync uses the same test.
            boolean linked = SyncState.accountId != null
                    && (SyncState.userToken != null || SyncState.serverUrl != null);
            if (!linked) {
                activity.updateProgress(R.string.status_not_linked, true);
            } else {
                ConnectivityManager connMgr = (ConnectivityManager) ((Context) activity)
                        .getSystemService(Context.CONNECTIVITY_SERVICE);
                if (!isNetworkAvailable(connMgr)) {
                    activity.updateProgress(R.string.status_no_internet, true);
                } else {
                    syncMan.requestSync(-1L, null, true);
                }
            }
        }
    }

    /**
     * Runs the page folder upgrade for one note without a progress dialog. Because freshIds is
     * true, every folder-based page moves to a newly claimed id, even when its current id is free.
     */
    static void upgradeNoteFolder(NotePage note, boolean v1) throws Exception {
        scanNoteFolder(note, null, true, v1);
    }

    public static void startSync(SyncView view, long pageId) {
        promptSync(view, pageId);
    }

    /**
     * Acts only when a sync manager exists, is idle and isLoggedIn returns false. If sync is
     * paused, the user is asked to resume, and ResumeSyncListener handles the answer. Otherwise
     * promptSync runs directly. When isLoggedIn returns true, nothing happens.
     */
    public static void confirmResumeSync(SyncView activity, long pageId) {
        SyncManager2 manager = activity.getSyncManager();
        if (manager != null && !manager.isSyncing()) {
            if (!activity.isLoggedIn()) {
                if (AppSettings.current.isPaused) {
                    ConfirmDialog dialog = new ConfirmDialog((Context) activity, R.string.prompt_resume_sync,
                            new ResumeSyncListener(activity, pageId), android.R.string.yes, android.R.string.no);
                    dialog.show();
                    return;
                }
                promptSync(activity, pageId);
            }
        }
    }

    /**
     * Reads idx.fn: one version byte, then a big-endian record count, then that many PageRecord
     * entries. For example, a header of 01 00 05 means version 1 with 5 records. Versions above 2
     * leave the list empty. On any read error, the records read so far are kept.
     */
    private static void readPageIndex(File directory, int kind, IndexList list, boolean v1) {
        InputStream in = null;
        try {
            in = new BufferedInputStream(new FileInputStream(new File(directory, "idx.fn")));
            byte buffer[] = new byte[8];
            if (3 != in.read(buffer, 0, 3)) {
                throw new IOException();
            }
            int version = buffer[0];
            if (version > 2) {
                return;
            }

            // The count is read as a signed short, so a count with the high bit set is negative
            // and no records are read.
            int count = readShort(buffer, 1);
            for (int i = 0; i < count; i++) {
                final PageRecord pageRecord =PageRecord.readFrom(in, kind, buffer, i);
                // Version 0 records get enabled set to the opposite of v1. Later versions keep the
                // value that readFrom produced.
                if (version==0){
                    pageRecord.enabled = !v1;
                }
                list.append(pageRecord);
            }
        } catch (Exception ex2) {
        } finally {
            if (in != null) {
                try {
                    in.close();
                } catch (Exception exception) {
                }
            }
        }
    }

    /**
     * Moves every child of srcDir into destDir by rename, creating destDir only when there is
     * something to move. srcDir is deleted at the end, which for a directory succeeds only if
     * every rename emptied it.
     */
    static void moveDirectoryContents(File srcDir, File destDir) {
        if (srcDir.isDirectory()) {
            File[] files = srcDir.listFiles();
            if (files != null && files.length > 0) {
                for (File child : files) {
                    if (!destDir.exists()) {
                        destDir.mkdirs();
                    }
                    child.renameTo(new File(destDir, child.getName()));
                }
            }
            srcDir.delete();
        }
    }

    /**
     * With no network, this shows a yes or no prompt handled by WirelessSettingsClickListener.
     * With a linked account, it requests the sync at once. Otherwise it shows a prompt whose yes
     * button goes to CloudAccountClickListener with the same page id.
     */
    public static void promptSync(SyncView view, long pageId) {

        ConnectivityManager connMgr = (ConnectivityManager) ((Context) view)
                .getSystemService(Context.CONNECTIVITY_SERVICE);

        if (!isNetworkAvailable(connMgr)) {
            new AlertDialog.Builder((Context) view).setOnCancelListener(new NoInternetCancelListener(view))
                    .setPositiveButton(android.R.string.yes, new WirelessSettingsClickListener(view))
                    .setNegativeButton(android.R.string.no, new AlertCancelClickListener())
                    .setCancelable(true).setTitle(R.string.prompt)
                    .setMessage(R.string.prompt_wifi).show();
        } else {
            boolean linked = SyncState.accountId != null
                    && (SyncState.userToken != null || SyncState.serverUrl != null);
            if (linked) {
                // A page id of -1 means no particular page. Any other id gets a toast saying only
                // the current page will sync.
                if (pageId != -1L) {
                    view.showToast(R.string.sync_current_page);
                }
                SyncManager2 manager = view.getSyncManager();
                // getSyncManager is used here without a null check, unlike startSyncIfLinked and
                // confirmResumeSync.
                manager.requestSync(pageId, null, true);
            } else {
                new AlertDialog.Builder((Context) view).setOnCancelListener(new NotLinkedCancelListener(view))
                        .setPositiveButton(android.R.string.yes, new CloudAccountClickListener(view, pageId))
                        .setNegativeButton(android.R.string.no, new SimpleCancelClickListener())
                        .setCancelable(true).setTitle(R.string.prompt).setMessage(R.string.prompt_not_link).show();
            }
        }
    }

    /**
     * Copies a file or a whole tree; dstFolder is the target path, not the folder that will
     * contain it. A missing or unreadable source throws. A source equal to the target is a no-op.
     * One progress step is added per file copied.
     */
    public static void copyFiles(File src, File dstFolder, boolean replace, ProgressTaskDialog dialog)
            throws Exception {
        if (!src.exists())
            throw new Exception();
        if (!src.canRead())
            throw new Exception();
        // compareTo compares the abstract path names, not their canonical forms, so two different
        // spellings of the same path are not recognized as equal.
        if (src.compareTo(dstFolder) == 0)
            return;
        if (src.isDirectory()) {
            if (!dstFolder.exists()) {
                if (!dstFolder.mkdirs())
                    throw new Exception();
            }
            String filenames[] = src.list();
            for (int i = 0; i < filenames.length; i++) {
                File sourceFile = new File(src, filenames[i]);
                // A child equal to the target is skipped, so copying a folder into one of its own
                // subfolders does not copy the copy again without end.
                if (sourceFile.compareTo(dstFolder) == 0) {
                    continue;
                }
                copyFiles(sourceFile, new File(dstFolder, filenames[i]), replace, dialog);
            }
        } else if (replace || !dstFolder.exists()) {
            FileChannel fcin = null;
            FileChannel fcout = null;
            try {
                fcin = new FileInputStream(src).getChannel();
                fcout = new FileOutputStream(dstFolder).getChannel();
                long size = fcin.size();
                long position = 0;
                while (position < size) {
                    // transferTo may move fewer bytes than asked for, so the copy loops until
                    // position reaches the size read at the start.
                    long count = fcin.transferTo(position, size - position, fcout);
                    // A source that shrank since size() was read gives 0, which ends the copy.
                    if (count <= 0)
                        break;
                    position += count;
                }
                if (dialog != null) {
                    dialog.incrementProgressBy(1);
                }
            } finally {
                if (fcin != null) {
                    fcin.close();
                }
                if (fcout != null) {
                    fcout.close();
                }
            }

        }
    }

    /**
     * Copies each named attachment that exists in srcDir/attach into destDir. A null or empty name
     * list does nothing. destDir is created only when at least one source file exists, so pages
     * without attachments get no attach folder. Existing copies are kept, because replace is
     * false.
     */
    private static void copyAttachments(File srcDir, LinkedList<String> attachmentNames,
            File destDir) throws Exception {
        if (attachmentNames != null && attachmentNames.size() != 0) {
            File attachFolder = new File(srcDir, "attach");
            if (attachFolder.isDirectory()) {
                for (String name : attachmentNames) {
                    File source = new File(attachFolder, name);
                    if (source.exists()) {
                        if (!destDir.exists()) {
                            destDir.mkdirs();
                        }
                        copyFiles(source, new File(destDir, name), false, null);
                    }
                }
            }
        }
    }

    /**
     * Reads the whole stream in one read call, sized by available(). It returns null when
     * available() reports 0, when the read returns fewer bytes, or on any error. The stream is
     * closed in every case. available() is only an estimate for many stream types, so this suits
     * streams that know their remaining length, such as files.
     */
    public static byte[] readAllBytes(InputStream in) {
        byte bts[] = null;
        try {
            bts = new byte[in.available()];
            if (bts.length == 0) {
                return null;
            }
            if (bts.length != in.read(bts)) {
                return null;
            }
        } catch (Throwable ex) {
            return null;
        } finally {
            if (in != null) {
                try {
                    in.close();
                } catch (Exception ex) {
                }
            }
        }
        return bts;
    }

    /**
     * Big-endian signed 16-bit value. For example, bytes 0xFF 0xFE give -2, while
     * readUnsignedShort gives 65534 for the same bytes.
     */
    public static final short readShort(byte[] buffer, int offset) {
        return (short) (((buffer[offset] & 0xff) << 8) | (buffer[offset + 1] & 0xff));
    }

    public static final int readUnsignedShort(byte[] buffer, int offset) {
        return (buffer[offset] & 0xff) << 8 | buffer[offset + 1] & 0xff;
    }

    static boolean extractZip(InputStream in, String targetFolder, ProgressTaskDialog dialog) {
        return unzipStream(in, targetFolder, dialog);
    }

    /**
     * Writes each file entry under targetFolder, creating parent folders as needed, and adds one
     * progress step per file. It returns false on the first exception, leaving the files written
     * so far. dialog must not be null: a null one throws after the first file, which is caught and
     * gives false. Closing zis also closes in.
     */
    private static boolean unzipStream(InputStream in, String targetFolder,
            ProgressTaskDialog dialog) {
        BufferedOutputStream out = null;
        ZipInputStream zis = null;
        try {
            zis = new ZipInputStream(new BufferedInputStream(in));
            ZipEntry ze;
            while ((ze = zis.getNextEntry()) != null) {
                String filename = ze.getName();
                File targetFile = new File(targetFolder + "/" + filename);
                // Directory entries are skipped because folders are created from each file's
                // parent path.
                if (ze.isDirectory()) {
                    continue;
                }
                // Skip entries that would be written outside the target folder
                if (!targetFile.getCanonicalPath().startsWith(
                        new File(targetFolder).getCanonicalPath() + File.separator)) {
                    continue;
                }
                File parentFile = targetFile.getParentFile();
                if (parentFile != null)
                    parentFile.mkdirs();
                byte[] buffer = new byte[8192];
                out = new BufferedOutputStream(new FileOutputStream(targetFile), 8192);
                int total;
                while ((total = zis.read(buffer, 0, 8192)) != -1) {
                    out.write(buffer, 0, total);
                }
                out.flush();
                out.close();
                out = null;
                // Progress is counted only for files actually written, which matches
                // countZipEntries counting only non-directory entries.
                dialog.incrementProgressBy(1);
            }
        } catch (Exception e) {
            return false;
        } finally {
            if (zis != null) {
                try {
                    zis.close();
                } catch (Exception ignore) {
                }
            }
            if (out != null) {
                try {
                    out.close();
                } catch (Exception ignore) {
                }
            }
        }
        return true;
    }

    /**
     * Copies the bundled tutorial asset to tutorial.zip on external storage, clears the temp
     * tutorial folder, and counts the archive's files. It then hands a fresh stream to
     * StreamImportTask under a dialog sized to that count. Any failure before the dialog opens
     * returns silently.
     */
    public static void installTutorial(Activity activity) {
        String zipFile = Environment.getExternalStorageDirectory() + "/tutorial.zip";
        InputStream in = null;
        FileOutputStream out = null;
        try {
            in = activity.getAssets().open("tutorial");
            out = new FileOutputStream(zipFile);
            byte[] buffer = new byte[8192];
            int total;
            while ((total = in.read(buffer)) != -1) {
                out.write(buffer, 0, total);
            }
        } catch (Exception e) {
            return;
        } finally {
            if (in != null) {
                try {
                    in.close();
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
            if (out != null) {
                try {
                    out.close();
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
        }

        File targetFolder = new File(Environment.getExternalStorageDirectory()
                + "/supernotepro_temp/tutorial");
        deleteRecursively(targetFolder);
        targetFolder.mkdirs();
        FileInputStream zis = null;
        try {
            zis = new FileInputStream(zipFile);
        } catch (Exception e) {
            return;
        }
        // countZipEntries closes the stream it reads, so the zip is opened again before
        // StreamImportTask reads it.
        int count = countZipEntries(zis);
        // A zip with no files, or one that failed to read, counts as 0, and then no dialog is
        // shown.
        if (count != 0) {
            try {
                zis = new FileInputStream(zipFile);
            } catch (Exception e) {
                return;
            }
            ProgressTaskDialog dialog = new ProgressTaskDialog(activity, R.string.prompt_tutorial,
                    count, null);
            dialog.setCallback(new StreamImportTask(zis, targetFolder, dialog, activity));
            dialog.show();
        }
    }

    static int countZipFiles(InputStream in) {
        return countZipEntries(in);
    }

    /**
     * Counts non-directory entries and closes the stream. Any read error resets the count to 0, so
     * a damaged archive counts as empty rather than partly counted.
     */
    private static int countZipEntries(InputStream in) {
        int count = 0;
        ZipInputStream zis = null;
        try {
            zis = new ZipInputStream(new BufferedInputStream(in));
            ZipEntry ze;
            while ((ze = zis.getNextEntry()) != null) {
                if (!ze.isDirectory()) {
                    count++;
                }
            }
        } catch (Exception exception) {
            count = 0;
        } finally {
            if (zis != null) {
                try {
                    zis.close();
                } catch (Exception ignore) {
                }
            }
        }
        return count;
    }

    /**
     * Zips every file under source into zipFileName. Entry names are paths relative to source: the
     * strip length is source's absolute path length plus one for the separator, so /x/notes/a/00
     * becomes "a/00". Any exception gives false, and a partial zip may be left behind. dialog must
     * not be null, or the first file ends the zip with false.
     */
    public static boolean zipDirectory(File source, String zipFileName, ProgressTaskDialog dialog) {
        boolean result = true;
        ZipOutputStream zos = null;
        try {
            zos = new ZipOutputStream(new BufferedOutputStream(new FileOutputStream(zipFileName)));
            byte data[] = new byte[8192];
            addToZip(source, zos, data, source.getAbsolutePath().length() + 1,
                    dialog);
        } catch (Exception ex1) {
            result = false;
        } finally {
            if (zos != null) {
                try {
                    zos.close();
                } catch (Exception ignore) {
                }
            }
        }
        return result;
    }

    /**
     * Recurses into subfolders and writes one entry per file, adding one progress step each. Empty
     * folders produce no entries. The finally block closes the last opened input if an exception
     * stops the loop.
     */
    private static boolean addToZip(File dir, ZipOutputStream zos, byte[] data, int stripLength,
            ProgressTaskDialog dialog) throws IOException {
        boolean result = true;
        File files[] = dir.listFiles();
        BufferedInputStream origin = null;
        try {
            for (int i = 0; i < files.length; i++) {
                if (files[i].isDirectory()) {
                    addToZip(files[i], zos, data, stripLength, dialog);
                } else {
                    origin = new BufferedInputStream(new FileInputStream(files[i]), 8192);
                    ZipEntry entry = new ZipEntry(files[i].getAbsolutePath().substring(stripLength));
                    zos.putNextEntry(entry);
                    int count;
                    while ((count = origin.read(data, 0, 8192)) != -1) {
                        zos.write(data, 0, count);
                    }
                    // Each input is closed right after it is written, and the finally block only
                    // covers the one open when an exception is thrown.
                    origin.close();
                    dialog.incrementProgressBy(1);
                }
            }
        } finally {
            if (origin != null) {
                try {
                    origin.close();
                } catch (Exception exception) {
                }
            }
        }
        return result;
    }

    /**
     * Cancelling this dialog goes to FinishCancelListener with the activity; the OK button goes to
     * ProgressCancelClickListener.
     */
    public static void showSdCardError(Activity activity) {
        new AlertDialog.Builder(activity).setOnCancelListener(new FinishCancelListener(activity))
                .setPositiveButton(android.R.string.ok, new ProgressCancelClickListener()).setCancelable(true)
                .setTitle(R.string.prompt_sd_fail).setMessage(R.string.prompt_sd_fail_msg).show();
    }

    /**
     * Big-endian counterpart of readShort: the high byte goes first, so -2 becomes 0xFF 0xFE.
     */
    public static final void writeShort(byte[] buffer, int offset, short s) {
        buffer[offset] = (byte) ((s >> 8) & 0xff);
        buffer[offset + 1] = (byte) (s & 0xff);
    }

    /**
     * Writes data in one call and closes out in every case. A write failure propagates to the
     * caller, while a failure on close is ignored.
     */
    public static void writeAll(OutputStream out, byte[] data) throws IOException {
        try {

            out.write(data);
        } finally {
            if (out != null) {
                try {
                    out.close();
                } catch (Exception ex2) {
                }
            }
        }
    }

    /**
     * Starts a backup size check by StorageSizeTask over the data folder and the supernote folder
     * on external storage. The dialog is returned so the caller can keep a handle to it.
     */
    public static ProgressTaskDialog showBackupProgress(Activity activity) {
        File dataDir = new File(AppSettings.dataDir);
        File sourceFile = new File(Environment.getExternalStorageDirectory()
                + "/supernote/");
        ProgressTaskDialog dialog = new ProgressTaskDialog(activity, R.string.prompt_backup, -1,
                new StorageSizeTask(dataDir, sourceFile, activity));
        dialog.show();
        return dialog;
    }

    /**
     * Opens FileDialog in the backup folder, filtered to *.snb, which is the name pattern used by
     * showBackupDialog. The result comes back to the activity under request code 15, and the
     * folder is created first so the picker has a place to start.
     */
    public static void startBackupPicker(Activity activity) {
        File backupFolder = new File(Environment.getExternalStorageDirectory()
                + "/supernotepro_backup");
        backupFolder.mkdirs();
        Intent i = new Intent(activity, FileDialog.class);
        i.putExtra("START_PATH", Environment.getExternalStorageDirectory()
                + "/supernotepro_backup");
        i.putExtra("EXTENSION", "*.snb");
        i.putExtra("TITLE", R.string.restore);
        i.putExtra("MSG", R.string.prompt_start_restore);
        try {
            activity.startActivityForResult(i, 15);
        } catch (Exception e) {
        }
    }

    /**
     * Same as startBackupPicker, but for *.sne files in supernotepro_export under request code 16.
     */
    public static void startExportPicker(Activity activity) {
        File backupFolder = new File(Environment.getExternalStorageDirectory()
                + "/supernotepro_export");
        backupFolder.mkdirs();
        Intent i = new Intent(activity, FileDialog.class);
        i.putExtra("START_PATH", Environment.getExternalStorageDirectory()
                + "/supernotepro_export");
        i.putExtra("EXTENSION", "*.sne");
        i.putExtra("TITLE", R.string.pg_import);
        i.putExtra("MSG", R.string.prompt_start_import);
        try {
            activity.startActivityForResult(i, 16);
        } catch (Exception e) {
        }
    }

    /**
     * Reads Build.MANUFACTURER through reflection. If the lookup fails, the value stays "NA" and
     * the result is false. The comparison ignores case.
     */
    public static final boolean isAsusDevice() {
        String b = "NA";
        try {
            b = (String) Build.class.getField("MANUFACTURER").get(new Build());
        } catch (Throwable t) {
        }
        return "asus".equalsIgnoreCase(b);
    }

    public static final void showInfoDialog(Context context, String message) {
        new AlertDialog.Builder(context).setTitle(R.string.prompt).setMessage(message)
                .setCancelable(true).setNegativeButton(android.R.string.ok, new AlertCancelClickListener()).show();
    }

    /**
     * Opens LinkAccountDialog for the given page id and passes it to the activity through
     * showLinkDialog. NotLinkedResetCancelListener handles a cancel.
     */
    public static final void showSyncProgress(SyncView activity, long pageId) {

        LinkAccountDialog linkDialog = new LinkAccountDialog((Context) activity,
                activity.getSyncManager(), pageId);
        linkDialog.setOnCancelListener(new NotLinkedResetCancelListener(activity));
        linkDialog.show();
        activity.showLinkDialog(linkDialog);
    }

    /**
     * Hands the chosen backup path to RestoreCheckTask under an indeterminate progress dialog.
     */
    public static void restoreFromFile(Activity activity, String path) {
        ProgressTaskDialog dialog = new ProgressTaskDialog(activity, R.string.prompt_restore, -1,
                new RestoreCheckTask(path, activity));
        dialog.show();
    }

    /**
     * Detects the file's charset with UniversalDetector, feeding up to 4096 bytes per read until
     * the detector reports done or the file ends. It falls back to UTF-8 when nothing is detected
     * or any error occurs. The detector is reset and the file closed in every case.
     */
    public static String detectCharset(String path) {
        UniversalDetector detector = null;
        byte buffer[] = new byte[4096];
        FileInputStream in = null;
        String encoding = "UTF-8";
        try {
            in = new FileInputStream(path);
            detector = new UniversalDetector(null);
            int lastLength = 0;
            int total = 0;
            int nread;
            // The read runs before the isDone check, so a block read after detection has finished
            // is discarded unused.
            while ((nread = in.read(buffer)) > 0 && !detector.isDone()) {
                detector.handleData(buffer, 0, nread);
                total += nread;
                lastLength = nread;
            }

            // Files under 20 bytes have their last block fed again until 20 bytes have been seen.
            // A 7-byte file is fed three times (7, 14, then 21 bytes total). An empty file is
            // never repeated, because lastLength stays 0.
            while (!detector.isDone() && total < 20 && lastLength > 0) {
                detector.handleData(buffer, 0, lastLength);
                total += lastLength;
            }

            detector.dataEnd();
            encoding = detector.getDetectedCharset();
            if (encoding == null) {
                encoding = "UTF-8";
            }
        } catch (Exception ex) {
            encoding = "UTF-8";
        } finally {
            if (detector != null) {
                detector.reset();
            }
            if (in != null) {
                try {
                    in.close();
                } catch (Exception ex) {
                }
            }
        }
        return encoding;
    }

    /**
     * Big-endian 64-bit read; each byte is widened to long before shifting so the upper bytes are
     * not lost to int overflow.
     */
    public static final long readLong(byte[] bts, int offset) {
        return (long) (bts[offset] & 0xff) << 56 | (long) (bts[offset + 1] & 0xff) << 48
                | (long) (bts[offset + 2] & 0xff) << 40 | (long) (bts[offset + 3] & 0xff) << 32
                | (long) (bts[offset + 4] & 0xff) << 24 | (long) (bts[offset + 5] & 0xff) << 16
                | (long) (bts[offset + 6] & 0xff) << 8 | (long) (bts[offset + 7] & 0xff);
    }

    /**
     * Big-endian counterpart of readLong: the most significant byte is written first.
     */
    public static final void writeLong(byte bts[], int offset, long l) {
        bts[offset] = (byte) ((l >> 56) & 0xff);
        bts[offset + 1] = (byte) ((l >> 48) & 0xff);
        bts[offset + 2] = (byte) ((l >> 40) & 0xff);
        bts[offset + 3] = (byte) ((l >> 32) & 0xff);
        bts[offset + 4] = (byte) ((l >> 24) & 0xff);
        bts[offset + 5] = (byte) ((l >> 16) & 0xff);
        bts[offset + 6] = (byte) ((l >> 8) & 0xff);
        bts[offset + 7] = (byte) ((l) & 0xff);
    }

    /**
     * Reinterprets four big-endian bytes as a float without numeric conversion. It is the inverse
     * of writeFloat.
     */
    public static float readFloat(byte[] buffer, int offset) {
        return Float.intBitsToFloat(readInt(buffer, offset));
    }

    /**
     * floatToRawIntBits keeps the exact bit pattern, including NaN payloads, so readFloat returns
     * the same bits.
     */
    public static void writeFloat(byte buffer[], int offset, float f) {
        writeInt(buffer, offset, Float.floatToRawIntBits(f));
    }

    /**
     * Deletes children before their folder because a folder can only be deleted once it is empty.
     * Failures are ignored, a plain file is simply deleted, and a missing path does nothing.
     */
    public static void deleteRecursively(File file) {
        if (file.isDirectory()) {
            File files[] = file.listFiles();
            if (files != null) {
                for (int i = 0; i < files.length; i++)
                    deleteRecursively(files[i]);
            }
        }
        file.delete();
    }

    /**
     * Counts regular files in the whole tree; folders themselves are not counted. dir must be a
     * directory that can be listed, since listFiles returns null otherwise and the loop would then
     * throw.
     */
    public static int countFiles(File dir) {
        File files[] = dir.listFiles();
        int count = 0;
        for (int i = 0; i < files.length; i++) {
            if (files[i].isDirectory()) {
                count += countFiles(files[i]);
            } else {
                count++;
            }
        }
        return count;
    }

    /**
     * Decodes size bytes, starting at start, as big-endian shorts, so size is a byte count and is
     * expected to be even. For example, 4 bytes give 2 shorts.
     */
    public static short[] bytesToShorts(byte[] buffer, int start, int size) {
        short shorts[] = new short[size / 2];
        int end = start + size;
        for (int i = start; i < end; i += 2) {
            shorts[(i - start) / 2] = SuperNoteUtils.readShort(buffer, i);
        }
        return shorts;
    }

    /**
     * Encodes the first size shorts big-endian into a new array of 2 * size bytes.
     */
    public static byte[] shortsToBytes(short[] shorts, int size) {
        byte buffer[] = new byte[size * 2];
        for (int i = 0; i < size; i++) {
            writeShort(buffer, i * 2, shorts[i]);
        }
        return buffer;
    }

    /**
     * Big-endian signed 32-bit read; each byte is masked to 0..255 before shifting so sign
     * extension does not spread into the higher bits.
     */
    public static final int readInt(byte[] buffer, int offset) {
        return (buffer[offset] & 0xff) << 24 | (buffer[offset + 1] & 0xff) << 16
                | (buffer[offset + 2] & 0xff) << 8 | (buffer[offset + 3] & 0xff);
    }

    public static final void writeInt(byte[] buffer, int offset, int i) {
        buffer[offset] = (byte) ((i >> 24) & 0xff);
        buffer[offset + 1] = (byte) ((i >> 16) & 0xff);
        buffer[offset + 2] = (byte) ((i >> 8) & 0xff);
        buffer[offset + 3] = (byte) ((i) & 0xff);
    }

    /**
     * Same byte layout as writeShort, but takes an int and keeps only its low 16 bits.
     */
    public static final void writeShortBe(byte[] buffer, int offset, int s) {
        buffer[offset] = (byte) ((s >> 8) & 0xff);
        buffer[offset + 1] = (byte) (s & 0xff);
    }

    public static final String replaceObjectChars(String s) {
        // U+FFFC is the Unicode object replacement character, which stands in for embedded objects
        // in text. Each one becomes a space so the plain text keeps its length and positions.
        return s.replace('\ufffc', ' ');
    }

    // Replaces characters that are not allowed in file names
    public static String sanitizeFileName(String name) {
        // For example, "a/b:c?" becomes "a_b_c_".
        return name.replaceAll("[\\\\\\/\\:\\*\\?\\\"\\<\\>\\|]", "_");
    }

    /**
     * Looks up the part after the last dot of s as a key in the bundled fa.prop assets file. For
     * "x.y.name", the key is "name". It returns null when s has no dot, ends with a dot, the key
     * is absent, or reading fails.
     */
    public static final String getFaProperty(Context context, String s) {
        String prop = null;
        int dot = s.lastIndexOf('.');
        if (dot != -1) {
            InputStream in = null;
            try {
                if (dot < s.length() - 1) {
                    in = context.getAssets().open("fa.prop");
                    Properties props = new Properties();
                    props.load(in);
                    prop = props.getProperty(s.substring(dot + 1));
                }
            } catch (Exception ex1) {
            } finally {
                if (in != null) {
                    try {
                        in.close();
                    } catch (Exception ex) {
                    }
                }
            }
        }
        return prop;
    }

    /**
     * Returns the extension including its dot, so "a.txt" gives ".txt". A name without a dot, or
     * one ending in a dot such as "a.", gives an empty string.
     */
    public static final String getFileExtension(String name) {
        String ext = "";
        int index = name.lastIndexOf('.');
        if (index != -1) {
            if (index < name.length() - 1) {
                ext = name.substring(index);
            }
        }
        return ext;
    }

    /**
     * context must be an Activity, because the display metrics come from its window manager.
     * Adding 0.5 before truncation rounds to the nearest pixel: 3 dp at density 1.5 gives 4.5 +
     * 0.5, which is 5.
     */
    public static int dpToPx(Context context, int dp) {
        Activity activity = (Activity) context;
        DisplayMetrics displayMetrics = new DisplayMetrics();
        activity.getWindowManager().getDefaultDisplay().getMetrics(displayMetrics);
        return (int) (dp * displayMetrics.density + 0.5);
    }

    /**
     * Storage counts as available only in the fully mounted read-write state. A read-only mount
     * gives false.
     */
    public static boolean isStorageAvailable() {
        return Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState());
    }

    public static boolean exceedsThreshold(int textSize) {
        return textSize > 40;
    }

    /**
     * Under the UI lock, makes a new note for each note in the local root, with the same text,
     * kind, color and mode, under the current SyncState.accountId. moveNote moves the old note
     * into the new one. The local root is then emptied and saved, and a failed save is ignored.
     */
    public static void saveAllNotes() {
        NoteStore notes;
        NotePage page;
        NoteLock.lockUI();
        try {
            notes = NoteStore.getInstance();
            page = notes.localRoot.head;
            while (page != null) {
                NotePage copy = notes.createNote(page.text, page.kind, page.color, SyncState.accountId,
                        page.mode);
                NoteStore.moveNote(notes, page, copy);
                page = page.nextPage;
            }
            ItemList itemList = notes.localRoot;
            // size, head and tail are reset together so that the list is left empty and consistent
            // before saveRoot writes it.
            itemList.size = 0;
            itemList.tail = null;
            itemList.head = null;
            try {
                notes.saveRoot((String) null);
            } catch (Exception ex) {

            }
        } finally {
            NoteLock.unlockUI();
        }

    }

    /**
     * Loads the note list from "nbs.fn". For old or unreadable lists, note folders missing from the list are added
     * and folders with small ids are moved to unique ids before the list is saved again.
     */
    private static ItemList loadNoteList(Context context) throws Exception {
        // The outer try only closes the stream in its finally block. The inner try lets a missing
        // or unreadable nbs.fn fall through to rebuilding the list from the folders on disk.
        InputStream in = null;
        final ItemList notes = new ItemList();
        try {
            try {
                in = new BufferedInputStream(new FileInputStream(new File(AppSettings.dataDir
                        + "nbs.fn")));
                byte buffer[] = new byte[8];
                if (3 != in.read(buffer, 0, 3)) {
                    throw new IOException();
                }
                // Versions above 2 are treated like an unreadable file, so the list is rebuilt
                // from the folders.
                if (buffer[0] > 2) {
                    throw new IOException();
                }

                int size = readShort(buffer, 1);
                int version = buffer[0];
                // Notes read before an error stay in the list, and the folder scan below only adds
                // folders whose ids are not already listed.
                for (int i = 0; i < size; i++) {
                    NotePage note = NotePage.readHeader(in, buffer, null);
                    notes.append(note);

                }
                // Version 2 lists are returned as read, with no folder scan, renaming or rewrite.
                // The outer finally still closes the stream.
                if (version > 1) {
                    return notes;
                }
                in.close();
                in = null;
            } catch (Exception exception) {
            }

            String untitled = context.getString(R.string.untitled);
            File[] dirContent = new File(AppSettings.dataDir).listFiles();
            if (dirContent != null) {
                // counter only grows for folders that are actually added, so two unlisted folders
                // get the untitled string followed by " 1" and " 2", whatever their order on disk.
                for (int i = 0, counter = 0; i < dirContent.length; i++) {
                    boolean dir = dirContent[i].isDirectory();
                    try {
                        if (dir) {
                            long id = Long.parseLong(dirContent[i].getName());
                            // A folder is added only when its name parses as a non-negative
                            // number, it is not already listed, and it is not empty. Names that do
                            // not parse are skipped by the catch.
                            if (id >= 0 && !notes.containsId(id)
                                    && dirContent[i].list().length != 0) {
                                String text = untitled + " " + (++counter);
                                notes.append(new NotePage(id, text, 29, -1, null, 0));
                            }
                        }
                    } catch (Exception exception) {
                    }
                }
            }

            NotePage note = notes.head;
            while (note != null) {

                File folder = new File(note.getDir());
                if (folder.exists() && folder.isDirectory()) {

                    // Notes with ids above 10000 already have timestamp-style folders and keep
                    // them.
                    if (note.noteId > 10000) {
                        note = note.nextPage;
                        continue;
                    }

                    long time = System.currentTimeMillis();
                    do {
                        // Claims the first free id at or above the current time, the same way as
                        // createUniqueDir, but without the folder offset. The path is built by
                        // string concatenation, so dataDir is expected to end with a separator.
                        if (NoteStore.getInstance().usedIds.add(time)) {
                            File dir = new File(AppSettings.dataDir + time);
                            if (!dir.exists()) {
                                // A failed folder rename throws, which ends the whole upgrade
                                // before the list is saved, rather than leaving a note whose id
                                // does not match its folder.
                                if (!folder.renameTo(dir)) {
                                    throw new Exception();
                                }
                                note.noteId = time;
                                break;
                            }
                        }
                        time++;
                    } while (true);

                } else {
                    // Notes without a folder are dropped from the list. remove clears the links,
                    // so the next note is taken first.
                    NotePage next = note.nextPage;
                    notes.remove(note);
                    note = next;
                    continue;
                }

                note = note.nextPage;
            }
            // The checked and renamed list is written back to nbs.fn before it is returned, so the
            // next load reads the updated ids.
            NoteStore.saveTree(NoteStore.getInstance(), AppSettings.dataDir + "nbs.fn", notes);
        } finally {
            if (in != null) {
                try {
                    in.close();
                } catch (Exception exception) {
                }
            }
        }
        return notes;
    }

}
