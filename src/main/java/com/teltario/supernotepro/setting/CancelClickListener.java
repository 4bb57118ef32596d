/*
 * Click handler for the feedback dialog's Cancel button; it cancels that dialog, which then runs
 * the dialog's cancel listener.
 */
package com.teltario.supernotepro.setting;

import android.view.View;

final class CancelClickListener implements View.OnClickListener {
    final FeedbackDialog dialog;
    
    CancelClickListener(final FeedbackDialog dialog) {
        this.dialog = dialog;
    }

    @Override
    public final void onClick(final View v) {
        dialog.cancel();
    }
}
