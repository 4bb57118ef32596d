/*
 * onChanged sizes a progress dialog to the selection, attaches a PasteProgressTask carrying the
 * row position and destination notebook, and shows the dialog.
 */
package com.teltario.supernotepro.browser.dialog;

import com.teltario.supernotepro.R;
import com.teltario.supernotepro.common.NotePage;
import com.teltario.supernotepro.ui.ActionCallback;
import com.teltario.supernotepro.ui.ActiveToggle;
import com.teltario.supernotepro.ui.ProgressTaskDialog;

final class ProgressLauncher implements ActionCallback {
    final ConfirmClickListener owner;
    private final int position;
    private final NotePage notebook;

    ProgressLauncher(ConfirmClickListener confirmClickListener, int i, NotePage notebookPage) {
        this.owner = confirmClickListener;
        this.position = i;
        this.notebook = notebookPage;
    }

    @Override
    public final void onChanged() {
        int maxCount;
        // The count uses the same precedence as the paste task, noteIds then targets then pages;
        // one of the three must be non-null, or pages.length throws.
        if (this.owner.owner.dialog.noteIds != null) {
            maxCount = this.owner.owner.dialog.noteIds.length;
        } else if (this.owner.owner.dialog.targets != null) {
            maxCount = this.owner.owner.dialog.targets.length;
        } else {
            maxCount = this.owner.owner.dialog.pages.length;
        }
        ProgressTaskDialog progressDialog = new ProgressTaskDialog(this.owner.owner.dialog.context, R.string.prompt_processing, maxCount, null);
        ActiveToggle progressTask = new PasteProgressTask(this, this.position, progressDialog, maxCount, this.notebook);
        progressDialog.setCallback(progressTask);
        progressDialog.show();
    }
}
