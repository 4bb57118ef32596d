/*
 * Describes a drag shadow that draws nothing, since onDrawShadow is empty, but reports the source
 * view's size, captured at construction, and a touch point chosen by the caller.
 */
package com.teltario.supernotepro.note;

import android.graphics.Canvas;
import android.graphics.Point;
import android.view.View;

/**
 * A simple shadow builder.
 */
public final class DragShadow extends View.DragShadowBuilder {
	private int width;
	private int height;
	public float touchX;
	public float touchY;

	public DragShadow(View view, float x, float y) {
		super(view);
		width = view.getWidth();
		height = view.getHeight();
		touchX = x;
		touchY = y;
	}

	@Override
	public final void onDrawShadow(Canvas canvas) {
	}

	@Override
	public final void onProvideShadowMetrics(Point shadowSize, Point touchPoint) {
		shadowSize.set(width, height);
		// Touch coordinates are truncated toward zero, so 12.7 becomes 12.
		touchPoint.set((int) touchX, (int) touchY);
	}
}
