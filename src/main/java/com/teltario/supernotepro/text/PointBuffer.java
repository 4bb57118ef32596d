/*
 * Growable array of x and y shorts stored one after the other. count is the number of entries in
 * use, and addPoint sets committedCount to count after each pair.
 */
package com.teltario.supernotepro.text;

public final class PointBuffer {

    public int count;

    public transient int committedCount;

    public short[] points;

    public PointBuffer() {

        points = new short[200];
    }

    public final void addPoint(short x, short y) {

        // Grows by 100 entries when fewer than two slots are free, so both writes fit.
        if (count >= points.length - 1) {

            short[] newArray = new short[points.length + 100];

            System.arraycopy(points, 0, newArray, 0, count);

            points = newArray;
        }

        points[count++] = x;

        points[count++] = y;

        committedCount = count;
    }
}
