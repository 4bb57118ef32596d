/*
 * A ProgressTaskDialog task that copies the notebook Pages holds in pageId under a new title,
 * charging the source's page count against the quota. Its setActive reloads the notebook list.
 */
package com.teltario.supernotepro.browser;

import com.teltario.supernotepro.common.AppSettings;
import com.teltario.supernotepro.common.NoteLock;
import com.teltario.supernotepro.common.NotePage;
import com.teltario.supernotepro.common.NoteStore;
import com.teltario.supernotepro.ui.ActiveToggle;

// copies the current notebook under the entered title
final class CreatePageTask implements ActiveToggle {
    
 // <editor-fold defaultstate="collapsed" desc="variable">
   private final String title;
    
    CreatePageTask(NewPageTitleCallback outer, String title) {
        super();
        this.browser = outer;
        this.title = title;
    }

    final NewPageTitleCallback browser;
  // </editor-fold>

    @Override
	public void setActive(boolean reset) {
        // reload the list
        browser.pages.loadPages();
    }

    @Override
	public boolean isActive() {
        // The UI lock covers the lookup, the quota charge and the copy; finally releases it on the
        // early return and on exceptions too.
        NoteLock.lockUI();
        try {
            NoteStore store = NoteStore.getInstance();
            NotePage note = store.findNote(this.browser.pages.pageId);
            if (note == null) {
                // If the notebook vanished meanwhile, the method returns true without copying or
                // charging.
                return true;
            }
            // Charges as many pages as the source holds; for example, a 12-page notebook uses 12
            // units of quota.
            AppSettings.consumePageLimit(this.browser.pages, note.pageList.size);
            // The copy keeps the source's folder and mode.
            store.copyNote(note, title, note.folder, note.mode);
        } finally {
            NoteLock.unlockUI();
        }
        return true;
    }
}
