/*
 * Holds one stroke's color, width and point path, and moves it to and from a byte stream. Each
 * record is an 8-byte header, an int color then a float width, followed by the path, which
 * StrokePath reads and writes with the same buffer and scale. read and write are inverses under
 * the same off: read multiplies the stored width by it and write divides by it. copy and clone
 * share the path object rather than copying its points.
 */
package com.teltario.supernotepro.brush;

import com.teltario.supernotepro.util.SuperNoteUtils;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

public final class BrushStroke implements Persistable {
    protected StrokePath path;
    protected int        color;
    protected float      width;
    
    /**
     * Used by read and copy, which fill every field themselves.
     */
    private BrushStroke() {
    }
    
    /**
     * A new stroke starts with one point at (x, y) that is given no seed.
     */
    public BrushStroke(final float x, final float y) {
        this.path = new StrokePath();
        this.path.append(new SeededPoint(x, y));
    }
    
    /**
     * buff needs at least 8 bytes. off scales the width and goes on to the path. A short header
     * read throws.
     */
    public static BrushStroke read(final InputStream inputStream, final byte[] buff, final float off, final boolean newFormat) {
        try {
            final BrushStroke brushStroke = new BrushStroke();
            int got = 0;
            // Loops because a stream read may return fewer bytes than asked; a negative return
            // means the stream ended before the 8-byte header was complete.
            while (got < 8) {
                final int r = inputStream.read(buff, got, 8 - got);
                if (r < 0) {
                    throw new Exception();
                }
                got += r;
            }
            brushStroke.color = SuperNoteUtils.readInt(buff, 0);
            // Older-format colors are masked with 0x33FFFFFF, keeping the RGB bits and cutting the
            // top byte down to its 0x33 bits, so an opaque 0xFF alpha becomes 0x33.
            if (!newFormat) {
                brushStroke.color &= 0x33FFFFFF;
            }
            brushStroke.width = SuperNoteUtils.readFloat(buff, 4) * off;
            brushStroke.path = StrokePath.read(inputStream, buff, off, newFormat);
            return brushStroke;
        } catch (Throwable thrown) {
            // Passes any failure, checked or not, out unchanged, so the method needs no throws
            // clause.
            throw sneakyThrow(thrown);
        }
    }
    
    @Override
    public final Persistable copy() {
        final BrushStroke brushStroke = new BrushStroke();
        brushStroke.color = this.color;
        brushStroke.width = this.width;
        // The path reference is shared, so appending to one stroke's path also changes the copy's.
        brushStroke.path = this.path;
        return brushStroke;
    }
    
    @Override
    public final void write(final OutputStream outputStream, final byte[] buff, final float off) throws IOException {
        // Width is divided by off, the inverse of read; off goes on to the path too.
        SuperNoteUtils.writeInt(buff, 0, this.color);
        SuperNoteUtils.writeFloat(buff, 4, this.width / off);
        outputStream.write(buff, 0, 8);
        this.path.write(outputStream, buff, off);
    }

    @Override
    public final Object clone() {
        return copy();
    }

    // rethrows a checked exception without declaring it
    @SuppressWarnings("unchecked")
    private static <T extends Throwable> RuntimeException sneakyThrow(final Throwable thrown) throws T {
        throw (T) thrown;
    }
}
