/*
 * Handles the file name entered for saving notes as a .sne package. validate normalises the name,
 * recreates the temporary folder and writes the note's meta file into it. It then shows a progress
 * dialog that runs SneSaveTask on the selected ranges. It returns 0 whether or not setup
 * succeeded.
 */
package com.teltario.supernotepro.common;

import android.content.Context;
import android.os.Environment;
import android.widget.Toast;

import com.teltario.supernotepro.R;
import com.teltario.supernotepro.ui.InputValidator;
import com.teltario.supernotepro.ui.ProgressTaskDialog;
import com.teltario.supernotepro.util.SuperNoteUtils;

import java.io.File;

final class SneSaveHandler implements InputValidator {
    private final NotePage cache;
    private final Context context;
    private final TimeRange[] notes;

    SneSaveHandler(NotePage notePage, Context context, TimeRange[] timeRangeArr) {
        this.cache = notePage;
        this.context = context;
        this.notes = timeRangeArr;
    }

    @Override
    public final int validate(String input) {
        String fileName = input.trim();
        if (fileName.length() == 0) {
            // Blank or whitespace-only input falls back to the note's text as the name.
            fileName = this.cache.text + ".sne";
        }
        // The suffix check is case-sensitive: "trip" becomes "trip.sne", "trip.sne" is kept, and
        // "trip.SNE" becomes "trip.SNE.sne".
        fileName = !fileName.endsWith(".sne") ? fileName + ".sne" : fileName;
        // Sanitising runs after the suffix is added, so the final name is what gets cleaned.
        fileName = SuperNoteUtils.sanitizeFileName(fileName);
        try {
            File tmpDir = new File(Environment.getExternalStorageDirectory() + "/supernotepro_temp");
            // Wiping the temporary folder first keeps files from an earlier save out of this
            // package.
            SuperNoteUtils.deleteRecursively(tmpDir);
            tmpDir.mkdirs();
            NoteStore.writeMetaFile(tmpDir, this.cache);
            new ProgressTaskDialog(this.context, R.string.prompt_processing, -1, new SneSaveTask(this, this.notes, tmpDir, this.context, fileName)).show();
        } catch (Exception e) {
            // On failure only the toast is shown; the progress dialog and task are never started.
            Toast.makeText(this.context, R.string.prompt_save_err, Toast.LENGTH_LONG).show();
        }
        return 0;
    }
}
