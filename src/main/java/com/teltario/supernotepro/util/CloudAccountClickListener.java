/*
 * Dialog button handler that dismisses the dialog and tries to start an activity for the
 * com.aws.cloudaccounttype action with request code 1, launched from the SyncView cast to
 * Activity. If that throws, for example when no activity handles the action, it falls back to
 * showing sync progress for the stored account id.
 */
package com.teltario.supernotepro.util;

import android.app.Activity;
import android.content.DialogInterface;
import android.content.Intent;

import com.teltario.supernotepro.sync.SyncView;

final class CloudAccountClickListener implements DialogInterface.OnClickListener {
	private final SyncView syncController;
    private final long accountId;
	
	 CloudAccountClickListener(SyncView syncController2, long accountId2) {
		syncController = syncController2;
		accountId = accountId2;
	}
	
	@Override
	public void onClick(DialogInterface dialog, int which) {
		dialog.dismiss();
		Intent intent = new Intent("com.aws.cloudaccounttype");
		// A non-Activity syncController throws ClassCastException, which the catch also takes, so
		// it too leads to the fallback.
		try {
			((Activity) syncController).startActivityForResult(intent, 1);
		} catch (Exception e) {
			SuperNoteUtils.showSyncProgress(syncController, accountId);
		}
	}	
}
