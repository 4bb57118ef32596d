/*
 * Button handler that dismisses its dialog and opens the system wireless settings screen from the
 * SyncView, which must therefore also be a Context.
 */
package com.teltario.supernotepro.util;

import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;

import com.teltario.supernotepro.sync.SyncView;

final class WirelessSettingsClickListener implements DialogInterface.OnClickListener {
	private final SyncView syncController;

	 WirelessSettingsClickListener(SyncView syncController2) {
		syncController = syncController2;
	}

	@Override
	public void onClick(DialogInterface dialog, int which) {
		dialog.dismiss();
		((Context) syncController).startActivity(new Intent("android.settings.WIRELESS_SETTINGS"));
	}
}
