/*
 * Saves all notes, resets the AllPages activity through onSyncFailed and starts a new sync, always
 * in that order.
 */
package com.teltario.supernotepro.browser;

import com.teltario.supernotepro.ui.ActionCallback;
import com.teltario.supernotepro.util.SuperNoteUtils;

final class AllPagesRefreshAction implements ActionCallback {
    final AllPages pages;

    AllPagesRefreshAction(AllPages activity) {
        pages = activity;
    }

    @Override
    public void onChanged() {
        SuperNoteUtils.saveAllNotes();
        pages.onSyncFailed();
        pages.startSync();
    }
}
