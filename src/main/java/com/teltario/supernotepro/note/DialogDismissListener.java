/*
 * Handles a dialog button by calling AppSettings.setRateDay with -1 for the activity, and does
 * nothing else.
 */
package com.teltario.supernotepro.note;

import android.content.DialogInterface;

import com.teltario.supernotepro.common.AppSettings;

final class DialogDismissListener implements DialogInterface.OnClickListener {
	final NoteActivity activity;

	@Override
	public void onClick(DialogInterface dialoginterface, int i) {
		AppSettings.setRateDay(activity, -1);
	}

	DialogDismissListener(NoteActivity noteactivity) {
		activity = noteactivity;
	}
}
