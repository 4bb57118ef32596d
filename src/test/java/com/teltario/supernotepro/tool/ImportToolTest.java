/*
 * Robolectric tests for two activities: the importer, started with a "filePath" list of paths, and
 * the file picker, started with a start path, title, message and optional extension filter. Each
 * test resets the device and writes its input files under the external storage root. Importer
 * tests then open the "MyBitCast" notebook through the shared NoteStore and read the binary page
 * files byte by byte. Picker tests read the row names from the adapter, click rows and the return
 * button, and check the result code and the RESULT_PATH extra.
 */
package com.teltario.supernotepro.tool;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.os.Environment;
import android.widget.ListView;
import android.widget.TextView;

import com.teltario.supernotepro.AppTestSupport;
import com.teltario.supernotepro.R;
import com.teltario.supernotepro.common.NotePage;
import com.teltario.supernotepro.common.NoteStore;
import com.teltario.supernotepro.ui.ConfirmDialog;
import com.teltario.supernotepro.ui.FileDialog;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.DataInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** Jobs I1-I2: ImportNote started by another app, and the FileDialog picker. */
@RunWith(RobolectricTestRunner.class)
public class ImportToolTest {
    /**
     * External storage root, set again before each test, under which every helper writes its
     * files.
     */
    private File sd;

    @Before
    public void setUp() {
        AppTestSupport.freshDevice();
        AppTestSupport.deviceOfTheNamedMaker();
        sd = Environment.getExternalStorageDirectory();
    }

    /**
     * Creates any missing parent folders, then writes data to the file, replacing an existing file
     * of the same path.
     */
    private File write(String path, byte[] data) throws Exception {
        File f = new File(sd, path);
        f.getParentFile().mkdirs();
        Files.write(f.toPath(), data);
        return f;
    }

    /**
     * Writes a solid red ARGB_8888 bitmap of the given size as a PNG, so the import test can
     * compare the stored copy byte for byte.
     */
    private File png(String path, int width, int height) throws Exception {
        Bitmap bitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
        bitmap.eraseColor(Color.RED);
        File f = new File(sd, path);
        f.getParentFile().mkdirs();
        FileOutputStream out = new FileOutputStream(f);
        bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        out.close();
        return f;
    }

    /** Starts ImportNote as another app would, with the "filePath" list, and waits for its outcome. */
    private static ImportNote importFiles(File... files) {
        // Paths go into the extra in argument order, as strings from File.getPath.
        ArrayList<String> paths = new ArrayList<String>();
        for (File f : files) {
            paths.add(f.getPath());
        }
        Intent intent = new Intent().putStringArrayListExtra("filePath", paths);
        ImportNote importer = AppTestSupport.start(ImportNote.class, intent);
        // The wait ends when the importer finishes, which is the failure path, or when the newest
        // alert dialog is no longer a ProgressDialog. A null latest dialog also ends it, since
        // null is never an instance of ProgressDialog.
        AppTestSupport.waitFor(() -> importer.isFinishing() || !(ShadowAlertDialog.getLatestAlertDialog() instanceof ProgressDialog));
        return importer;
    }

    /**
     * Runs reset and cleanupPreferences on the singleton store before searching localRoot by name,
     * so the caller must have let the import finish first.
     */
    private static NotePage myBitCast(Activity context) {
        NoteStore store = NoteStore.getInstance();
        store.reset();
        store.cleanupPreferences(context);
        return NoteStore.findByName(store.localRoot, "MyBitCast");
    }

