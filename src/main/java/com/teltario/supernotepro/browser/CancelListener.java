/*
 * When a dialog is cancelled, this listener starts a sync of every page on Favorites and tells the
 * user with a long toast.
 */
package com.teltario.supernotepro.browser;

import android.content.DialogInterface;
import android.widget.Toast;

import com.teltario.supernotepro.R;

final class CancelListener implements DialogInterface.OnCancelListener {

    final Favorites favorites;

    CancelListener(Favorites fav) {
        favorites = fav;
    }

    @Override
    public final void onCancel(DialogInterface dialog) {
        favorites.syncAllPages();
        Toast.makeText(favorites, R.string.prompt_change_as_cloud, Toast.LENGTH_LONG).show();
    }
}
