/*
 * Renames the notebook held in Pages.pageId to the trimmed text entered, saves it and reloads the
 * list.
 */
package com.teltario.supernotepro.browser;

import com.teltario.supernotepro.common.NoteLock;
import com.teltario.supernotepro.common.NotePage;
import com.teltario.supernotepro.common.NoteStore;
import com.teltario.supernotepro.ui.InputValidator;

// applies the entered text to the current notebook
final class RenamePageCallback implements InputValidator {
    final Pages pages;

    RenamePageCallback(Pages outer) {
        this.pages = outer;
    }

    @Override
	public int validate(String text) {
        text = text.trim();
        // Blank text changes nothing; 0 is returned in every case.
        if (text.length() == 0) {
            return 0;
        }
        NoteLock.lockUI();
        try {
            NoteStore store = NoteStore.getInstance();
            NotePage note = store.findNote(this.pages.pageId);
            if (note != null) {
                note.text = text;
                // Only notebooks with a folder get a new modifiedTime and a root save; errors from
                // both saves are ignored.
                if (note.folder != null) {
                    note.modifiedTime = System.currentTimeMillis();
                    try {
                        store.saveRoot(note.folder);
                    } catch (Exception e) {}
                }
                try {
                    note.saveIndex();
                } catch (Exception e) {}
                // The reload runs only when the notebook was found.
                this.pages.loadPages();
            }
        } finally {
            NoteLock.unlockUI();
        }
        return 0;
    }
}
