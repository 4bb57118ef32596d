/*
 * When the dialog it listens to is cancelled, the settings screen still starts a sync, and a long
 * toast shows the change-as-cloud prompt.
 */
package com.teltario.supernotepro.setting;

import android.content.DialogInterface;
import android.widget.Toast;

import com.teltario.supernotepro.R;

final class CloudCancelListener implements DialogInterface.OnCancelListener {
	final Settings settings;

	CloudCancelListener(Settings settings) {
		this.settings = settings;
	}

	@Override
	public final void onCancel(DialogInterface dialog) {
		settings.startSync();
		Toast.makeText(settings, R.string.prompt_change_as_cloud, Toast.LENGTH_LONG).show();
	}
}
