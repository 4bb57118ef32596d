/*
 * On a click, runs the activity's menu action 22 with page id 0.
 */
package com.teltario.supernotepro.note;

import android.view.View;

final class TaskClickListener implements android.view.View.OnClickListener {
	final NoteActivity activity;

	@Override
	public void onClick(View view)
	{
		activity.handleMenuAction(22, 0L);
	}

	TaskClickListener(NoteActivity noteactivity) {
		activity = noteactivity;
	}
}
