package com.teltario.supernotepro.note;

import android.view.View;

final class ToolClickListener implements android.view.View.OnClickListener {
	final NoteActivity activity;

	ToolClickListener(NoteActivity activity1) {
		this.activity = activity1;
	}

	@Override
	public final void onClick(View view) {
		this.activity.powerHelper.scheduleIdleTimeout();
		// Redo in mode 5, or in mode 6 outside full screen; otherwise redo in the paint view.
		if (this.activity.mode == 5 || this.activity.mode == 6 && !this.activity.fullScreen) {
			this.activity.redo();
		} else {
			this.activity.contentView.paintView.redoItem();
		}
		this.activity.updateUndoRedoButtons();
	}
}
