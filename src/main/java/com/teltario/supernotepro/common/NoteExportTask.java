/*
 * Copies selected pages into an export directory, then packages the result. isActive does the work
 * under the UI lock: it copies each page's files, builds a renumbered index list and writes it as
 * idx.fn. It returns true on success and false on any exception. setActive(true) runs the progress
 * step from the export directory to a named file under the export folder, and setActive(false)
 * shows a save-error toast.
 */
package com.teltario.supernotepro.common;

import android.content.Context;
import android.os.Environment;
import android.widget.Toast;

import com.teltario.supernotepro.R;
import com.teltario.supernotepro.browser.dialog.MoveTarget;
import com.teltario.supernotepro.ui.ActiveToggle;
import com.teltario.supernotepro.util.SuperNoteUtils;

import java.io.File;

final class NoteExportTask implements ActiveToggle {
    final SneBrowserExportNameListener listener;

    private final File dir;
    private final String fileName;
    private final MoveTarget[] notes;
    private final Context context;

    NoteExportTask(SneBrowserExportNameListener sneBrowserExportNameListener, MoveTarget[] moveTargetArr, File file, Context context, String fileName) {
        this.listener = sneBrowserExportNameListener;
        this.notes = moveTargetArr;
        this.dir = file;
        this.context = context;
        this.fileName = fileName;
    }

    @Override
    public final void setActive(boolean active) {
        if (active) {
            // The destination is built as external storage root + "/supernotepro_export/" +
            // fileName.
            SuperNoteUtils.runWithProgress(this.context, this.dir, Environment.getExternalStorageDirectory() + "/supernotepro_export/" + this.fileName);
        } else {
            Toast.makeText(this.context, R.string.prompt_save_err, Toast.LENGTH_LONG).show();
        }
    }

    // Copies the selected pages into the export directory and writes their index file.
    @Override
    public final boolean isActive() {
        NoteLock.lockUI();
        try {
            NotePage notePage;
            PageRecord pageRecord;
            IndexList indexList = new IndexList();
            NoteStore store = NoteStore.getInstance();
            // idx counts only the pages actually found, so copies get consecutive indices. For
            // example, with three targets where the second is missing, the copies get 0 and 1.
            int idx = 0;
            for (int i = 0; i < notes.length; i++) {
                // The same notebook value is used both as the cache key and as the page id passed
                // to findPage.
                notePage = store.cache.get(notes[i].notebook.values[notes[i].index]);
                if (notePage != null) {
                    pageRecord = notePage.findPage(notes[i].notebook.values[notes[i].index]);
                    if (pageRecord != null) {
                        PageRecord copy = pageRecord.copyWithIndex(idx);
                        indexList.append(copy);
                        // Files are copied from the note's directory under the original page id
                        // into the export directory under the copy's id.
                        NoteStore.copyNoteFiles(new File(notePage.getDir()), pageRecord.pageId, this.dir, copy.pageId);
                        idx++;
                    }
                }
            }
            // The index is written only after every copy succeeds, because any exception skips
            // straight to the catch.
            NotePage.writeIndex(indexList, new File(this.dir, "idx.fn"), null);
            return true;
        } catch (Exception e) {
            // Files copied before a failure remain in the directory.
            return false;
        } finally {
            NoteLock.unlockUI();
        }
    }
}
