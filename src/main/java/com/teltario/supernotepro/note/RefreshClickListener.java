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
	public final void onClick(View paramView)
	{
		activity.powerHelper.commit();
		// && binds tighter: mode 5 always undoes, mode 6 only when not editing, and anything else
		// refreshes paintView.
		if (activity.mode == 5 || activity.mode == 6 && !activity.editing)
		{
			activity.undo();
		}
		else
		{
			activity.contentView.paintView.refresh();
		}
		activity.updateUndoRedoButtons();
	}

	final NoteActivity activity;
}
