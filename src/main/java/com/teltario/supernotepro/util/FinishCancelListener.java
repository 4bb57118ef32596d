/*
 * Cancel listener that finishes the given activity whenever its dialog is cancelled, whether by
 * back press or dialog.cancel().
 */
package com.teltario.supernotepro.util;

import android.app.Activity;
import android.content.DialogInterface;

final class FinishCancelListener implements DialogInterface.OnCancelListener {
	private final Activity activity;

	 FinishCancelListener(Activity activity2) {
		activity = activity2;
	}

	@Override
	public void onCancel(DialogInterface dialog) {
		activity.finish();
	}
}
