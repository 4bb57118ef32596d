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
	public final void onClick(View view)
	{
		// The idle timeout is restarted before saveNoteAction changes the note.
		activity.powerHelper.scheduleIdleTimeout();
		activity.saveNoteAction();
	}

	final NoteActivity activity;
}
