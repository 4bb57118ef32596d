/*
 * Cuts a start-to-end range of an editable text: isActive copies it to the clipboard and returns
 * true, and setActive deletes it, marks the scratch note dirty, collapses the selection to start
 * and shows the cut hint.
 */
package com.teltario.supernotepro.note;

import android.text.Editable;
import android.widget.Toast;

import com.teltario.supernotepro.R;
import com.teltario.supernotepro.common.ClipboardHelper;
import com.teltario.supernotepro.common.NoteStore;
import com.teltario.supernotepro.ui.ActiveToggle;

final class CutTask implements ActiveToggle {
	final NoteActivity activity;
	private final Editable text;
	private final int start;
	private final int end;

	@Override
	public void setActive(boolean result)
	{

		// A failed delete is ignored; the dirty flag, the selection change and the toast still
		// follow.
		try
		{
			text.delete(start, end);
		} catch (Exception ignored) {
		}
		NoteStore.getInstance().scratch.dirty = true;
		activity.contentView.onSelectionChanged(start, start);

		Toast.makeText(activity, R.string.prompt_cutHint, Toast.LENGTH_LONG).show();
	}

	@Override
	public boolean isActive() {
		ClipboardHelper.copyToClipboard((Editable) text.subSequence(start, end));
		return true;
	}

	CutTask(NoteActivity activity, Editable text, int start, int end) {
		this.activity = activity;
		
		this.text = text;
		this.start = start;
		this.end = end;
	}
}
