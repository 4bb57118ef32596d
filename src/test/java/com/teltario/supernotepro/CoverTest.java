package com.teltario.supernotepro;

import android.app.Activity;
import android.app.Dialog;
import android.os.Environment;
import android.text.Spanned;
import android.text.style.ImageSpan;
import android.view.View;
import android.widget.Button;
import android.widget.ListAdapter;
import android.widget.TextView;

import com.teltario.supernotepro.browser.Pages;
import com.teltario.supernotepro.common.AppSettings;
import com.teltario.supernotepro.common.IndexList;
import com.teltario.supernotepro.common.ItemList;
import com.teltario.supernotepro.common.NoteLock;
import com.teltario.supernotepro.common.NotePage;
import com.teltario.supernotepro.common.NoteStore;
import com.teltario.supernotepro.common.PageRecord;
import com.teltario.supernotepro.ui.TextInputDialog;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowEnvironment;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.RandomAccessFile;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Base64;
import java.util.List;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** Jobs B1-B5: the cover and the first run. Native graphics: Pages decodes the page thumbnails. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class CoverTest {
    /** A 1x1 grey PNG: the old app's page thumbnail. */
    private static final byte[] PNG = Base64.getDecoder().decode(
            "iVBORw0KGgoAAAANSUhEUgAAAAEAAAABCAAAAAA6fptVAAAACklEQVR4nGP4DwABAQEAsTj2FAAAAABJRU5ErkJggg==");

    @Before
    public void setUp() {
        AppTestSupport.freshDevice();
    }

    /** B1: the launcher shows Enter and Unlock; Unlock is disabled while no passcode is set. */
    @Test
    public void startShowsCoverWithEnterAndUnlock() {
        SuperNote cover = AppTestSupport.start(SuperNote.class);
        View enter = cover.findViewById(R.id.cover_enter);
        Button unlock = cover.findViewById(R.id.cover_unlock);
        assertNotNull(enter);
        assertEquals(View.VISIBLE, enter.getVisibility());
        assertEquals(cover.getString(R.string.unlock), unlock.getText().toString());
        assertFalse(unlock.isEnabled());
    }

    /** B1: without mounted storage the storage error shows and the cover buttons do nothing. */
    @Test
    public void storageNotMountedShowsStorageError() {
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_REMOVED);
        SuperNote cover = AppTestSupport.start(SuperNote.class);
        boolean shown = false;
        for (Dialog d : ShadowDialog.getShownDialogs()) {
            if (d instanceof android.app.AlertDialog && cover.getString(R.string.prompt_sd_fail)
                    .equals(shadowOf((android.app.AlertDialog) d).getTitle().toString())) {
                shown = true;
            }
        }
        assertTrue("storage error shown", shown);
        assertFalse(cover.findViewById(R.id.cover_enter).hasOnClickListeners());
        assertFalse(cover.findViewById(R.id.cover_unlock).hasOnClickListeners());
    }

    /** B1: an empty pref file (a save cut short) starts the cover on the default settings. */
    @Test
    public void emptyPrefFileStartsOnDefaults() throws Exception {
        write(new File(AppSettings.dataDir + "pref"), new byte[0]);
        SuperNote cover = AppTestSupport.start(SuperNote.class);
        assertEquals(2, AppSettings.current.sortOrder);
        assertFalse(((Button) cover.findViewById(R.id.cover_unlock)).isEnabled());
    }

    /** B2: Enter opens Pages with the locked notebook hidden. */
    @Test
    public void enterOpensPagesWithLockedNotebooksHidden() throws Exception {
        AppTestSupport.deviceOfTheNamedMaker();
        notebooks("1234");
        SuperNote cover = AppTestSupport.start(SuperNote.class);
        cover.findViewById(R.id.cover_enter).performClick();
        assertTrue(cover.isFinishing());
        Pages pages = (Pages) AppTestSupport.startNext(cover);
        assertEquals(Arrays.asList("Open"), listed(pages));
    }

    /** B3: a wrong or empty passcode is refused and the cover stays; the right one shows locked notebooks. */
    @Test
    public void unlockWithPasscode() throws Exception {
        AppTestSupport.deviceOfTheNamedMaker();
        notebooks("1234");
        SuperNote cover = AppTestSupport.start(SuperNote.class);
        Button unlock = cover.findViewById(R.id.cover_unlock);
        assertTrue(unlock.isEnabled());
        unlock.performClick();
        Dialog prompt = ShadowDialog.getLatestDialog();
        assertTrue(prompt instanceof TextInputDialog);
        TextView text = prompt.findViewById(R.id.text_text);
        for (String wrong : new String[] {"4321", ""}) {
            text.setText(wrong);
            prompt.findViewById(R.id.okBtn).performClick();
            assertEquals(cover.getString(R.string.password_invalid), text.getHint().toString());
            assertTrue(prompt.isShowing());
            assertFalse(cover.isFinishing());
            assertNull(shadowOf(cover).peekNextStartedActivity());
        }
        text.setText("1234");
        prompt.findViewById(R.id.okBtn).performClick();
        assertFalse(prompt.isShowing());
        assertTrue(cover.isFinishing());
        Pages pages = (Pages) AppTestSupport.startNext(cover);
        assertEquals(Arrays.asList("Open", "Secret"), listed(pages));
        // The locked notebook's row shows its whole name, then the lock icon on the character after it.
        Spanned title = (Spanned) ((TextView) pages.noteListView.getAdapter().getView(1, null, pages.noteListView)
                .findViewById(R.id.nb_title)).getText();
        ImageSpan[] icon = title.getSpans(0, title.length(), ImageSpan.class);
        assertEquals("Secret\uFFFC", title.toString());
        assertEquals(1, icon.length);
        assertEquals("Secret".length(), title.getSpanStart(icon[0]));
        assertEquals(title.length(), title.getSpanEnd(icon[0]));
    }

    /** Rule: the passcode is compared trimmed and exactly; no passcode set refuses everything. */
    @Test
    public void passcodeMatchAndRefusal() throws Exception {
        AppTestSupport.deviceOfTheNamedMaker();
        notebooks("Ab12");
        SuperNote cover = AppTestSupport.start(SuperNote.class);
        PasswordListener check = new PasswordListener(new UnlockClickListener(cover));
        assertEquals(R.string.password_invalid, check.validate("ab12"));
        assertEquals(R.string.password_invalid, check.validate("Ab1"));
        assertEquals(0, check.validate("  Ab12 "));
        assertTrue(AppSettings.syncEnabled);
        AppSettings.current.passcode = null;
        AppSettings.syncEnabled = false;
        assertEquals(R.string.password_invalid, check.validate(""));
        assertFalse(AppSettings.syncEnabled);
    }

    /** Rule: the pref file keeps passcode, sortOrder, stopTime and isLocked at their places. */
    @Test
    public void prefFileRoundTrip() throws Exception {
        Activity ctx = AppTestSupport.start(SuperNote.class);
        AppSettings s = AppSettings.current;
        s.passcode = "pässwort";
        s.sortOrder = 7;
        s.stopTime = 300;
        s.isLocked = true;
        AppSettings.save();
        byte[] pref = Files.readAllBytes(new File(AppSettings.dataDir + "pref").toPath());
        byte[] code = "pässwort".getBytes("UTF-8");
        assertEquals(128 + code.length, pref.length);
        assertEquals(code.length, pref[28]);
        assertEquals(7, pref[27]);
        assertEquals(300, ((pref[9] & 0xff) << 8) | (pref[10] & 0xff));
        assertEquals(1, pref[11] & 1);
        assertEquals(code[0] ^ 0x26, pref[128]);
        AppSettings.current = null;
        AppSettings.loadSettings(ctx);
        s = AppSettings.current;
        assertEquals("pässwort", s.passcode);
        assertEquals(7, s.sortOrder);
        assertEquals(300, s.stopTime);
        assertTrue(s.isLocked);
        AppSettings.setPasscode(null);
        AppSettings.setLocked(false);
        AppSettings.current = null;
        AppSettings.loadSettings(ctx);
        assertNull(AppSettings.current.passcode);
        assertFalse(AppSettings.current.isLocked);
        assertEquals(128, new File(AppSettings.dataDir + "pref").length());
    }

    /** B4: the first run installs the tutorial notebook with its pages; Pages lists it. */
    @Test
    public void firstRunInstallsTutorial() throws Exception {
        File zip = new File(ext(), "tutorial.zip");
        SuperNote cover = AppTestSupport.start(SuperNote.class);
        assertTrue(new File(AppSettings.dataDir + "pref").exists());
        AppTestSupport.waitFor(() -> settled() && !zip.exists());
        Pages pages = enter(cover);
        assertEquals(Arrays.asList("Tutorial"), listed(pages));
        NotePage note = NoteStore.getInstance().findNote(noteIds(pages).get(0));
        assertTrue(note.pageList.size > 0);
        assertTrue(new File(note.getDir() + note.pageList.head.pageId, "00").exists());
        // The cover's first-run hold on the notes ends when the browser opens: sync may lock again.
        assertTrue(NoteLock.tryLockShared());
        NoteLock.unlockSync();
    }

    /** B5: the first run with an old "supernote" folder converts its notes to the current layout. */
    @Test
    public void firstRunConvertsOldSupernoteFolder() throws Exception {
        legacyData(new File(ext(), "supernote"));
        SuperNote cover = AppTestSupport.start(SuperNote.class);
        AppTestSupport.waitFor(CoverTest::settled);
        assertEquals(2, AppSettings.current.sortOrder);
        Pages pages = enter(cover);
        List<String> names = listed(pages);
        assertTrue(names.toString(), names.containsAll(Arrays.asList("Tutorial", "Legacy")));
        assertConverted(NoteStore.getInstance().findNote(noteIds(pages).get(names.indexOf("Legacy"))));
        assertTrue(NoteLock.tryLockShared());
        NoteLock.unlockSync();
    }

    /**
     * B5 in place and the conversion rule: a data folder without pref, or with sortOrder below 2, is
     * upgraded: legacy flat <id>_00/_05/_01 files become <pageId>/00,05,01 (_04 dropped, the shared attach
     * folder removed), index entries and list entries without files are dropped without
     * losing the ones after them, and small note ids get fresh ones.
     */
    @Test
    public void oldDataFolderIsUpgradedInPlace() throws Exception {
        AppTestSupport.deviceOfTheNamedMaker();
        for (int sortOrder : new int[] {-1, 1}) {
            AppTestSupport.freshDevice();
            legacyData(new File(AppSettings.dataDir));
            if (sortOrder >= 0) {
                AppSettings.current = new AppSettings();
                AppSettings.current.sortOrder = sortOrder;
                AppSettings.save();
                AppSettings.current = null;
            }
            SuperNote cover = AppTestSupport.start(SuperNote.class);
            AppTestSupport.waitFor(CoverTest::settled);
            assertEquals(2, readSortOrder());
            assertFalse(new File(AppSettings.dataDir + "attach").exists());
            Pages pages = enter(cover);
            List<String> names = listed(pages);
            assertTrue(names.toString(), names.containsAll(Arrays.asList("Tutorial", "Legacy")));
            assertFalse(names.contains("Gone"));
            assertConverted(NoteStore.getInstance().findNote(noteIds(pages).get(names.indexOf("Legacy"))));
        }
    }

    /** A data folder of the old layout: a v1 note list naming a note without folder, then note 7. */
    private static void legacyData(File dir) throws IOException {
        File note = new File(dir, "7");
        note.mkdirs();
        write(new File(note, "3_00"), new byte[] {0, 0, 0});
        write(new File(note, "3_05"), new byte[] {2, 0, 0});
        write(new File(note, "3_01"), PNG);
        write(new File(note, "3_04"), new byte[] {9});
        write(new File(note, "5_00"), new byte[] {0, 0, 0});
        write(new File(dir, "attach/a.jpg"), new byte[] {1});
        // idx.fn lists page 4 (no files: dropped) before page 3 and page 5.
        IndexList pages = new IndexList();
        pages.append(new PageRecord(4, 0, 29, true));
        pages.append(new PageRecord(3, 1, 29, true));
        NotePage legacy = new NotePage(7, "Legacy", 29, -1, null, 0);
        NotePage.writeIndex(pages, new File(note, "idx.fn"), legacy);
        ItemList notes = new ItemList();
        notes.append(new NotePage(6, "Gone", 29, -1, null, 0));
        notes.append(legacy);
        String list = new File(dir, "nbs.fn").getPath();
        NoteStore.saveTree(NoteStore.getInstance(), list, notes);
        RandomAccessFile f = new RandomAccessFile(list, "rw");
        f.write(1);
        f.close();
    }

    private static void assertConverted(NotePage note) {
        assertTrue(note.noteId > 10000);
        File dir = new File(note.getDir());
        assertArrayEquals(new String[] {"idx.fn"}, dir.list((d, n) -> new File(d, n).isFile()));
        assertEquals(2, note.pageList.size);
        for (PageRecord p = note.pageList.head; p != null; p = p.next) {
            assertTrue(p.pageId > 10000);
            assertTrue(new File(dir, p.pageId + "/00").exists());
        }
        File first = new File(dir, "" + note.pageList.head.pageId);
        assertTrue(new File(first, "05").exists());
        assertTrue(new File(first, "01").exists());
    }

    /** The storage folder of this test (Robolectric gives each test its own). */
    private static File ext() {
        return Environment.getExternalStorageDirectory();
    }

    /** Every progress dialog of the chain has closed. */
    private static boolean settled() {
        for (Dialog d : ShadowDialog.getShownDialogs()) {
            if (d.isShowing()) {
                return false;
            }
        }
        return true;
    }

    private static int readSortOrder() {
        try {
            byte[] pref = Files.readAllBytes(new File(AppSettings.dataDir + "pref").toPath());
            return pref.length >= 28 ? pref[27] : -1;
        } catch (IOException e) {
            return -1;
        }
    }

    /** A data folder with the passcode set, an open notebook and a locked one. */
    private static void notebooks(String passcode) throws Exception {
        new File(AppSettings.dataDir).mkdirs();
        AppSettings.current = new AppSettings();
        AppSettings.current.passcode = passcode;
        AppSettings.save();
        NoteStore store = NoteStore.getInstance();
        store.cleanupPreferences(RuntimeEnvironment.getApplication());
        store.createNote("Open", 35, 0, null, 0);
        store.createNote("Secret", 35, 0, null, 0).locked = true;
        store.saveRoot(null);
        store.reset();
        AppSettings.current = null;
    }

    private static Pages enter(SuperNote cover) {
        cover.findViewById(R.id.cover_enter).performClick();
        return (Pages) AppTestSupport.startNext(cover);
    }

    private static List<Long> noteIds(Pages pages) {
        ListAdapter adapter = pages.noteListView.getAdapter();
        List<Long> ids = new ArrayList<>();
        for (int i = 0; i < adapter.getCount(); i++) {
            ids.add((Long) adapter.getItem(i));
        }
        return ids;
    }

    private static List<String> listed(Pages pages) {
        List<String> names = new ArrayList<>();
        for (long id : noteIds(pages)) {
            names.add(NoteStore.getInstance().findNote(id).text);
        }
        return names;
    }

    private static void write(File f, byte[] data) throws IOException {
        f.getParentFile().mkdirs();
        try (FileOutputStream out = new FileOutputStream(f)) {
            out.write(data);
        }
    }
}
