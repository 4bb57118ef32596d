/*
 * Handles a tap on a page cell. In edit mode it flips that cell's checked flag in the adapter and
 * updates the check icon and menu in place. Otherwise it records the ids and opens the note behind
 * a loading dialog whose callback is OpenNoteCallback2.
 */
package com.teltario.supernotepro.browser;

import android.view.View;
import android.widget.ImageView;

import com.teltario.supernotepro.R;
import com.teltario.supernotepro.common.AppSettings;
import com.teltario.supernotepro.common.NotePage;
import com.teltario.supernotepro.ui.ProgressTaskDialog;

final class PageClickListener implements View.OnClickListener {
    final NotebookAdapter adapter;
    private final int position;
    private final View itemView;
    /**
     * bindPageCell passes the page id here, so this field holds a page id.
     */
    private final long notebookId;
    private final NotePage page;

    PageClickListener(NotebookAdapter activity, int i, View view, long nid, NotePage note) {
        this.adapter = activity;
        this.position = i;
        this.itemView = view;
        this.notebookId = nid;
        this.page = note;
    }

    @Override
    public void onClick(View view) {
        if (adapter.pages.editMode > 0) {
            // Only this cell's icon is updated, without rebinding the list; the menu is rebuilt
            // because its items depend on the selection.
            adapter.selected[position] = !adapter.selected[position];
            adapter.pages.invalidateOptionsMenu();
            ((ImageView)itemView.findViewById(R.id.pg_check)).setImageResource(
                    adapter.selected[position] ? R.drawable.btn_check_on
                            : R.drawable.btn_check_off);
        } else {
            // The stored id goes into AppSettings.lastSyncTime and the note id becomes the current
            // note before the dialog opens the note activity.
            AppSettings.lastSyncTime = notebookId;
            AppSettings.setCurrentNoteId(adapter.pages, page.noteId);
            ProgressTaskDialog dialog = new ProgressTaskDialog(adapter.pages, R.string.prompt_loading, -1,
                    new OpenNoteCallback2(this));
            dialog.show();
        }
    }
}
