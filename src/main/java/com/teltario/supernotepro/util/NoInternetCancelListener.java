/*
 * Cancel listener that, when its dialog is cancelled, reports the no-internet status to the sync
 * view through updateProgress with true as the second argument.
 */
package com.teltario.supernotepro.util;

import android.content.DialogInterface;

import com.teltario.supernotepro.R;
import com.teltario.supernotepro.sync.SyncView;

final class NoInternetCancelListener implements DialogInterface.OnCancelListener {
	private final SyncView syncController;

	 NoInternetCancelListener(SyncView syncController2) {
		syncController = syncController2;
	}

	@Override
	public void onCancel(DialogInterface dialog) {
		syncController.updateProgress(R.string.status_no_internet, true);
	}
}
