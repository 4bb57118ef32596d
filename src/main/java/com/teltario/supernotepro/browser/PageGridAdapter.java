/*
 * Grid adapter over TimeRange items, where end is the note id and start is the page id. checked is
 * a parallel array of the same length. getView looks up the note and page under NoteLock and
 * attaches fresh click and long-click listeners for each position. Bulk actions read checked,
 * change records found through store.cache, mark the matching ranges dirty, and then save each
 * note once for every run of consecutive dirty items. The root is saved for the last folder seen.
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

final class PageGridAdapter extends ArrayAdapter {

    final Favorites owner;
    private final TimeRange[] items;
    private LayoutInflater inflater;
    /**
     * Indexed like the items; a new adapter starts with no checks.
     */
    final boolean[] checked;

    public PageGridAdapter(Favorites favorites, Context context, TimeRange[] pageItems) {
        super(context, R.layout.jump_pages_item, pageItems);
        owner = favorites;
        items = pageItems;
        inflater = (LayoutInflater) owner.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        checked = new boolean[items.length];
    }

    /**
     * Collects the checked items in grid order under the lock. For example, checks [F,T,T] with
     * ends 3 and 7 return two items and make note 7 current.
     */
    final TimeRange[] getSelectedItems() {
        TimeRange[] selected = new TimeRange[countChecked()];
        long lastId = 0L;
        int count = 0;

        NoteLock.lockUI();
        try {
            for (int i = 0; i < checked.length; ++i)
                if (checked[i]) {
                    selected[count] = (TimeRange) getItem(i);
                    lastId = selected[count].end;
                    ++count;
                }
        } finally {
            NoteLock.unlockUI();
        }

        // When lastId is 0 (no checks, or the last checked item has end 0), an empty array is
        // returned and the current note is left unchanged.
        if (lastId == 0L) {
            selected = new TimeRange[0];
        } else {
            AppSettings.setCurrentNoteId(owner, lastId);
        }

        return selected;
    }

    public final int getItemCount() {
        return checked.length;
    }

    /**
     * Clears the bookmark flag of each checked page that is still cached and has its record, then
     * saves the affected notes.
     */
    public final void unpinSelected(NoteStore store) {
        boolean dirty = false;
        long lastNoteId = 0L;
        String lastFolder = null;

        for (int i = 0; i < checked.length; i++) {
            if (checked[i]) {
                TimeRange range = (TimeRange) getItem(i);
                NotePage page = store.cache.get(range.start);
                if (page != null) {
                    PageRecord rec = page.findPage(range.start);
                    if (rec != null) {
                        rec.bookmarked = false;
                        range.isDirty = true;
                        dirty = true;
                    }
                }
            }
        }

        // A note is saved only when its end differs from the previous dirty item's end. For
        // example, ends [5,5,9] save 5 and 9 once each, while [5,9,5] save 5 twice. Dirty flags
        // are reset as they are seen.
        if (dirty) {
            int count = this.items.length;
            for (int i = 0; i < count; ++i) {
                if (this.items[i].isDirty) {
                    this.items[i].isDirty = false;
                    if (this.items[i].end != lastNoteId) {
                        lastNoteId = this.items[i].end;
                        NotePage notePage = store.findNote(lastNoteId);

                        if (notePage != null) {
                            if (notePage.folder != null) {
                                notePage.modifiedTime = System.currentTimeMillis();
                                lastFolder = notePage.folder;
                            }

                            try {
                                notePage.saveIndex();
                            } catch (Exception e) {
                                Log.e("PageGridAdapter", "Saving the page index failed", e);
                            }
                        }
                    }
                }
            }
            // Only one root is saved: the folder of the last saved note that has one.
            if (lastFolder != null) {
                try {
                    store.saveRoot(lastFolder);
                } catch (Exception e) {
                    Log.e("PageGridAdapter", "Saving the root failed", e);
                }
            }
        }
    }

    public final int countChecked() {
        int count = 0;

        for (int i = 0; i < checked.length; i++) {
            if (checked[i])
                count++;
        }

        return count;
    }

    /**
     * Same flow as unpinSelected, but it clears the invalid flag, and only on records where it is
     * set, so already valid pages cause no save.
     */
    public final void unmarkSelected(NoteStore store) {
        boolean dirty = false;
        long lastNoteId = 0L;
        String lastFolder = null;

        for (int i = 0; i < checked.length; ++i) {
            if (checked[i]) {
                TimeRange range = (TimeRange) getItem(i);
                NotePage page = store.cache.get(range.start);
                if (page != null) {
                    PageRecord rec = page.findPage(range.start);
                    if (rec != null && rec.invalid) {
                        rec.invalid = false;
                        range.isDirty = true;
                        dirty = true;
                    }
                }
            }
        }

        if (dirty) {
            int count = this.items.length;
            for (int i = 0; i < count; ++i) {
                if (this.items[i].isDirty) {
                    this.items[i].isDirty = false;
                    if (this.items[i].end != lastNoteId) {
                        lastNoteId = this.items[i].end;
                        NotePage notePage = store.findNote(lastNoteId);

                        if (notePage != null) {
                            if (notePage.folder != null) {
                                notePage.modifiedTime = System.currentTimeMillis();
                                lastFolder = notePage.folder;
                            }

                            try {
                                notePage.saveIndex();
                            } catch (Exception e) {
                                Log.e("PageGridAdapter", "Saving the page index failed", e);
                            }
                        }
                    }
                }
            }
            if (lastFolder != null) {
                try {
                    store.saveRoot(lastFolder);
                } catch (Exception e) {
                    Log.e("PageGridAdapter", "Saving the root failed", e);
                }
            }
        }
    }

    /**
     * Setting i past the end stops the scan at the first unchecked item. If any item is unchecked,
     * all are checked; otherwise all are cleared, which includes an empty adapter.
     */
    public final void toggleSelectAll() {
        boolean otherSelected = false;

        for (int i = 0; i < checked.length; ++i) {
            if (!checked[i]) {
                i = checked.length + 1;
                otherSelected = true;
            }
        }

        if (otherSelected) {
            for (int i = 0; i < checked.length; ++i)
                checked[i] = true;
        } else {
            clearChecked();
        }
    }

    public final void clearChecked() {
        for (int i = 0; i < checked.length; ++i)
            checked[i] = false;
    }

    /**
     * Binds a recycled or new cell from the store. The title, date with note text, icon background
     * and thumbnail all come from the note (range.end) and its page (range.start).
     */
    @Override
    public final View getView(int position, View view, ViewGroup viewGroup) {
        if (view == null) {
            view = inflater.inflate(R.layout.jump_pages_item, null);
        }

        TimeRange range = (TimeRange) getItem(position);
        NoteLock.lockUI();

        try {
            NoteStore store = NoteStore.getInstance();
            NotePage notePage = store.findNote(range.end);
            // With no note or page found, a new view is returned, without check icon or listeners,
            // so a recycled view keeps no other page's listeners.
            if (notePage == null) {
                return inflater.inflate(R.layout.jump_pages_item, null);
            }
            PageRecord rec = notePage.findPage(range.start);
            if (rec == null) {
                return inflater.inflate(R.layout.jump_pages_item, null);
            }
            ((TextView) view.findViewById(R.id.pg_title)).setText(rec.getDisplayLabel(this.owner));
            TextView dateText = (TextView) view.findViewById(R.id.pg_date);

            String fmt = String.valueOf(rec.formatModifyTime());
            dateText.setText(new StringBuilder(fmt).append("\n").append(notePage.text).toString());

            ImageView img = (ImageView) view.findViewById(R.id.pg_img);
            img.setBackgroundResource(Favorites.pageIconRes(rec.enabled, notePage.color, notePage.mode != 4));
            // setImageURI skips a URI equal to the current one. Setting Uri.EMPTY first makes a
            // recycled view reload the page file.
            img.setImageURI(Uri.EMPTY);
            img.setImageURI(rec.getFileUri(notePage));
        } finally {
            NoteLock.unlockUI();
        }

        // The check icon is shown only in edit mode, and its state comes from checked[position].
        view.findViewById(R.id.pg_check).setVisibility(owner.editMode > 0 ? View.VISIBLE : View.GONE);
        ((ImageView) view.findViewById(R.id.pg_check)).setImageResource(checked[position] ? R.drawable.btn_check_on : R.drawable.btn_check_off);

        // The listeners are rebuilt on each bind so they carry this position and view, not those
        // of the page the view last showed.
        view.setOnClickListener(new PageClickListener3(this, position, view));
        view.setLongClickable(true);
        view.setOnLongClickListener(new PageLongClickListener3(this, position));

        return view;
    }
}
