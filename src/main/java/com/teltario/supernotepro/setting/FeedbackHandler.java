/*
 * Receives the send thread's result on the dialog's thread. A what of 2 means the post succeeded,
 * 3 means it failed, and other codes are ignored.
 */
package com.teltario.supernotepro.setting;

import android.os.Handler;
import android.os.Message;

import com.teltario.supernotepro.R;
import com.teltario.supernotepro.util.SuperNoteUtils;

final class FeedbackHandler extends Handler {
    final FeedbackDialog dialog;
    
    FeedbackHandler(final FeedbackDialog dialog) {
        this.dialog = dialog;
    }

    @Override
    public final void handleMessage(final Message msg) {
        switch (msg.what) {
            case 2:
                // Checked again because the user may cancel after the thread read the flag but
                // before this message is handled. Cancelling here also closes the progress dialog
                // through the dialog's cancel listener.
                if (!dialog.cancelled) {
                    dialog.cancel();
                    SuperNoteUtils.showMessageDialog(dialog.getContext(), R.string.set_feedback, R.string.prompt_feedback_ok);
                }
                break;
            case 3:
                // Unlike success, failure neither rechecks the cancelled flag nor closes either
                // dialog.
                SuperNoteUtils.showMessageDialog(dialog.getContext(), R.string.prompt, R.string.prompt_feedback_failed);
                break;
            default:
                break;
        }
    }
}
