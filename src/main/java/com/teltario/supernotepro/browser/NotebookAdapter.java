/*
 * Backs the all-pages list. Each row is an IdSnapshot of one notebook holding up to six page ids,
 * and a flat boolean array tracks which page cells are checked, indexed as row*6+column. getView
 * and bindPageCell draw the rows and attach listeners that flip those flags or open a page, and
 * the bulk methods read the same flags to collect, delete or unmark pages through NoteStore.
 * Methods that reach NoteStore do so between NoteLock.lockUI and unlockUI. AppSettings.isLandscape
 * decides whether all six columns count or only the first four.
 */
package com.teltario.supernotepro.browser;

import android.content.Context;
import android.net.Uri;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.teltario.supernotepro.R;
import com.teltario.supernotepro.browser.dialog.MoveTarget;
import com.teltario.supernotepro.common.AppSettings;
import com.teltario.supernotepro.common.IdSnapshot;
import com.teltario.supernotepro.common.NoteLock;
import com.teltario.supernotepro.common.NotePage;
import com.teltario.supernotepro.common.NoteStore;
import com.teltario.supernotepro.common.PageRecord;
import com.teltario.supernotepro.sync.SyncState;

final class NotebookAdapter extends ArrayAdapter {
    final AllPages pages;
    /**
     * The same array is handed to ArrayAdapter: it is read by index here and through getItem in
     * getView, and its length fixes the size of selected.
     */
    private final IdSnapshot[] notebooks;
    private LayoutInflater inflater;
    // six page cells per row; only the first four are used when not in landscape
    final boolean[] selected;

    public NotebookAdapter(AllPages activity, Context context, IdSnapshot[] notebooks) {
        super(context, R.layout.notebooks_ap_item, notebooks);
        this.notebooks = notebooks;
        pages = activity;
        inflater = (LayoutInflater) activity.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        // Row r, column c maps to index r*6+c in either orientation; for example, row 3, column 2
        // is index 20.
        selected = new boolean[notebooks.length * 6];
    }

    /**
     * Collects the checked, non-empty cells as MoveTargets in row-then-column order. A first pass
     * under the UI lock counts them and remembers the id of the last notebook seen; a second pass
     * fills an array of that size. If that id is 0 the result is emptied; otherwise the id becomes
     * the current note id. Example: in portrait with indices 1 and 8 checked and both holding
     * pages, the result is (row 0, column 1) and (row 1, column 2), and row 1's notebook id is
     * stored.
     */
    MoveTarget[] getSelectedPages() {
        // Landscape: all six columns of each row are eligible.
        if (AppSettings.isLandscape) {
            int count = notebooks.length * 6;
            long id = 0;
            int scount = 0;
            NoteLock.lockUI();
            try {
                for (int i = 0; i < count; i++) {
                    if ((i % 6) >= 6
                            || !selected[i]
                            || notebooks[i / 6].values[i % 6] == 0)
                        continue;
                    scount++;
                    id = notebooks[i / 6].id;
                }
            } finally {
                NoteLock.unlockUI();
            }
            MoveTarget[] targets = new MoveTarget[scount];
            int n = 0;
            for (int i = 0; i < count; i++) {
                if ((i % 6) >= 6
                        || !selected[i]
                        || notebooks[i / 6].values[i % 6] == 0)
                    continue;
                targets[n++] = new MoveTarget(notebooks[i / 6], i % 6);
            }
            if (id == 0) {
                targets = new MoveTarget[0];
            } else
                AppSettings.setCurrentNoteId(pages, id);
            return targets;
        }
        // Portrait: the same two passes, but only columns 0 to 3 qualify, so a checked flag in
        // column 4 or 5 is ignored.
        int count = notebooks.length * 6;
        long id = 0;
        int scount = 0;
        NoteLock.lockUI();
        try {
            for (int i = 0; i < count; i++) {
                if ((i % 6) >= 4
                        || !selected[i]
                        || notebooks[i / 6].values[i % 6] == 0)
                    continue;
                scount++;
                id = notebooks[i / 6].id;
            }
        } finally {
            NoteLock.unlockUI();
        }
        MoveTarget[] targets = new MoveTarget[scount];
        int n = 0;
        for (int i = 0; i < count; i++) {
            if ((i % 6) >= 4
                    || !selected[i]
                    || notebooks[i / 6].values[i % 6] == 0)
                continue;
            targets[n++] = new MoveTarget(notebooks[i / 6], i % 6);
        }
        if (id == 0) {
            targets = new MoveTarget[0];
        } else
            AppSettings.setCurrentNoteId(pages, id);
        return targets;
    }

