package com.teltario.supernotepro.note;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Instrumentation;
import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.Intent;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.net.Uri;
import android.os.Environment;
import android.os.PowerManager;
import android.text.Editable;
import android.view.Menu;
import android.view.ViewGroup;
import android.widget.GridView;
import android.widget.Spinner;
import android.widget.TextView;

import com.teltario.supernotepro.AppTestSupport;
import com.teltario.supernotepro.R;
import com.teltario.supernotepro.browser.JumpPages;
import com.teltario.supernotepro.common.AppSettings;
import com.teltario.supernotepro.common.NotePage;
import com.teltario.supernotepro.common.NoteStore;
import com.teltario.supernotepro.common.PageRecord;
import com.teltario.supernotepro.preview.PreviewDialog;
import com.teltario.supernotepro.setting.Settings;
import com.teltario.supernotepro.text.AttachmentSpan;
import com.teltario.supernotepro.text.MediaIconSpan;
import com.teltario.supernotepro.ui.FileDialog;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowPowerManager;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.io.FileOutputStream;
import java.util.Arrays;
import java.util.Calendar;
import java.util.concurrent.TimeUnit;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** Jobs F1-F5: pages, media and sharing in the note editor. */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w1280dp-h800dp-land")
public class PagesMediaTest {
    /**
     * Every test starts from a fresh device and reaches the editor anew through openEditor.
     */
    @Before
    public void setUp() {
        AppTestSupport.freshDevice();
        AppTestSupport.deviceOfTheNamedMaker();
    }

    /** Cover, Enter, Pages, then a tap on the first page of the grid (after the add tile) opens it in the editor. */
    private NoteActivity openEditor() {
        Activity pages = AppTestSupport.enterPages();
        GridView grid = pages.findViewById(R.id.pg_gridview);
        // getView builds the tile outside layout, and the test clicks it directly.
        grid.getAdapter().getView(1, null, grid).performClick();
        // The pages screen starts the editor on a later looper turn, so the test waits until the
        // start is recorded.
        AppTestSupport.waitFor(() -> shadowOf(pages).peekNextStartedActivity() != null);
        NoteActivity editor = (NoteActivity) AppTestSupport.startNext(pages);
        assertTrue("editor closed", !editor.isFinishing());
        // Drains the editor's record of earlier for-result starts, so later answer calls see only
        // the starts the test causes.
        while (shadowOf(editor).getNextStartedActivityForResult() != null) {
            // the host's record of the earlier starts
        }
        return editor;
    }

    /**
     * Uses the scratch loader's id as the cache key, so this returns the notebook of the page the
     * editor loaded last.
     */
    private static NotePage note() {
        NoteStore store = NoteStore.getInstance();
        return store.cache.get(store.scratch.id);
    }

    private static long current() {
        return NoteStore.getInstance().scratch.id;
    }

    /**
     * Idles after the click, so posted page loads finish before the test reads current().
     */
    private static void press(NoteActivity editor, int id) {
        editor.findViewById(id).performClick();
        AppTestSupport.idle();
    }

    /** F1: menu_add adds a page behind the quota; navLeft goes to the next page, navRight to the previous one. */
    @Test
    public void addAndTurnPages() {
        NoteActivity editor = openEditor();
        long first = current();
        // pageLimit is the remaining quota of pages, and each added page uses one.
        int limit = AppSettings.pageLimit;
        editor.onOptionsItemSelected(new RoboMenuItem(R.id.menu_add));
        AppTestSupport.idle();
        long added = current();
        assertEquals(limit - 1, AppSettings.pageLimit);
        assertEquals(note().pageList.tail.pageId, added);
        // The toast fills %s with the new page's position out of the page count, here 2/2.
        assertEquals(editor.getString(R.string.prompt_add).replace("%s", "2/2"), ShadowToast.getTextOfLatestToast());
        // "<" goes back and stands left of the page number; ">" goes forward, on its right.
        TextView back = editor.findViewById(R.id.navRight);
        TextView forward = editor.findViewById(R.id.navLeft);
        ViewGroup bar = (ViewGroup) back.getParent();
        assertEquals("<", back.getText().toString());
        assertEquals(">", forward.getText().toString());
        assertTrue(bar.indexOfChild(back) < bar.indexOfChild(editor.findViewById(R.id.navview)));
        assertTrue(bar.indexOfChild(editor.findViewById(R.id.navview)) < bar.indexOfChild(forward));
        // Going back from the second page lands on the first. A second press stays there and shows
        // note_end.
        press(editor, R.id.navRight);
        assertEquals(first, current());
        press(editor, R.id.navRight);
        assertEquals(first, current());
        assertEquals(editor.getString(R.string.note_end), ShadowToast.getTextOfLatestToast());
        press(editor, R.id.navLeft);
        assertEquals(added, current());
        // On the last page, forward does not move.
        press(editor, R.id.navLeft);
        assertEquals(added, current());

        // Uses up the rest of the quota, so the next add is refused with the usage-limit toast and
        // the count stays at 2.
        AppSettings.consumePageLimit(editor, AppSettings.pageLimit);
        editor.onOptionsItemSelected(new RoboMenuItem(R.id.menu_add));
        AppTestSupport.idle();
        assertEquals(2, note().pageList.size);
        assertEquals(editor.getString(R.string.prompt_usage_limit), ShadowToast.getTextOfLatestToast());
    }

