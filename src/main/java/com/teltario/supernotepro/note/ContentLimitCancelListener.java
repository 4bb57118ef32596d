/*
 * When a dialog is cancelled, cuts the note's editable content down to 21000 characters and shows
 * the content limit toast.
 */
package com.teltario.supernotepro.note;

import android.content.DialogInterface;
import android.text.SpannableStringBuilder;
import android.widget.Toast;

import com.teltario.supernotepro.R;

final class ContentLimitCancelListener implements DialogInterface.OnCancelListener {
	final NoteActivity activity;

	ContentLimitCancelListener(NoteActivity activity2) {
		this.activity = activity2;
	}

	@Override
	public final void onCancel(DialogInterface dialoginterface) {
		SpannableStringBuilder editable = (SpannableStringBuilder) this.activity.contentView.getText();
		if (editable.length() > 21000) {
			// ignoreTextChange is raised around the deletion so the activity's text watcher skips
			// it, then lowered again.
			this.activity.ignoreTextChange = true;
			// Example: with 21500 characters, indices 21000 through 21499 are removed, leaving
			// exactly 21000.
			editable.delete(21000, editable.length());
			this.activity.ignoreTextChange = false;
		}
		Toast.makeText(this.activity, R.string.note_content_limit, Toast.LENGTH_SHORT).show();
	}
}
