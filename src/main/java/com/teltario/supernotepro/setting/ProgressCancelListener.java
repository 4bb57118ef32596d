/*
 * Runs when the feedback dialog is cancelled. It sets the cancelled flag read by the send thread
 * and the handler, and it closes the progress dialog if one still exists.
 */
package com.teltario.supernotepro.setting;

import android.content.DialogInterface;

final class ProgressCancelListener implements DialogInterface.OnCancelListener {
    final FeedbackDialog dialog;
    
    ProgressCancelListener(final FeedbackDialog dialog) {
        this.dialog = dialog;
    }

    @Override
    public final void onCancel(final DialogInterface dialog1) {
        dialog.cancelled = true;
        if (null != dialog.progressDialog) {
            dialog.progressDialog.cancel();
            dialog.progressDialog = null;
        }
    }
}
