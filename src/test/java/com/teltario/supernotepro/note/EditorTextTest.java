/*
 * Drives the note editor (NoteActivity) on a landscape tablet-sized screen under Robolectric,
 * using clicks, key events and touch strokes, and checks its text, spans, modes and saved page
 * files. setUp builds a notebook of two pages. open() points AppSettings.lastSyncTime at the
 * second page and then builds the activity, which is kept in field a for every helper. The input
 * helpers (type, key, stroke) and later() act on the main looper, so delayed handwriting flushes
 * and history records only take effect when a test calls later. loadText reads saved content back
 * through the store's shared scratch NoteLoader, without the editor.
 */
package com.teltario.supernotepro.note;

import android.app.AlertDialog;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Color;
import android.os.Looper;
import android.os.SystemClock;
import android.text.Editable;
import android.text.SpannableStringBuilder;
import android.text.Spanned;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.widget.TextView;

import com.teltario.supernotepro.AppTestSupport;
import com.teltario.supernotepro.R;
import com.teltario.supernotepro.common.AppSettings;
import com.teltario.supernotepro.common.NoteLoader;
import com.teltario.supernotepro.common.NoteLock;
import com.teltario.supernotepro.common.NotePage;
import com.teltario.supernotepro.common.NoteStore;
import com.teltario.supernotepro.common.PageRecord;
import com.teltario.supernotepro.text.AttachmentSpan;
import com.teltario.supernotepro.text.ByteArraySpan;
import com.teltario.supernotepro.text.DateSpan;
import com.teltario.supernotepro.text.HandwritingSpan;
import com.teltario.supernotepro.text.MyForegroundColorSpan;
import com.teltario.supernotepro.text.MyStyleSpan;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.io.FileOutputStream;
import java.time.Duration;
import java.util.Arrays;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

/** Jobs D1-D5: the note editor's text. */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w1280dp-h800dp-land")
public class EditorTextTest {
    private Context ctx;
    private NotePage note;
    private PageRecord page;
    /**
     * Kept so a test can take the activity through pause, stop and destroy; each call to open()
     * replaces it.
     */
    private ActivityController<NoteActivity> controller;
    /**
     * The editor under test, set by open() or, in shortPageOpenedAtATagStaysAtTheTop, built
     * directly with an intent extra.
     */
    private NoteActivity a;

    /** A notebook of two pages; the editor opens the second, as the pages list opens a tapped page. */
    @Before
    public void setUp() {
        AppTestSupport.freshDevice();
        AppTestSupport.deviceOfTheNamedMaker();
        ctx = RuntimeEnvironment.getApplication();
        AppSettings.loadSettings(ctx);
        NoteStore store = NoteStore.getInstance();
        // Runs before createNote, so the notebook is made in a store whose preferences were just
        // cleared.
        store.cleanupPreferences(ctx);
        note = store.createNote("Book", 24, 0, null, 0);
        // The first added page only fills the list; the second, kept in page, is the one the tests
        // edit, which makes the navigation read 2 / 2.
        note.addNewPage(store);
        page = note.addNewPage(store);
        AppSettings.setCurrentNoteId(ctx, note.noteId);
    }

