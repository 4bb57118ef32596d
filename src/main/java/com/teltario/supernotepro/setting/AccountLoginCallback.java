/*
 * Handles the result of an AccountManager auth-token request. Fields of the token start a sync
 * session for the chosen account, a processing dialog is shown on the settings screen, and a sync
 * is requested through the settings' sync manager. Any failure along the way, including an error
 * from getResult, ends in a sync-failed toast.
 */
package com.teltario.supernotepro.setting;

import android.accounts.Account;
import android.accounts.AccountManager;
import android.accounts.AccountManagerCallback;
import android.accounts.AccountManagerFuture;
import android.os.Bundle;
import android.util.Log;
import android.widget.Toast;

import com.teltario.supernotepro.R;
import com.teltario.supernotepro.sync.SyncState;
import com.teltario.supernotepro.ui.ProgressTaskDialog;

final class AccountLoginCallback implements AccountManagerCallback {
	final Settings settings;
	private final Account account;

	AccountLoginCallback(Settings settings, Account account) {
		this.settings = settings;
		this.account = account;
	}

	@Override
	public final void run(AccountManagerFuture future) {
		try {
			Bundle bundle = (Bundle) future.getResult();
			String token = bundle.getString(AccountManager.KEY_AUTHTOKEN);
			Log.d("SuperNote", "KEY_AUTHTOKEN received");
			// The token is split on "@@" and needs at least nine fields. A shorter token throws,
			// shows that the sync failed, and neither the dialog nor the sync starts.
			String[] array = token.split("@@");
			SyncState.beginSession(this.account.name, array[7], array[0], "a", array[8], array[1], array[2]);
			this.settings.processingDialog = new ProgressTaskDialog(
					this.settings, R.string.prompt_processing, -1, null);
			// The dialog is stored in settings.processingDialog, so other code of the settings
			// screen can reach it later.
			this.settings.processingDialog.show();
			this.settings.syncManager.requestSync(-1L, "", true);
		} catch (Exception e) {
			Toast.makeText(this.settings, R.string.status_sync_failed, Toast.LENGTH_LONG).show();
		}
	}
}
