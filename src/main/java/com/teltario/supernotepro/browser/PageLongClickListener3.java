/*
 * Long-pressing a grid cell outside edit mode records its page id on the owner and opens the
 * grid's context menu.
 */
package com.teltario.supernotepro.browser;

import android.view.View;

import com.teltario.supernotepro.common.TimeRange;

final class PageLongClickListener3 implements View.OnLongClickListener {

    final PageGridAdapter adapter;
    private final int position;

    PageLongClickListener3(PageGridAdapter a, int pos) {
        adapter = a;
        position = pos;
    }

    @Override
    public final boolean onLongClick(View v) {
        // In edit mode the long press does nothing. It still returns true, which consumes the
        // press so no click follows.
        if (adapter.owner.editMode <= 0) {
            TimeRange range = null;

            try {
                range = (TimeRange) adapter.getItem(position);
            } catch (Exception ignored) {
                return true;
            }

            adapter.owner.pageId = range.start;
            adapter.owner.openContextMenu(adapter.owner.pageGrid);
        }

        return true;
    }
}
