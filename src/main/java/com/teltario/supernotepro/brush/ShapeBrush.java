package com.teltario.supernotepro.brush;

import android.graphics.Path;
import android.graphics.Rect;

/**
 * Shape brushes draw with PenBrush's paint. bounds rewinds the given path and replaces its
 * contents with the shape.
 */
public abstract class ShapeBrush extends PenBrush
{
	/**
	 * Computes the bounding rectangle and adds the shape to the path.
	 * 
	 * @param p the path of the shape
	 * @param left the left value of the bounds
	 * @param top the top value of the bounds
	 * @param right the right value of the bounds
	 * @param bottom the bottom value of the bounds
	 * 
	 * @return a new instance of Rect
	 */
    public abstract Rect bounds(Path p, float left, float top, float right, float bottom);
}
