/*
 * Runs after the user confirms removing the checked pages. Under the UI lock, it unpins them
 * through the adapter, leaves edit mode and redisplays the pages.
 */
package com.teltario.supernotepro.browser;

import android.view.View;

import com.teltario.supernotepro.common.NoteLock;
import com.teltario.supernotepro.common.NoteStore;
import com.teltario.supernotepro.ui.ActionCallback;

final class RemoveSelectedListener implements ActionCallback {

    final Favorites favorites;

    RemoveSelectedListener(Favorites fav) {
        favorites = fav;
    }

    @Override
    public final void onChanged() {
        NoteLock.lockUI();
        try {
            NoteStore store = NoteStore.getInstance();
            favorites.pageAdapter.unpinSelected(store);
            favorites.editMode = 0;
            favorites.hintView.setVisibility(View.INVISIBLE);
            favorites.showPages(store);
        } finally {
            NoteLock.unlockUI();
        }
        // The menu is refreshed only after the lock is released, so the edit menu gives way to the
        // browse menu.
        favorites.invalidateOptionsMenu();
    }
}
