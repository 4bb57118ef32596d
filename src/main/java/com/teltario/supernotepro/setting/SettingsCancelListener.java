/*
 * Cancelling the sync dialog clears the settings screen's syncDialog reference, so no cancelled
 * dialog is kept there.
 */
package com.teltario.supernotepro.setting;

import android.content.DialogInterface;

final class SettingsCancelListener implements DialogInterface.OnCancelListener {
	final Settings settings;

	SettingsCancelListener(Settings settings) {
		this.settings = settings;
	}

	@Override
	public final void onCancel(DialogInterface dialog) {
		this.settings.syncDialog = null;
	}
}
