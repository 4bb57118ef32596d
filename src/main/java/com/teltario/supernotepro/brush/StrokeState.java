package com.teltario.supernotepro.brush;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

import com.teltario.supernotepro.util.SuperNoteUtils;

/**
 * The saved form of a brush: color and width, eight bytes on the stream.
 */
public final class StrokeState implements Persistable
{
	/** The stroke color. */
    protected int color;

	/** The stroke width. */
    public float width;

	/**
	 * Initializes an instance of StrokeState.
	 */
    private StrokeState()
    {
        // private
    }

	/**
	 * Creates an instance of StrokeState with given property values.
	 * 
	 * @param color the color value
	 * @param width the width value
	 */
    public StrokeState(int color, float width)
    {
        this.color = color;
        this.width = width;
    }

    @Override
    public final Persistable copy()
    {
        StrokeState x = new StrokeState();
        x.color = this.color;
        x.width = this.width;
        return x;
    }

	/**
	 * Loads persistable from the input stream.
	 * 
	 * @param ips the input stream
	 * @param buff the shared buffer
	 * @param off the scale factor for the width
	 * 
	 * @return the new instance of StrokeState
	 * @throws IOException
	 */
    public static StrokeState read(InputStream ips, byte[] buff, float off) throws IOException
    {
        StrokeState n = new StrokeState();
        // Fewer than eight bytes from this one read throws IOException. buff must hold at least
        // eight bytes.
        if (8 != ips.read(buff, 0, 8))
            throw new IOException();
        n.color = SuperNoteUtils.readInt(buff, 0);
        // Width is multiplied by off on load. Color is the raw int.
        n.width = SuperNoteUtils.readFloat(buff, 4) * off;
        return n;
    }

    @Override
    public final void write(OutputStream ops, byte[] buff, float off) throws IOException
    {
        // Layout is an int color at offset 0 and a float width at offset 4.
        SuperNoteUtils.writeInt(buff, 0, this.color);
        SuperNoteUtils.writeFloat(buff, 4, this.width / off);
        ops.write(buff, 0, 8);
    }

	/**
	 * Clone the persistable.
	 */
    @Override
    public final Object clone()
    {
        return this.copy();
    }
    
    /**
     * Make a stroke thinner.
     */
    public final Persistable thinned()
    {
        // Returns a new state at 0.33 of the width, so 15 becomes 4.95. This instance is left
        // unchanged.
        StrokeState x = new StrokeState();
        x.color = this.color;
        x.width = this.width * 0.33f;
        return x;
    }


}
