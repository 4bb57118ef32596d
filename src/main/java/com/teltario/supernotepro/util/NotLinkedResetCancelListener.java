/*
 * On dialog cancel, reports the not-linked status to the sync view as NotLinkedCancelListener
 * does, then asks it to show the link dialog again, passing null.
 */
package com.teltario.supernotepro.util;

import android.content.DialogInterface;

import com.teltario.supernotepro.R;
import com.teltario.supernotepro.sync.SyncView;

final class NotLinkedResetCancelListener implements DialogInterface.OnCancelListener {
	private final SyncView syncController;
	
	 NotLinkedResetCancelListener(SyncView syncController2) {
		syncController = syncController2;
	}
		
	@Override
	public void onCancel(DialogInterface dialog) {
		syncController.updateProgress(R.string.status_not_linked, true);
		syncController.showLinkDialog(null);            
	}
}
