package com.teltario.supernotepro.browser;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.text.SpannableStringBuilder;
import android.view.DragEvent;
import android.view.Menu;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ListView;

import com.teltario.supernotepro.AppTestSupport;
import com.teltario.supernotepro.R;
import com.teltario.supernotepro.common.AppSettings;
import com.teltario.supernotepro.common.NoteLoader;
import com.teltario.supernotepro.common.NotePage;
import com.teltario.supernotepro.common.NoteStore;
import com.teltario.supernotepro.common.PageRecord;
import com.teltario.supernotepro.note.NoteActivity;
import com.teltario.supernotepro.text.DateSpan;
import com.teltario.supernotepro.ui.NoDefaultSpinner;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.lang.reflect.Constructor;
import java.lang.reflect.Field;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** Job C6: the edit modes on the pages of a notebook in Pages. */
@RunWith(RobolectricTestRunner.class)
public class PageEditModesTest {
    // positions of the edit spinner in Pages
    static final int DELETE = 1, COPY = 2, MOVE = 3, CONFLICT = 7;

    @Before
    public void setUp() throws Exception {
        seedData();
    }

    /** C6: select / select all, delete the checked pages, clear conflict marks, drag to reorder. */
    @Test
    @Config(qualifiers = "w480dp-h800dp")
    public void selectDeleteClearMarksAndDrag() throws Exception {
        NotePage a = notebook("A", "p1", "p2", "p3", "p4", "p5");
        a.findPage(a.pageList.head.next.pageId).invalid = true;
        a.saveIndex();
        Pages p = openPages();
        assertEquals(6, p.gridAdapter.getCount());

        pickMode(p, DELETE);
        assertEquals(1, p.editMode);
        p.onOptionsItemSelected(new RoboMenuItem(R.id.menu_select_all));
        assertEquals(5, p.gridAdapter.getCheckedCount());
        p.onOptionsItemSelected(new RoboMenuItem(R.id.menu_select_all));
        assertEquals(0, p.gridAdapter.getCheckedCount());
        tap(p, 5);
        p.onOptionsItemSelected(new RoboMenuItem(R.id.menu_done));
        ShadowDialog.getLatestDialog().findViewById(R.id.okBtn).performClick();
        assertEquals(0, p.editMode);
        assertEquals("p1,p2,p3,p4,", texts("A"));

        pickMode(p, CONFLICT);
        tap(p, 2);
        p.onOptionsItemSelected(new RoboMenuItem(R.id.menu_done));
        assertEquals(0, p.editMode);

        // At 480 wide the grid keeps the cells the drop computes with, and the notebooks still show.
        assertTrue(p.findViewById(R.id.pg_nbbar).getWidth() > 0);
        p.gridAdapter.getView(4, null, p.gridView).performLongClick();
        AppTestSupport.idle();
        drop(p, 2);
        reload();
        assertEquals("p1,p4,p2,p3,", texts("A"));
        assertFalse(noteByName("A").pageList.head.next.next.invalid);

        // turned to landscape, where the fourth column is
        RuntimeEnvironment.setQualifiers("+land");
        p.onConfigurationChanged(p.getResources().getConfiguration());
        AppTestSupport.idle();
        p.gridAdapter.getView(1, null, p.gridView).performLongClick();
        AppTestSupport.idle();
        drop(p, 3);
        reload();
        assertEquals("p4,p1,p2,p3,", texts("A"));

        // the left half of the last page's cell goes before that page, as on every other cell
        p.gridAdapter.getView(1, null, p.gridView).performLongClick();
        AppTestSupport.idle();
        drop(p, 4);
        reload();
        assertEquals("p1,p2,p4,p3,", texts("A"));
    }

    /** C6 rule: a move takes the page out of its notebook, a copy keeps it and uses the quota. */
    @Test
    public void moveVersusCopy() throws Exception {
        notebook("A", "one", "two");
        notebook("B");
        Pages p = openPages();
        int quota = AppSettings.pageLimit;

        pickMode(p, MOVE);
        tap(p, 2);
        p.onOptionsItemSelected(new RoboMenuItem(R.id.menu_done));
        pasteInto(p, 1);   // the list leaves out A itself: row 1 is B
        assertEquals("one,", texts("A"));
        assertEquals("two,", texts("B"));
        assertEquals(quota, AppSettings.pageLimit);
        assertEquals(noteByName("B").noteId, AppSettings.current.currentNoteId);

        pickMode(p, COPY);
        tap(p, 1);
        p.onOptionsItemSelected(new RoboMenuItem(R.id.menu_done));
        pasteInto(p, 1);   // rows: new notebook, A, B
        assertEquals("two,", texts("B"));
        assertEquals("one,two,", texts("A"));
        assertEquals(quota - 1, AppSettings.pageLimit);

        // copy into a new notebook, named in the dialog
        pickMode(p, COPY);
        tap(p, 1);
        p.onOptionsItemSelected(new RoboMenuItem(R.id.menu_done));
        moveToRow(0);
        Dialog name = ShadowDialog.getLatestDialog();
        ((EditText) name.findViewById(R.id.text_text)).setText("C");
        name.findViewById(R.id.okBtn).performClick();
        AppTestSupport.waitFor(() -> noteByName("C") != null && noteByName("C").pageList.size == 1);
        reload();
        assertEquals("one,", texts("C"));
        assertEquals("one,two,", texts("A"));

        // with the quota used up, copy mode is refused
        AppSettings.consumePageLimit(p, AppSettings.pageLimit);
        pickMode(p, COPY);
        assertEquals(0, p.editMode);
        assertEquals(p.getString(R.string.prompt_usage_limit), ShadowToast.getTextOfLatestToast());
    }