    /**
     * Deletes through the menu and confirms with okBtn in the latest dialog; the idle lets the
     * removal and reload finish.
     */
    private static void deleteCurrent(NoteActivity editor) {
        editor.onOptionsItemSelected(new RoboMenuItem(R.id.menu_del));
        ShadowDialog.getLatestDialog().findViewById(R.id.okBtn).performClick();
        AppTestSupport.idle();
    }

    /** F1: menu_del asks, then deletes the page and shows the one after it; the rest keep their order and are renumbered. */
    @Test
    public void deletePage() {
        NoteActivity editor = openEditor();
        long first = current();
        editor.onOptionsItemSelected(new RoboMenuItem(R.id.menu_add));
        // Two adds make three pages, with the editor on the last one.
        editor.onOptionsItemSelected(new RoboMenuItem(R.id.menu_add));
        long last = current();
        // One step back reaches the middle page, which is the one deleted.
        press(editor, R.id.navRight);
        long middle = current();
        File dir = new File(note().getDir() + middle);
        assertTrue(dir.isDirectory());
        deleteCurrent(editor);
        // After the middle page is deleted, the page that followed it is shown and the middle
        // page's directory is gone.
        assertEquals(last, current());
        assertFalse(dir.exists());
        PageRecord head = note().pageList.head;
        assertEquals(first, head.pageId);
        // number is the page's position counted from 0, and it is recomputed after the delete.
        assertEquals(0, head.number);
        assertEquals(last, head.next.pageId);
        assertEquals(1, head.next.number);
        assertNull(head.next.next);

        deleteCurrent(editor);
        assertEquals(first, current());
        // Deleting the only remaining page still leaves one page, with a different id.
        deleteCurrent(editor);
        assertEquals(1, note().pageList.size);
        assertFalse(first == current());
    }

    /**
     * The spinner lives in the action view of menu_jump, inside the options menu Robolectric
     * recorded.
     */
    private static Spinner jumpSpinner(NoteActivity editor) {
        Menu menu = shadowOf(editor).getOptionsMenu();
        return menu.findItem(R.id.menu_jump).getActionView().findViewById(R.id.note_jump);
    }

    /** F1: the jump spinner's first item toggles the page's bookmark, its second opens the bookmarks (JumpPages). */
    @Test
    public void bookmarkAndJump() {
        NoteActivity editor = openEditor();
        long page = current();
        editor.onOptionsItemSelected(new RoboMenuItem(R.id.menu_add));
        press(editor, R.id.navRight);
        assertEquals(page, current());
        // Item 0 toggles the bookmark, and its label flips between add_to_list and
        // remove_from_list.
        jumpSpinner(editor).setSelection(0);
        AppTestSupport.idle();
        assertTrue(note().findPage(current()).bookmarked);
        assertEquals(editor.getString(R.string.prompt_page_added), ShadowToast.getTextOfLatestToast());
        assertEquals(editor.getString(R.string.remove_from_list), jumpSpinner(editor).getAdapter().getItem(0));
        jumpSpinner(editor).setSelection(0);
        AppTestSupport.idle();
        assertFalse(note().findPage(current()).bookmarked);
        assertEquals(editor.getString(R.string.prompt_page_removed), ShadowToast.getTextOfLatestToast());
        assertEquals(editor.getString(R.string.add_to_list), jumpSpinner(editor).getAdapter().getItem(0));
        jumpSpinner(editor).setSelection(0); // bookmarked again, for the jump
        // Item 1 starts JumpPages, whose grid then holds one entry, the bookmarked page.
        jumpSpinner(editor).setSelection(1);
        AppTestSupport.idle();
        Activity jump = AppTestSupport.startNext(editor);
        assertTrue(jump instanceof JumpPages);
        GridView list = jump.findViewById(R.id.pg_gridview);
        assertEquals(1, list.getAdapter().getCount());
        // Tapping that entry starts a new editor on the bookmarked page.
        list.getAdapter().getView(0, null, list).performClick();
        AppTestSupport.waitFor(() -> shadowOf(jump).peekNextStartedActivity() != null);
        NoteActivity again = (NoteActivity) AppTestSupport.startNext(jump);
        assertEquals(page, current());
        assertFalse(again.isFinishing());
    }

