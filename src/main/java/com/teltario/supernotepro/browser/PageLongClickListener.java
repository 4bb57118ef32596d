/*
 * Outside edit mode, records the pressed page's id on AllPages and opens the list's context menu.
 * It always returns true, consuming the long press even in edit mode.
 */
package com.teltario.supernotepro.browser;

import android.view.View;

final class PageLongClickListener implements View.OnLongClickListener {
    final NotebookAdapter adapter;
    private final long pageId;

    PageLongClickListener(NotebookAdapter activity, long pageId) {
        this.adapter = activity;
        this.pageId = pageId;
    }

    @Override
    public boolean onLongClick(View view) {
        if (adapter.pages.editMode <= 0) {
            adapter.pages.pageId = this.pageId;
            // pageId must be set before the context menu opens, because DeletePageAction2 reads it
            // from the activity.
            adapter.pages.openContextMenu(adapter.pages.list);
        }
        return true;
    }
}
