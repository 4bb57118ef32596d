/*
 * This callback runs after the user confirms "remove from list" for the page JumpPages recorded in
 * selectedPageId. It clears that record's bookmark flag, saves the note's index and, when the note
 * has a folder, its root, and then rebuilds the grid. All store work happens under the UI lock.
 */
package com.teltario.supernotepro.browser;

import com.teltario.supernotepro.common.NoteLock;
import com.teltario.supernotepro.common.NotePage;
import com.teltario.supernotepro.common.NoteStore;
import com.teltario.supernotepro.common.PageRecord;
import com.teltario.supernotepro.ui.ActionCallback;

final class DeletePageCallback implements ActionCallback {

    final JumpPages activity;

    DeletePageCallback(JumpPages jp) {
        activity = jp;
    }

    @Override
    public final void onChanged() {
        NoteLock.lockUI();
        try {
            NoteStore store = NoteStore.getInstance();
            NotePage page = store.cache.get(activity.selectedPageId);
            // If the page is no longer cached or its record is gone, it returns early. finally
            // still unlocks, but the options menu is not refreshed.
            if (page == null) {
                return;
            }

            PageRecord rec = page.findPage(activity.selectedPageId);
            if (rec == null) {
                return;
            }

            rec.bookmarked = false;
            // Only notes in a folder get a new modified time and a root save. A failed root save
            // is ignored.
            if (page.folder != null) {
                page.modifiedTime = System.currentTimeMillis();
                try {
                    store.saveRoot(page.folder);
                } catch (Exception ignored) {
                }
            }

            try {
                page.saveIndex();
            } catch (Exception e) {
                // The bookmark is restored when the index save fails, so memory keeps matching
                // what is stored.
                rec.bookmarked = true;
            }

            activity.loadPages(store);
        } finally {
            NoteLock.unlockUI();
        }
        // The menu is invalidated only after the lock is released.
        activity.invalidateOptionsMenu();
    }
}
