/*
 * Runs when the sending progress dialog is cancelled, and closes the feedback dialog along with
 * it.
 */
package com.teltario.supernotepro.setting;

import android.content.DialogInterface;

final class FeedbackCancelListener implements DialogInterface.OnCancelListener {
    final FeedbackDialog dialog;
    
    FeedbackCancelListener(final FeedbackDialog dialog) {
        this.dialog = dialog;
    }

    @Override
    public final void onCancel(final DialogInterface dialog1) {
        // Cleared before cancel() below, so the feedback dialog's cancel listener does not cancel
        // this already-cancelled progress dialog a second time.
        dialog.progressDialog = null;
        dialog.cancel();
    }
}
