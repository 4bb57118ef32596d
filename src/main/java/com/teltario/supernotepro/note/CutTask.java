package com.teltario.supernotepro.note;

import android.text.Editable;
import android.widget.Toast;

import com.teltario.supernotepro.R;
import com.teltario.supernotepro.common.ClipboardHelper;
import com.teltario.supernotepro.common.NoteStore;
import com.teltario.supernotepro.ui.ActiveToggle;

/**
 * Copying happens in isActive and deletion in setActive.
 */
final class CutTask implements ActiveToggle {
	final NoteActivity activity;
	private final Editable text;
	private final int start;
	private final int end;

	@Override
	public void setActive(boolean paramBoolean)
	{

		try
		{
			// A failed delete is ignored; the note is still marked dirty and the caret still
			// moves.
			text.delete(start, end);
		} catch (Exception localException) {
		}
		NoteStore.getInstance().scratch.dirty = true;
		// The caret collapses to the old start of the range.
		activity.contentView.onSelectionChanged(start, start);

		Toast.makeText(activity, R.string.prompt_cutHint, 1).show();
	}

	@Override
	public boolean isActive() {
		ClipboardHelper.copyToClipboard((Editable) text.subSequence(start, end));
		return true;
	}

	CutTask(NoteActivity noteactivity, Editable editable, int i, int j) {
		activity = noteactivity;
		
		text = editable;
		start = i;
		end = j;
	}
}
