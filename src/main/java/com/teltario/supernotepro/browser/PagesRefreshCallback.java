/*
 * Finishes a page action in Pages. Under the UI lock it calls the grid adapter's deleteChecked for
 * the current note, if that note exists. It then leaves edit mode, hides the hint, and rebuilds
 * and redraws the grid, note list and menu.
 */
package com.teltario.supernotepro.browser;

import android.view.View;

import com.teltario.supernotepro.common.AppSettings;
import com.teltario.supernotepro.common.NoteLock;
import com.teltario.supernotepro.common.NotePage;
import com.teltario.supernotepro.common.NoteStore;
import com.teltario.supernotepro.ui.ActionCallback;

final class PagesRefreshCallback implements ActionCallback {

    @SuppressWarnings("hiding")
    private final Pages pages;

    PagesRefreshCallback(final Pages t) {
        pages = t;
    }

    @Override
    public final void onChanged() {
        NoteLock.lockUI();
        try {
            final NoteStore mNoteStore = NoteStore.getInstance();
            final NotePage mNotePage = mNoteStore.findNote(AppSettings.current.currentNoteId);
            if (mNotePage != null) {
                pages.gridAdapter.deleteChecked(mNoteStore, mNotePage);
            }
        } finally {
            NoteLock.unlockUI();
        }
        // These steps run even when the current note was not found, so edit mode is always left.
        pages.editMode = 0;
        pages.selHint.setVisibility(View.INVISIBLE);
        pages.refreshGrid();
        pages.noteListView.invalidateViews();
        pages.updateEditState();
        pages.gridView.invalidateViews();
        pages.invalidateOptionsMenu();
    }

}