    /**
     * Deletes each checked, eligible, non-empty cell whose note and page can still be found, then
     * renumbers and saves the index of each affected note, all under the UI lock.
     * IdSnapshot.selected serves as a per-row marker between the two phases and is reset in the
     * second. The adapter's own checked flags are left unchanged.
     */
    public void deleteSelected() {
        NoteLock.lockUI();
        try {
            int count = notebooks.length * 6;
            boolean dirty = false;
            if (AppSettings.isLandscape) {
                for (int i = 0; i < count; i++) {
                    if ((i % 6) >= 6
                            || !selected[i]) {
                        continue;
                    }
                    IdSnapshot nb = notebooks[i / 6];
                    long pid = nb.values[i % 6];
                    if (pid == 0)
                        continue;
                    NoteStore store = NoteStore.getInstance();
                    NotePage page = store.findNote(nb.id);
                    // A note or page that can no longer be found is skipped, and the loop moves
                    // on.
                    if (page == null)
                        continue;
                    PageRecord pr = page.findPage(pid);
                    if (pr == null)
                        continue;
                    // Removal takes these steps: the note drops the page, the record leaves
                    // pageList and the page id is evicted from the store cache. For a note with a
                    // folder, the record is also appended to attachments with accessTime set to
                    // now.
                    page.deletePage(pid);
                    page.pageList.remove(pr);
                    store.cache.remove(Long.valueOf(pr.pageId));
                    if (page.folder != null) {
                        page.attachments.append(pr);
                        pr.accessTime = System.currentTimeMillis();
                    }
                    // Marks the row so that phase two renumbers and saves its note.
                    notebooks[i / 6].selected = true;
                    dirty = true;
                }
            } else {
                // Portrait loop: the same steps, limited to columns 0 to 3.
                for (int i = 0; i < count; i++) {
                    if ((i % 6) >= 4
                            || !selected[i]) {
                        continue;
                    }
                    IdSnapshot nb = notebooks[i / 6];
                    long pid = nb.values[i % 6];
                    if (pid == 0)
                        continue;
                    NoteStore store = NoteStore.getInstance();
                    NotePage page = store.findNote(nb.id);
                    if (page == null)
                        continue;
                    PageRecord pr = page.findPage(pid);
                    if (pr == null)
                        continue;
                    page.deletePage(pid);
                    page.pageList.remove(pr);
                    store.cache.remove(Long.valueOf(pr.pageId));
                    if (page.folder != null) {
                        page.attachments.append(pr);
                        pr.accessTime = System.currentTimeMillis();
                    }
                    notebooks[i / 6].selected = true;
                    dirty = true;
                }
            }
            // Phase two walks the rows in order. A row whose id equals the one handled just before
            // is only unmarked, so consecutive rows of one notebook are renumbered and saved once.
            // Example: marked rows with ids 7, 7, 9 produce saves for 7 and 9.
            if (dirty) {
                long nid = 0;
                for (int i = 0; i < notebooks.length; i++) {
                    if (!notebooks[i].selected)
                        continue;
                    notebooks[i].selected = false;
                    if (notebooks[i].id == nid)
                        continue;
                    nid = notebooks[i].id;
                    NotePage note = NoteStore.getInstance().findNote(nid);
                    if (note == null)
                        continue;
                    note.renumberPages();
                    // A failed save is logged and the loop goes on to the next note; the deletions
                    // already made stay in memory.
                    try {
                        note.saveIndex();
                    } catch (Exception ex) {
                        Log.e("NotebookAdapter", "saveIndex failed for note " + nid, ex);
                    }
                }
            }
        } finally {
            NoteLock.unlockUI();
        }
    }

