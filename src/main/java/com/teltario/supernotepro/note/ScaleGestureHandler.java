/*
 * Turns two-finger gesture readings from view.mSD into either page zoom and panning or a rotate
 * and scale of paintView. onTwoFingerBegin picks the target and sets paintViewGesture, and
 * onScaleUpdate and onGestureEnd branch on that flag. For page zoom, prevScale is -1 between
 * gestures and holds the last applied span ratio during one, and the final zoom is stored per
 * page.
 */
package com.teltario.supernotepro.note;

import com.teltario.supernotepro.common.AppSettings;

final class ScaleGestureHandler implements ScaleGestureCallback {
	final ContentView view;

	ScaleGestureHandler(ContentView view) {
		this.view = view;
	}

	@Override
	public final boolean onScaleUpdate() {
		boolean result = false;

		if (view.paintViewGesture) {
			result = view.paintView.rotateBy(view.mSD.getRotation(), view.mSD.getScaleFactor());
		} else {
			float scale = view.mSD.getScaleFactor();

			// Zooming needs the ratio to move more than 10% from prevScale, and more than 20% to
			// start; e.g. prevScale 1 and scale 1.3 give factor 1.3, damped to about 1.238, and
			// scaleFactor is never taken below 1. Any other reading pans through dragScroll
			// instead.
			if (!view.zoomLocked && scale > 0F && (view.prevScale < 0F || scale < view.prevScale * 0.9F || scale > view.prevScale * 1.1F)) {
				if (view.zooming || scale < view.prevScale * 0.8F || scale > view.prevScale * 1.2F) {
					view.zooming = true;
					float factor = scale / view.prevScale;

					if (factor > 1.1) {
						factor /= 1.05;
					} else if (factor < 0.9) {
						factor /= 0.95;
					}

					if (view.app.scaleFactor * factor >= 1) {
						view.app.scaleFactor *= factor;
					} else {
						view.app.scaleFactor = 1F;
					}

					ContentView.clampScroll(view);
					view.invalidate();
					view.prevScale = scale;
				}

				view.scaleFocusX = (int) view.mSD.getFocusX();
				view.scaleFocusY = (int) view.mSD.getFocusY();
			} else {
				ContentView.dragScroll(view, (int) view.mSD.getFocusX(), (int) view.mSD.getFocusY());
			}
		}

		return result;
	}

	@Override
	public final boolean onTwoFingerBegin(float x0, float y0, float x1, float y1) {
		boolean result = true;

		// Parsed as (mode not 1 and not 2) or no same-handle hit, so page zoom is chosen unless
		// mode is 1 or 2 and isSameHandleHit returns true.
		if (view.app.mode != 1 &&
			view.app.mode != 2 ||
			!view.paintView.isSameHandleHit(x0, y0, x1, y1)) {
			view.scaleFocusX = (int) view.mSD.getFocusX();
			view.scaleFocusY = (int) view.mSD.getFocusY();
			view.prevScale = 1F;
			view.app.scaling = true;
			ContentView.resetStrokeBounds(view);
			view.zooming = false;
			view.updateScrollBounds();
		} else {
			view.paintViewGesture = true;
			result = view.paintView.endScale();
		}

		return result;
	}

	@Override
	public final void onGestureEnd() {
		if (view.paintViewGesture) {
			view.paintViewGesture = false;
			view.paintView.endEdit();
		} else {
			view.app.scaling = false;
			float scale = view.mSD.getScaleFactor();

			if (!view.zoomLocked && scale > 0F && (view.prevScale < 0F || scale < view.prevScale * 0.9F || scale > view.prevScale * 1.1F)) {
				if (view.zooming || scale < view.prevScale * 0.8F || scale > view.prevScale * 1.2F) {
					float factor = scale / view.prevScale;

					if (factor > 1.1) {
						factor /= 1.1;
					} else if (factor < 0.9) {
						factor /= 0.9;
					}

					view.app.scaleFactor *= factor;
				}
			}

			view.scaleFocusX = view.scaleFocusY = -1;

			// A zoom at or below 1.1 snaps to 1, so 1.08 becomes 1, and the result is saved for
			// app.pageId.
			if (view.app.scaleFactor <= 1.1F) {
				view.app.scaleFactor = 1F;
			}

			AppSettings.setZoom(view.app, view.app.pageId, view.app.scaleFactor);
			ContentView.clampScroll(view);
			view.zooming = false;
			ContentView.resetStrokeBounds(view);
			view.invalidate();
			view.prevScale = -1F;
		}
	}
}
