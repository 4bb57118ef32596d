/*
 * Holds an id, a value array and a read-only flag, all fixed at construction, plus a mutable
 * selected flag.
 */
package com.teltario.supernotepro.common;

public final class IdSnapshot {
    public final boolean readOnly;
    public final long[] values;
    public final long id;
    public boolean selected;

    public IdSnapshot(long id, long[] values, boolean readOnly) {
        this.id = id;
        this.values = values;
        this.readOnly = readOnly;
    }
}