    /** The phone's media store: a content URI answers its file path in the "_data" column. */
    public static class MediaProvider extends ContentProvider {
        @Override
        public boolean onCreate() {
            return true;
        }

        @Override
        public Cursor query(Uri uri, String[] columns, String sel, String[] args, String order) {
            MatrixCursor cursor = new MatrixCursor(new String[]{"_data"});
            cursor.addRow(new Object[]{uri.getPath()});
            return cursor;
        }

        @Override
        public String getType(Uri uri) {
            return null;
        }

        @Override
        public Uri insert(Uri uri, ContentValues values) {
            return null;
        }

        @Override
        public int delete(Uri uri, String sel, String[] args) {
            return 0;
        }

        @Override
        public int update(Uri uri, ContentValues values, String sel, String[] args) {
            return 0;
        }
    }

    /** Writes a small picture where the host app would put it. */
    private static File picture(File file) throws Exception {
        // A 64x48 red JPEG at quality 90.
        Bitmap bitmap = Bitmap.createBitmap(64, 48, Bitmap.Config.ARGB_8888);
        bitmap.eraseColor(Color.RED);
        try (FileOutputStream out = new FileOutputStream(file)) {
            bitmap.compress(Bitmap.CompressFormat.JPEG, 90, out);
        }
        return file;
    }

    /** Answers the host's last started intent with RESULT_OK and the given data, as the phone would. */
    private static Intent answer(NoteActivity editor, int requestCode, Intent data) {
        // Waits because the editor may start the intent on a later looper turn.
        // getNextStartedActivityForResult consumes the entry, so the next answer sees the start
        // after it.
        AppTestSupport.waitFor(() -> shadowOf(editor).peekNextStartedActivityForResult() != null);
        ShadowActivity.IntentForResult started = shadowOf(editor).getNextStartedActivityForResult();
        assertEquals(requestCode, started.requestCode);
        // Hands RESULT_OK and the data to the editor, together with the recorded intent's request
        // code.
        shadowOf(editor).receiveResult(started.intent, Activity.RESULT_OK, data);
        return started.intent;
    }

    private static Uri media(File file) {
        return Uri.parse("content://media" + file.getAbsolutePath());
    }

    private static String[] pageFiles() {
        // Names in the current page's directory, sorted.
        String[] names = new File(note().getDir() + current()).list();
        Arrays.sort(names);
        return names;
    }

    /** add_img, then the gallery answers with a picture; the editor selects the new item (mode 2). */
    private static Intent insertFromGallery(NoteActivity editor) throws Exception {
        // Registered before the click, so the editor's query for the picked URI resolves to the
        // written file.
        Robolectric.setupContentProvider(MediaProvider.class, "media");
        File gallery = picture(new File(Environment.getExternalStorageDirectory(), "gallery.jpg"));
        editor.findViewById(R.id.add_img).performClick();
        Intent pick = answer(editor, 3, new Intent().setData(media(gallery)));
        AppTestSupport.waitFor(() -> editor.mode == 2);
        // The gallery file is left in place; the camera output below is not.
        assertTrue(gallery.exists());
        return pick;
    }

    /** F2: an image from the gallery (request 3) and a camera photo (request 12) land in the page dir as items. */
    @Test
    public void insertGalleryImageAndCameraPhoto() throws Exception {
        NoteActivity editor = openEditor();
        Intent pick = insertFromGallery(editor);
        assertEquals(Intent.ACTION_GET_CONTENT, pick.getAction());
        assertEquals("image/*", pick.getType());
        // The new item's file in the page directory is named by the item's time.
        String item = "" + editor.contentView.paintView.currentItem.time;
        assertTrue(Arrays.asList(pageFiles()).contains(item));

        editor.findViewById(R.id.add_photo).performClick();
        AppTestSupport.waitFor(() -> shadowOf(editor).peekNextStartedActivityForResult() != null);
        Intent camera = shadowOf(editor).peekNextStartedActivityForResult().intent;
        assertEquals("android.media.action.IMAGE_CAPTURE", camera.getAction());
        // The camera intent carries its output file as a Uri in the "output" extra. The test
        // writes the picture there, as a camera would.
        File output = new File(((Uri) camera.getParcelableExtra("output")).getPath());
        picture(output);
        answer(editor, 12, new Intent());
        // Waits until the editor has taken the camera file, which removes it from its path.
        AppTestSupport.waitFor(() -> !output.exists());
        String photo = "" + editor.contentView.paintView.currentItem.time;
        // The photo becomes a second item with a different time, so two item files exist.
        assertFalse(photo.equals(item));
        assertTrue(Arrays.asList(pageFiles()).contains(photo));
    }

