/*
 * Button handler that cancels its dialog on any button press, so a cancel listener set on that
 * dialog runs.
 */
package com.teltario.supernotepro.util;

import android.content.DialogInterface;

final class ProgressCancelClickListener implements DialogInterface.OnClickListener {    
	 ProgressCancelClickListener() {
	}

	@Override
	public void onClick(DialogInterface dialog, int which) {
		dialog.cancel();
	}
}
