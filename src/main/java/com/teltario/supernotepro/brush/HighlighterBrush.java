package com.teltario.supernotepro.brush;

import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Path;

public final class HighlighterBrush extends Brush
{
    private Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
    /**
     * The width the user set. The width field holds the current value, which adjustWidth moves
     * within a range derived from this one.
     */
    private float baseWidth = 13;

	/**
	 * Creates an instance of HighlighterBrush.
	 */
    public HighlighterBrush()
    {
        width = 13;
        color = 0xFF000000;

        type = 5;
        this.enabled = false;

        paint.setStyle(Paint.Style.STROKE);
        paint.setStrokeJoin(Paint.Join.ROUND);
        paint.setStrokeCap(Paint.Cap.ROUND);
    }

	/**
	 * Sets width
	 * @param width width of the stroke
	 */
    @Override
    public final void setWidth(float width)
    {
        this.width = width;
        // Updates only the fields. The paint's stroke width changes through applyWidth,
        // adjustWidth or copyFrom.
        this.baseWidth = width;
    }

	/**
	 * Sets color
	 * @param color the color
	 */
    @Override
    public final void setColor(int color)
    {
        this.color = color;
        paint.setColor(this.color);
    }

	/**
	 * Draws path onto given canvas.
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
	 * Copies state.
	 * 
	 * @param state the source state to copy from
	 */
    @Override
    public final void copyFrom(Object state)
    {
        super.copyFrom(state);
        // updatePaint here sets only the color, so the stroke width has to be applied separately.
        paint.setStrokeWidth(this.width);
    }

	/**
	 * Applies new width.
	 * 
	 * @param w the stroke width
	 */
    public final void applyWidth(float w)
    {
        this.width = w;
        this.paint.setStrokeWidth(this.width);
    }

	/**
	 * Gets a new instance of brush.
	 */
    @Override
    public final Brush copy()
    {
        // Replaces Brush.copy. The copy starts from baseWidth rather than the current width, and
        // keeps the color.
        HighlighterBrush brush = new HighlighterBrush();
        brush.setWidth(baseWidth);
        brush.setColor(this.color);
        return brush;
    }

	/**
	 * Adjusts the width.
	 * 
	 * @param percentage the percentage to adjust
	 */
    public final void adjustWidth(float percentage)
    {
        // Steps by a share of baseWidth, then clamps to [baseWidth/3, 0.8 × baseWidth]. Base 15
        // gives a range of 5 to 12, and from 12 a percentage of -0.2 gives 9.
        this.width = Math.min(Math.max((this.width + baseWidth * percentage),
                baseWidth / 3), baseWidth * 0.8f);
        paint.setStrokeWidth(this.width);
    }

    /**
     * Update paint object of this brush
     */
    @Override
    public final void updatePaint()
    {
    	paint.setColor(color);
    }

    /**
     * Gets the base width of this brush
     */
    public final float getBaseWidth()
    {
    	return baseWidth;
    }
}
