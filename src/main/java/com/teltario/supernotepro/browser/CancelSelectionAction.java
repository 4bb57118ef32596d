/*
 * Deletes the pages checked in the adapter, leaves edit mode by resetting editMode to 0 and hiding
 * the hint, and then reloads the page list under the UI lock.
 */
package com.teltario.supernotepro.browser;

import android.view.View;

import com.teltario.supernotepro.common.NoteLock;
import com.teltario.supernotepro.common.NoteStore;
import com.teltario.supernotepro.ui.ActionCallback;

final class CancelSelectionAction implements ActionCallback {
    final AllPages pages;

    CancelSelectionAction(AllPages activity) {
        this.pages = activity;
    }

    @Override
    public void onChanged() {
        // deleteSelected takes the UI lock itself, so it runs before this method takes the lock
        // for loadPages.
        pages.adapter.deleteSelected();
        pages.editMode = 0;
        pages.hintView.setVisibility(View.INVISIBLE);
        NoteLock.lockUI();
        try {
            NoteStore store = NoteStore.getInstance();
            pages.loadPages(store);
        } finally {
            NoteLock.unlockUI();
        }
        // The options menu is rebuilt after the lock is released, once the list reflects the
        // deletion.
        pages.invalidateOptionsMenu();
    }
}
