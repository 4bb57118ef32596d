/*
 * A confirmation callback that deletes the notebook Pages holds in pageId: first its directory,
 * then its entry, then it reloads the list.
 */
package com.teltario.supernotepro.browser;

import android.util.Log;

import com.teltario.supernotepro.common.NoteLock;
import com.teltario.supernotepro.common.NotePage;
import com.teltario.supernotepro.common.NoteStore;
import com.teltario.supernotepro.ui.ActionCallback;

// deletes the current notebook and reloads the list
final class DeletePageAction implements ActionCallback {
    final Pages pages;

    DeletePageAction(Pages outer) {
        this.pages = outer;
    }

    @Override
	public void onChanged() {
        NoteLock.lockUI();
        try {
            NoteStore store = NoteStore.getInstance();
            NotePage note = store.findNote(this.pages.pageId);
            if (note == null) {

            } else {
                // The directory is removed before the entry, for both local and folder notebooks.
                note.deleteDir();
                // A notebook with a folder is deleted through store.deleteNote; one without is
                // taken out of localRoot, and the root is saved with a null folder.
                if (note.folder != null) {
                    store.deleteNote(note);
                } else {
                    store.localRoot.remove(note);
                    try {
                        // A failed save is only logged; the notebook is already gone from
                        // localRoot in memory.
                        store.saveRoot(null);
                    } catch (Exception e) {
                        Log.e("DeletePageAction", "Saving the root failed", e);
                    }
                }
                // The reload runs only when a notebook was deleted; a missing id leaves the list
                // as it is.
                this.pages.loadPages();
            }
        } finally {
            NoteLock.unlockUI();
        }
    }
}
