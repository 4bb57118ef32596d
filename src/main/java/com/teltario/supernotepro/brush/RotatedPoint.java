/*
 * Stores a pivot point and a count of quarter turns, giving a rotation Matrix about that pivot and
 * saving to or loading from a 12-byte record: two int coordinates scaled by off, then the unscaled
 * turn count.
 */
package com.teltario.supernotepro.brush;

import android.graphics.Matrix;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

import com.teltario.supernotepro.util.SuperNoteUtils;

public final class RotatedPoint implements Transformable, Persistable
{
    public float x, y;

    public int quarterTurns;

    private RotatedPoint()
    {
        // private
    }

    public RotatedPoint(int quarterTurns, float x, float y)
    {
        this.x = x;
        this.y = y;

        this.quarterTurns = quarterTurns;
    }

    @Override
    public final Persistable copy()
    {
        RotatedPoint r = new RotatedPoint();
        r.x = this.x;
        r.y = this.y;
        r.quarterTurns = this.quarterTurns;
        return r;
    }

    public static RotatedPoint read(InputStream ips, byte[] buff, float off)
    {
        try
        {
            RotatedPoint m = new RotatedPoint();
            if (8 != ips.read(buff, 0, 8))
                throw new Exception();

            m.x = SuperNoteUtils.readInt(buff, 0) * off;
            m.y = SuperNoteUtils.readInt(buff, 4) * off;

            // The coordinates are already taken out of buff, so this second read can reuse its
            // first four bytes for the turn count.
            if (4 != ips.read(buff, 0, 4))
                throw new Exception();

            m.quarterTurns = SuperNoteUtils.readInt(buff, 0);
            return m;
        } catch (Throwable e)
        {
            throw rethrow(e);
        }
    }

    @Override
    public final void write(OutputStream ops, byte[] buff, float off) throws IOException
    {
        // Coordinates are divided by off and truncated, so a fractional pivot loses its fraction;
        // the turn count is written as is.
        SuperNoteUtils.writeInt(buff, 0, (int) (this.x / off));
        SuperNoteUtils.writeInt(buff, 4, (int) (this.y / off));
        ops.write(buff, 0, 8);
        SuperNoteUtils.writeInt(buff, 0, this.quarterTurns);
        ops.write(buff, 0, 4);
    }

    @Override
    public final Matrix toMatrix()
    {
        Matrix m = new Matrix();
        // Each quarter turn is 90 degrees, so 1 gives 90 and -1 gives -90, about the stored pivot.
        m.setRotate(90 * this.quarterTurns, this.x, this.y);
        return m;
    }

    @Override
    public final Object clone()
    {
        return this.copy();
    }

    /**
     * Rethrows any throwable without declaring it.
     */
    private static <T extends Throwable> RuntimeException rethrow(Throwable thrown) throws T
    {
        // The unchecked cast lets read pass on checked exceptions without declaring them.
        throw (T) thrown;
    }
}
