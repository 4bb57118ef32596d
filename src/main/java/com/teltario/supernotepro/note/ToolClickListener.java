package com.teltario.supernotepro.note;

import android.view.View;

final class ToolClickListener implements android.view.View.OnClickListener {
	final NoteActivity activity;

	ToolClickListener(NoteActivity activity1) {
		this.activity = activity1;
	}

	@Override
	public final void onClick(View view) {
		this.activity.powerHelper.resetTimeout();
		// Redo in mode 5, or in mode 6 with painting off; otherwise cancel the paint view.
		if (this.activity.mode == 5 || this.activity.mode == 6 && !this.activity.paintEnabled) {
			this.activity.redo();
		} else {
			this.activity.contentView.paintView.cancel();
		}
		this.activity.updateUndoRedoButtons();
	}
}