    /**
     * Clears the invalid flag on each checked, eligible, non-empty cell whose page record has it
     * set, then saves the index of each affected note under the UI lock. A row is marked only when
     * a flag actually flipped, so a selection of pages that are already clear writes nothing.
     */
    public void clearNewMarks() {
        NoteLock.lockUI();
        try {
            int count = notebooks.length * 6;
            boolean dirty = false;
            if (AppSettings.isLandscape) {
                for (int i = 0; i < count; i++) {
                    if ((i % 6) >= 6
                            || !selected[i]) {
                        continue;
                    }
                    IdSnapshot nb = notebooks[i / 6];
                    long pid = nb.values[i % 6];
                    if (pid == 0)
                        continue;
                    NoteStore store = NoteStore.getInstance();
                    NotePage page = store.findNote(nb.id);
                    if (page == null)
                        continue;
                    PageRecord pr = page.findPage(pid);
                    if (pr != null && pr.invalid) {
                        pr.invalid = false;
                        notebooks[i / 6].selected = true;
                        dirty = true;
                    }
                }
            } else {
                for (int i = 0; i < count; i++) {
                    if ((i % 6) >= 4
                            || !selected[i]) {
                        continue;
                    }
                    IdSnapshot nb = notebooks[i / 6];
                    long pid = nb.values[i % 6];
                    if (pid == 0)
                        continue;
                    NoteStore store = NoteStore.getInstance();
                    NotePage page = store.findNote(nb.id);
                    if (page == null)
                        continue;
                    PageRecord pr = page.findPage(pid);
                    if (pr != null && pr.invalid) {
                        pr.invalid = false;
                        notebooks[i / 6].selected = true;
                        dirty = true;
                    }
                }
            }
            if (dirty) {
                // Only the folder of the last folder-backed note processed is kept, so saveRoot
                // runs at most once after the loop.
                String rootPath = null;
                long nid = 0;
                for (int i = 0; i < notebooks.length; i++) {
                    if (!notebooks[i].selected)
                        continue;
                    notebooks[i].selected = false;
                    if (notebooks[i].id == nid)
                        continue;
                    nid = notebooks[i].id;
                    NotePage note = NoteStore.getInstance().findNote(nid);
                    if (note == null)
                        continue;
                    // A note with a folder also gets its modifiedTime set to now before its index
                    // is written.
                    if (note.folder != null) {
                        note.modifiedTime = System.currentTimeMillis();
                        rootPath = note.folder;
                    }
                    try {
                        note.saveIndex();
                    } catch (Exception ex) {
                        Log.e("NotebookAdapter", "saveIndex failed for note " + nid, ex);
                    }

                }
                // saveRoot runs only if some processed note had a folder; a failure is logged, not
                // thrown.
                if (rootPath != null) {
                    try {
                        NoteStore.getInstance().saveRoot(rootPath);
                    } catch (Exception ex) {
                        Log.e("NotebookAdapter", "saveRoot failed", ex);
                    }
                }
            }
        } finally {
            NoteLock.unlockUI();
        }
    }

