/*
 * Dialog click listener that finishes the owning ImportNote activity; showExportDialog attaches it
 * to the completion dialog's OK button.
 */
package com.teltario.supernotepro.tool;

import android.content.DialogInterface;

/**
 * Finish the current activity on clicking.
 */
final class FinishOnClickListener implements DialogInterface.OnClickListener {
    
    final ImportNote owner;

    FinishOnClickListener(ImportNote importer) {
        owner = importer;
    }

    @Override
    public final void onClick(DialogInterface dialog, int which) {
        owner.finish();
    }
}
