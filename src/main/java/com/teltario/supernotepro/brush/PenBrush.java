package com.teltario.supernotepro.brush;

import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Path;

/**
 * A plain solid stroke. It is also the base of the shape brushes.
 */
public class PenBrush extends Brush
{
    private Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);

	/**
	 * Creates an instance of PenBrush.
	 */
    public PenBrush()
    {
        type = 1;
        width = 1;

        paint.setStyle(Paint.Style.STROKE);
        paint.setStrokeJoin(Paint.Join.ROUND);
        // The paint keeps its default color and stroke width until setColor, setWidth or
        // updatePaint runs.
        paint.setStrokeCap(Paint.Cap.ROUND);
    }

	/**
	 * Sets the width.
	 * 
	 * @param width the stroke width
	 */
    @Override
    public final void setWidth(float width)
    {
        // Unlike Brush.setWidth, there is no clamping here; minWidth and maxWidth are ignored.
        this.width = width;
        paint.setStrokeWidth(width);
    }

	/**
	 * Sets the color.
	 * 
	 * @param color the color integer
	 */
    @Override
    public final void setColor(int color)
    {
        this.color = color;
        paint.setColor(this.color);
    }

	/**
	 * Draw the path onto the target canvas.
	 * 
	 * @param canvas the target canvas
	 * @param path the path to draw
	 */
    @Override
    public final void draw(Canvas canvas, Path path)
    {
        canvas.drawPath(path, paint);
    }

	/**
	 * Updates the internal paint instance.
	 */
    @Override
    public final void updatePaint()
    {
        paint.setColor(this.color);
        paint.setStrokeWidth(this.width);
    }
}