    /**
     * Returns 0 when no eligible non-empty cell is checked, 2 when all of them are, and 1
     * otherwise. The first checked cell only clears nosel; unchecked cells, whether before or
     * after it, clear has. Example: one checked cell followed by one unchecked cell leaves both
     * flags false, giving 1; with no non-empty cells the result is 0.
     */
    public int getSelectionState() {
        int count = notebooks.length * 6;
        boolean has = true;
        boolean nosel = true;
        int result = 0;
        if (AppSettings.isLandscape) {
            for (int i = 0; i < count; i++) {
                if ((i % 6) >= 6
                        || notebooks[i / 6].values[i % 6] == 0)
                    continue;
                if (nosel && selected[i])
                    nosel = false;
                else if (has && !selected[i])
                    has = false;
            }
        } else {
            for (int i = 0; i < count; i++) {
                if ((i % 6) >= 4
                        || notebooks[i / 6].values[i % 6] == 0)
                    continue;
                if (nosel && selected[i])
                    nosel = false;
                else if (has && !selected[i])
                    has = false;
            }
        }
        if (!nosel)
            result = has ? 2 : 1;
        return result;
    }

    /**
     * Toggles the selection. If any eligible non-empty cell is still unchecked, every flag in the
     * array is set, including those of empty cells and of portrait's unused columns, which the
     * other methods skip; if none is unchecked, everything is cleared. The search loop breaks at
     * the first unchecked eligible cell, so i ends below count exactly when such a cell exists.
     */
    public void selectAll() {
        int count = notebooks.length * 6;
        int i;
        if (AppSettings.isLandscape) {
            for (i = 0; i < count; i++) {
                if ((i % 6) >= 6
                        || notebooks[i / 6].values[i % 6] == 0
                        || selected[i])
                    continue;
                break;
            }
            if (i != count) {
                for (i = 0; i < count; i++)
                    selected[i] = true;
            } else
                clearSelection();
        } else {
            for (i = 0; i < count; i++) {
                if ((i % 6) >= 4
                        || notebooks[i / 6].values[i % 6] == 0
                        || selected[i])
                    continue;
                break;
            }
            if (i != count) {
                for (i = 0; i < count; i++)
                    selected[i] = true;
            } else
                clearSelection();
        }
    }

    /**
     * Only the flags change; the check icons update the next time a cell is bound.
     */
    public void clearSelection() {
        int count = notebooks.length * 6;
        for (int i = 0; i < count; i++) {
            selected[i] = false;
        }
    }

