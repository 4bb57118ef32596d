package com.teltario.supernotepro.brush;

/**
 * Path point carrying the seed that picks its links on redraw. The two-argument constructor leaves
 * the seed 0.
 */
public final class SeededPoint extends PathNode {
    long seed;
    
    public SeededPoint(final float n, final float n2) {
        super(n, n2);
    }
    
    public SeededPoint(final float n, final float n2, final long seed) {
        super(n, n2);
        this.seed = seed;
    }
}
