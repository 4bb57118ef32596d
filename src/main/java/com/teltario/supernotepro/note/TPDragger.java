/*
 * Overlay view that shows a snapshot of colorPickerRoot while it is dragged. capture draws the
 * panel into a bitmap of the same size and shows the overlay at the panel's current position.
 * moveTo repositions the snapshot, and hide recycles it and hides the view.
 */
package com.teltario.supernotepro.note;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.util.AttributeSet;
import android.view.View;

public class TPDragger extends View {
	private final NoteActivity activity;
	private Bitmap dragBitmap;
	private int height;
	private int width;
	private int posX;
	private int posY;

	public TPDragger(Context context, AttributeSet attrs) {
		super(context, attrs);
		// The context must be a NoteActivity, or this cast throws.
		activity = (NoteActivity) context;
	}

	public final void capture() {
		// Any earlier snapshot is recycled before a new one replaces it.
		if (this.dragBitmap != null)
			this.dragBitmap.recycle();
		this.width = this.activity.colorPickerRoot.getWidth();
		this.height = this.activity.colorPickerRoot.getHeight();
		// ARGB_4444 takes half the memory of ARGB_8888 per pixel.
		this.dragBitmap = Bitmap.createBitmap(this.width, this.height, Bitmap.Config.ARGB_4444);
		Canvas captureCanvas = new Canvas(dragBitmap);
		this.activity.colorPickerRoot.draw(captureCanvas);
		this.moveTo(this.activity.colorPickerRoot.getLeft(), this.activity.colorPickerRoot.getTop());
		this.setVisibility(View.VISIBLE);
	}

	public final void moveTo(int x, int y) {
		// Invalidating both the old and the new rectangle repaints only the area the image leaves
		// and the area it enters.
		this.invalidate(this.posX, this.posY, this.posX + this.width, this.posY + this.height);
		this.posX = x;
		this.posY = y;
		this.invalidate(this.posX, this.posY, this.posX + this.width, this.posY + this.height);
	}

	public final void hide() {
		if (this.dragBitmap != null) {
			this.dragBitmap.recycle();
			this.dragBitmap = null;
		}
		this.setVisibility(View.INVISIBLE);
	}

	@Override
	public void onDraw(Canvas canvas) {
		if (this.dragBitmap != null)
			try {
				canvas.drawBitmap(dragBitmap, this.posX, posY, null);
			} catch (Throwable ignored) {
			}
	}
}
