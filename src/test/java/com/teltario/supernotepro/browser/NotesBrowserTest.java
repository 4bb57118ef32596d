/*
 * Robolectric tests for the notes browser (Pages): listing notebooks and their page grid, sorting
 * pages, creating, renaming, duplicating, hiding and deleting notebooks, and opening pages in the
 * editor. The tests reach Pages through the SuperNote cover or AppTestSupport.enterPages and act
 * on notebook rows through contextItem. contextItem long-presses a row and then picks a context
 * item by id: 2 renames, 3 duplicates, 4 hides or unhides, and 5 deletes. The NoteStore singleton
 * and the static AppSettings fields are shared state, and the tests both change them and assert on
 * them. In the page grid, position 0 is always the add tile, so pages start at position 1.
 */
package com.teltario.supernotepro.browser;

import android.app.Dialog;
import android.os.Environment;
import android.view.View;
import android.widget.GridView;
import android.widget.ListView;
import android.widget.Spinner;
import android.widget.TextView;

import com.teltario.supernotepro.AppTestSupport;
import com.teltario.supernotepro.R;
import com.teltario.supernotepro.SuperNote;
import com.teltario.supernotepro.browser.dialog.NewNotebookDialog;
import com.teltario.supernotepro.common.AppSettings;
import com.teltario.supernotepro.common.NotePage;
import com.teltario.supernotepro.common.NoteStore;
import com.teltario.supernotepro.common.PageRecord;
import com.teltario.supernotepro.note.NoteActivity;
import com.teltario.supernotepro.setting.Settings;
import com.teltario.supernotepro.ui.TextInputDialog;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowToast;

import java.io.File;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** Jobs C1-C5: the notes browser (Pages): notebooks, their pages, and the notebook actions. */
@RunWith(RobolectricTestRunner.class)
public class NotesBrowserTest {
    /**
     * Fetched in setUp after the device is prepared; the tests create notebooks and check their
     * fields through this instance directly.
     */
    private NoteStore store;

    @Before
    public void setUp() {
        AppTestSupport.freshDevice();
        AppTestSupport.deviceOfTheNamedMaker();
        store = NoteStore.getInstance();
    }

    /** C1: cover, Enter, then the notebooks list and status line; a tap shows that notebook's page grid. */
    @Test
    public void listsNotebooksAndShowsPagesOfTheSelectedOne() {
        SuperNote cover = AppTestSupport.start(SuperNote.class);
        NotePage alpha = notebook("Alpha", 2);
        cover.findViewById(R.id.cover_enter).performClick();
        Pages pages = (Pages) AppTestSupport.startNext(cover);

        ListView list = pages.findViewById(R.id.nb_listview);
        // Two rows are expected: the new Alpha, and the Tutorial notebook already present on a
        // fresh device.
        assertEquals(2, list.getAdapter().getCount());
        assertEquals("Alpha", text(list.getChildAt(0), R.id.nb_title));
        assertEquals("2 pages", text(list.getChildAt(0), R.id.nb_pages));
        assertEquals("Tutorial", text(list.getChildAt(1), R.id.nb_title));
        assertEquals(pages.getString(R.string.status_not_linked), ((TextView) pages.findViewById(R.id.nb_status)).getText().toString());

        list.getChildAt(1).performClick();
        // Tapping a row stores that row's adapter item, the note id, as the current notebook.
        assertEquals(list.getAdapter().getItem(1), AppSettings.current.currentNoteId);
        GridView grid = pages.findViewById(R.id.pg_gridview);
        assertEquals(2, grid.getAdapter().getCount()); // the add tile and the tutorial's page

        list.getChildAt(0).performClick();
        assertEquals(alpha.noteId, AppSettings.current.currentNoteId);
        // Three cells: the add tile plus Alpha's two pages.
        assertEquals(3, grid.getAdapter().getCount());
        // Position 1 is used because position 0 is the add tile.
        View first = grid.getAdapter().getView(1, null, grid);
        assertEquals("1", text(first, R.id.pg_title));
        assertEquals(alpha.pageList.head.formatModifyTime(), text(first, R.id.pg_date));
        assertNotNull(first.findViewById(R.id.pg_img).getBackground());
    }