    /** C9: All pages, Favorites and Date tags, reached through the action-bar list of views. */
    @Test
    public void otherViewsFromTheActionBar() throws Exception {
        NotePage a = notebook("A", "a1", "a2");
        a.pageList.tail.bookmarked = true;
        a.saveIndex();
        NotePage b = notebook("B");
        PageRecord tagged = b.addNewPage(NoteStore.getInstance());
        long time = System.currentTimeMillis();
        SpannableStringBuilder text = new SpannableStringBuilder("\uFFFCb1");
        text.setSpan(new DateSpan(time, 0), 0, 1, 0);
        b.saveContent(tagged, text);
        tagged.linkedIds = new long[] {time};
        b.saveIndex();
        Pages p = openPages();

        AllPages all = (AllPages) switchView(p, 1);
        pickMode(all, 2);   // move
        assertEquals(3, all.editMode);
        allPagesCell(all, 0, R.id.nb_1).performClick();
        all.onOptionsItemSelected(new RoboMenuItem(R.id.menu_done));
        pasteInto(all, 2);   // rows: new notebook, A, B
        assertEquals("a2,", texts("A"));
        assertEquals("\uFFFCb1,a1,", texts("B"));
        // a row recycled from B (two pages) for A (one page): its emptied second cell selects nothing
        View row = all.adapter.getView(1, null, all.list);
        all.adapter.getView(0, row, all.list);
        pickMode(all, 2);
        row.findViewById(R.id.nb_2).performClick();
        assertEquals(0, all.adapter.getSelectionState());
        all.onOptionsItemSelected(new RoboMenuItem(R.id.menu_done));
        allPagesCell(all, 0, R.id.nb_1).performClick();
        assertOpensEditor(all);

        Favorites fav = (Favorites) switchView(all, 2);
        assertEquals(1, fav.pageAdapter.getCount());
        fav.pageAdapter.getView(0, null, fav.pageGrid).performClick();
        assertOpensEditor(fav);
        pickMode(fav, 0);   // remove from list
        fav.pageAdapter.getView(0, null, fav.pageGrid).performClick();
        fav.onOptionsItemSelected(new RoboMenuItem(R.id.menu_done));
        ShadowDialog.getLatestDialog().findViewById(R.id.okBtn).performClick();
        assertEquals(0, fav.pageAdapter.getCount());
        reload();
        assertFalse(noteByName("A").pageList.head.bookmarked);

        DateTagPages tags = (DateTagPages) switchView(fav, 3);
        assertEquals(1, tags.adapter.getCount());
        tags.adapter.getView(0, null, tags.listView).performClick();
        assertOpensEditor(tags);
    }

    /** C9: the bookmarks list opened from the editor: open, copy, remove from the list. */
    @Test
    public void jumpPagesFromTheEditor() throws Exception {
        NotePage a = notebook("A", "a1", "a2");
        a.pageList.head.bookmarked = true;
        a.saveIndex();
        notebook("B");
        AppSettings.current = null;
        JumpPages jump = AppTestSupport.start(JumpPages.class, new Intent().addFlags(69730304));
        assertEquals(1, jump.adapter.getCount());

        pickMode(jump, 1);   // copy
        assertEquals(2, jump.editMode);
        jump.adapter.getView(0, null, jump.gridView).performClick();
        jump.onOptionsItemSelected(new RoboMenuItem(R.id.menu_done));
        pasteInto(jump, 2);   // rows: new notebook, A, B
        assertEquals("a1,", texts("B"));
        assertEquals("a1,a2,", texts("A"));
        assertEquals(2, jump.adapter.getCount());   // the copy keeps its bookmark

        pickMode(jump, 0);   // remove from list
        jump.adapter.getView(0, null, jump.gridView).performClick();
        jump.onOptionsItemSelected(new RoboMenuItem(R.id.menu_done));
        ShadowDialog.getLatestDialog().findViewById(R.id.okBtn).performClick();
        assertEquals(1, jump.adapter.getCount());
        jump.adapter.getView(0, null, jump.gridView).performClick();
        assertOpensEditor(jump);
    }

    // ---- helpers ----

