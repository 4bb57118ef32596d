/*
 * Robolectric tests that drive the notes browser (Pages) through export, import, backup and
 * restore, checking the files written and the notes that result. Each test switches the edit
 * spinner or picks a menu item, then confirms the dialog that follows. It then polls until the
 * resulting alert dialog shows the expected message, using nameAndWait and waitForMessage for
 * this. The note data, settings and files on external storage are shared between the tests, and
 * setUp resets them before each one.
 */
package com.teltario.supernotepro.browser;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Environment;

import com.teltario.supernotepro.AppTestSupport;
import com.teltario.supernotepro.R;
import com.teltario.supernotepro.SuperNote;
import com.teltario.supernotepro.common.AppSettings;
import com.teltario.supernotepro.ui.FileDialog;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;

import java.io.File;
import java.io.FileInputStream;
import java.nio.charset.StandardCharsets;

import static com.teltario.supernotepro.browser.PageEditModesTest.notebook;
import static com.teltario.supernotepro.browser.PageEditModesTest.noteByName;
import static com.teltario.supernotepro.browser.PageEditModesTest.openPages;
import static com.teltario.supernotepro.browser.PageEditModesTest.pickMode;
import static com.teltario.supernotepro.browser.PageEditModesTest.texts;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** Jobs C7 (export to .sne and PDF, import a .sne) and C8 (backup to .snb and restore). */
@RunWith(RobolectricTestRunner.class)
public class ExportBackupTest {
    /**
     * Positions in the edit spinner that are passed to pickMode. The edit mode each one sets is
     * asserted on its own and does not equal the position: position 5 gives mode 4, and position 4
     * gives mode 5.
     */
    static final int EXPORT_PDF = 4, EXPORT_SNE = 5, IMPORT = 6;

    @Before
    public void setUp() throws Exception {
        // The shared helper prepares a fresh device, creates the data directory, loads and saves
        // the settings, and cleans up the store's preferences, so every test starts from the same
        // saved state.
        PageEditModesTest.seedData();
    }

    /** C7: the pages go out to a .sne and come back through the import picker the same; PDF too. */
    @Test
    public void exportSneAndPdfThenImportSne() throws Exception {
        notebook("A", "one", "two");
        Pages p = openPages();
        File export = new File(Environment.getExternalStorageDirectory(), "supernotepro_export");

        pickMode(p, EXPORT_SNE);
        assertEquals(4, p.editMode);
        p.onOptionsItemSelected(new RoboMenuItem(R.id.menu_select_all));
        p.onOptionsItemSelected(new RoboMenuItem(R.id.menu_done));
        nameAndWait(new File(export, "A.sne"));

        pickMode(p, EXPORT_PDF);
        assertEquals(5, p.editMode);
        p.onOptionsItemSelected(new RoboMenuItem(R.id.menu_select_all));
        p.onOptionsItemSelected(new RoboMenuItem(R.id.menu_done));
        File pdf = new File(export, "A.pdf");
        nameAndWait(pdf);
        // Only the first four bytes are read, enough to compare against the PDF signature.
        byte[] head = new byte[4];
        try (FileInputStream in = new FileInputStream(pdf)) {
            in.read(head);
        }
        assertEquals("%PDF", new String(head, StandardCharsets.US_ASCII));

        pickMode(p, IMPORT);
        ShadowActivity.IntentForResult picker = shadowOf(p).getNextStartedActivityForResult();
        assertEquals(FileDialog.class.getName(), picker.intent.getComponent().getClassName());
        // The import picker is expected to be started for a result with request code 16; the
        // result below is delivered to that request.
        assertEquals(16, picker.requestCode);
        shadowOf(p).receiveResult(picker.intent, Activity.RESULT_OK,
                new Intent().putExtra("RESULT_PATH", new File(export, "A.sne").getPath()));
        waitForMessage(p.getString(R.string.prompt_import_ok));
        assertEquals("one,two,", texts("A"));
        // Notebook A still exists when the file is imported, so the imported copy is expected
        // under the name "A-1", and the original keeps its pages.
        assertEquals("one,two,", texts("A-1"));
    }

    /** C8: back up all notes, change them, restore: the old notes come back after the restart. */
    @Test
    public void backupChangeRestore() throws Exception {
        notebook("A", "one", "two");
        Pages p = openPages();
        p.onOptionsItemSelected(new RoboMenuItem(R.id.menu_backup));
        ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // The backup is expected to be written to this fixed path under external storage.
        File snb = new File(Environment.getExternalStorageDirectory(), "supernotepro_backup/1.snb");
        waitForMessage(p.getString(R.string.prompt_backup_ok));
        assertTrue(snb.length() > 0);

        notebook("B", "three");
        // Deleting A's directory and adding B changes the data after the backup, so the restore
        // must bring A back and drop B.
        AppTestSupport.deleteTree(new File(noteByName("A").getDir()));

        p.onOptionsItemSelected(new RoboMenuItem(R.id.menu_restore));
        ShadowActivity.IntentForResult picker = shadowOf(p).getNextStartedActivityForResult();
        assertEquals(15, picker.requestCode);
        shadowOf(p).receiveResult(picker.intent, Activity.RESULT_OK,
                new Intent().putExtra("RESULT_PATH", snb.getPath()));
        waitForMessage(p.getString(R.string.prompt_restore_ok));
        // Dismissing the restore dialog with the negative button is what makes Pages finish; the
        // test then enters through the cover again and reads the restored data.
        ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
        AppTestSupport.idle();
        assertTrue(p.isFinishing());
        SuperNote cover = (SuperNote) AppTestSupport.startNext(p);
        cover.findViewById(R.id.cover_enter).performClick();
        AppTestSupport.startNext(cover);
        assertEquals("one,two,", texts("A"));
        assertNull(noteByName("B"));
    }

    /** Names the file in the export dialog and waits for the export to finish. */
    private static void nameAndWait(File file) {
        // The latest dialog is the naming dialog opened by Done; OK accepts the name it proposes,
        // which the test expects to produce this file's path.
        Dialog name = ShadowDialog.getLatestDialog();
        name.findViewById(R.id.okBtn).performClick();
        waitForMessage(file.getPath());
        assertTrue(file.length() > 0);
    }

    private static void waitForMessage(String text) {
        AppTestSupport.waitFor(() -> {
            AlertDialog d = ShadowAlertDialog.getLatestAlertDialog();
            // String.valueOf turns a null message into "null", so the check is false rather than
            // throwing; the poll keeps going until a matching dialog appears.
            return d != null && String.valueOf(shadowOf(d).getMessage()).contains(text);
        });
    }
}
