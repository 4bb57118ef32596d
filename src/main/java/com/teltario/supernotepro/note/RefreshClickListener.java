package com.teltario.supernotepro.note;

import android.view.View;

final class RefreshClickListener
	implements android.view.View.OnClickListener
{
	RefreshClickListener(NoteActivity activity)
	{
		this.activity = activity;
	}

	@Override
	public final void onClick(View view)
	{
		activity.powerHelper.scheduleIdleTimeout();
		// && binds tighter: mode 5 always undoes, mode 6 only outside full screen, and anything else
		// undoes in paintView.
		if (activity.mode == 5 || activity.mode == 6 && !activity.fullScreen)
		{
			activity.undo();
		}
		else
		{
			activity.contentView.paintView.undoItem();
		}
		activity.updateUndoRedoButtons();
	}

	final NoteActivity activity;
}
