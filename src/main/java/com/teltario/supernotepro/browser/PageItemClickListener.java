/*
 * Handles a tap on a page cell. In edit mode it flips that page's checkbox and rebuilds the
 * options menu. Otherwise it records the page id and opens the editor behind a loading dialog.
 */
package com.teltario.supernotepro.browser;

import android.view.View;
import android.widget.ImageView;

import com.teltario.supernotepro.R;
import com.teltario.supernotepro.common.AppSettings;
import com.teltario.supernotepro.ui.ProgressTaskDialog;

//each page item click listener inside edit mode and normal state
final class PageItemClickListener implements View.OnClickListener {
    final PageListAdapter adapter;
    private final int position;
    /**
     * The cell view, kept so its check image can be updated directly without redrawing the grid.
     */
    private final View itemView;

    PageItemClickListener(PageListAdapter adapter, int position, View itemView) {
        this.adapter = adapter;
        this.position = position;
        this.itemView = itemView;
    }

    @Override
	public void onClick(View v) {
        long pageId;
        try {
            // Any failure reading the id, such as a position beyond the grid adapter's items, ends
            // the tap silently.
            pageId = ((Long) this.adapter.pages.gridAdapter.getItem(this.position)).longValue();
        } catch (Exception e) {
            return;
        }
        if (this.adapter.pages.editMode > 0) {
            // toggle on/off checkbox for this item
            this.adapter.checked[this.position] = !this.adapter.checked[this.position];
            // The options menu is rebuilt after each toggle, so it matches the new selection.
            this.adapter.pages.invalidateOptionsMenu();
            ((ImageView) this.itemView.findViewById(R.id.pg_check)).setImageResource(
                    this.adapter.checked[this.position] ? R.drawable.btn_check_on : R.drawable.btn_check_off);
            return;
        } else {
            // The page id is stored in AppSettings.lastSyncTime before the editor starts;
            // AddPageClickHandler stores -1 there instead.
            AppSettings.lastSyncTime = pageId;
            // display progress while the note editor is opened
            new ProgressTaskDialog(this.adapter.pages, R.string.prompt_loading, -1, new OpenNoteTask(this)).show();
        }
        return;
    }
}
