/*
 * A path point plus a seed, which SketchBrush uses to replay its random links at this point.
 */
package com.teltario.supernotepro.brush;

public final class SeededPoint extends PathNode {
    long seed;
    
    public SeededPoint(final float x, final float y) {
        super(x, y);
    }
    
    public SeededPoint(final float x, final float y, final long seed) {
        super(x, y);
        this.seed = seed;
    }
}
