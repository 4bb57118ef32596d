package com.teltario.supernotepro.brush;

import android.graphics.Canvas;
import android.graphics.EmbossMaskFilter;
import android.graphics.MaskFilter;
import android.graphics.Paint;
import android.graphics.Path;

/**
 * Draws strokes through an emboss mask filter. setWidth keeps the width between 6 and 35.
 */
public final class EmbossBrush extends Brush
{
    private float embossRadius;
    private MaskFilter embossFilter;

    private Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);

	/**
	 * Creates an instance of EmbossBrush.
	 */
    public EmbossBrush()
    {
        type = 7;
        maxWidth = 35;
        minWidth = 6;
        width = 15;

        paint.setStyle(Paint.Style.STROKE);
        paint.setStrokeJoin(Paint.Join.ROUND);
        // The paint gets its filter and stroke width only when updatePaint runs, through setWidth
        // or copyFrom.
        paint.setStrokeCap(Paint.Cap.ROUND);
    }

	/**
	 * Sets the width
	 * @param width the width
	 */
    @Override
    public final void setWidth(float width)
    {
        super.setWidth(width);
        // This runs after clamping, so the filter radius follows the clamped width.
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
     * Gets the width.
     * 
     * @return width, in float
     */
    @Override
    public final float getWidth()
    {
        // The reported extent includes the emboss spread plus a margin of 10. Width 16 gives
        // radius 2, so 16 + 4 + 10 = 30.
        return width + embossRadius * 2 + 10;
    }
    
    /**
     * Updates paint object.
     */
    @Override
    public final void updatePaint()
    {
    	// The radius is an eighth of the width, with a floor of 1. Width 6 gives 0.75, which is
    	// raised to 1.
    	embossRadius = Math.max(1, width / 8);
    	
        // A new filter is built on every call.
        embossFilter = new EmbossMaskFilter(new float[] {
                1.0815712E09F, 1.6184421E09F, 1.6027834E09F
                }, 0.3f, 8, embossRadius);
        
        paint.setColor(color);
        paint.setStrokeWidth(width);
        paint.setMaskFilter(embossFilter);
    }
}