    /** C1: Pages started without settings or mounted storage shows the cover and the storage error. */
    @Test
    public void withoutStorageShowsTheCover() {
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_REMOVED);
        Pages pages = AppTestSupport.start(Pages.class);
        assertNotNull(pages.findViewById(R.id.cover_enter));
        assertNull(pages.findViewById(R.id.nb_listview));
        // With storage removed, the browser stays on the cover layout and shows an error dialog
        // instead of the notebook list.
        assertTrue(ShadowDialog.getLatestDialog().isShowing());
    }

    /** Rule: the pg_sort spinner orders the pages by number (0) or newest change first (1). */
    @Test
    public void sortOrderOfThePages() throws Exception {
        SuperNote cover = AppTestSupport.start(SuperNote.class);
        NotePage alpha = notebook("Alpha", 3);
        PageRecord first = alpha.pageList.head;
        PageRecord second = first.next;
        PageRecord third = second.next;
        // The short sleeps make the three modification times distinct. The first page and then the
        // third are touched, while the second keeps its creation time. Newest first is therefore
        // third, first, second.
        Thread.sleep(5);
        alpha.updateTime(first);
        Thread.sleep(5);
        alpha.updateTime(third);
        cover.findViewById(R.id.cover_enter).performClick();
        Pages pages = (Pages) AppTestSupport.startNext(cover);
        ((ListView) pages.findViewById(R.id.nb_listview)).getChildAt(0).performClick();
        GridView grid = pages.findViewById(R.id.pg_gridview);
        assertPageOrder(grid, first, second, third);

        // Rebuilding the options menu makes the shadow hold the sort item whose action view
        // contains the spinner.
        pages.invalidateOptionsMenu();
        Spinner sort = shadowOf(pages).getOptionsMenu().findItem(R.id.menu_sort).getActionView().findViewById(R.id.pg_sort);
        sort.setSelection(1);
        AppTestSupport.idle();
        assertPageOrder(grid, third, first, second);
        sort.setSelection(0);
        AppTestSupport.idle();
        assertPageOrder(grid, first, second, third);
    }

    private static void assertPageOrder(GridView grid, PageRecord... order) {
        for (int i = 0; i < order.length; i++) {
            // The adapter item is offset by one to skip the add tile.
            assertEquals(order[i].pageId, grid.getAdapter().getItem(i + 1));
        }
    }

    /** C2: pg_add opens NewNotebookDialog; OK makes the notebook as chosen and opens the editor on it. */
    @Test
    public void createsANotebookWithTheNewNotebookDialog() {
        Pages pages = AppTestSupport.enterPages();
        // The remaining monthly quota is recorded so that the test can check one page is charged
        // for the new notebook.
        int limit = AppSettings.pageLimit;
        pages.findViewById(R.id.pg_add).performClick();
        Dialog dialog = ShadowDialog.getLatestDialog();
        ((TextView) dialog.findViewById(R.id.nb_name)).setText("Trip");
        dialog.findViewById(R.id.nb_blue_txt).performClick();
        dialog.findViewById(R.id.nb_big_grid).performClick();
        dialog.findViewById(R.id.nb_phone_txt).performClick();
        dialog.findViewById(R.id.okBtn).performClick();

        NotePage trip = store.findNote(AppSettings.current.currentNoteId);
        assertEquals("Trip", trip.text);
        // These values are what the blue, big-grid and phone choices clicked above are expected to
        // store on the notebook.
        assertEquals(-2889234, trip.color);
        assertEquals(60, trip.kind);
        assertEquals(4, trip.mode);
        assertNull(trip.folder);
        assertEquals(limit - 1, AppSettings.pageLimit);
        assertFalse(dialog.isShowing());
        assertEquals(NoteActivity.class.getName(), shadowOf(pages).getNextStartedActivity().getComponent().getClassName());
        // Creating the notebook starts the editor and closes the browser.
        assertTrue(pages.isFinishing());
    }

    /** Rule: an empty name gives "Untitled N"; past the monthly quota a notebook, a page or a copy is refused. */
    @Test
    public void emptyNameAndMonthlyQuota() {
        Pages pages = AppTestSupport.enterPages();
        // The expected default name uses the store's counter plus one.
        int next = store.untitledCounter + 1;
        pages.findViewById(R.id.pg_add).performClick();
        ShadowDialog.getLatestDialog().findViewById(R.id.okBtn).performClick();
        assertEquals("Untitled " + next, store.findNote(AppSettings.current.currentNoteId).text);

        // Pages is entered again because creating the first notebook finished the previous
        // instance.
        pages = AppTestSupport.enterPages();
        // This uses up the whole remaining quota, so every charging action below must be refused.
        AppSettings.consumePageLimit(pages, AppSettings.pageLimit);
        // Dialogs and started intents from the first part are cleared, so the checks below see
        // only what the refused actions produce.
        ShadowDialog.reset();
        while (shadowOf(pages).getNextStartedActivity() != null) {
            // forget the editor started by the first notebook
        }
        int notebooks = store.localRoot.size;
        pages.findViewById(R.id.pg_add).performClick();
        assertEquals(pages.getString(R.string.prompt_usage_limit), ShadowToast.getTextOfLatestToast());
        ShadowToast.reset();
        addTile(pages).performClick();
        assertEquals(pages.getString(R.string.prompt_usage_limit), ShadowToast.getTextOfLatestToast());
        ShadowToast.reset();
        // Item 3 is the duplicate action; past the quota it must toast instead of opening its
        // naming dialog.
        contextItem(pages, 0, 3);
        assertEquals(pages.getString(R.string.prompt_usage_limit), ShadowToast.getTextOfLatestToast());
        for (Dialog shown : ShadowDialog.getShownDialogs()) {
            assertFalse(shown instanceof NewNotebookDialog || shown instanceof TextInputDialog);
        }
        assertEquals(notebooks, store.localRoot.size);
        assertNull(shadowOf(pages).getNextStartedActivity());
    }

    /** C3: rename, duplicate and delete a notebook from its context menu. */
    @Test
    public void renamesDuplicatesAndDeletesANotebook() {
        Pages pages = AppTestSupport.enterPages();
        NotePage tutorial = store.localRoot.head;
        contextItem(pages, 0, 2);
        Dialog rename = ShadowDialog.getLatestDialog();
        ((TextView) rename.findViewById(R.id.text_text)).setText("Guide");
        rename.findViewById(R.id.okBtn).performClick();
        assertEquals("Guide", tutorial.text);
        ListView list = pages.findViewById(R.id.nb_listview);
        // A fresh view is built from the adapter so that the title reflects the renamed data, not
        // a stale row.
        assertEquals("Guide", text(list.getAdapter().getView(0, null, list), R.id.nb_title));

        int limit = AppSettings.pageLimit;
        contextItem(pages, 0, 3);
        Dialog copy = ShadowDialog.getLatestDialog();
        ((TextView) copy.findViewById(R.id.text_text)).setText("Guide copy");
        copy.findViewById(R.id.okBtn).performClick();
        // The duplicate is made asynchronously; the test waits until the list shows two rows.
        AppTestSupport.waitFor(() -> list.getAdapter().getCount() == 2);
        // The copy is expected to be linked directly after the original in the store's notebook
        // list.
        NotePage duplicate = tutorial.nextPage;
        assertEquals("Guide copy", duplicate.text);
        assertEquals(tutorial.pageList.size, duplicate.pageList.size);
        // Duplicating charges the quota once per copied page.
        assertEquals(limit - tutorial.pageList.size, AppSettings.pageLimit);

        contextItem(pages, 0, 5);
        ShadowDialog.getLatestDialog().findViewById(R.id.okBtn).performClick();
        assertNull(store.findNote(tutorial.noteId));
        // Deleting removes the notebook from the store and also removes its directory on disk.
        assertFalse(new File(tutorial.getDir()).exists());
        assertEquals(1, list.getAdapter().getCount());
        assertEquals("Guide copy", text(list.getAdapter().getView(0, null, list), R.id.nb_title));
    }

    /** C4: hide a notebook with the passcode, unhide it after Unlock; without a passcode the prompt leads to Settings. */
    @Test
    public void hidesAndUnhidesANotebookWithThePasscode() {
        Pages pages = AppTestSupport.enterPages();
        // Item 4 with no passcode set opens a prompt whose OK leads to the Settings screen.
        contextItem(pages, 0, 4);
        ShadowDialog.getLatestDialog().findViewById(R.id.okBtn).performClick();
        assertEquals(Settings.class.getName(), shadowOf(pages).getNextStartedActivity().getComponent().getClassName());

        AppSettings.setPasscode("1234");
        pages = AppTestSupport.enterPages();
        NotePage tutorial = store.localRoot.head;
        contextItem(pages, 0, 4);
        Dialog prompt = ShadowDialog.getLatestDialog();
        ((TextView) prompt.findViewById(R.id.text_text)).setText("1234");
        prompt.findViewById(R.id.okBtn).performClick();
        assertTrue(tutorial.locked);
        assertEquals(pages.getString(R.string.prompt_hide), ShadowToast.getTextOfLatestToast());
        // A hidden notebook drops out of the list in the normal (locked) browser.
        assertEquals(0, ((ListView) pages.findViewById(R.id.nb_listview)).getAdapter().getCount());

        // Unlocking through the cover shows hidden notebooks as well.
        pages = unlockPages("1234");
        assertEquals(1, ((ListView) pages.findViewById(R.id.nb_listview)).getAdapter().getCount());
        // The notebook is read again from the store, so the unhide below acts on the object the
        // store now holds.
        tutorial = store.findNote(tutorial.noteId);
        assertTrue(tutorial.locked);
        contextItem(pages, 0, 4);
        prompt = ShadowDialog.getLatestDialog();
        ((TextView) prompt.findViewById(R.id.text_text)).setText("1234");
        prompt.findViewById(R.id.okBtn).performClick();
        assertFalse(tutorial.locked);
        assertFalse(prompt.isShowing());
    }

    /** Rule: a wrong passcode when unhiding is refused and the notebook stays hidden. */
    @Test
    public void wrongPasscodeWhenUnhidingIsRefused() throws Exception {
        AppTestSupport.start(SuperNote.class);
        AppSettings.setPasscode("1234");
        store.localRoot.head.locked = true;
        // The hidden flag is set and saved directly, so that the test starts from a hidden
        // notebook without going through the hide prompt.
        store.saveRoot(null);
        Pages pages = unlockPages("1234");
        NotePage tutorial = store.localRoot.head;
        assertTrue(tutorial.locked);
        contextItem(pages, 0, 4);
        Dialog prompt = ShadowDialog.getLatestDialog();
        ((TextView) prompt.findViewById(R.id.text_text)).setText("4321");
        prompt.findViewById(R.id.okBtn).performClick();
        assertTrue(tutorial.locked);
        // A wrong code leaves the prompt open and puts the error text into the field's hint.
        assertTrue(prompt.isShowing());
        assertEquals(pages.getString(R.string.password_invalid), ((TextView) prompt.findViewById(R.id.text_text)).getHint().toString());
    }

    /** C5: the add tile charges the quota and opens the editor on a new page; a page cell opens that page. */
    @Test
    public void addsAPageAndOpensAPageInTheEditor() {
        Pages pages = AppTestSupport.enterPages();
        int limit = AppSettings.pageLimit;
        addTile(pages).performClick();
        assertEquals(limit - 1, AppSettings.pageLimit);
        // For a new page, lastSyncTime is expected to stay -1; tapping an existing page sets it to
        // that page's id.
        assertEquals(-1L, AppSettings.lastSyncTime);
        assertEquals(NoteActivity.class.getName(), shadowOf(pages).getNextStartedActivity().getComponent().getClassName());

        pages = AppTestSupport.enterPages();
        GridView grid = pages.findViewById(R.id.pg_gridview);
        long pageId = (Long) grid.getAdapter().getItem(1);
        grid.getChildAt(1).performClick();
        Pages browser = pages;
        // Opening an existing page finishes the browser asynchronously, so the test polls before
        // reading the next activity.
        AppTestSupport.waitFor(browser::isFinishing);
        assertEquals(pageId, AppSettings.lastSyncTime);
        NoteActivity editor = (NoteActivity) AppTestSupport.startNext(pages);
        assertFalse(editor.isFinishing());
    }

    /**
     * Enters Pages through the cover's Unlock button with the given passcode; the next started
     * activity is expected to be Pages.
     */
    private Pages unlockPages(String passcode) {
        SuperNote cover = AppTestSupport.start(SuperNote.class);
        cover.findViewById(R.id.cover_unlock).performClick();
        Dialog prompt = ShadowDialog.getLatestDialog();
        ((TextView) prompt.findViewById(R.id.text_text)).setText(passcode);
        prompt.findViewById(R.id.okBtn).performClick();
        return (Pages) AppTestSupport.startNext(cover);
    }

    /** Long-presses the notebook row and picks the context menu item with the given id. */
    private static void contextItem(Pages pages, int row, int itemId) {
        ListView list = pages.findViewById(R.id.nb_listview);
        // Idling first lets the list lay out its children, so getChildAt returns the row to
        // long-press.
        AppTestSupport.idle();
        list.getChildAt(row).performLongClick();
        pages.onContextItemSelected(new RoboMenuItem(itemId));
    }

    private static View addTile(Pages pages) {
        // Child 0 of the grid is the add tile.
        return ((GridView) pages.findViewById(R.id.pg_gridview)).getChildAt(0);
    }

    /** A notebook made as NewNotebookDialog makes it, with pages added as the editor adds them. */
    private NotePage notebook(String name, int pageCount) {
        // The fixed creation arguments are the ones the tests use everywhere; each call to
        // addNewPage appends one page to the notebook's page list.
        NotePage note = store.createNote(name, 35, -1, null, 0);
        for (int i = 0; i < pageCount; i++) {
            note.addNewPage(store);
        }
        return note;
    }

    private static String text(View row, int id) {
        return ((TextView) row.findViewById(id)).getText().toString();
    }
}
