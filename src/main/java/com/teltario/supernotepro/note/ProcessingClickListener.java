/*
 * Dialog button listener that opens a progress dialog with the processing prompt and runs a
 * PaginateTask built from this listener.
 */
package com.teltario.supernotepro.note;

import android.content.DialogInterface;

import com.teltario.supernotepro.R;
import com.teltario.supernotepro.ui.ProgressTaskDialog;

final class ProcessingClickListener implements DialogInterface.OnClickListener {
	final NoteActivity activity;

	ProcessingClickListener(NoteActivity activity1) {
		this.activity = activity1;
	}

	@Override
	public final void onClick(DialogInterface dialoginterface, int i) {
		(new ProgressTaskDialog(this.activity, R.string.prompt_processing, -1, new PaginateTask(this))).show();
	}
}