    static void seedData() throws Exception {
        AppTestSupport.freshDevice();
        AppTestSupport.deviceOfTheNamedMaker();
        new File(AppSettings.dataDir).mkdirs();
        AppSettings.loadSettings(RuntimeEnvironment.getApplication());
        AppSettings.save();
        NoteStore.getInstance().cleanupPreferences(RuntimeEnvironment.getApplication());
    }

    static NotePage notebook(String name, String... texts) throws Exception {
        NoteStore store = NoteStore.getInstance();
        NotePage n = store.createNote(name, 35, -1, null, 0);
        for (String t : texts) {
            PageRecord r = n.addNewPage(store);
            n.saveContent(r, new SpannableStringBuilder(t));
        }
        return n;
    }

    /** The cover, then Enter, as the user starts the browser. */
    static Pages openPages() {
        AppSettings.current = null;
        return AppTestSupport.enterPages();
    }

    static void reload() {
        NoteStore.getInstance().reset();
        NoteStore.getInstance().cleanupPreferences(RuntimeEnvironment.getApplication());
    }

    static NotePage noteByName(String name) {
        NoteStore store = NoteStore.getInstance();
        NotePage n = NoteStore.findByName(store.localRoot, name);
        return n != null ? n : NoteStore.findByName(store.userRoot, name);
    }

    /** The texts of a notebook's pages in page order, each followed by a comma. */
    static String texts(String name) {
        NotePage n = noteByName(name);
        StringBuilder sb = new StringBuilder();
        for (PageRecord r = n.pageList.head; r != null; r = r.next) {
            NoteLoader l = new NoteLoader();
            l.id = r.pageId;
            n.loadSpans(RuntimeEnvironment.getApplication(), l);
            sb.append(l.text).append(',');
        }
        return sb.toString();
    }

    /** Picks a view in the action bar's list; the app starts its activity. */
    private static Activity switchView(Activity from, int position) {
        from.getActionBar().setSelectedNavigationItem(position);
        AppTestSupport.idle();
        return AppTestSupport.startNext(from);
    }

    /** The page item that a cell of an AllPages row holds. */
    private static View allPagesCell(AllPages all, int row, int cell) {
        return ((ViewGroup) all.adapter.getView(row, null, all.list).findViewById(cell)).getChildAt(0);
    }

    private static void assertOpensEditor(Activity a) {
        AppTestSupport.idle();
        AppTestSupport.waitFor(() -> a.isFinishing());
        Intent next = shadowOf(a).getNextStartedActivity();
        assertEquals(NoteActivity.class.getName(), next.getComponent().getClassName());
    }

    static void pickMode(Activity a, int position) {
        Menu menu = shadowOf(a).getOptionsMenu();
        ((NoDefaultSpinner) menu.findItem(R.id.menu_edit).getActionView().findViewById(R.id.note_edit))
                .setSelection(position);
    }

    private static void tap(Pages p, int position) {
        p.gridAdapter.getView(position, null, p.gridView).performClick();
    }

    /** Presses a row of the MoveToDialog on screen. */
    static void moveToRow(int row) {
        ListView list = ShadowDialog.getLatestDialog().findViewById(R.id.mt_list);
        list.getAdapter().getView(row, null, list).performClick();
    }

    /** Presses a notebook row of the MoveToDialog, confirms, and waits for the paste. */
    static void pasteInto(Activity a, int row) {
        moveToRow(row);
        Dialog confirm = ShadowDialog.getLatestDialog();
        confirm.findViewById(R.id.okBtn).performClick();
        Dialog progress = ShadowDialog.getLatestDialog();
        AppTestSupport.waitFor(() -> !progress.isShowing());
    }

    /** The host delivers a drop on a cell's left half as laid out (before it), then the end of the drag. */
    private static void drop(Pages p, int cell) throws Exception {
        View v = p.gridView.getChildAt(cell - p.gridView.getFirstVisiblePosition());
        float x = v.getLeft() + v.getWidth() / 4f, y = v.getTop() + v.getHeight() / 2f;
        p.gridView.dispatchDragEvent(dragEvent(DragEvent.ACTION_DRAG_STARTED, x, y));
        assertTrue(p.gridView.dispatchDragEvent(dragEvent(DragEvent.ACTION_DROP, x, y)));
        p.gridView.dispatchDragEvent(dragEvent(DragEvent.ACTION_DRAG_ENDED, x, y));
    }

    private static DragEvent dragEvent(int action, float x, float y) throws Exception {
        Constructor<DragEvent> c = DragEvent.class.getDeclaredConstructor();
        c.setAccessible(true);
        DragEvent e = c.newInstance();
        set(e, "mAction", action);
        set(e, "mX", x);
        set(e, "mY", y);
        set(e, "mDragResult", true);
        return e;
    }

    private static void set(Object o, String field, Object value) throws Exception {
        Field f = o.getClass().getDeclaredField(field);
        f.setAccessible(true);
        f.set(o, value);
    }
}
