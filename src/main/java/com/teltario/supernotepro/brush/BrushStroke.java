package com.teltario.supernotepro.brush;

import com.teltario.supernotepro.util.SuperNoteUtils;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

/**
 * One stroke. It is stored as an 8-byte header (int color, float width) followed by its path.
 */
public final class BrushStroke implements Persistable {
    protected StrokePath path;
    protected int        color;
    protected float      width;
    
    private BrushStroke() {
    }
    
    public BrushStroke(final float n, final float n2) {
        this.path = new StrokePath();
        this.path.append(new SeededPoint(n, n2));
    }
    
    /**
     * The array needs at least 8 bytes. n scales the width and goes on to the path. A short header
     * read throws.
     */
    public static BrushStroke read(final InputStream inputStream, final byte[] array, final float n, final boolean newFormat) {
        try {
            final BrushStroke brushStroke = new BrushStroke();
            int got = 0;
            while (got < 8) {
                final int r = inputStream.read(array, got, 8 - got);
                if (r < 0) {
                    throw new Exception();
                }
                got += r;
            }
            brushStroke.color = SuperNoteUtils.readInt(array, 0);
            if (!newFormat) {
                // The alpha byte is ANDed with 0x33, e.g. 0xFF becomes 0x33.
                brushStroke.color &= 0x33FFFFFF;
            }
            brushStroke.width = SuperNoteUtils.readFloat(array, 4) * n;
            brushStroke.path = StrokePath.read(inputStream, array, n, newFormat);
            return brushStroke;
        } catch (Throwable thrown) {
            // Any failure, including IOException, propagates unchanged though it is not declared.
            throw sneakyThrow(thrown);
        }
    }
    
    @Override
    public final Persistable copy() {
        final BrushStroke brushStroke = new BrushStroke();
        brushStroke.color = this.color;
        brushStroke.width = this.width;
        // The path is shared, so path edits show in both copies.
        brushStroke.path = this.path;
        return brushStroke;
    }
    
    @Override
    public final void write(final OutputStream outputStream, final byte[] array, final float n) throws IOException {
        // Width is written as held; n goes only to the path.
        SuperNoteUtils.writeInt(array, 0, this.color);
        SuperNoteUtils.writeFloat(array, 4, this.width);
        outputStream.write(array, 0, 8);
        this.path.write(outputStream, array, n);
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
