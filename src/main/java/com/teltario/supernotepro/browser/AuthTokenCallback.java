/*
 * Handles the AccountManager auth-token result for the favorites screen. The token string is split
 * into fields that open a SyncState session for this account, and then a progress dialog is shown
 * while a sync is requested. The dialog is stored on favorites.progressDialog so Favorites can
 * reach it later. Any failure along the way shows a single "sync failed" toast and does nothing
 * else.
 */
package com.teltario.supernotepro.browser;

import android.accounts.Account;
import android.accounts.AccountManager;
import android.accounts.AccountManagerCallback;
import android.accounts.AccountManagerFuture;
import android.os.Bundle;
import android.widget.Toast;

import com.teltario.supernotepro.R;
import com.teltario.supernotepro.sync.SyncState;
import com.teltario.supernotepro.ui.ProgressTaskDialog;

final class AuthTokenCallback implements AccountManagerCallback {

    final Favorites favorites;
    private final Account account;

    AuthTokenCallback(Favorites fav, Account acc) {
        favorites = fav;
        account = acc;
    }

    @Override
    public final void run(AccountManagerFuture future) {
        try {
            // The token bundles several "@@"-separated session fields
            String[] parts = ((Bundle) future.getResult()).getString(AccountManager.KEY_AUTHTOKEN).split("@@");
            // Indexes up to 8 need at least nine fields. A shorter token, a missing token, or a
            // cancelled request (getResult throws) all land in the catch below.
            SyncState.beginSession(account.name, parts[7],
                    parts[0], "a", parts[8], parts[1], parts[2]);
            // The dialog is created before the sync is requested, so it is already on screen while
            // the sync starts.
            favorites.progressDialog = new ProgressTaskDialog(favorites, R.string.prompt_processing, -1, null);
            favorites.progressDialog.show();
            favorites.syncManager.requestSync(-1L, "", true);
        } catch (Exception e) {
            Toast.makeText(favorites, R.string.status_sync_failed, Toast.LENGTH_LONG).show();
        }
    }
}
