/*
 * Handles a click on a notebook in the destination list. It closes the picker dialog and shows a
 * confirmation whose message names that notebook. A ProgressLauncher carrying the row position and
 * the notebook is passed to ConfirmDialog as its callback.
 */
package com.teltario.supernotepro.browser.dialog;

import android.view.View;

import com.teltario.supernotepro.R;
import com.teltario.supernotepro.common.NotePage;
import com.teltario.supernotepro.ui.ActionCallback;
import com.teltario.supernotepro.ui.ConfirmDialog;

final class ConfirmClickListener implements View.OnClickListener {
    final NotebookAdapter owner;
    private final NotePage notebook;
    private final int position;

    ConfirmClickListener(NotebookAdapter notebookAdapter, NotePage notebookPage, int i) {
        this.owner = notebookAdapter;
        this.notebook = notebookPage;
        this.position = i;
    }

    @Override
    public final void onClick(View view) {
        this.owner.dialog.cancel();
        // skipCurrent picks the move wording over the copy wording, and every %s becomes the
        // notebook's text.
        String message = this.owner.dialog.context.getString(this.owner.dialog.skipCurrent ? R.string.mt_confirm : R.string.copy_confirm).replace("%s", this.notebook.text);
        ActionCallback initTask = new ProgressLauncher(this, this.position, this.notebook);
        ConfirmDialog confirmDialog = new ConfirmDialog(this.owner.dialog.context, R.string.prompt, message, initTask);
        confirmDialog.show();
    }
}
