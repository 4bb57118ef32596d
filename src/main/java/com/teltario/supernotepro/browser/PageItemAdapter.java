/*
 * Array adapter for the jump-pages list. Each TimeRange item holds a page id in start and its note
 * id in end. Selection is kept in the checked array, one flag per position, and is shared with the
 * click listeners that getView attaches to each row. clearFlags and clearSyncFlags change the page
 * records of checked items and mark those TimeRanges dirty. They then save the index of each
 * affected note, and save the root for the last saved note that has a folder.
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
import com.teltario.supernotepro.common.AppSettings;
import com.teltario.supernotepro.common.NoteLock;
import com.teltario.supernotepro.common.NotePage;
import com.teltario.supernotepro.common.NoteStore;
import com.teltario.supernotepro.common.PageRecord;
import com.teltario.supernotepro.common.TimeRange;

final class PageItemAdapter extends ArrayAdapter<TimeRange> {

    /**
     * Position i of checked refers to item i; its length is what totalCount reports.
     */
    final boolean[] checked;

    @SuppressWarnings("hiding")
    final JumpPages pages;

    private LayoutInflater inflater;
    private final TimeRange[] items;

    public PageItemAdapter(final JumpPages p, final Context context, final TimeRange[] objects) {
        super(context, R.layout.jump_pages_item, objects);
        pages = p;
        items = objects;
        inflater = (LayoutInflater) pages.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        checked = new boolean[objects.length];
    }

    /**
     * Collects the checked items in list order under the UI lock. ret is sized by countChecked
     * first, so the flags must not change between the two passes.
     */
    final TimeRange[] getCheckedItems() {
        final TimeRange[] ret = new TimeRange[countChecked()];
        long lastNoteId = 0;
        NoteLock.lockUI();
        try {
            for (int i = 0, j = 0; i < checked.length; i++) {
                if (checked[i]) {
                    ret[j] = getItem(i);
                    lastNoteId = ret[j].end;
                    j++;
                }
            }
        } finally {
            NoteLock.unlockUI();
        }
        // Depends only on the last checked item. If its note id is 0, or nothing is checked, an
        // empty array is returned and the current note is left alone.
        if (lastNoteId == 0) {
            return new TimeRange[0];
        }
        // For example, checked items from notes 7 and then 9 make note 9 current.
        AppSettings.setCurrentNoteId(pages, lastNoteId);
        return ret;
    }

    public final int totalCount() {
        return checked.length;
    }

    /**
     * Removes the bookmark from each checked page whose NotePage is found in the store cache under
     * the page id, then saves any notes that changed.
     */
    public final void clearFlags(final NoteStore mNoteStore) {
        boolean isDirty = false;
        long lastNoteId = 0;
        for (int i = 0; i < checked.length; i++) {
            if (checked[i]) {
                final TimeRange tr = getItem(i);
                final NotePage page = mNoteStore.cache.get(tr.start);
                if (page != null) {
                    final PageRecord pg = page.findPage(tr.start);
                    if (pg != null) {
                        pg.bookmarked = false;
                        isDirty = tr.isDirty = true;
                    }
                }
            }
        }
        if (!isDirty)
            return;
        String syncId = null;
        // Each dirty item's note is saved once for a run of consecutive items, because an item is
        // skipped when its note matches the one saved just before. Dirty items from notes A, A, B
        // save A once and B once, while A, B, A saves A twice. Dirty flags are reset along the
        // way.
        for (int i = 0; i < items.length; i++) {
            if (items[i].isDirty) {
                items[i].isDirty = false;
                if (items[i].end == lastNoteId)
                    continue;
                lastNoteId = items[i].end;
                final NotePage page = mNoteStore.findNote(lastNoteId);
                // Only notes with a folder get a new modified time, and the last such folder is
                // used for the single saveRoot call below.
                if (page.folder != null) {
                    page.modifiedTime = System.currentTimeMillis();
                    syncId = page.folder;
                }
                // A failed index save is logged, and the loop goes on with the other notes.
                try {
                    page.saveIndex();
                } catch (Exception e) {
                    Log.e("PageItemAdapter", "Saving the page index failed", e);
                }
            }
        }
        if (syncId != null)
            try {
                mNoteStore.saveRoot(syncId);
            } catch (Exception e) {
                Log.e("PageItemAdapter", "Saving the root failed", e);
            }
    }

    public final int countChecked() {
        int ret = 0;
        for (int i = 0; i < checked.length; i++)
            if (checked[i])
                ret++;
        return ret;
    }

    /**
     * Follows the same save flow as clearFlags, but it clears the invalid flag instead. Only pages
     * where that flag is set become dirty, so if no checked page is invalid, nothing is saved.
     */
    public final void clearSyncFlags(final NoteStore mNoteStore) {
        boolean isDirty = false;
        long lastNoteId = 0;
        for (int i = 0; i < checked.length; i++) {
            if (checked[i]) {
                final TimeRange tr = getItem(i);
                final NotePage page = mNoteStore.cache.get(tr.start);
                if (page != null) {
                    final PageRecord pg = page.findPage(tr.start);
                    if (pg != null && pg.invalid) {
                        pg.invalid = false;
                        isDirty = tr.isDirty = true;
                    }
                }
            }
        }
        if (!isDirty)
            return;
        String syncId = null;
        for (int i = 0; i < items.length; i++) {
            if (items[i].isDirty) {
                items[i].isDirty = false;
                if (items[i].end == lastNoteId)
                    continue;
                lastNoteId = items[i].end;
                final NotePage page = mNoteStore.findNote(lastNoteId);
                if (page.folder != null) {
                    page.modifiedTime = System.currentTimeMillis();
                    syncId = page.folder;
                }
                try {
                    page.saveIndex();
                } catch (Exception e) {
                    Log.e("PageItemAdapter", "Saving the page index failed", e);
                }
            }
        }
        if (syncId != null)
            try {
                mNoteStore.saveRoot(syncId);
            } catch (Exception e) {
                Log.e("PageItemAdapter", "Saving the root failed", e);
            }
    }

    /**
     * Works as a toggle. If every flag is already set, including when the list is empty, all flags
     * are cleared; otherwise all are set. For example, [true, false] becomes [true, true], and
     * [true, true] becomes [false, false].
     */
    public final void selectAll() {
        int count = 0;
        for (; count < checked.length; count++) {
            if (!checked[count])
                break;
        }
        if (count == checked.length)
            clearSelection();
        else
            for (int i = 0; i < checked.length; i++)
                checked[i] = true;
    }

    public final void clearSelection() {
        for (int i = 0; i < checked.length; i++)
            checked[i] = false;
    }

    @Override
    public final View getView(final int position, final View convertView, final ViewGroup parent) {
        View rowView = convertView;

        // reuse views
        if (rowView == null)
            rowView = inflater.inflate(R.layout.jump_pages_item, null);

        final TimeRange item = getItem(position);
        NoteLock.lockUI();
        try {
            final NotePage page = NoteStore.getInstance().findNote(item.end);
            // If the note or page cannot be found, the row is returned without updating its text,
            // image, check mark or listeners. A recycled row then keeps its earlier content.
            if (page == null)
                return rowView;
            final PageRecord pg = page.findPage(item.start);
            if (pg == null)
                return rowView;
            // set title
            ((TextView) rowView.findViewById(R.id.pg_title)).setText(pg.getDisplayLabel(pages));
            // set date
            ((TextView) rowView.findViewById(R.id.pg_date)).setText(pg.formatModifyTime() + "\n"
                    + page.text);
            // set image
            final ImageView imageView = (ImageView) rowView.findViewById(R.id.pg_img);
            // The background icon is picked from whether the page is enabled, the note color, and
            // whether the note mode differs from 4.
            imageView.setBackgroundResource(Pages.getPageIcon(pg.enabled, page.color,
                    page.mode != 4));

            // Setting Uri.EMPTY first makes ImageView drop its current image, so the following
            // call loads the page file again even when a reused row already had the same URI.
            imageView.setImageURI(Uri.EMPTY);
            imageView.setImageURI(pg.getFileUri(page));
        } finally {
            NoteLock.unlockUI();
        }
        rowView.findViewById(R.id.pg_check).setVisibility(
                pages.editMode > 0 ? View.VISIBLE : View.GONE);
        ((ImageView) rowView.findViewById(R.id.pg_check))
                .setImageResource(checked[position] ? R.drawable.btn_check_on
                        : R.drawable.btn_check_off);
        // New listeners are bound on each call, so a recycled row acts on its current position.
        rowView.setOnClickListener(new ItemClickListener(this, position, rowView));
        // long click opens the context menu
        rowView.setLongClickable(true);
        rowView.setOnLongClickListener(new ItemLongClickListener(this, position));
        return rowView;
    }

}
