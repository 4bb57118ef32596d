package com.teltario.supernotepro.brush;

import android.graphics.Path;
import android.graphics.Rect;

public final class RectBrush extends ShapeBrush
{
	/**
	 * Creates an instance of RectBrush.
	 */
    public RectBrush()
    {
        type = 3;
    }

    @Override
    /**
     * Adds the rectangle to the path and returns its bounds,
     * widened by half the stroke width.
     */
    public final Rect bounds(Path p, float left, float top, float right, float bottom)
    {
        // The corners may come in any order. They are normalized and truncated to ints, so the
        // path's corners fall on whole coordinates.
        int lx = (int) (right > left ? left : right);
        int rx = (int) (right > left ? right : left);
        int ty = (int) (bottom > top ? top : bottom);
        int by = (int) (bottom > top ? bottom : top);

        p.rewind();
        p.addRect(lx, ty, rx, by, Path.Direction.CCW);

        // Corners 30,40 and 10,5 with width 4 give Rect(8, 3, 32, 42).
        int halfWidth = (int) (width / 2);
        return new Rect(lx - halfWidth, ty - halfWidth, rx + halfWidth, by + halfWidth);
    }
}
