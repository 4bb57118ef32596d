/*
 * Stores a pivot point and a uniform scale factor, giving a scaling Matrix about that pivot and
 * saving to or loading from a 12-byte record: two int coordinates scaled by off, then the raw
 * float scale.
 */
package com.teltario.supernotepro.brush;

import android.graphics.Matrix;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

import com.teltario.supernotepro.util.SuperNoteUtils;

public final class ScaledPoint implements Transformable, Persistable
{
    public float x, y;

    public float scale;

    private ScaledPoint()
    {
        // private
    }

    public ScaledPoint(float s, float x, float y)
    {
        this.x = x;
        this.y = y;

        this.scale = s;
    }

    @Override
    public final Persistable copy()
    {
        ScaledPoint r = new ScaledPoint();
        r.x = this.x;
        r.y = this.y;
        r.scale = this.scale;
        return r;
    }

    public static ScaledPoint read(InputStream ips, byte[] buff, float off)
    {
        try
        {
            ScaledPoint m = new ScaledPoint();
            if (8 != ips.read(buff, 0, 8))
                throw new Exception();

            m.x = SuperNoteUtils.readInt(buff, 0) * off;
            m.y = SuperNoteUtils.readInt(buff, 4) * off;

            if (4 != ips.read(buff, 0, 4))
                throw new Exception();

            // The scale is read as a float and, unlike the coordinates, is not multiplied by off.
            m.scale = SuperNoteUtils.readFloat(buff, 0);
            return m;
        } catch (Throwable e)
        {
            throw rethrow(e);
        }
    }

    @Override
    public final void write(OutputStream ops, byte[] buff, float off) throws IOException
    {
        // Dividing by off and truncating mirrors read: with off 2 an x of 21 is stored as 10, so
        // it reloads as 20.
        SuperNoteUtils.writeInt(buff, 0, (int) (this.x / off));
        SuperNoteUtils.writeInt(buff, 4, (int) (this.y / off));
        ops.write(buff, 0, 8);
        SuperNoteUtils.writeFloat(buff, 0, this.scale);
        ops.write(buff, 0, 4);
    }

    @Override
    public final Matrix toMatrix()
    {
        Matrix m = new Matrix();
        // Scales both axes by the same factor about (x, y): scale 2 about (10, 10) moves (15, 10)
        // to (20, 10).
        m.setScale(this.scale, this.scale, this.x, this.y);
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
        throw (T) thrown;
    }
}