    /** I1: a text, an image and a voice file become one new page of the new "MyBitCast" notebook. */
    @Test
    public void importNotePutsTheFilesOnOnePage() throws Exception {
        File text = write("bitcast/note.txt", "Hello\r\nBitCast".getBytes(StandardCharsets.UTF_8));
        File image = png("bitcast/pic.png", 200, 100);
        File voice = write("bitcast/voice.aac", new byte[] {1, 2, 3, 4});
        ImportNote importer = importFiles(text, image, voice);
        AlertDialog done = ShadowAlertDialog.getLatestAlertDialog();
        // A dialog titled with prompt_export_supernote shows that the import completed.
        assertEquals(importer.getString(R.string.prompt_export_supernote), shadowOf(done).getTitle().toString());
        done.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        AppTestSupport.idle();
        // The importer finishes only after the positive button is clicked and the main looper has
        // been idled.
        assertTrue(importer.isFinishing());

        NotePage notebook = myBitCast(importer);
        assertEquals(1, notebook.pageList.size);
        // The page folder path is getDir() joined to the first page's id by plain string
        // concatenation, with no separator added.
        File page = new File(notebook.getDir() + notebook.pageList.head.pageId);
        // File "1" holds the imported PNG unchanged, and the voice file is copied under attach/
        // with its original name.
        assertArrayEquals(Files.readAllBytes(image.toPath()), Files.readAllBytes(new File(page, "1").toPath()));
        assertArrayEquals(new byte[] {1, 2, 3, 4}, Files.readAllBytes(new File(page, "attach/voice.aac").toPath()));
        // Only a non-empty size is checked for "01"; its contents are not decoded here.
        assertTrue(new File(page, "01").length() > 0);

        // 05: [2][count 1], then [2][x 0][y 0][right 480][bottom 240][flags 0][block 1]
        DataInputStream images = new DataInputStream(new FileInputStream(new File(page, "05")));
        assertEquals(2, images.readByte());
        assertEquals(1, images.readShort());
        assertEquals(2, images.readByte());
        int[] bounds = {images.readInt(), images.readInt(), images.readInt(), images.readInt()};
        // The 200x100 image is stored with bounds 480x240: both sides are scaled by 2.4, so the
        // aspect ratio is kept.
        assertArrayEquals(new int[] {0, 0, 480, 240}, bounds);
        assertEquals(0, images.readByte());
        assertEquals(1L, images.readLong());
        // A -1 from read means the stream holds exactly one image record.
        assertEquals(-1, images.read());
        images.close();

        // 00: [1][length][text under the images, "\uFFFC" for the voice], then records 121 and 122 of voice.aac
        DataInputStream content = new DataInputStream(new FileInputStream(new File(page, "00")));
        assertEquals(1, content.readByte());
        byte[] utf8 = new byte[content.readUnsignedShort()];
        content.readFully(utf8);
        String body = new String(utf8, StandardCharsets.UTF_8);
        // The CRLF in the text file becomes one "\n", and the voice file adds one more line
        // holding a single U+FFFC character.
        String expected = "Hello\nBitCast\n\uFFFC";
        assertTrue(body.endsWith(expected));
        // The number of leading newlines is not fixed: the check only requires at least one, and
        // nothing but newlines, before the imported text.
        int lines = body.length() - expected.length();
        assertTrue(lines > 0 && body.substring(0, lines).matches("\n+"));
        // The placeholder index is a char index into the decoded string, so U+FFFC counts as one
        // position.
        int placeholder = body.length() - 1;
        // Record 121 marks the span from placeholder to placeholder+1, followed by a one-byte
        // length and the file name in UTF-8.
        assertEquals(121, content.read());
        assertEquals(placeholder, content.readUnsignedShort());
        assertEquals(placeholder + 1, content.readUnsignedShort());
        byte[] name = new byte[content.read()];
        content.readFully(name);
        assertEquals("voice.aac", new String(name, StandardCharsets.UTF_8));
        // Record 122 gives the same start index and then the single byte 12.
        assertEquals(122, content.read());
        assertEquals(placeholder, content.readUnsignedShort());
        assertEquals(12, content.read());
        assertEquals(-1, content.read());
        content.close();
    }

    /** I1: a text file that is not UTF-8 is read as Big5. */
    @Test
    public void importNoteReadsBig5Text() throws Exception {
        ImportNote importer = importFiles(write("bitcast/big5.txt", "\u4e2d\u6587".getBytes("Big5")));
        NotePage notebook = myBitCast(importer);
        byte[] content = Files.readAllBytes(new File(notebook.getDir() + notebook.pageList.head.pageId, "00").toPath());
        // Skips the 3 header bytes (a type byte and a 2-byte length), then expects the Big5 input
        // to be stored as UTF-8 with the same characters.
        assertEquals("\u4e2d\u6587", new String(content, 3, content.length - 3, StandardCharsets.UTF_8));
    }

    /** I1 rules: a file of another type or a missing file fails the import (toast, finish) and adds no page. */
    @Test
    public void importNoteRefusesOtherTypesAndMissingFiles() throws Exception {
        File text = write("bitcast/note.txt", "Hello".getBytes(StandardCharsets.UTF_8));
        // The first file in each case is a valid text file, so a single bad file, an unknown type
        // or a path that was never written, fails the whole import.
        List<File[]> refused = Arrays.asList(
                new File[] {text, write("bitcast/doc.pdf", new byte[] {1})},
                new File[] {text, new File(sd, "bitcast/gone.png")});
        // Each case starts a fresh importer, and myBitCast reloads the store each time, so a page
        // added by one case would show in the next check.
        for (File[] files : refused) {
            ImportNote importer = importFiles(files);
            assertTrue(importer.isFinishing());
            assertEquals(importer.getString(R.string.prompt_sd_fail), ShadowToast.getTextOfLatestToast());
            NotePage notebook = myBitCast(importer);
            assertEquals(0, notebook.pageList.size);
        }
    }

