/*
 * Returns the dialog's selected file path to the caller as the RESULT_PATH extra with RESULT_OK,
 * then finishes the dialog activity.
 */
package com.teltario.supernotepro.ui;

import android.app.Activity;

final class FileSelectedCallback implements ActionCallback {
    final FileDialog dialog;

    FileSelectedCallback(FileDialog dialog) {
        this.dialog = dialog;
    }

    @Override
    public final void onChanged() {
        // The extra is put on the dialog's own launch intent, which is then passed back as the
        // result data.
        this.dialog.getIntent().putExtra("RESULT_PATH", this.dialog.selectedFile.getPath());
        this.dialog.setResult(Activity.RESULT_OK, this.dialog.getIntent());
        this.dialog.finish();
    }
}
