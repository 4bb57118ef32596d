/*
 * OK handler for the restore-complete dialog. It cancels the dialog, finishes the activity, resets
 * the NoteStore singleton and starts SuperNote with the given intent flags; a failure to start is
 * ignored.
 */
package com.teltario.supernotepro.util;

import android.app.Activity;
import android.content.DialogInterface;
import android.content.Intent;

import com.teltario.supernotepro.SuperNote;
import com.teltario.supernotepro.common.NoteStore;

final class RestartClickListener implements DialogInterface.OnClickListener {
	private final Activity activity;

	 RestartClickListener(RestoreTask caller, Activity activity2) {
		activity = activity2;
	}

	@Override
	public void onClick(DialogInterface dialog, int which) {
		dialog.cancel();
		activity.finish();
        NoteStore.getInstance().reset();
		Intent intent = new Intent(activity, SuperNote.class);
		intent.addFlags(69730304);
		try {
			activity.startActivity(intent);
		} catch (Exception e) {
		}
	}
}