    /**
     * Binds one notebook row while holding the UI lock. If the note is gone, a new empty row is
     * returned, so a recycled row keeps no other page's cells or listeners.
     */
    @Override
    public View getView(int position, View cv, ViewGroup parent) {
        // A recycled row is reused when given; otherwise a fresh one is inflated with no parent.
        if (cv == null)
            cv = inflater.inflate(
                    R.layout.notebooks_ap_item, null);
        IdSnapshot nb = (IdSnapshot) getItem(position);

        View title = cv.findViewById(R.id.nb_title_bar);
        NoteLock.lockUI();
        try {
            NoteStore store = NoteStore.getInstance();
            // The note is looked up under the UI lock, and all cell binding below runs before the
            // lock is released.
            NotePage page = store.findNote(nb.id);
            if (page == null)
                return inflater.inflate(R.layout.notebooks_ap_item, null);
            // Only rows whose snapshot is readOnly show the title bar with the note name and page
            // count; all other rows hide it.
            if (nb.readOnly) {
                TextView label = (TextView) cv.findViewById(R.id.nb_title);
                label.setText(page.getDisplayText(pages));
                // The %d in pages_ becomes the note's page count; a note with 12 pages shows 12 in
                // its place.
                String pageCountText = pages.getString(R.string.pages_).replace("%d",
                        page.pageList.size + "");
                // When a user token or server URL is set, the count is prefixed with the local or
                // cloud label, chosen by the folder: a null folder means local.
                if (SyncState.userToken != null || SyncState.serverUrl != null)
                    pageCountText = new StringBuilder().append("(")
                            .append(page.folder == null ? pages
                                    .getString(R.string.local) : pages
                                    .getString(R.string.cloud)).append(") ")
                            .append(pageCountText).toString();
                label = (TextView) cv.findViewById(R.id.nb_pages);
                label.setText(pageCountText);
                title.setVisibility(View.VISIBLE);
            } else {
                title.setVisibility(View.GONE);
            }
            // Each cell's selection index is position*6 plus its column, matching the layout of
            // selected. A page id of 0 empties the container, so a recycled row shows no stale
            // page.
            ViewGroup p = (ViewGroup) cv.findViewById(R.id.nb_1);
            if (nb.values[0] != 0L) {
                bindPageCell(p, nb.values[0], page, position * 6);
            } else {
                p.removeAllViews();
            }
            p = (ViewGroup) cv.findViewById(R.id.nb_2);
            if (nb.values[1] != 0L) {
                bindPageCell(p, nb.values[1], page, position * 6 + 1);
            } else {
                p.removeAllViews();
            }
            p = (ViewGroup) cv.findViewById(R.id.nb_3);
            if (nb.values[2] != 0L) {
                bindPageCell(p, nb.values[2], page, position * 6 + 2);
            } else {
                p.removeAllViews();
            }
            p = (ViewGroup) cv.findViewById(R.id.nb_4);
            if (nb.values[3] != 0L) {
                bindPageCell(p, nb.values[3], page, position * 6 + 3);
            } else {
                p.removeAllViews();
            }
            // Columns 4 and 5 are bound only when the snapshot has more than four ids; otherwise
            // the nb_5 and nb_6 containers keep whatever the recycled view held.
            if (nb.values.length > 4) {
                p = (ViewGroup) cv.findViewById(R.id.nb_5);
                if (nb.values[4] != 0L) {
                    bindPageCell(p, nb.values[4], page, position * 6 + 4);
                } else {
                    p.removeAllViews();
                }
                p = (ViewGroup) cv.findViewById(R.id.nb_6);
                if (nb.values[5] != 0L) {
                    bindPageCell(p, nb.values[5], page, position * 6 + 5);
                } else {
                    p.removeAllViews();
                }
            }
        } finally {
            NoteLock.unlockUI();
        }
        return cv;
    }

    /**
     * Fills one cell container and returns the cell view, reusing the container's first child or
     * inflating ap_pages_item into it. If the page record is missing, the cell is returned as it
     * was last bound.
     */
    private View bindPageCell(ViewGroup c, long pid, NotePage page, int index) {
        View icon = c.getChildAt(0);
        if (icon == null) {
            inflater.inflate(R.layout.ap_pages_item, c);
            icon = c.getChildAt(0);
        }
        PageRecord pr = page.findPage(pid);
        if (pr == null) {
            return icon;
        }
        TextView label = (TextView) icon.findViewById(R.id.pg_title);
        label.setText(pr.getDisplayLabel(pages));
        label = (TextView) icon.findViewById(R.id.pg_date);
        label.setText(pr.formatModifyTime());
        ImageView pic = (ImageView) icon.findViewById(R.id.pg_img);
        pic.setBackgroundResource(AllPages.getPageIcon(pr.enabled,
                page.color, page.mode != 4));
        // ImageView ignores a URI equal to its current one, so switching to Uri.EMPTY first forces
        // the page image to be read again.
        pic.setImageURI(Uri.EMPTY);
        pic.setImageURI(pr.getFileUri(page));
        // The check mark is visible only while editMode is above 0 and shows the flag at this
        // cell's index in selected.
        icon.findViewById(R.id.pg_check).setVisibility(
                pages.editMode > 0 ? View.VISIBLE
                        : View.GONE);
        ((ImageView) icon.findViewById(R.id.pg_check))
                .setImageResource(selected[index] ? R.drawable.btn_check_on
                        : R.drawable.btn_check_off);
        // New listeners are attached on every bind, so they carry this cell's current index, page
        // id and note rather than those of an earlier binding of the recycled view.
        icon.setOnClickListener(new PageClickListener(this, index, icon, pid, page));
        icon.setLongClickable(true);
        icon.setOnLongClickListener(new PageLongClickListener(this, pid));
        return icon;
    }
}
