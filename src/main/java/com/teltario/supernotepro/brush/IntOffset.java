/*
 * Stores an integer translation offset that becomes a translation Matrix and is saved to or loaded
 * from a stream as two 4-byte ints.
 */
package com.teltario.supernotepro.brush;

import android.graphics.Matrix;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

import com.teltario.supernotepro.util.SuperNoteUtils;

public final class IntOffset implements Transformable, Persistable
{
    public int x;
    public int y;

    private IntOffset()
    {
        // private
    }

    public IntOffset(int x, int y)
    {
        this.x = x;
        this.y = y;
    }

    @Override
    public final Persistable copy()
    {
        IntOffset r = new IntOffset();
        r.x = this.x;
        r.y = this.y;
        return r;
    }

    /**
     * Expects buff to hold at least 8 bytes; a short read throws, and each coordinate is
     * multiplied by off then truncated, so off 1.5 turns a stored 3 into 4.
     */
    public static IntOffset read(InputStream ips, byte[] buff, float off)
    {
        try
        {
            IntOffset r = new IntOffset();
            if (8 != ips.read(buff, 0, 8))
                throw new Exception();

            r.x = (int) (SuperNoteUtils.readInt(buff, 0) * off);
            r.y = (int) (SuperNoteUtils.readInt(buff, 4) * off);
            return r;
        } catch (Throwable e)
        {
            throw rethrow(e);
        }
    }

    /**
     * Divides by off before truncating, the inverse of read: with off 2 an x of 20 is stored as
     * 10.
     */
    @Override
    public final void write(OutputStream ops, byte[] buff, float off) throws IOException
    {
        SuperNoteUtils.writeInt(buff, 0, (int) (this.x / off));
        SuperNoteUtils.writeInt(buff, 4, (int) (this.y / off));
        ops.write(buff, 0, 8);
    }

    @Override
    public final Matrix toMatrix()
    {
        Matrix m = new Matrix();
        m.setTranslate(this.x, this.y);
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
        // The unchecked cast lets a checked exception such as IOException leave read, which
        // declares no throws clause.
        throw (T) thrown;
    }
}
