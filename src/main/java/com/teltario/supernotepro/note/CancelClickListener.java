/*
 * Dialog button listener whose click cancels the dialog, which also runs any cancel listener set
 * on that dialog.
 */
package com.teltario.supernotepro.note;

import android.content.DialogInterface;

final class CancelClickListener implements DialogInterface.OnClickListener {
    final NoteActivity activity;

    CancelClickListener(NoteActivity activity1) {
        this.activity = activity1;
    }

    @Override
    public final void onClick(DialogInterface dialoginterface, int i) {
        dialoginterface.cancel();
    }
}
