/*
 * Handles a tap on one row of the jump-pages list, looking up the row's TimeRange by the position
 * fixed when the listener was bound. In edit mode the tap flips that row's flag in the adapter's
 * shared checked array, refreshes the menu and swaps the check icon. Otherwise it records the page
 * id and note id in AppSettings and opens the note through a progress dialog, whose
 * OpenNoteCallback reaches the activity through this listener's adapter.
 */
package com.teltario.supernotepro.browser;

import android.view.View;
import android.widget.ImageView;

import com.teltario.supernotepro.R;
import com.teltario.supernotepro.common.AppSettings;
import com.teltario.supernotepro.common.TimeRange;
import com.teltario.supernotepro.ui.ProgressTaskDialog;

final class ItemClickListener implements View.OnClickListener {

    final PageItemAdapter adapter;

    private final int position;
    private final View itemView;

    ItemClickListener(final PageItemAdapter a, final int p, final View v) {
        adapter = a;
        position = p;
        itemView = v;
    }

    @Override
    public final void onClick(final View v) {
        TimeRange tr;
        try {
            // A position that no longer exists makes getItem throw, and the tap is then ignored.
            tr = adapter.getItem(position);
        } catch (Exception e) {
            return;
        }
        final long pageId = tr.start;
        if (adapter.pages.editMode > 0) {
            adapter.checked[position] = !adapter.checked[position];
            adapter.pages.invalidateOptionsMenu();
            ((ImageView) itemView.findViewById(R.id.pg_check))
                    .setImageResource(adapter.checked[position] ? R.drawable.btn_check_on
                            : R.drawable.btn_check_off);
        } else {
            AppSettings.lastSyncTime = pageId;
            AppSettings.setCurrentNoteId(adapter.pages, tr.end);
            new ProgressTaskDialog(adapter.pages, R.string.prompt_loading, -1,
                    new OpenNoteCallback(this)).show();
        }
    }

}
