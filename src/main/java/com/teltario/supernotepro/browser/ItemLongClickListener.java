/*
 * Handles a long press on a jump-pages row. In edit mode it does nothing. Otherwise it stores the
 * row's page id (TimeRange.start) as the selected page and opens the context menu on the grid
 * view. Every path returns true, so the press is always consumed.
 */
package com.teltario.supernotepro.browser;

import android.view.View;

import com.teltario.supernotepro.common.TimeRange;

final class ItemLongClickListener implements View.OnLongClickListener {

    final PageItemAdapter adapter;

    private final int position;

    ItemLongClickListener(final PageItemAdapter a, final int p) {
        adapter = a;
        position = p;
    }

    @Override
    public final boolean onLongClick(final View v) {
        if (adapter.pages.editMode > 0) {
            return true;
        }
        TimeRange tr;
        try {
            tr = adapter.getItem(position);
        } catch (Exception e) {
            return true;
        }
        adapter.pages.selectedPageId = tr.start;
        adapter.pages.openContextMenu(adapter.pages.gridView);
        return true;
    }
}
