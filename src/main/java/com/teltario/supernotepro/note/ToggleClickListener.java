/*
 * On a click, calls performPaintCancel on the activity and does nothing else.
 */
package com.teltario.supernotepro.note;

import android.view.View;

final class ToggleClickListener implements android.view.View.OnClickListener {
	final NoteActivity activity;

	@Override
	public void onClick(View view)
	{
		activity.performPaintCancel();
	}

	ToggleClickListener(NoteActivity noteactivity) {
		activity = noteactivity;
	}
}