    /** The attachment's icon span and file: one U+FFFC with a MediaIconSpan and an AttachmentSpan under attach/. */
    private static void assertAttached(NoteActivity editor, int icon, String ext) {
        Editable text = editor.contentView.getText();
        AttachmentSpan[] files = text.getSpans(0, text.length(), AttachmentSpan.class);
        MediaIconSpan[] icons = text.getSpans(0, text.length(), MediaIconSpan.class);
        // Reads the last span of each kind, so the check still holds when earlier attachments are
        // in the same text.
        AttachmentSpan last = files[files.length - 1];
        assertEquals(icon, icons[icons.length - 1].type);
        // The attachment span must start on an object-replacement character.
        assertEquals('\ufffc', text.charAt(text.getSpanStart(last)));
        assertTrue(last.fileName.endsWith(ext));
        assertTrue(new File(note().getDir() + current() + "/attach/" + last.fileName).isFile());
    }

    /** F2: a recorded video (video_menu take, request 10) and a voice recording (request 9) become attachments. */
    @Test
    public void attachVideoAndVoice() throws Exception {
        Robolectric.setupContentProvider(MediaProvider.class, "media");
        NoteActivity editor = openEditor();
        editor.findViewById(R.id.add_video).performClick();
        AppTestSupport.idle();
        // add_video opens a dialog; its take button starts the capture with request 10.
        ShadowDialog.getLatestDialog().findViewById(R.id.video_menu_take).performClick();
        File video = new File(Environment.getExternalStorageDirectory(), "clip.mp4");
        new FileOutputStream(video).close();
        Intent capture = answer(editor, 10, new Intent().setData(media(video)));
        assertEquals("android.media.action.VIDEO_CAPTURE", capture.getAction());
        // The test expects icon type 11 with .mp4 for video, and 12 with .aac for voice.
        assertAttached(editor, 11, ".mp4");
        // The captured file is no longer at its original path once it is attached.
        assertFalse(video.exists());

        editor.findViewById(R.id.add_voice).performClick();
        File voice = new File(Environment.getExternalStorageDirectory(), "supernote_temp.aac");
        new FileOutputStream(voice).close();
        Intent record = answer(editor, 9, new Intent().setData(media(voice)));
        assertEquals("android.provider.MediaStore.RECORD_SOUND", record.getAction());
        assertAttached(editor, 12, ".aac");
    }

