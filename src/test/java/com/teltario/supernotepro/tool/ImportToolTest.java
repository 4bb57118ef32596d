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
    private File sd;

    @Before
    public void setUp() {
        AppTestSupport.freshDevice();
        AppTestSupport.deviceOfTheNamedMaker();
        sd = Environment.getExternalStorageDirectory();
    }

    private File write(String path, byte[] data) throws Exception {
        File f = new File(sd, path);
        f.getParentFile().mkdirs();
        Files.write(f.toPath(), data);
        return f;
    }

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
        ArrayList<String> paths = new ArrayList<String>();
        for (File f : files) {
            paths.add(f.getPath());
        }
        Intent intent = new Intent().putStringArrayListExtra("filePath", paths);
        ImportNote importer = AppTestSupport.start(ImportNote.class, intent);
        AppTestSupport.waitFor(() -> importer.isFinishing() || !(ShadowAlertDialog.getLatestAlertDialog() instanceof ProgressDialog));
        return importer;
    }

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
        assertEquals(importer.getString(R.string.prompt_export_supernote), shadowOf(done).getTitle().toString());
        done.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        AppTestSupport.idle();
        assertTrue(importer.isFinishing());

        NotePage notebook = myBitCast(importer);
        assertEquals(1, notebook.pageList.size);
        File page = new File(notebook.getDir() + notebook.pageList.head.pageId);
        assertArrayEquals(Files.readAllBytes(image.toPath()), Files.readAllBytes(new File(page, "1").toPath()));
        assertArrayEquals(new byte[] {1, 2, 3, 4}, Files.readAllBytes(new File(page, "attach/voice.aac").toPath()));
        assertTrue(new File(page, "01").length() > 0);

        // 05: [2][count 1], then [2][x 0][y 0][right 480][bottom 240][flags 0][block 1]
        DataInputStream images = new DataInputStream(new FileInputStream(new File(page, "05")));
        assertEquals(2, images.readByte());
        assertEquals(1, images.readShort());
        assertEquals(2, images.readByte());
        int[] bounds = {images.readInt(), images.readInt(), images.readInt(), images.readInt()};
        assertArrayEquals(new int[] {0, 0, 480, 240}, bounds);
        assertEquals(0, images.readByte());
        assertEquals(1L, images.readLong());
        assertEquals(-1, images.read());
        images.close();

        // 00: [1][length][text under the images, "\uFFFC" for the voice], then records 121 and 122 of voice.aac
        DataInputStream content = new DataInputStream(new FileInputStream(new File(page, "00")));
        assertEquals(1, content.readByte());
        byte[] utf8 = new byte[content.readUnsignedShort()];
        content.readFully(utf8);
        String body = new String(utf8, StandardCharsets.UTF_8);
        String expected = "Hello\nBitCast\n\uFFFC";
        assertTrue(body.endsWith(expected));
        int lines = body.length() - expected.length();
        assertTrue(lines > 0 && body.substring(0, lines).matches("\n+"));
        int placeholder = body.length() - 1;
        assertEquals(121, content.read());
        assertEquals(placeholder, content.readUnsignedShort());
        assertEquals(placeholder + 1, content.readUnsignedShort());
        byte[] name = new byte[content.read()];
        content.readFully(name);
        assertEquals("voice.aac", new String(name, StandardCharsets.UTF_8));
        assertEquals(122, content.read());
        assertEquals(placeholder, content.readUnsignedShort());
        assertEquals(12, content.read());
        assertEquals(-1, content.read());
        content.close();
    }

    /** I1 rules: a file of another type or a missing file fails the import (toast, finish) and adds no page. */
    @Test
    public void importNoteRefusesOtherTypesAndMissingFiles() throws Exception {
        File text = write("bitcast/note.txt", "Hello".getBytes(StandardCharsets.UTF_8));
        List<File[]> refused = Arrays.asList(
                new File[] {text, write("bitcast/doc.pdf", new byte[] {1})},
                new File[] {text, new File(sd, "bitcast/gone.png")});
        for (File[] files : refused) {
            ImportNote importer = importFiles(files);
            assertTrue(importer.isFinishing());
            assertEquals(importer.getString(R.string.prompt_sd_fail), ShadowToast.getTextOfLatestToast());
            NotePage notebook = myBitCast(importer);
            assertEquals(0, notebook.pageList.size);
        }
    }
}
