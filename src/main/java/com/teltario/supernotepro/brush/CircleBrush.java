/*
 * Turns a drag box into a circle path and its pixel bounds, as required by ShapeBrush.bounds.
 */
package com.teltario.supernotepro.brush;

import android.graphics.Path;
import android.graphics.Rect;

public final class CircleBrush extends ShapeBrush
{
	/**
	 * Creates an instance of CircleBrush
	 */
    public CircleBrush()
    {
        this.type = 4;
    }

    @Override
    public final Rect bounds(Path p, float left, float top, float right, float bottom)
    {
        p.rewind();

        float cx = (left + right) / 2;

        float cy = (top + bottom) / 2;

        // The radius reaches the box's bottom-right corner, so the circle passes through the box
        // corners: a box from 0,0 to 6,8 gives centre 3,4 and radius 5.
        float r = (float) Math.sqrt((right - cx) * (right - cx) + (bottom - cy) * (bottom - cy));

        p.addCircle(cx, cy, r, Path.Direction.CCW);

        int halfWidth = (int) (this.width / 2);
        return new Rect((int) (cx - r - halfWidth), (int) (cy - r - halfWidth), (int) (cx + r + halfWidth),
                (int) (cy + r + halfWidth));
    }

}
