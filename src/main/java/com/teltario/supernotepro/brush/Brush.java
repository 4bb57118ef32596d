package com.teltario.supernotepro.brush;

import android.graphics.Canvas;
import android.graphics.Path;

/**
 * Base for all drawable brushes. Only color and width are saved or copied; everything else is
 * rebuilt from type by create.
 */
public abstract class Brush implements Cloneable
{
	/** The color of the brush. */
    public int color = 0xffff0000;

	/** The stroke width. */
    public float width;

	/** The enabled flag of the brush. */
    public boolean enabled = true;

	/** The stroke type. */
    public int type;

	/** The max stroke width. */
    public float maxWidth;

	/** The min stroke width. */
    public float minWidth;

	/**
	 * Gets the alpha value of the color.
	 * 
	 * @return the alpha value
	 */
    public final int getAlpha()
    {
        // The shift keeps the sign, so the mask is needed: 0x80FF0000 shifts to 0xFFFFFF80 and
        // masks to 128.
        return (this.color >> 24) & 0xFF;
    }

	/**
	 * Draws the path onto the canvas.
	 * 
	 * @param canvas the target canvas
	 * @param path the path to draw
	 */
    public abstract void draw(Canvas canvas, Path path);

	/**
	 * Sets the width.
	 * 
	 * @param width the stroke width
	 */
    public void setWidth(float width)
    {
        this.width = width;
        // Clamps into [minWidth, maxWidth]. The max runs last, so minWidth wins if the bounds
        // cross. For EmbossBrush, 50 becomes 35 and 2 becomes 6.
        this.width = Math.min(this.maxWidth, this.width);
        this.width = Math.max(this.minWidth, this.width);
    }

	/**
	 * Sets the color.
	 * 
	 * @param color the stroke color
	 */
    public void setColor(int color)
    {
        this.color = color;
    }

	/**
	 * Copies state from a persistable
	 * 
	 * @param state the state to copy from
	 */
    public void copyFrom(Object state)
    {
        // Throws ClassCastException unless state is a StrokeState. The width is taken as stored
        // and is not clamped.
        StrokeState ss = (StrokeState) state;
        this.color = ss.color;
        this.width = ss.width;
        // The fields were set directly, bypassing setColor and setWidth, so the paint has to be
        // synced here.
        this.updatePaint();
    }

	/**
	 * Updates internal paint.
	 */
    public abstract void updatePaint();

	/**
	 * Gets the state of the brush.
	 * 
	 * @return a new instance of StrokeState
	 */
    public Persistable getState()
    {
        return new StrokeState(this.color, this.width);
    }

	/**
	 * Gets the stroke width.
	 * 
	 * @return the width
	 */
    public float getWidth()
    {
        return this.width;
    }
    
    /**
	 * Returns a new instance of Brush.
	 * 
	 * @param type the brush type
	 * @param state the state to copy, or null
	 */
    public static Brush create(int type, Persistable state)
    {
        Brush b;
        switch (type)
        {
        case 1:
            b = new PenBrush();
            break;
        case 2:
            b = new LineBrush();
            break;
        case 3:
            b = new RectBrush();
            break;
        case 4:
            b = new CircleBrush();
            break;
        case 5:
            b = new HighlighterBrush();
            break;
        case 6:
            b = new SketchBrush();
            break;
        case 7:
            b = new EmbossBrush();
            break;
        case 8:
            b = new BlurBrush();
            break;
        case 9:
            b = new MarkerBrush();
            break;
        case 10:
            b = new BlurBrush2();
            break;
        case 20:
            b = new EraserBrush();
            break;
        // For an unknown type, a plain PenBrush is returned and the given state is not applied.
        default:
            return new PenBrush();
        }

        if (state != null)
        {
            b.copyFrom(state);
        }
        return b;
    }
	
	/**
	 * Returns a new instance of the brush.
	 */
    public Brush copy()
    {
        // The copy starts from the type's defaults, so only color and width carry over. The
        // enabled flag and the width bounds come from the constructor.
        return Brush.create(this.type, this.getState());
    }

	/**
	 * Clone the brush.
	 */
    @Override
    public Object clone()
    {
        // Object.clone is not called. The result is always a fresh instance built by copy.
        return this.copy();
    }
}
