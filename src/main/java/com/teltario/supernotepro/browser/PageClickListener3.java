/*
 * Handles a tap on one grid cell. In edit mode it flips that cell's check and refreshes its icon
 * and the menu. Otherwise it makes the tapped page current and opens it behind a loading dialog.
 */
package com.teltario.supernotepro.browser;

import android.view.View;
import android.widget.ImageView;

import com.teltario.supernotepro.R;
import com.teltario.supernotepro.common.AppSettings;
import com.teltario.supernotepro.common.TimeRange;
import com.teltario.supernotepro.ui.ProgressTaskDialog;

final class PageClickListener3 implements View.OnClickListener {

    final PageGridAdapter adapter;
    private final int position;
    private final View itemView;

    PageClickListener3(PageGridAdapter a, int pos, View v) {
        adapter = a;
        position = pos;
        itemView = v;
    }

    @Override
    public final void onClick(View v) {
        TimeRange item = null;

        try {
            // If the position is no longer in the adapter, getItem throws and the tap is ignored.
            item = (TimeRange) adapter.getItem(position);
        } catch (Exception ignored) {
            return;
        }

        long startTime = item.start;
        // Only this cell's icon is redrawn, not the whole grid. The menu is invalidated so "Select
        // all" can update its label.
        if (adapter.owner.editMode > 0) {
            adapter.checked[position] = !adapter.checked[position];
            adapter.owner.invalidateOptionsMenu();
            ((ImageView) itemView.findViewById(R.id.pg_check)).setImageResource(adapter.checked[position] ? R.drawable.btn_check_on : R.drawable.btn_check_off);
        } else {
            // item.start becomes AppSettings.lastSyncTime and item.end becomes the current note
            // id. LoadingCallback then opens that note.
            AppSettings.lastSyncTime = startTime;
            AppSettings.setCurrentNoteId(adapter.owner, item.end);
            new ProgressTaskDialog(adapter.owner, R.string.prompt_loading, -1, new LoadingCallback(this)).show();
        }
    }
}
