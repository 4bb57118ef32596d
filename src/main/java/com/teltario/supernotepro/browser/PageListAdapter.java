/*
 * An adapter for the page grid of the current notebook. Position 0 is the add-page cell and
 * positions from 1 on hold page ids, so checked, which is indexed by the same positions, leaves
 * slot 0 unused. It holds the edit-mode selection and the drag in progress set by
 * PageItemLongClickListener. Its bulk operations act on the checked pages: reordering them in the
 * notebook's linked page list, deleting them, clearing their invalid flag and listing their ids.
 * getView gives every cell fresh listeners that depend on editMode.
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
import com.teltario.supernotepro.common.IndexList;
import com.teltario.supernotepro.common.NoteLock;
import com.teltario.supernotepro.common.NotePage;
import com.teltario.supernotepro.common.NoteStore;
import com.teltario.supernotepro.common.PageRecord;

final class PageListAdapter extends ArrayAdapter {

	final Pages pages;

	/**
	 * Starts with nothing checked, with one slot per item, the add cell included.
	 */
	public PageListAdapter(Pages outer, Context context, Long[] itemList) {
		super(context, R.layout.pages_item, itemList);
        this.pages = outer;
        checked = new boolean[itemList.length];
        inflater = (LayoutInflater) pages.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
	}

	/**
	 * Takes the given array as the selection; its slots are read as grid positions, so its length
	 * must cover every item.
	 */
	public PageListAdapter(Pages outer,Context context, Long[] itemList, boolean[] checkStatus) {
		super(context, R.layout.pages_item, itemList);
        this.pages = outer;
        checked = checkStatus;
        inflater = (LayoutInflater) pages.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
	}

    /**
     * Selection flags by grid position; moveChecked replaces this array with a new one of the same
     * length.
     */
    public boolean[] checked;
    private LayoutInflater inflater;
    /**
     * The shadow of the drag in progress, or null; cleared only by releaseDragState.
     */
    PagesDragShadowBuilder dragState;
    /**
     * The grid position of the pressed page during a drag, or 0 when there is none; getView hides
     * this cell, and moveChecked always moves it, checked or not.
     */
    int dragPosition;

    /**
     * Counts checked slots from 1; slot 0 belongs to the add cell and is never counted.
     */
    public final int getCheckedCount() {
    	int count = 0;
        for (int i = 1; i < this.checked.length; i++) {
            if (this.checked[i]) {
                count++;
            }
        }
        return count;
    }

    /**
     * Moves the pressed page and every checked page, keeping their current order, to
     * targetPosition in the current notebook, before or after the target page according to
     * dropAfter. It then rebuilds checked so the moved pages stay marked at their new positions,
     * and saves the index. It assumes the list order of note.pageList matches the grid positions 1
     * onward.
     */
    public final void moveChecked(int targetPosition, boolean dropAfter) {
        NoteLock.lockUI();
        try {
            NoteStore store = NoteStore.getInstance();
            NotePage note = store.findNote(AppSettings.current.currentNoteId);
            // A locked notebook is reordered only while sync is enabled; otherwise the method
            // returns at once.
            if (note != null && note.locked && !AppSettings.syncEnabled) {
                note = null;
            }
            if(note == null) {
                return; // target notebook no longer available
            }

            // anchorOffset ends up as the anchor's position in the list once the moved pages have
            // been taken out, because it counts the unmoved pages up to and including the anchor.
            int anchorOffset = 0;
            PageRecord anchorRecord = null;
            // Walks back from the target to the nearest page that is neither pressed nor checked,
            // which becomes the anchor. For example, with pages 1 to 6, pressed 2 and checked 4, a
            // target of 5 gives anchor page 5 and anchorOffset 3 (pages 1, 3 and 5); a target of 4
            // steps back to page 3 with offset 2.
            int i = targetPosition;
            if (targetPosition < this.checked.length) {
                while (i > 0) {
                    if (i != this.dragPosition) {
                        if (!this.checked[i]) {
                            // anchor position on a non-dragged item, stop iteration
                            int listPosition = 1;
                            // Finds the anchor's record by walking the list in step with grid
                            // positions, counting unmoved pages as it goes.
                            for (PageRecord currentPage = note.pageList.head; currentPage != null; currentPage = currentPage.next) {
                                if (listPosition != this.dragPosition) {
                                    if (!this.checked[listPosition]) {
                                        anchorOffset++;
                                    }
                                }
                                if (listPosition == i) {
                                    anchorRecord = currentPage;
                                    break;
                                }
                                listPosition++;
                            }
                            break;
                        }
                    }
                    i--;
                }
            } else {
                // A target beyond the last slot skips the search. i stays non-zero and
                // anchorRecord stays null, which selects the bottom case below.
                i = this.checked.length - 1;
            }

            // split out all checked items from page list to their order sequence
            IndexList shiftList = new IndexList();
            PageRecord splitCurrent = note.pageList.head;
            PageRecord splitNext;
            int shiftedBelow = 0;
            int splitIndex = 1;
            while (true) {
                if (splitCurrent == null) {
                    break;
                }
                splitNext = splitCurrent.next;
                if (splitIndex == this.dragPosition || this.checked[splitIndex]) {
                    // shiftedBelow becomes the pressed page's 1-based rank in shiftList, but only
                    // when the pressed page is unchecked; for example, pressed 2 and checked 4
                    // give 1. A checked pressed page leaves it at 0, and since no slot is 0, every
                    // moved page is then marked again below.
                    if (splitIndex <= this.dragPosition) {
                        if (!this.checked[this.dragPosition]) {
                            shiftedBelow++;
                        }
                    }
                    note.pageList.remove(splitCurrent);
                    shiftList.append(splitCurrent);
                }
                splitIndex++;
                splitCurrent = splitNext;
            }
            int splitCount = shiftList.size;

            // When dropAfter is false the sequence goes ahead of the anchor. An anchor that is
            // now the head has no predecessor, so that case is the top.
            if (i == 0
                    || (!dropAfter && anchorRecord != null && anchorRecord.prev == null)) {
                // re-insert the moved sequence at the top
                IndexList pageList = note.pageList;
                // The top case covers two situations: i reached 0 because every page before the
                // target moved, or the drop goes before an anchor that now heads the list. The
                // shift list is spliced in front of the head, or becomes the whole list if every
                // page moved.
                if (shiftList.size != 0) {
                    if (pageList.head == null) {
                        pageList.head = shiftList.head;
                        pageList.tail = shiftList.tail;
                        pageList.size = shiftList.size;
                    } else {
                        // Links the shift tail to the old head before head is reassigned; the list
                        // tail stays the same.
                        pageList.head.prev = shiftList.tail;
                        shiftList.tail.next = pageList.head;
                        pageList.head = shiftList.head;
                        pageList.size += shiftList.size;
                    }
                }
                // The moved pages now fill slots 1 to splitCount. These slots are marked again,
                // skipping the rank of an unchecked pressed page so that it ends up unchecked.
                this.checked = new boolean[this.checked.length];
                for (int position = 1; position <= splitCount; position++) {
                    if (position != shiftedBelow) {
                        this.checked[position] = true;
                    }
                }
            } else if (anchorRecord == null) {
                // no anchor, so the target is past the last item: re-insert at the bottom
                note.pageList.appendAll(shiftList);
                // The moved pages take the last splitCount slots. For example, length 7 (6 pages)
                // with 2 moved marks slots 5 and 6, and the rank is counted from slot 5 as 1.
                this.checked = new boolean[this.checked.length];
                for (int position = this.checked.length - 1; position >= this.checked.length - splitCount; position--) {
                    if ((position - (this.checked.length - splitCount)) + 1 != shiftedBelow) {
                        this.checked[position] = true;
                    }
                }
            } else if (anchorRecord != null) {
                // A drop before the anchor becomes a drop after its predecessor, which exists
                // because the top case already took an anchor that has none; anchorOffset moves
                // back one with it.
                if (!dropAfter) {
                    // step back to the preceding page, the sequence goes in after it
                    anchorRecord = anchorRecord.prev;
                    anchorOffset--;
                }
                // link the moved sequence in after the anchor
                IndexList pageList = note.pageList;
                if (shiftList.size != 0) {
                    // When the anchor is the tail, the list tail moves to the end of the inserted
                    // sequence.
                    if (pageList.tail == anchorRecord) {
                        pageList.tail = shiftList.tail;
                    }
                    // Links both directions: the shift head back to the anchor, the shift tail to
                    // the anchor's old successor and back, and finally the anchor forward to the
                    // shift head.
                    shiftList.head.prev = anchorRecord;
                    shiftList.tail.next = anchorRecord.next;
                    if (shiftList.tail.next != null) {
                        shiftList.tail.next.prev = shiftList.tail;
                    }
                    anchorRecord.next = shiftList.head;
                    pageList.size += shiftList.size;
                }
                this.checked = new boolean[this.checked.length];
                // The moved pages sit at anchorOffset+1 to anchorOffset+splitCount. In the
                // target-5 example, with dropAfter true, the list becomes 1, 3, 5, 2, 4, 6; slots
                // 4 and 5 are candidates, and rank 1 is skipped, so only slot 5 (page 4) stays
                // checked.
                for (int position = anchorOffset + 1; position <= anchorOffset + splitCount; position++) {
                    if (position - anchorOffset != shiftedBelow) {
                        this.checked[position] = true;
                    }
                }
            }

            // Only notebooks with a folder get a new modifiedTime and a root save; errors from
            // that save are ignored.
            if (note.folder != null) {
                note.modifiedTime = System.currentTimeMillis();
                try {
                    store.saveRoot(note.folder);
                } catch (Exception e) {}
            }
            // renumberPages runs on the final order, before the index is saved.
            note.renumberPages();

            try {
                note.saveIndex();
            } catch (Exception e) {}

        } finally {
        	// Runs on every path, including the early return, so dragState is freed and
        	// dragPosition reset once the drop is handled.
        	releaseDragState();
            NoteLock.unlockUI();
        }
    }
    
    /**
     * Deletes each checked page still found in the notebook: it calls note.deletePage, unlinks the
     * record and drops its cache entry. For a notebook with a folder it also appends the record to
     * attachments, stamped with the current time. Ids are read from this adapter by position, so
     * checked must match the current items; checked itself is left unchanged.
     */
    public final void deleteChecked(NoteStore store, NotePage note) {
        boolean changed = false;
        for (int i = 1; i < this.checked.length; i++) {
            if (this.checked[i]) {
                long pageId = ((Long) getItem(i)).longValue();
                PageRecord page = note.pageList.findById(pageId);
                if (page != null) {
                    note.deletePage(pageId);
                    note.pageList.remove(page);
                    // getView looks pages up in this cache by page id, so a cell whose entry is
                    // gone hides itself.
                    store.cache.remove(Long.valueOf(page.pageId));
                    if (note.folder != null) {
                        note.attachments.append(page);
                        page.accessTime = System.currentTimeMillis();
                    }
                    changed = true;
                }
            }
        }
        // Renumbering and the index save happen only if at least one page was removed; a failed
        // save is only logged.
        if (changed) {
            note.renumberPages();
            try {
                note.saveIndex();
            } catch (Exception e) {
                Log.e("PageListAdapter", "Saving the page index failed", e);
            }
        }
    }
    
    /**
     * Clears invalid on each checked page that has it set. If any page changed, it saves the
     * index, stamps modifiedTime and saves the root for the notebook's folder, in that order. A
     * failure is logged and skips the remaining steps.
     */
    public final void clearFlagged(NoteStore store, NotePage note) {
        boolean dirty = false;
        for (int i = 1; i < this.checked.length; i++) {
            if (this.checked[i]) {
                long pageId = ((Long) getItem(i)).longValue();
                PageRecord page = note.pageList.findById(pageId);
                if (page != null && page.invalid) {
                    page.invalid = false;
                    dirty = true;
                }
            }
        }
        if (dirty) {
            try {
                note.saveIndex();
                note.modifiedTime = System.currentTimeMillis();
                store.saveRoot(note.folder);
            } catch (Exception e) {
                Log.e("PageListAdapter", "Saving the cleared flags failed", e);
            }
        }
    }
    
    public final long[] getCheckedIds() {
        // The array is sized by getCheckedCount, which also skips slot 0, so the two loops always
        // agree on the count.
        long[] result = new long[getCheckedCount()];
        int ridx = 0;
        for (int idx = 1; idx < this.checked.length; idx++) {
            if (this.checked[idx]) {
    			result[ridx] = ((Long) getItem(idx)).longValue();
    			ridx++;
            }
        }
        return result;
    }
    
    /**
     * Works as a toggle: if every page slot is already checked it clears them all, otherwise it
     * checks them all. With no pages (length 1), scx starts equal to the length, so it clears.
     */
    public final void selectAll() {
        int scx = 1;
        while (scx < this.checked.length && this.checked[scx]) {
            scx++;
        }
        if (scx == this.checked.length) {
            clearSelection();
            return;
        }
        int i = 1;
        while (i < this.checked.length) {
            this.checked[i] = true;
            i++;
        }
    }
    
    /**
     * Slot 0 is never touched.
     */
    public final void clearSelection() {
        for (int i = 1; i < this.checked.length; i++) {
            this.checked[i] = false;
        }
    }
    
    /**
     * Frees the shadow's bitmap and resets both drag fields; it does nothing if no drag was
     * recorded.
     */
    public final void releaseDragState() {
        if (this.dragState != null) {
        	this.dragState.recycleBitmap();
        	this.dragState = null;
        	this.dragPosition = 0;
        }
    }

    // now on to actual adapter method
	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		// Cell 0 is always the add-page cell, drawn with the selected notebook's icon. In edit
		// mode it is dimmed and given the do-nothing listener, otherwise AddPageClickHandler.
		// Every other cell shows a page, or is set to GONE when it is being dragged or its page
		// cannot be found.
		View rootView;
        if (convertView == null) {
            rootView = this.inflater.inflate(R.layout.pages_item, null);
        } else {
            rootView = convertView;
        }
        if (position == 0) {
            rootView.setVisibility(View.VISIBLE);
            rootView.findViewById(R.id.pg_title).setVisibility(View.INVISIBLE);
            ((TextView) rootView.findViewById(R.id.pg_date)).setText("   ");
            rootView.findViewById(R.id.pg_check).setVisibility(View.GONE);
            rootView.findViewById(R.id.pg_add_string).setVisibility(View.VISIBLE);
            // Long clicks are switched off here, and the listener below consumes any that still
            // arrive.
            rootView.setLongClickable(false);
            rootView.setOnLongClickListener(new AddPageLongClickListener(this));
            ImageView icon = (ImageView) rootView.findViewById(R.id.pg_img);
            if (this.pages.editMode > 0) {
                icon.setImageResource(R.drawable.space);
                rootView.findViewById(R.id.pg_img_add).setVisibility(View.VISIBLE);
                icon.setBackgroundResource(Pages.getPageIcon(true, this.pages.selectedLevel,
                		this.pages.selectedFlag));
                rootView.setOnClickListener(new AddPageClickListener(this));
                rootView.setAlpha(0.3f);
            } else {
                icon.setImageResource(R.drawable.space);
                rootView.findViewById(R.id.pg_img_add).setVisibility(View.VISIBLE);
                icon.setBackgroundResource(Pages.getPageIcon(true, this.pages.selectedLevel,
                		this.pages.selectedFlag));
                rootView.setOnClickListener(new AddPageClickHandler(this));
                rootView.setAlpha(1.0f);
            }
        } else {
            rootView.setAlpha(1.0f);
            long pageId = ((Long) getItem(position)).longValue();
            // A cell is filled unless a drag is in progress and the cell is the pressed page or a
            // checked one; such cells stay GONE until a redraw after the drag.
            if (this.dragPosition <= 0 || (this.dragPosition != position && !this.checked[position])) {
                // renew page item content
                PageRecord page;
                NoteLock.lockUI();
                try {
                    NoteStore store = NoteStore.getInstance();
                    // store.cache maps a page id to its notebook; a page missing from the cache or
                    // from that notebook hides the cell.
                    NotePage note = store.cache.get(pageId);
                    if (note == null) {
                        rootView.setVisibility(View.GONE);
                        // The finally block still releases the lock on these early returns.
                        return rootView;
                    }
                    page = note.findPage(pageId);
                    if (page == null) {
                        rootView.setVisibility(View.GONE);
                        return rootView;
                    }
                } finally {
                    NoteLock.unlockUI();
                }
                // the item views are filled after the lock is released
                rootView.findViewById(R.id.pg_img_add).setVisibility(View.INVISIBLE);
                rootView.setVisibility(View.VISIBLE);
                rootView.findViewById(R.id.pg_title).setVisibility(View.VISIBLE);
                ((TextView) rootView.findViewById(R.id.pg_title)).setText(page.getDisplayLabel(this.pages));
                ((TextView) rootView.findViewById(R.id.pg_date)).setText(page.formatModifyTime());
                ImageView thumb = (ImageView) rootView.findViewById(R.id.pg_img);
                thumb.setBackgroundResource(Pages.getPageIcon(page.enabled, this.pages.selectedLevel, this.pages.selectedFlag));
                // ImageView skips reloading when it is given the URI it already holds, so setting
                // Uri.EMPTY first forces a recycled cell to read the thumbnail again.
                thumb.setImageURI(Uri.EMPTY);
                // The thumbnail location comes from the current notebook id and the selectedPath
                // set by the notebook listeners.
                thumb.setImageURI(page.getPageUri(AppSettings.current.currentNoteId, this.pages.selectedPath));
                // The checkbox appears only in edit mode, and its image follows checked for this
                // position.
                rootView.findViewById(R.id.pg_check).setVisibility(this.pages.editMode > 0 ? View.VISIBLE : View.GONE);
                ((ImageView) rootView.findViewById(R.id.pg_check)).setImageResource(this.checked[position] ? R.drawable.btn_check_on : R.drawable.btn_check_off);
                rootView.findViewById(R.id.pg_add_string).setVisibility(View.INVISIBLE);
                // Listeners are rebuilt with this position so that a recycled view never keeps an
                // old one.
                rootView.setOnClickListener(new PageItemClickListener(this, position, rootView));
                rootView.setLongClickable(true);
                rootView.setOnLongClickListener(new PageItemLongClickListener(this, position));
            } else {
                rootView.setVisibility(View.GONE);
            }
        }
        return rootView;
	}

}
