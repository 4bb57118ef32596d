package com.teltario.supernotepro.note;

import android.view.View;

final class ShowMenuClickListener
	implements android.view.View.OnClickListener
{
	ShowMenuClickListener(NoteActivity activity)
	{
		this.activity = activity;
	}

	@Override
	public final void onClick(View view)
	{
		// Only calls performPaintConfirm; the clicked view is ignored.
		activity.performPaintConfirm();
	}

	final NoteActivity activity;
}
