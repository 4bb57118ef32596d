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

/**
 * Receives the account's auth token, starts the sync session and shows a progress dialog.
 */
final class SyncTokenCallback implements AccountManagerCallback<Bundle> {

    private final Account account;

    @SuppressWarnings("hiding")
    private final Pages pages;

    SyncTokenCallback(final Pages p, final Account a) {
        pages = p;
        account = a;
    }

    @Override
    public final void run(final AccountManagerFuture<Bundle> result) {
        try {
            final Bundle bundle = result.getResult();
            final String token = bundle.getString(AccountManager.KEY_AUTHTOKEN);
            // The token needs at least nine "@@"-separated fields. Fewer fields, or a null token,
            // throw, and the catch below skips the sync and tells the user.
            final String[] params = token.split("@@");
            SyncState.beginSession(account.name, params[7], params[0], "a", params[8], params[1],
                    params[2]);
            // start sync
            pages.progressDialog = new ProgressTaskDialog(pages, R.string.prompt_processing, -1,
                    null);
            pages.progressDialog.show();
            pages.syncManager.requestSync(-1L, "", true);
        } catch (Exception e) {
            // cannot get authorize token
            Toast.makeText(pages, R.string.status_sync_failed, Toast.LENGTH_LONG).show();
        }
    }

}
