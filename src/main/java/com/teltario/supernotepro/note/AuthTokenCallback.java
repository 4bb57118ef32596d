/*
 * Handles the result of an account auth-token request: it splits the token on "@@", opens a sync
 * session from its parts, then shows a progress dialog and starts a sync. Any failure along the
 * way shows the sync-failed toast.
 */
package com.teltario.supernotepro.note;

import android.accounts.Account;
import android.accounts.AccountManagerCallback;
import android.accounts.AccountManagerFuture;
import android.os.Bundle;
import android.widget.Toast;

import com.teltario.supernotepro.R;
import com.teltario.supernotepro.sync.SyncState;
import com.teltario.supernotepro.ui.ProgressTaskDialog;

final class AuthTokenCallback implements AccountManagerCallback {
	final NoteActivity activity;
	private final Account account;

	@Override
	public void run(AccountManagerFuture accountmanagerfuture) {
		try {
			// getResult throws if the request failed or was cancelled, and a null token fails at
			// split; both end in the catch.
			String token = ((Bundle)accountmanagerfuture.getResult()).getString("authtoken");

			String[] comp = token.split("@@");

			
			// The token needs at least nine parts; a shorter one throws here and ends in the
			// failure toast.
			SyncState.beginSession(account.name, comp[7], comp[0], "a", comp[8], comp[1], comp[2]);

			
			activity.progressDialog = new ProgressTaskDialog(
				activity,
				R.string.prompt_processing, -1, null);
			activity.progressDialog.show();
			activity.syncManager.startSync((long)-1, "", true);
		}
		catch (Exception exception) {
			Toast.makeText(activity, R.string.status_sync_failed, Toast.LENGTH_LONG).show();
		}
	}

	AuthTokenCallback(NoteActivity activity, Account account) {
		this.activity = activity;
		
		this.account = account;
	}
}
