/*
 * Each click opens a ConfirmDialog with the prompt and prompt_paint_del strings; the paint view is
 * cleared only later, through the DeletePaintConfirmListener given to it.
 */
package com.teltario.supernotepro.note;

import android.view.View;

import com.teltario.supernotepro.R;
import com.teltario.supernotepro.ui.ConfirmDialog;

final class DeletePaintClickListener
	implements android.view.View.OnClickListener
{
	DeletePaintClickListener(NoteActivity activity)
	{
		this.activity = activity;
	}

	@Override
	public final void onClick(View view)
	{
		ConfirmDialog prompt = new ConfirmDialog(activity, R.string.prompt, R.string.prompt_paint_del, new DeletePaintConfirmListener(this));
		prompt.show();
	}

	final NoteActivity activity;
}
