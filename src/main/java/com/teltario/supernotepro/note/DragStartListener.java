/*
 * On a press, starts dragging the touched view. It records the touch point in a new DragShadow,
 * has tpDragger capture the panel image, hides the real view and starts a framework drag. While
 * dragShadow is set, further presses start nothing.
 */
package com.teltario.supernotepro.note;

import android.view.MotionEvent;
import android.view.View;

final class DragStartListener implements View.OnTouchListener {
	final NoteActivity activity;

	DragStartListener(NoteActivity activity1) {
		this.activity = activity1;
	}

	@Override
	public final boolean onTouch(View view, MotionEvent motionevent) {
		if (motionevent.getAction() == MotionEvent.ACTION_DOWN) {
			if (this.activity.dragShadow == null) {
				// Negative touch coordinates are clamped to 0, so the stored offset never points
				// left of or above the view.
				this.activity.dragShadow = new DragShadow(view, motionevent.getX() > 0.0F ? motionevent.getX() : 0.0F,
						motionevent.getY() > 0.0F ? motionevent.getY() : 0.0F);
				this.activity.tpDragger.capture();
				view.setVisibility(View.INVISIBLE);
				view.startDrag(null, this.activity.dragShadow, null, 0);
			}
		} else if (motionevent.getAction() == MotionEvent.ACTION_CANCEL || motionevent.getAction() == MotionEvent.ACTION_UP) {
			// Release or cancel only restarts the idle timeout; the drag itself ends through the
			// drag listener.
			this.activity.powerHelper.scheduleIdleTimeout();
		}
		return true;
	}
}