    /** F3: share (62), e-mail (64) and to the gallery (63) from the context menu of menu_share; a drawn page goes through PreviewDialog. */
    @Test
    public void sharePage() throws Exception {
        NoteActivity editor = openEditor();
        // Appending to the editable changes the page text without any key events.
        editor.contentView.getText().append("Shopping list");
        editor.onOptionsItemSelected(new RoboMenuItem(R.id.menu_share));
        // With no drawing on the page, item 62 shares the text straight away as text/plain.
        editor.onContextItemSelected(new RoboMenuItem(62));
        Intent send = shadowOf(editor).getNextStartedActivity();
        assertEquals(Intent.ACTION_SEND, send.getAction());
        assertEquals("text/plain", send.getType());
        assertTrue(send.getStringExtra(Intent.EXTRA_TEXT).endsWith("Shopping list"));
        // Item 64 wraps an ACTION_SEND in a chooser.
        editor.onContextItemSelected(new RoboMenuItem(64));
        Intent chooser = shadowOf(editor).getNextStartedActivity();
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        assertEquals(Intent.ACTION_SEND, ((Intent) chooser.getParcelableExtra(Intent.EXTRA_INTENT)).getAction());

        // Once an image is on the page, item 62 first exports a JPEG and opens PreviewDialog.
        insertFromGallery(editor);
        editor.onContextItemSelected(new RoboMenuItem(62));
        AppTestSupport.waitFor(() -> ShadowDialog.getLatestDialog() instanceof PreviewDialog);
        PreviewDialog preview = (PreviewDialog) ShadowDialog.getLatestDialog();
        // The export file name joins the note id and the page id.
        File jpg = new File(Environment.getExternalStorageDirectory(), "supernotepro_export/"
                + note().noteId + "_" + current() + ".jpg");
        assertTrue(jpg.length() > 0);
        // Checking the lines box hides the lines, and its label says so.
        assertEquals("Hide lines", ((TextView) preview.findViewById(R.id.preview_hide_grid)).getText().toString());
        // Ticking text only disables the lines box, and OK then sends text/plain and closes the
        // preview.
        preview.findViewById(R.id.preview_text_only).performClick();
        assertFalse(preview.findViewById(R.id.preview_hide_grid).isEnabled());
        preview.findViewById(R.id.okBtn).performClick();
        send = shadowOf(editor).getNextStartedActivity();
        assertEquals("text/plain", send.getType());
        assertFalse(preview.isShowing());
        // Without text only, OK sends the exported JPEG as a stream.
        editor.onContextItemSelected(new RoboMenuItem(62));
        AppTestSupport.waitFor(() -> ShadowDialog.getLatestDialog() instanceof PreviewDialog
                && ShadowDialog.getLatestDialog() != preview);
        ShadowDialog.getLatestDialog().findViewById(R.id.okBtn).performClick();
        send = shadowOf(editor).getNextStartedActivity();
        assertEquals("image/jpeg", send.getType());
        assertEquals(Uri.fromFile(jpg), send.getParcelableExtra(Intent.EXTRA_STREAM));

        // Item 63 broadcasts a media-scanner request for the export and toasts its path.
        editor.onContextItemSelected(new RoboMenuItem(63));
        AppTestSupport.idle();
        Intent scan = shadowOf(editor.getApplication()).getBroadcastIntents().get(0);
        assertEquals(Intent.ACTION_MEDIA_SCANNER_SCAN_FILE, scan.getAction());
        assertEquals(Uri.fromFile(jpg), scan.getData());
        assertTrue(ShadowToast.getTextOfLatestToast().endsWith(jpg.getPath()));

        // With the text gone, the image page still shares as text only, with no text.
        editor.contentView.getText().clear();
        editor.onContextItemSelected(new RoboMenuItem(62));
        AppTestSupport.waitFor(() -> ShadowDialog.getLatestDialog() instanceof PreviewDialog
                && ShadowDialog.getLatestDialog().isShowing());
        ShadowDialog.getLatestDialog().findViewById(R.id.preview_text_only).performClick();
        ShadowDialog.getLatestDialog().findViewById(R.id.okBtn).performClick();
        send = shadowOf(editor).getNextStartedActivity();
        assertEquals("text/plain", send.getType());
        // An empty page gives no EXTRA_TEXT at all.
        assertNull(send.getStringExtra(Intent.EXTRA_TEXT));
    }

    /** F4: backup, restore and settings from the editor menu reach the jobs of C8 and G1. */
    @Test
    public void backupRestoreAndSettingsFromTheMenu() {
        NoteActivity editor = openEditor();
        editor.onOptionsItemSelected(new RoboMenuItem(R.id.menu_backup));
        AppTestSupport.idle();
        // The test expects the backup at supernotepro_backup/1.snb on external storage, and the
        // confirm message must name that path.
        File backup = new File(Environment.getExternalStorageDirectory(), "supernotepro_backup/1.snb");
        AlertDialog confirm = ShadowAlertDialog.getLatestAlertDialog();
        assertTrue(shadowOf(confirm).getMessage().toString().contains(backup.getAbsolutePath()));
        confirm.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        // The backup completes on later looper turns, and it is done when the latest alert shows
        // prompt_backup_ok.
        AppTestSupport.waitFor(() -> editor.getString(R.string.prompt_backup_ok).equals(
                String.valueOf(shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage())));
        assertTrue(backup.length() > 0);

        editor.onOptionsItemSelected(new RoboMenuItem(R.id.menu_set));
        AppTestSupport.idle();
        // Opening Settings finishes the editor and starts Settings with BACK set to 1.
        assertTrue(editor.isFinishing());
        Intent settings = shadowOf(editor).peekNextStartedActivity();
        assertEquals(1, settings.getIntExtra("BACK", 0));
        Activity set = AppTestSupport.startNext(editor);
        assertTrue(set instanceof Settings);
        set.onBackPressed();
        // Back from Settings starts a new editor, which the rest of the test uses.
        NoteActivity back = (NoteActivity) AppTestSupport.startNext(set);

        back.onOptionsItemSelected(new RoboMenuItem(R.id.menu_restore));
        AppTestSupport.idle();
        // Answers FileDialog's request 15 with RESULT_PATH set to the backup just written.
        Intent picker = answer(back, 15, new Intent().putExtra("RESULT_PATH", backup.getAbsolutePath()));
        assertEquals(FileDialog.class.getName(), picker.getComponent().getClassName());
        assertEquals("*.snb", picker.getStringExtra("EXTENSION"));
        // The restore also completes on later turns; the test waits until an alert shows
        // prompt_restore_ok.
        AppTestSupport.waitFor(() -> ShadowAlertDialog.getLatestAlertDialog() != null
                && back.getString(R.string.prompt_restore_ok).equals(
                        shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString()));
    }

