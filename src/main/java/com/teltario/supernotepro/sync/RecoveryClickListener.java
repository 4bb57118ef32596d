package com.teltario.supernotepro.sync;

import android.view.View;

/**
 * The class is a listener that listens login dialog clicked. On click, it takes user to the forget 
 * password page of website storage. 
 */
final class RecoveryClickListener implements View.OnClickListener {
	final LinkAccountDialog dialog;

	/**
	 * RecoveryClickListener construction method.
	 * @param dialog The source dialog it includes a click trigger button.
	 */
	RecoveryClickListener(LinkAccountDialog dialog) {
		this.dialog = dialog;
	}

	@Override
	public final void onClick(View view) {
		// Has no state of its own; each click asks the dialog to open the recovery page.
		dialog.openRecoveryPage();
	}
}
