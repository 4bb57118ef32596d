/*
 * Copies the characters from start up to end of an editable text to the clipboard in isActive,
 * which always returns true, and shows the copy hint toast in setActive.
 */
package com.teltario.supernotepro.note;

import android.text.Editable;
import android.widget.Toast;

import com.teltario.supernotepro.R;
import com.teltario.supernotepro.common.ClipboardHelper;
import com.teltario.supernotepro.ui.ActiveToggle;

final class CopyTask implements ActiveToggle {
	final NoteActivity activity;
	private final Editable text;
	private final int start;
	private final int end;

	@Override
	public void setActive(boolean result)
	{
		// The argument is ignored, so the toast appears whatever value is passed.
		Toast.makeText(activity, R.string.prompt_copyHint, Toast.LENGTH_LONG).show();
	}

	@Override
	public boolean isActive() {
		ClipboardHelper.copyToClipboard((Editable) text.subSequence(start, end));
		return true;
	}

	CopyTask(NoteActivity activity, Editable text, int start, int end) {
		this.activity = activity;
		
		this.text = text;
		this.start = start;
		this.end = end;
	}
}
