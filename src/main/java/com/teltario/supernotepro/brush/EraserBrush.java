package com.teltario.supernotepro.brush;

import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffXfermode;

/**
 * Erases rather than paints. The enabled flag starts false.
 */
public final class EraserBrush extends Brush
{
    private Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);

	/**
	 * Creates an instance of EraserBrush.
	 */
    public EraserBrush()
    {
        this.maxWidth = 60;
        this.minWidth = 1;
        // setWidth keeps the width between 1 and 60. The paint's stroke width is only set once
        // setWidth or updatePaint runs.
        this.width = 20;
        this.type = 20;
        this.enabled = false;

        paint.setStyle(Paint.Style.STROKE);
        paint.setStrokeJoin(Paint.Join.ROUND);
        paint.setStrokeCap(Paint.Cap.ROUND);
        paint.setColor(0);
        // CLEAR makes every pixel under the stroke transparent, so the paint color has no effect.
        // That is why setColor ignores its argument.
        paint.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.CLEAR));
    }

	/**
	 * Sets width
	 * 
	 * @param width the width
	 */
    @Override
    public final void setWidth(float width)
    {
        super.setWidth(width);
        paint.setStrokeWidth(this.width);
    }

	/**
	 * Sets color
	 * 
	 * @param color the color value
	 */
    @Override
    public final void setColor(int color)
    {
        // ignore!
    }

	/**
	 * Draws path onto canvas.
	 */
    @Override
    public final void draw(Canvas canvas, Path path)
    {
        canvas.drawPath(path, paint);
    }

	/**
	 * Updates paint properties.
	 */
    @Override
    public final void updatePaint()
    {
        paint.setStrokeWidth(this.width);
    }

}
