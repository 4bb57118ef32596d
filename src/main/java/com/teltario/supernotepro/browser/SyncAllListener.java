package com.teltario.supernotepro.browser;

import com.teltario.supernotepro.ui.ActionCallback;
import com.teltario.supernotepro.util.SuperNoteUtils;

final class SyncAllListener implements ActionCallback {

    final Favorites favorites;

    SyncAllListener(Favorites fav) {
        favorites = fav;
    }

    /**
     * Saves every note first, then runs onSyncFailed and syncAllPages in that order.
     */
    @Override
    public final void onChanged() {
        SuperNoteUtils.saveAllNotes();
        favorites.onSyncFailed();
        favorites.syncAllPages();
    }
}