    /** Starts the picker with the extras the restore picker passes (SuperNoteUtils.startBackupPicker). */
    private FileDialog picker(String extension) {
        // TITLE and MSG are resource ids put as int extras, not strings.
        Intent intent = new Intent().putExtra("START_PATH", new File(sd, "backup").getPath()).putExtra("TITLE", R.string.restore)
                .putExtra("MSG", R.string.prompt_start_restore);
        // With a null argument the EXTENSION extra is left out, which the filter test relies on to
        // list every file.
        if (extension != null) {
            intent.putExtra("EXTENSION", extension);
        }
        return AppTestSupport.start(FileDialog.class, intent);
    }

    /** The names the picker's rows show, in list order. */
    private static List<String> rows(FileDialog dialog) {
        ListView list = dialog.getListView();
        List<String> names = new ArrayList<String>();
        for (int i = 0; i < list.getAdapter().getCount(); i++) {
            // Each row view is built fresh from the adapter with no recycled view, and its name is
            // read from the fdrowtext label.
            names.add(((TextView) list.getAdapter().getView(i, null, list).findViewById(R.id.fdrowtext)).getText().toString());
        }
        return names;
    }

    private static void tapRow(FileDialog dialog, String name) {
        ListView list = dialog.getListView();
        int i = rows(dialog).indexOf(name);
        // The name is the assertion message, so a missing row is named in the failure.
        assertTrue(name, i >= 0);
        list.performItemClick(list.getAdapter().getView(i, null, list), i, list.getAdapter().getItemId(i));
        AppTestSupport.idle();
    }

    /** I2: browse into a folder, go back up, tap a file, confirm: RESULT_OK with its path. */
    @Test
    public void fileDialogBrowsesAndReturnsThePickedFile() throws Exception {
        File chosen = write("backup/a.snb", new byte[] {1});
        write("backup/old/b.snb", new byte[] {1});
        FileDialog dialog = picker("*.snb");
        assertEquals(Arrays.asList("a.snb", "old"), rows(dialog));
        tapRow(dialog, "old");
        assertEquals(Arrays.asList("b.snb"), rows(dialog));
        // The path label separates folder names with " / ", ending in " /".
        assertTrue(((TextView) dialog.findViewById(R.id.path)).getText().toString().endsWith(" backup / old /"));
        // The return button goes up one folder and lists it again.
        dialog.findViewById(R.id.file_return).performClick();
        assertEquals(Arrays.asList("a.snb", "old"), rows(dialog));
        tapRow(dialog, "a.snb");
        ConfirmDialog confirm = (ConfirmDialog) ShadowDialog.getLatestDialog();
        // The confirm text is prompt_start_restore with %s replaced by the full path of the chosen
        // file.
        assertEquals(dialog.getString(R.string.prompt_start_restore).replace("%s", chosen.getPath()),
                ((TextView) confirm.findViewById(R.id.text_msg)).getText().toString());
        confirm.findViewById(R.id.okBtn).performClick();
        assertTrue(dialog.isFinishing());
        assertEquals(Activity.RESULT_OK, shadowOf(dialog).getResultCode());
        assertEquals(chosen.getPath(), shadowOf(dialog).getResultIntent().getStringExtra("RESULT_PATH"));
    }

    /** I2 rules: the EXTENSION filter (";" list, any case, none = all files) and going up to the root and no further. */
    @Test
    public void fileDialogFiltersByExtensionAndGoesUp() throws Exception {
        // No files have been written yet, so the filtered list is empty.
        assertEquals(Arrays.asList(), rows(picker("*.snb")));
        write("backup/a.snb", new byte[] {1});
        write("backup/B.SNE", new byte[] {1});
        write("backup/c.txt", new byte[] {1});
        // Patterns are split on ";" and matched regardless of case, so "B.SNE" passes "*.sne"
        // while "c.txt" is left out.
        assertEquals(Arrays.asList("a.snb", "B.SNE"), rows(picker("*.snb;*.sne")));
        assertEquals(Arrays.asList("a.snb", "B.SNE", "c.txt"), rows(picker(null)));
        FileDialog dialog = picker("*.txt");
        assertEquals(Arrays.asList("c.txt"), rows(dialog));
        // Climbs once for each ancestor of backup until the root; after each click, the new
        // listing must contain the folder just left.
        for (File dir = new File(sd, "backup"); dir.getParentFile() != null; dir = dir.getParentFile()) {
            dialog.findViewById(R.id.file_return).performClick();
            assertTrue(rows(dialog).contains(dir.getName()));
        }
        // One more click at the root keeps the label at "/", and the result code is still
        // RESULT_CANCELED because no file was picked.
        dialog.findViewById(R.id.file_return).performClick();
        assertEquals("/", ((TextView) dialog.findViewById(R.id.path)).getText().toString());
        assertEquals(Activity.RESULT_CANCELED, shadowOf(dialog).getResultCode());
    }
}
