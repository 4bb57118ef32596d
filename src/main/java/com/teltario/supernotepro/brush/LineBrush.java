/*
 * Builds a straight-line path for a drag and the pixel rectangle it covers.
 */
package com.teltario.supernotepro.brush;

import android.graphics.Path;
import android.graphics.Rect;

public final class LineBrush extends ShapeBrush
{
	/**
	 * Creates an instance of LineBrush.
	 */
    public LineBrush()
    {
        type = 2;
    }

    @Override
    public final Rect bounds(Path p, float left, float top, float right, float bottom)
    {
        p.rewind();
        p.moveTo(left, top);
        p.lineTo(right, bottom);

        int halfWidth = (int) (width / 2);

        // The path keeps the drag direction, but the rectangle orders each axis and adds half the
        // width: left 10, right 4 and width 6 give x from 1 to 13.
        return new Rect(
            (right > left) ? (int) left - halfWidth : (int) right - halfWidth,
            (bottom > top) ? (int) top - halfWidth : (int) bottom - halfWidth,
            (right > left) ? (int) right + halfWidth : (int) left + halfWidth,
            (bottom > top) ? (int) bottom + halfWidth : (int) top + halfWidth
        );
    }
}
