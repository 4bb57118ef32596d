/*
 * Click listener that ignores every click. The held FileDialog is never used.
 */
package com.teltario.supernotepro.ui;

import android.content.DialogInterface;

final class NoOpDialogListener implements DialogInterface.OnClickListener {
    final FileDialog dialog;

    NoOpDialogListener(FileDialog dialog) {
        this.dialog = dialog;
    }

    @Override
    public final void onClick(DialogInterface dialog, int which) {
        // NO OP
    }
}
