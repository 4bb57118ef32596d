/*
 * Handles the import result on the main thread, where ImportNote.onCreate creates it.
 * IMPORT_COMPLETE dismisses the progress dialog and shows the completion dialog. IMPORT_FAIL
 * dismisses the dialog, shows a failure toast and finishes the activity; other message codes are
 * ignored.
 */
package com.teltario.supernotepro.tool;

import android.os.Handler;
import android.os.Message;
import android.widget.Toast;

import com.teltario.supernotepro.R;

/**
 * Handler to update the main thread message.
 */
final class ImportNoteHandler extends Handler {
    
    final ImportNote owner;

    ImportNoteHandler(ImportNote importer) {
        owner = importer;
    }

    @Override
    public final void handleMessage(Message msg) {
        switch (msg.what) {
            case ImportNote.IMPORT_COMPLETE:
                owner.progressDialog.dismiss();
                owner.showExportDialog();
                break;
            case ImportNote.IMPORT_FAIL:
                owner.progressDialog.dismiss();
                Toast.makeText(owner, R.string.prompt_sd_fail,
                        Toast.LENGTH_LONG).show();
                owner.finish();
                break;
        }
        super.handleMessage(msg);
    }
}
