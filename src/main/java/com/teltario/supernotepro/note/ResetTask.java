/*
 * On a single tap, restarts the idle timeout, hides the color picker and resets the activity's
 * paint view, in that order.
 */
package com.teltario.supernotepro.note;

final class ResetTask extends TapTouchListener {
	final NoteActivity activity;

	ResetTask(NoteActivity noteactivity) {
		super(noteactivity);
		this.activity = noteactivity;
	}

	@Override
	public final void onSingleTap() {
		this.activity.powerHelper.scheduleIdleTimeout();
		this.activity.colorPicker.hide();
		this.activity.contentView.paintView.reset();
	}
}
