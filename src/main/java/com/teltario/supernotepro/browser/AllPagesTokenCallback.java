/*
 * Handles the AccountManager token result for AllPages. It splits the auth token on "@@", opens a
 * SyncState session from selected fields, shows a processing dialog and asks the activity's sync
 * manager for a sync. Any failure along the way, from fetching the result to indexing the fields,
 * is caught and reported with a sync-failed toast.
 */
package com.teltario.supernotepro.browser;

import android.accounts.Account;
import android.accounts.AccountManagerCallback;
import android.accounts.AccountManagerFuture;
import android.os.Bundle;
import android.widget.Toast;

import com.teltario.supernotepro.R;
import com.teltario.supernotepro.sync.SyncState;
import com.teltario.supernotepro.ui.ProgressTaskDialog;

final class AllPagesTokenCallback implements AccountManagerCallback {
    final AllPages pages;
    private final Account account;

    AllPagesTokenCallback(AllPages activity, Account account) {
        this.pages = activity;
        this.account = account;
    }

    @Override
    public void run(AccountManagerFuture future) {
        try {
            // getResult throws if the request was cancelled or failed, and a missing token leads
            // to a NullPointerException; all of these land in the catch below.
            String atoken = ((Bundle) future.getResult()).getString("authtoken");
            String[] parts = atoken.split("@@");
            // The token must split into at least nine fields, since indices 0, 1, 2, 7 and 8 are
            // read; fewer fields throw and show the failure toast.
            SyncState.beginSession(account.name, parts[7], parts[0], "a",
                    parts[8], parts[1], parts[2]);
            // The dialog is stored in the activity's progressDialog field, not kept in a local,
            // and is shown before the sync request is made.
            pages.progressDialog = new ProgressTaskDialog(
                    pages, R.string.prompt_processing, -1, null);
            pages.progressDialog.show();
            pages.syncManager.requestSync(-1L, "", true);
        } catch (Exception ex) {
            Toast.makeText(pages, R.string.status_sync_failed, Toast.LENGTH_LONG).show();
        }
    }
}
