/*
 * Runs after a cleanup action. It saves all notes, then calls onSyncFailed on Pages, and last
 * backs up its pages.
 */
package com.teltario.supernotepro.browser;

import com.teltario.supernotepro.ui.ActionCallback;
import com.teltario.supernotepro.util.SuperNoteUtils;

final class PagesCleanupCallback implements ActionCallback {

    @SuppressWarnings("hiding")
    private final Pages pages;

    PagesCleanupCallback(final Pages t) {
        pages = t;
    }

    @Override
    public final void onChanged() {
        SuperNoteUtils.saveAllNotes();
        pages.onSyncFailed();
        pages.backupPages();
    }

}
