package com.teltario.supernotepro.browser;

import android.app.Dialog;
import android.content.Intent;
import android.graphics.Bitmap;
import android.view.Menu;
import android.view.View;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.Spinner;
import android.widget.TextView;

import com.teltario.supernotepro.AppTestSupport;
import com.teltario.supernotepro.R;
import com.teltario.supernotepro.SuperNote;
import com.teltario.supernotepro.common.AppSettings;
import com.teltario.supernotepro.common.NotePage;
import com.teltario.supernotepro.common.NoteStore;
import com.teltario.supernotepro.common.PageRecord;
import com.teltario.supernotepro.note.NoteActivity;
import com.teltario.supernotepro.setting.Settings;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.io.FileOutputStream;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** Jobs C1-C5: the notes browser (Pages): notebooks, their pages, and the notebook actions. */
@RunWith(RobolectricTestRunner.class)
public class NotesBrowserTest {
    private NoteStore store;

    @Before
    public void setUp() {
        AppTestSupport.freshDevice();
        AppTestSupport.deviceOfTheNamedMaker();
        store = NoteStore.getInstance();
    }

    /** C1: cover, Enter, then the notebooks list; a tap shows that notebook's pages with thumbnails. */
    @Test
    public void listsNotebooksAndShowsPagesOfTheSelectedOne() throws Exception {
        SuperNote cover = AppTestSupport.start(SuperNote.class);
        NotePage alpha = notebook("Alpha", 2);
        cover.findViewById(R.id.cover_enter).performClick();
        Pages pages = (Pages) AppTestSupport.startNext(cover);

        ListView list = pages.findViewById(R.id.nb_listview);
        assertEquals(2, list.getAdapter().getCount());
        assertEquals("Alpha", text(list.getChildAt(0), R.id.nb_title));
        assertEquals("2 pages", text(list.getChildAt(0), R.id.nb_pages));
        assertEquals("Tutorial", text(list.getChildAt(1), R.id.nb_title));
        assertEquals(pages.getString(R.string.status_not_linked), ((TextView) pages.findViewById(R.id.nb_status)).getText().toString());

        list.getChildAt(1).performClick();
        assertEquals(list.getAdapter().getItem(1), AppSettings.current.currentNoteId);
        GridView grid = pages.findViewById(R.id.pg_gridview);
        assertEquals(2, grid.getAdapter().getCount()); // the add tile and the tutorial's page

        list.getChildAt(0).performClick();
        assertEquals(alpha.noteId, AppSettings.current.currentNoteId);
        assertEquals(3, grid.getAdapter().getCount());
        View first = grid.getAdapter().getView(1, null, grid);
        assertEquals("1", text(first, R.id.pg_title));
        assertEquals(alpha.pageList.head.formatModifyTime(), text(first, R.id.pg_date));
        assertNotNull(first.findViewById(R.id.pg_img).getBackground());
    }

    /** Rule: the pg_sort spinner orders the pages by number (0) or newest change first (1). */
    @Test
    public void sortOrderOfThePages() throws Exception {
        Pages pages = enterPages();
        NotePage alpha = notebook("Alpha", 3);
        PageRecord firstPage = alpha.pageList.head;
        Thread.sleep(5);
        alpha.updateTime(firstPage.next);
        Thread.sleep(5);
        alpha.updateTime(firstPage);
        AppSettings.setCurrentNoteId(pages, alpha.noteId);
        pages.loadPages();
        GridView grid = pages.findViewById(R.id.pg_gridview);
        assertEquals(firstPage.pageId, grid.getAdapter().getItem(1));

        pages.invalidateOptionsMenu();
        Menu menu = shadowOf(pages).getOptionsMenu();
        Spinner sort = menu.findItem(R.id.menu_sort).getActionView().findViewById(R.id.pg_sort);
        sort.getOnItemSelectedListener().onItemSelected(sort, null, 1, 1);
        assertEquals(firstPage.pageId, grid.getAdapter().getItem(1));
        assertEquals(firstPage.next.pageId, grid.getAdapter().getItem(2));
        assertEquals(firstPage.next.next.pageId, grid.getAdapter().getItem(3));
        sort.getOnItemSelectedListener().onItemSelected(sort, null, 0, 0);
        assertEquals(firstPage.next.pageId, grid.getAdapter().getItem(2));
    }

    private Pages enterPages() {
        SuperNote cover = AppTestSupport.start(SuperNote.class);
        cover.findViewById(R.id.cover_enter).performClick();
        return (Pages) AppTestSupport.startNext(cover);
    }

    /** A notebook made as NewNotebookDialog makes it, with pages added as the editor adds them. */
    private NotePage notebook(String name, int pageCount) {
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
