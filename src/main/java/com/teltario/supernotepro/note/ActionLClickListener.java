/*
 * Forwards every click, whatever view was clicked, to the activity's enterFullScreen; the activity
 * reference is its only state.
 */
package com.teltario.supernotepro.note;

import android.view.View;

final class ActionLClickListener
	implements android.view.View.OnClickListener
{
	ActionLClickListener(NoteActivity activity)
	{
		this.activity = activity;
	}

	@Override
	public final void onClick(View view)
	{
		activity.enterFullScreen();
	}

	final NoteActivity activity;
}
