package com.teltario.supernotepro.note;

import android.view.View;

final class UndoSaveClickListener
	implements android.view.View.OnClickListener
{
	UndoSaveClickListener(NoteActivity activity)
	{
		this.activity = activity;
	}

	@Override
	public final void onClick(View paramView)
	{
		// powerHelper is committed before goToNextNote changes the note.
		activity.powerHelper.commit();
		activity.goToNextNote();
	}

	final NoteActivity activity;
}
