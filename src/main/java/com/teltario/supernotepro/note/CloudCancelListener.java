/*
 * Reacts to a cancelled dialog by showing the sync prompt again, followed by a long toast with the
 * prompt_change_as_cloud text.
 */
package com.teltario.supernotepro.note;

import android.content.DialogInterface;
import android.widget.Toast;

import com.teltario.supernotepro.R;

final class CloudCancelListener implements DialogInterface.OnCancelListener {
	final NoteActivity activity;

	@Override
	public void onCancel(DialogInterface dialoginterface) {
		activity.showSyncPrompt();
		android.widget.Toast.makeText(activity, R.string.prompt_change_as_cloud, Toast.LENGTH_LONG).show();
	}

	CloudCancelListener(NoteActivity noteactivity) {
		activity = noteactivity;
	}
}