    /**
     * Calls onPause and then onResume through Instrumentation, so checks made on resume run again;
     * the idle lets posted work finish.
     */
    private static void pauseAndResume(Activity activity) {
        new Instrumentation().callActivityOnPause(activity);
        new Instrumentation().callActivityOnResume(activity);
        AppTestSupport.idle();
    }

    /** F5: the rating prompt shows on resume once a month; "rate it now" opens the market and turns it off. */
    @Test
    public void monthlyRatingPrompt() {
        NoteActivity editor = openEditor();
        Calendar now = Calendar.getInstance();
        // Counts months as year * 12 + month, with Calendar.MONTH starting at 0.
        int month = now.get(Calendar.YEAR) * 12 + now.get(Calendar.MONTH);
        AlertDialog prompt = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals(editor.getString(R.string.rate_supernotepro), shadowOf(prompt).getTitle().toString());
        // Showing the prompt stores this month in rateDay, so another resume in the same month
        // shows no new prompt.
        assertEquals(month, AppSettings.current.rateDay);
        // Neutral closes the prompt without setting rateDay to -1.
        prompt.getButton(AlertDialog.BUTTON_NEUTRAL).performClick();
        AppTestSupport.idle();
        assertFalse(prompt.isShowing());
        pauseAndResume(editor);
        assertEquals(prompt, ShadowAlertDialog.getLatestAlertDialog());

        // Moving rateDay back one month makes the next resume show a new prompt.
        AppSettings.setRateDay(editor, month - 1);
        pauseAndResume(editor);
        AlertDialog next = ShadowAlertDialog.getLatestAlertDialog();
        assertFalse(next == prompt);
        // Positive sets rateDay to -1 and starts the market page. With -1, later resumes show no
        // prompt.
        next.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        AppTestSupport.idle();
        assertEquals(-1, AppSettings.current.rateDay);
        assertEquals(Uri.parse("market://details?id=com.teltario.supernotepro"),
                shadowOf(editor).getNextStartedActivity().getData());
        pauseAndResume(editor);
        assertEquals(next, ShadowAlertDialog.getLatestAlertDialog());
    }

    /** F5: typing in text mode takes the dim wake lock a second later (NoteHandler message 13); pausing releases it. */
    @Test
    public void screenKeptOnWhileEditing() {
        NoteActivity editor = openEditor();
        // Two idle seconds with no typing take no lock.
        ShadowLooper.idleMainLooper(2, TimeUnit.SECONDS);
        assertNull(ShadowPowerManager.getLatestWakeLock());
        press(editor, R.id.group1_img2);
        editor.contentView.getText().append("x");
        // The lock is held one second after an edit in text mode.
        ShadowLooper.idleMainLooper(1, TimeUnit.SECONDS);
        PowerManager.WakeLock lock = ShadowPowerManager.getLatestWakeLock();
        assertTrue(lock.isHeld());
        assertEquals("SuperNote", shadowOf(lock).getTag());
        // After ten idle minutes the lock is no longer held.
        ShadowLooper.idleMainLooper(10, TimeUnit.MINUTES);
        assertFalse(lock.isHeld());
        // A fresh edit takes a new lock a second later.
        editor.contentView.getText().append("y");
        ShadowLooper.idleMainLooper(1, TimeUnit.SECONDS);
        lock = ShadowPowerManager.getLatestWakeLock();
        assertTrue(lock.isHeld());
        // Pausing releases the lock at once.
        new Instrumentation().callActivityOnPause(editor);
        assertFalse(lock.isHeld());
    }
}