    /** D1: the tapped page opens with its text and "2 / 2"; the toolbar switches the modes. */
    @Test
    public void openPageShowsTextAndToolbarSwitchesModes() throws Exception {
        SpannableStringBuilder stored = new SpannableStringBuilder("Hello page");
        stored.setSpan(new MyForegroundColorSpan(Color.RED), 0, 5, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
        // Content and time are written straight through the notebook before the editor exists, so
        // open() must load them from disk, including the red span over "Hello".
        note.saveContent(page, stored);
        note.updateTime(page);
        open();
        assertEquals("Hello page", text());
        assertEquals(1, a.contentView.getText().getSpans(0, 10, MyForegroundColorSpan.class).length);
        // The page indicator puts three spaces on each side of the slash.
        assertEquals("2   /   2", ((TextView) a.findViewById(R.id.navview)).getText().toString());
        // The editor opens in mode 6. The clicks below step through mode 5 (subMode false), 6
        // (false), 5 (true) and 6 (true), then switch to 3.
        assertEquals(6, a.mode);
        click(R.id.group1_img1);
        assertMode(5, false);
        assertEquals(View.VISIBLE, a.spaceButton.getVisibility());
        click(R.id.group2_img0);
        assertMode(6, false);
        click(R.id.group1_img2);
        assertMode(5, true);
        click(R.id.group4_img0);
        assertMode(6, true);
        click(R.id.group1_img3);
        assertEquals(3, a.mode);
        // In mode 3 one drag across the content must add exactly one entry to the paint view's
        // page list.
        stroke(300, 300, 500, 360);
        assertEquals(1, a.contentView.paintView.pageList.count);
        click(R.id.scribble_select);
        assertEquals(1, a.mode);
        click(R.id.tp_done);
        // The return to mode 3 after tp_done arrives through the looper, so the test waits for it
        // instead of checking at once.
        AppTestSupport.waitFor(() -> a.mode == 3);
        click(R.id.group3_img0);
        AppTestSupport.waitFor(() -> a.mode == 6);
    }

    /** D2: typing takes the chosen colour and weight as spans; Tab and Ctrl+A work. */
    @Test
    public void typingAddsColourAndBoldSpansAndShortcuts() {
        open();
        click(R.id.group1_img2);
        // The colour item is found by its tag inside scroll_view4. The assertions below expect it
        // to give typed text pageColors[1] and one MyStyleSpan.
        View item = a.findViewById(R.id.scroll_view4).findViewWithTag("group4_img4");
        item.performClick();
        type(KeyEvent.KEYCODE_H, KeyEvent.KEYCODE_I, KeyEvent.KEYCODE_TAB);
        assertEquals("hi\t", text());
        Editable t = a.contentView.getText();
        MyForegroundColorSpan[] colours = t.getSpans(0, 2, MyForegroundColorSpan.class);
        assertEquals(1, colours.length);
        assertEquals(AppSettings.pageColors[1], colours[0].getForegroundColor());
        assertEquals(1, t.getSpans(0, 2, MyStyleSpan.class).length);
        key(KeyEvent.KEYCODE_A, KeyEvent.META_CTRL_ON);
        // Ctrl+A selects the whole text, 0 to 3 for "hi\t".
        assertEquals(0, a.contentView.getSelectionStart());
        assertEquals(3, a.contentView.getSelectionEnd());
    }

    /** D2: text past 21000 characters offers a split; Yes moves the rest onto a new page. */
    @Test
    public void overLongTextSplitsOntoNewPage() {
        open();
        click(R.id.group1_img2);
        // 24000 characters in all: 21000 a's fill the limit and 3000 b's overflow it.
        clipboard(repeat('a', 21000) + repeat('b', 3000));
        click(R.id.note_s_paste);
        AlertDialog prompt = ShadowAlertDialog.getLatestAlertDialog();
        prompt.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // The split finishes on later looper turns. The test waits until the notebook has three
        // pages and the editor shows the new page, which starts with b.
        AppTestSupport.waitFor(() -> book().pageList.size == 3 && text().startsWith("b"));
        assertEquals(repeat('b', 3000), text());
        assertEquals("3   /   3", ((TextView) a.findViewById(R.id.navview)).getText().toString());
        // The original page keeps exactly the first 21000 characters on disk.
        assertEquals(21000, loadText(page).length());
    }

    /** D3: a finger stroke in handwriting mode becomes a span; Space, Enter, Delete and the timestamp. */
    @Test
    public void handwritingButtonsAndTimestamp() {
        open();
        click(R.id.group1_img1);
        stroke(400, 200, 460, 260);
        // A finished stroke is not inserted at once; until the delayed flush runs, the text stays
        // empty.
        assertEquals("", text());
        // After 500 ms the flush inserts one object-replacement character that carries a
        // HandwritingSpan.
        later(500);
        assertEquals("\ufffc", text());
        HandwritingSpan[] glyph = a.contentView.getText().getSpans(0, 1, HandwritingSpan.class);
        assertEquals(1, glyph.length);
        click(R.id.note_s_space);
        click(R.id.note_s_enter);
        assertEquals("\ufffc \n", text());
        // The glyph's span still ends at 1, so the space and newline typed after it were not drawn
        // into it.
        assertEquals(1, a.contentView.getText().getSpanEnd(glyph[0]));
        View del = a.findViewById(R.id.note_s_del);
        long t = SystemClock.uptimeMillis();
        // Delete is driven by a raw touch down and up 50 ms apart rather than a click. It removes
        // one character, the trailing newline.
        del.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, 5, 5, 0));
        del.dispatchTouchEvent(MotionEvent.obtain(t, t + 50, MotionEvent.ACTION_UP, 5, 5, 0));
        assertEquals("\ufffc ", text());
        click(R.id.add_timestamp);
        // The timestamp adds one character at index 2, and that character carries a DateSpan.
        assertEquals(3, text().length());
        assertEquals(1, a.contentView.getText().getSpans(2, 3, DateSpan.class).length);
    }

    /** D4: undo and redo; cut, copy and paste keep the spans and bring the attachment file along. */
    @Test
    public void undoRedoCutCopyPasteWithSpansAndAttachments() throws Exception {
        // Creates an empty 1.aac in the page's attach directory, so the AttachmentSpan below names
        // a real file that cut, copy and paste must carry along.
        File attach = new File(note.getDir() + page.pageId + "/attach/1.aac");
        attach.getParentFile().mkdirs();
        new FileOutputStream(attach).close();
        SpannableStringBuilder stored = new SpannableStringBuilder("xy\ufffc");
        stored.setSpan(new MyForegroundColorSpan(Color.RED), 0, 2, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
        stored.setSpan(new AttachmentSpan("1.aac"), 2, 3, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
        note.saveContent(page, stored);
        note.updateTime(page);
        open();
        click(R.id.group1_img2);
        type(KeyEvent.KEYCODE_Q);
        // The 600 ms let the history record the typed q, so the undo that follows removes exactly
        // that letter.
        later(600);
        click(R.id.note_s_undo);
        assertEquals("xy\ufffc", text());
        click(R.id.note_s_redo);
        assertEquals("qxy\ufffc", text());
        key(KeyEvent.KEYCODE_A, KeyEvent.META_CTRL_ON);
        key(KeyEvent.KEYCODE_X, KeyEvent.META_CTRL_ON);
        // Cut clears the text on a later looper turn, so the test waits for empty text.
        AppTestSupport.waitFor(() -> text().isEmpty());
        click(R.id.note_s_paste);
        assertEquals("qxy\ufffc", text());
        // After the leading q, the red span covers offsets 1 to 3 and the attachment sits at
        // offset 3.
        assertSpans(a.contentView.getText());
        key(KeyEvent.KEYCODE_A, KeyEvent.META_CTRL_ON);
        key(KeyEvent.KEYCODE_C, KeyEvent.META_CTRL_ON);
        // The copy is confirmed by the copy-hint toast, which the test waits for before changing
        // page.
        AppTestSupport.waitFor(() -> ctx.getString(R.string.prompt_copyHint).equals(ShadowToast.getTextOfLatestToast()));
        // navRight goes back one page, here from the second page to the first.
        click(R.id.navRight);
        assertEquals("1   /   2", ((TextView) a.findViewById(R.id.navview)).getText().toString());
        assertEquals("", text());
        click(R.id.note_s_paste);
        assertEquals("qxy\ufffc", text());
        assertSpans(a.contentView.getText());
        // Pasting onto the first page must have copied 1.aac into that page's own attach
        // directory; pageList.head is the first page.
        assertTrue(new File(note.getDir() + book().pageList.head.pageId + "/attach/1.aac").exists());
    }

    private static void assertSpans(Spanned t) {
        assertEquals(1, t.getSpans(1, 3, MyForegroundColorSpan.class).length);
        AttachmentSpan[] files = t.getSpans(3, 4, AttachmentSpan.class);
        assertEquals("1.aac", files[0].fileName);
    }

    /** D5: leaving writes 00, 05 and 01; the page reopens with the same text, spans and strokes. */
    @Test
    public void leavingSavesAndPageReopensTheSame() throws Exception {
        open();
        click(R.id.group1_img2);
        // A second colour item picked by tag. The reopened page must still show a colour span and
        // a style span over the typed "ok".
        a.findViewById(R.id.scroll_view4).findViewWithTag("group4_img6").performClick();
        type(KeyEvent.KEYCODE_O, KeyEvent.KEYCODE_K);
        click(R.id.add_timestamp);
        later(600);
        clickUnlessFrozen(R.id.group4_img0);
        click(R.id.group1_img3);
        stroke(300, 300, 500, 360);
        click(R.id.group3_img0);
        AppTestSupport.waitFor(() -> a.mode == 6);
        // Copies the text and its spans now, because the activity is destroyed before the
        // comparison.
        CharSequence before = new SpannableStringBuilder(a.contentView.getText());
        // Taking the activity down is what writes the page files checked below.
        controller.pause().stop().destroy();
        File dir = new File(note.getDir() + page.pageId);
        // Each of the three files must be non-empty; File.length returns 0 for a missing file, so
        // a missing file also fails.
        for (String f : new String[] {"00", "05", "01"}) {
            assertTrue(f, new File(dir, f).length() > 0);
        }
        // Resetting the store and clearing AppSettings.current makes the reopen read everything
        // back from disk instead of from memory.
        NoteStore.getInstance().reset();
        AppSettings.current = null;
        open();
        assertEquals(before.toString(), text());
        Editable t = a.contentView.getText();
        assertEquals(1, t.getSpans(0, 2, MyForegroundColorSpan.class).length);
        assertEquals(1, t.getSpans(0, 2, MyStyleSpan.class).length);
        assertEquals(1, t.getSpans(2, 3, DateSpan.class).length);
        assertEquals(1, a.contentView.paintView.pageList.count);
    }

    /** Rule: every span kind the editor keeps round-trips through the page's 00 file. */
    @Test
    public void spanRecordsRoundTripThrough00() throws Exception {
        // The four object-replacement characters at offsets 2 to 5 each carry one kind of non-text
        // span.
        SpannableStringBuilder t = new SpannableStringBuilder("ab\ufffc\ufffc\ufffc\ufffc");
        t.setSpan(new MyForegroundColorSpan(Color.BLUE), 0, 2, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
        t.setSpan(new MyStyleSpan(1), 1, 2, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
        // Six shorts, with 6 given as the count. Only data and offsetY are checked after reload.
        t.setSpan(new HandwritingSpan(new short[] {10, 10, 20, 25, 30, 15}, 6, Color.GREEN,
                (short) 2, (short) 3, (byte) 1, (byte) 2), 2, 3, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
        byte[] blob = {7, 8, 9};
        // Wraps all three bytes of blob. The reloaded span is read through its own offset, so the
        // check holds wherever the loaded data starts in its array.
        t.setSpan(new ByteArraySpan(blob, 0, 3), 3, 4, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
        t.setSpan(new AttachmentSpan("9.mp4"), 4, 5, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
        t.setSpan(new DateSpan(123456789L, 0), 5, 6, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
        note.saveContent(page, t);
        // Reads the saved file back through the store's loader; no editor is involved.
        SpannableStringBuilder back = loadText(page);
        assertEquals(t.toString(), back.toString());
        MyForegroundColorSpan colour = back.getSpans(0, 6, MyForegroundColorSpan.class)[0];
        assertEquals(Color.BLUE, colour.getForegroundColor());
        assertEquals(2, back.getSpanEnd(colour));
        MyStyleSpan bold = back.getSpans(0, 6, MyStyleSpan.class)[0];
        assertEquals(1, bold.getStyle());
        assertEquals(1, back.getSpanStart(bold));
        HandwritingSpan hw = back.getSpans(2, 3, HandwritingSpan.class)[0];
        assertArrayEquals(new short[] {10, 10, 20, 25, 30, 15}, hw.data);
        assertEquals(3, hw.offsetY);
        ByteArraySpan bytes = back.getSpans(3, 4, ByteArraySpan.class)[0];
        assertEquals(3, bytes.length);
        assertEquals(9, bytes.data[bytes.offset + 2]);
        assertEquals("9.mp4", back.getSpans(4, 5, AttachmentSpan.class)[0].fileName);
        assertEquals(123456789L, back.getSpans(5, 6, DateSpan.class)[0].time);
    }

    /** Rule: 21000 characters is the limit; blanks past it after the cursor are dropped, No trims the rest. */
    @Test
    public void contentLimitIs21000Characters() {
        open();
        // Remembers the dialog already showing after open, so the test can check later that the
        // paste raised no new one.
        AlertDialog rate = ShadowAlertDialog.getLatestAlertDialog();
        click(R.id.group1_img2);
        // Two spaces, then two left arrows: the cursor goes back to 0 with both blanks after it.
        type(KeyEvent.KEYCODE_SPACE, KeyEvent.KEYCODE_SPACE, KeyEvent.KEYCODE_DPAD_LEFT, KeyEvent.KEYCODE_DPAD_LEFT);
        assertEquals(0, a.contentView.getSelectionEnd());
        clipboard(repeat('a', 21000));
        click(R.id.note_s_paste);
        // Pasting 21000 a's at offset 0 would make 21002 characters. The two blanks past the
        // limit, after the cursor, are dropped, leaving exactly 21000 and no prompt.
        assertEquals(21000, text().length());
        assertSame(rate, ShadowAlertDialog.getLatestAlertDialog());
        // One more character goes over the limit and raises the split prompt.
        type(KeyEvent.KEYCODE_B);
        AlertDialog prompt = ShadowAlertDialog.getLatestAlertDialog();
        // No declines the split: the text stays at 21000, the limit toast shows and no page is
        // added.
        prompt.getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
        AppTestSupport.idle();
        assertEquals(21000, text().length());
        assertEquals(ctx.getString(R.string.note_content_limit), ShadowToast.getTextOfLatestToast());
        assertEquals(2, book().pageList.size);
    }

    /** Rule: a page shorter than the screen, opened at a date tag inside its text, stays at the top. */
    @Test
    public void shortPageOpenedAtATagStaysAtTheTop() throws Exception {
        note.saveContent(page, new SpannableStringBuilder("Hello page"));
        // The editor is built directly with SELECTION 6, an offset inside "Hello page", instead of
        // through open().
        AppSettings.lastSyncTime = page.pageId;
        a = Robolectric.buildActivity(NoteActivity.class, new Intent().putExtra("SELECTION", 6)).setup().get();
        // Fires the pre-draw listeners by hand, so whatever the editor does with the selection
        // before drawing runs now.
        a.contentView.getViewTreeObserver().dispatchOnPreDraw();
        assertEquals(0, a.lastSelection);
        assertEquals(0, a.contentView.getScrollY());
    }

    /** Rule: the text history keeps 6 snapshots, so 5 undos at most. */
    @Test
    public void undoGoesBackFiveSteps() {
        open();
        click(R.id.group1_img2);
        // Types a to g, seven letters, each followed by 600 ms so that each one becomes its own
        // history snapshot.
        for (int k = KeyEvent.KEYCODE_A; k <= KeyEvent.KEYCODE_G; k++) {
            type(k);
            later(600);
        }
        for (int i = 0; i < 5; i++) {
            assertTrue(a.findViewById(R.id.note_s_undo).isEnabled());
            click(R.id.note_s_undo);
        }
        // Five undos step "abcdefg" back to "ab". Older states are not kept, so undo is then
        // disabled.
        assertEquals("ab", text());
        assertFalse(a.findViewById(R.id.note_s_undo).isEnabled());
    }

    /**
     * Looks up the notebook the store has cached under the page's id. Returns null when nothing is
     * cached there, for example after reset().
     */
    private NotePage book() {
        return (NotePage) NoteStore.getInstance().cache.get(page.pageId);
    }

    /**
     * Sets the shared scratch loader's id and clears its text first, so a stale result cannot
     * pass. It loads through the cached notebook, or through the test's own note when none is
     * cached, and fails if loading returns false.
     */
    private SpannableStringBuilder loadText(PageRecord p) {
        NoteLoader loader = NoteStore.getInstance().scratch;
        loader.id = p.pageId;
        loader.text = null;
        assertTrue(book() == null ? note.loadSpans(ctx, loader) : book().loadSpans(ctx, loader));
        return loader.text;
    }

    /**
     * Points lastSyncTime at the edited page before building, which the tests rely on for the
     * editor to show it; the idle lets posted setup work finish before the activity is read.
     */
    private void open() {
        AppSettings.lastSyncTime = page.pageId;
        controller = Robolectric.buildActivity(NoteActivity.class, new Intent().addFlags(69730304)).setup();
        AppTestSupport.idle();
        a = controller.get();
        assertFalse(a.isFinishing());
    }

    /** Lets the editor's delayed messages (handwriting flush, history record) come due. */
    private static void later(long ms) {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ms));
    }

    private String text() {
        return a.contentView.getText().toString();
    }

    private void click(int id) {
        a.findViewById(id).performClick();
    }

    private void assertMode(int mode, boolean subMode) {
        assertEquals(mode, a.mode);
        assertEquals(subMode, a.subMode);
    }

    /** Clicks; should updateUndoRedoButtons wait in NoteLock.lockExclusive, a helper frees it and the test fails. */
    private void clickUnlessFrozen(int id) throws InterruptedException {
        // The click runs on this thread. If it waits inside lockExclusive called from
        // updateUndoRedoButtons, the guard sees this thread in WAITING with both method names on
        // its stack. It polls every 10 ms.
        Thread main = Thread.currentThread();
        boolean[] frozen = {false};
        Thread guard = new Thread(() -> {
            try {
                while (!(main.getState() == Thread.State.WAITING && Arrays.stream(main.getStackTrace())
                        .anyMatch(e -> e.getMethodName().equals("updateUndoRedoButtons"))
                        && Arrays.stream(main.getStackTrace()).anyMatch(e -> e.getMethodName().equals("lockExclusive")))) {
                    Thread.sleep(10);
                }
                // Records the freeze before freeing the lock, so the assertion after the click
                // reports it.
                frozen[0] = true;
                NoteLock.forceUnlockUI();
            } catch (InterruptedException done) {
            }
        });
        guard.start();
        click(id);
        // When the click returns normally, the interrupt ends the loop through sleep's
        // InterruptedException. join then makes frozen[0] visible here.
        guard.interrupt();
        guard.join();
        assertFalse("the UI froze in NoteLock.lockExclusive", frozen[0]);
    }

    private void clipboard(String s) {
        ((ClipboardManager) ctx.getSystemService(Context.CLIPBOARD_SERVICE)).setText(s);
    }

    private static String repeat(char c, int n) {
        return String.valueOf(c).repeat(n);
    }

    /**
     * Each key is sent with no meta state.
     */
    private void type(int... keys) {
        for (int k : keys) {
            key(k, 0);
        }
    }

    private void key(int code, int meta) {
        long t = SystemClock.uptimeMillis();
        // Down and up share one timestamp and go straight to the content view.
        a.contentView.dispatchKeyEvent(new KeyEvent(t, t, KeyEvent.ACTION_DOWN, code, 0, meta));
        a.contentView.dispatchKeyEvent(new KeyEvent(t, t, KeyEvent.ACTION_UP, code, 0, meta));
    }

    /**
     * Sends a down, five evenly spaced moves 10 ms apart, and an up at 60 ms. From (300,300) to
     * (500,360) the moves land on (340,312), (380,324), (420,336), (460,348) and (500,360).
     */
    private void stroke(float x0, float y0, float x1, float y1) {
        long t = SystemClock.uptimeMillis();
        View v = a.contentView;
        v.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, x0, y0, 0));
        for (int i = 1; i <= 5; i++) {
            v.dispatchTouchEvent(MotionEvent.obtain(t, t + i * 10, MotionEvent.ACTION_MOVE,
                    x0 + (x1 - x0) * i / 5, y0 + (y1 - y0) * i / 5, 0));
        }
        v.dispatchTouchEvent(MotionEvent.obtain(t, t + 60, MotionEvent.ACTION_UP, x1, y1, 0));
    }
}
