/*
 * Receives two-finger gesture events: the start, each scale update, and the end.
 */
package com.teltario.supernotepro.note;

/**
 * Scale gesture callback.
 */
public interface ScaleGestureCallback {
	public boolean onScaleUpdate();

	public boolean onTwoFingerBegin(float x0, float y0, float x1, float y1);

	public void onGestureEnd();
}
