package com.teltario.supernotepro.text;

/**
 * Keeps an encoded object record of "00" (tag 123) byte for byte, so it is written back unchanged.
 */
public class ByteArraySpan {

    public final byte[] data;

    public final int offset;

    public final int length;

    /**
     * Copies length bytes from src at offset, so a whole file buffer is not kept alive.
     */
    public ByteArraySpan(byte[] src, int offset, int length) {

        this.data = new byte[length];

        System.arraycopy(src, offset, this.data, 0, length);

        this.offset = 0;

        this.length = length;
    }

    public final ByteArraySpan copy() {

        return new ByteArraySpan(data, offset, length);
    }
}
