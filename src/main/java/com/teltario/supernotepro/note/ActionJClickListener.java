package com.teltario.supernotepro.note;

import android.view.View;

final class ActionJClickListener
	implements android.view.View.OnClickListener
{
	ActionJClickListener(NoteActivity activity)
	{
		this.activity = activity;
	}

	@Override
	public final void onClick(View view)
	{
		// Only calls performPaintCut; the clicked view is ignored.
		activity.performPaintCut();
	}

	final NoteActivity activity;
}
