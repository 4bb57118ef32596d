/*
 * On a click, reschedules the activity's idle timeout and then passes the value 10 to insertChar.
 */
package com.teltario.supernotepro.note;

import android.view.View;

final class SecondaryActionListener implements android.view.View.OnClickListener {
	final NoteActivity activity;

	@Override
	public void onClick(View view){
		activity.powerHelper.scheduleIdleTimeout();
		activity.insertChar(10);
	}

	SecondaryActionListener(NoteActivity noteactivity) {
		activity = noteactivity;
	}
}
