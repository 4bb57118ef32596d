/*
 * Drag listener that moves the color picker panel. While the finger moves, tpDragger's snapshot
 * follows it. On drop, colorPickerRoot gets new margins, which are saved for the current
 * orientation, and then the toolbar is repositioned and the picker hidden. The offset held in
 * dragShadow keeps the grabbed point under the finger.
 */
package com.teltario.supernotepro.note;

import android.view.DragEvent;
import android.view.View;
import android.widget.FrameLayout;

import com.teltario.supernotepro.common.AppSettings;

final class DragEventListener implements View.OnDragListener {
	final NoteActivity activity;

	DragEventListener(NoteActivity activity1) {
		this.activity = activity1;
	}

	@Override
	public final boolean onDrag(View view, DragEvent event) {
		boolean result = false;
		FrameLayout.LayoutParams params;
		float x;
		float y;
		switch (event.getAction()) {
		case DragEvent.ACTION_DRAG_STARTED:
		case DragEvent.ACTION_DRAG_ENTERED:
		case DragEvent.ACTION_DRAG_EXITED:
			// Returning true for DRAG_STARTED tells the framework this view wants the rest of the
			// drag's events.
			result = true;
			break;
		case DragEvent.ACTION_DROP:
			// With no drag shadow the drop is accepted, but nothing is moved or saved.
			if (this.activity.dragShadow == null) {
				result = true;
				break;
			}
			params = (FrameLayout.LayoutParams) activity.colorPickerRoot.getLayoutParams();
			x = event.getX();
			y = event.getY();
			// Subtracting the touch offset turns the finger position into the panel's top-left
			// corner; e.g. a drop at y 500 with touchY 20 gives topMargin 480.
			params.topMargin = (int) (y - activity.dragShadow.touchY);
			params.leftMargin = (int) (x - this.activity.dragShadow.touchX);
			if (AppSettings.isLandscape)
				AppSettings.setToolplateLandscape(this.activity, params.leftMargin, params.topMargin);
			else
				AppSettings.setToolplatePortrait(this.activity, params.leftMargin, params.topMargin);
			activity.colorPickerRoot.setLayoutParams(params);
			activity.positionToolbar();
			activity.hideColorPicker();
			result = true;
			break;
		case DragEvent.ACTION_DRAG_ENDED:
			this.activity.hideColorPicker();
			result = true;
			break;
		case DragEvent.ACTION_DRAG_LOCATION:
			if (this.activity.dragShadow == null) {
				result = true;
				break;
			}
			// The same offset is applied to the moving snapshot, so it lines up with where the
			// panel will land.
			x = event.getX() - this.activity.dragShadow.touchX;
			y = event.getY() - this.activity.dragShadow.touchY;
			this.activity.tpDragger.moveTo((int) x, (int) y);
			result = true;
			break;
		}
		return result;
	}
}
