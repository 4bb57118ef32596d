/*
 * Refresh step run after a JumpPages action. Under the UI lock it removes the bookmark from the
 * checked pages and leaves edit mode. It then hides the hint and reloads the pages from the note
 * store. The finally block releases the lock even if clearing or loading throws.
 */
package com.teltario.supernotepro.browser;

import android.view.View;

import com.teltario.supernotepro.common.NoteLock;
import com.teltario.supernotepro.common.NoteStore;
import com.teltario.supernotepro.ui.ActionCallback;

final class JumpPagesRefresher implements ActionCallback {

    @SuppressWarnings("hiding")
    private final JumpPages pages;

    JumpPagesRefresher(final JumpPages p) {
        pages = p;
    }

    @Override
    public final void onChanged() {
        // update pages
        NoteLock.lockUI();
        try {
            final NoteStore mNoteStore = NoteStore.getInstance();
            pages.adapter.clearFlags(mNoteStore);
            pages.editMode = 0;
            pages.hintView.setVisibility(View.INVISIBLE);
            pages.loadPages(mNoteStore);
        } finally {
            NoteLock.unlockUI();
        }
        // Runs after the lock is released, once editMode has been reset.
        pages.invalidateOptionsMenu();
    }

}
