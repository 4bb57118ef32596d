package com.teltario.supernotepro.note;

import android.view.View;

final class SaveClickListener
	implements android.view.View.OnClickListener
{
	SaveClickListener(NoteActivity activity)
	{
		this.activity = activity;
	}

	@Override
	public final void onClick(View view)
	{
		// The idle timeout is restarted before goToPreviousNote changes the note.
		activity.powerHelper.scheduleIdleTimeout();
		activity.goToPreviousNote();
	}

	final NoteActivity activity;
}
