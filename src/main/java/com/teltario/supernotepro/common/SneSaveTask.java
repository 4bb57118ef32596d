/*
 * Copies the pages named by selected time ranges into the temporary save directory, then packages
 * them. isActive does the work under the UI lock: it copies each found page's files under a new
 * consecutive index and writes the index list as idx.fn. It returns false on any exception.
 * setActive(true) runs the progress step from that directory to the chosen name in the export
 * folder, and setActive(false) shows a save-error toast.
 */
package com.teltario.supernotepro.common;

import android.content.Context;
import android.os.Environment;
import android.widget.Toast;

import com.teltario.supernotepro.R;
import com.teltario.supernotepro.ui.ActiveToggle;
import com.teltario.supernotepro.util.SuperNoteUtils;

import java.io.File;

final class SneSaveTask implements ActiveToggle {
    final SneSaveHandler handler;

    private final File dir;
    private final String fileName;
    private final TimeRange[] notes;
    private final Context context;

    SneSaveTask(SneSaveHandler sneSaveHandler, TimeRange[] timeRangeArr, File file, Context context, String fileName) {
        this.handler = sneSaveHandler;
        this.notes = timeRangeArr;
        this.dir = file;
        this.context = context;
        this.fileName = fileName;
    }

    @Override
    public final void setActive(boolean active) {
        if (active) {
            // The target path is external storage root + "/supernotepro_export/" + the name that
            // SneSaveHandler sanitised.
            SuperNoteUtils.runWithProgress(this.context, this.dir, Environment.getExternalStorageDirectory() + "/supernotepro_export/" + this.fileName);
        } else {
            Toast.makeText(this.context, R.string.prompt_save_err, Toast.LENGTH_LONG).show();
        }
    }

    // Copies the selected pages into the temporary directory and writes their index file.
    @Override
    public final boolean isActive() {
        NoteLock.lockUI();
        try {
            NotePage notePage;
            PageRecord pageRecord;
            IndexList indexList = new IndexList();
            NoteStore store = NoteStore.getInstance();
            // Only pages that are found advance idx; with ranges for pages A, missing, C, the
            // copies are indexed 0 and 1.
            int idx = 0;
            for (int i = 0; i < notes.length; i++) {
                // A range's start value is used both as the cache key and as the page id passed to
                // findPage.
                notePage = store.cache.get(notes[i].start);
                if (notePage != null) {
                    pageRecord = notePage.findPage(notes[i].start);
                    if (pageRecord != null) {
                        PageRecord copy = pageRecord.copyWithIndex(idx);
                        indexList.append(copy);
                        // Files move from the source note directory under the old page id into the
                        // temporary directory under the copy's id.
                        NoteStore.copyNoteFiles(new File(notePage.getDir()), pageRecord.pageId, this.dir, copy.pageId);
                        idx++;
                    }
                }
            }
            // Reached only if every copy succeeded; an exception skips the index write.
            NotePage.writeIndex(indexList, new File(this.dir, "idx.fn"), null);
            return true;
        } catch (Exception e) {
            // Files copied before the failure stay in the temporary directory until the next save
            // wipes it.
            return false;
        } finally {
            NoteLock.unlockUI();
        }
    }
}
