/*
 * A dialog click listener whose onClick does nothing; it only holds a reference to the activity.
 */
package com.teltario.supernotepro.note;

import android.content.DialogInterface;

final class NoOpClickListener implements DialogInterface.OnClickListener {
	final NoteActivity activity;

	@Override
	public void onClick(DialogInterface dialoginterface, int i){
	}

	NoOpClickListener(NoteActivity noteactivity) {
		activity = noteactivity;
	}
}
