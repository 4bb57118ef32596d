/*
 * Forwards every click, whatever view was clicked, to the activity's handleMenuAction with code 24
 * and argument 0.
 */
package com.teltario.supernotepro.note;

import android.view.View;

final class Action24ClickListener
	implements android.view.View.OnClickListener
{
	Action24ClickListener(NoteActivity activity)
	{
		this.activity = activity;
	}

	@Override
	public final void onClick(View view)
	{
		activity.handleMenuAction(24, 0L);
	}

	final NoteActivity activity;
}
