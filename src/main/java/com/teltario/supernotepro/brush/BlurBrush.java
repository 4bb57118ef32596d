package com.teltario.supernotepro.brush;

import android.graphics.BlurMaskFilter;
import android.graphics.Canvas;
import android.graphics.MaskFilter;
import android.graphics.Paint;
import android.graphics.Path;

/**
 * Draws a blurred colored glow with a white core stroke on top. setWidth keeps the width between 1
 * and 100.
 */
public final class BlurBrush extends Brush
{
    private float blurRadius;
    private MaskFilter maskFilter;

    private Paint strokePaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private Paint glowPaint = new Paint(Paint.ANTI_ALIAS_FLAG);

	/**
	 * Creates an instance of BlurBrush.
	 */
    public BlurBrush()
    {
        type = 8;
        maxWidth = 100;
        minWidth = 1;
        width = 5;

        glowPaint = new Paint();

        strokePaint.setStyle(Paint.Style.STROKE);
        strokePaint.setStrokeJoin(Paint.Join.ROUND);
        strokePaint.setStrokeCap(Paint.Cap.ROUND);

        glowPaint.setStyle(Paint.Style.STROKE);
        glowPaint.setStrokeJoin(Paint.Join.ROUND);
        glowPaint.setStrokeCap(Paint.Cap.ROUND);
    }

	/**
	 * Sets the width.
	 * @param width the width of the stroke
	 */
    @Override
    public final void setWidth(float width)
    {
        super.setWidth(width);
        updatePaint();
    }

	/**
	 * Sets the color
	 * @param color the color
	 */
    @Override
    public final void setColor(int color)
    {
        this.color = color;
        // Only the glow follows the color. The core stroke stays white.
        glowPaint.setColor(this.color);
    }

	/**
	 * Draws path onto the canvas
	 * 
	 * @param canvas the target canvas
	 * @param path the path to draw
	 */
    @Override
    public final void draw(Canvas canvas, Path path)
    {
        // Order matters: the glow goes first so the core stroke is drawn sharp over it.
        canvas.drawPath(path, glowPaint);
        canvas.drawPath(path, strokePaint);
    }

	/**
	 * Gets the width
	 * 
	 * @return the width
	 */
    @Override
    public final float getWidth()
    {
        // The full extent. Width 5 gives 2 × 15 + 15 = 45.
        return blurRadius * 2 + width * 1.8f + 6;
    }

	/**
	 * Updates internal paint
	 */
    @Override
    public final void updatePaint()
    {
        glowPaint.setColor(color);

        // The blur grows with width. Width 5 gives radius 15 and a glow stroke of 5 × 1.8 + 6 =
        // 15.
        blurRadius = width + 10;
        maskFilter = new BlurMaskFilter(blurRadius, BlurMaskFilter.Blur.NORMAL);

        glowPaint.setMaskFilter(maskFilter);
        glowPaint.setStrokeWidth(width * 1.8f + 6);

        strokePaint.setColor(0xFFFFFFFF);
        strokePaint.setStrokeWidth(width);
    }
}
