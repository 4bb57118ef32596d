/*
 * Starts a drag of the pressed page together with other checked pages, for at most eight in all.
 * This happens only outside edit mode and when sortOrder is 0. It builds a shadow from those cells
 * and records the pressed position in the adapter. While the drag lasts, PageListAdapter.getView
 * hides those cells, and moveChecked uses the position when the pages are dropped.
 */
package com.teltario.supernotepro.browser;

import android.view.View;

//each page item long click listener for drag and drop
final class PageItemLongClickListener implements View.OnLongClickListener {
    final PageListAdapter adapter;
    private final int position;

    PageItemLongClickListener(PageListAdapter outer, int position) {
        this.adapter = outer;
        this.position = position;
    }

    @Override
	public boolean onLongClick(View view) {
        if (this.adapter.pages.editMode > 0 || this.adapter.pages.sortOrder != 0) {
            // skip long clicks in selection and sort mode
            return true;
        }
        int i;
        int count = 1;
        // Slot 0 is the add cell, so counting starts at 1. The pressed page counts once whether it
        // is checked or not; for example, pressing 3 with 2, 3 and 7 checked gives 3.
        for (i = 1; i < this.adapter.checked.length; i++) {
            if (this.adapter.checked[i]) {
                if (i != this.position) {
                    count++;
                }
            }
        }
        // The shadow holds at most eight cell views.
        if (count > 8) {
            count = 8; // up to eight icons
        }
        // set up drag shadow image and start drag operation
        View[] icons = new View[count];
        int ix = 0;
        // Fills icons in grid order, with the pressed view at its own place, and stops as soon as
        // the array is full.
        for (i = 1; i < this.adapter.checked.length; i++) {
            if (i == this.position) {
                icons[ix] = view;
                ix++;
            } else if (this.adapter.checked[i]) {
                // Cells are fetched by their offset from the first visible grid position.
                icons[ix] = this.adapter.pages.gridView.getChildAt(i - this.adapter.pages.gridView.getFirstVisiblePosition());
                ix++;
            } else {
                continue;
            }
            if (ix == icons.length) {
                break;
            }
        }

        this.adapter.dragState = new PagesDragShadowBuilder(icons, view);
        this.adapter.dragPosition = this.position;
        // The redraw makes getView hide the pressed and checked cells for the duration of the
        // drag.
        this.adapter.pages.gridView.invalidateViews();
        // No clip data or local state is passed; the drop side reads dragState and dragPosition
        // from this adapter.
        view.startDrag(null, this.adapter.dragState, null, 0);
        return true;
    }
}
