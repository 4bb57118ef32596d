/*
 * Immutable end and start timestamps with a mutable dirty flag; the constructor takes end first.
 */
package com.teltario.supernotepro.common;

public final class TimeRange {
	public final long end;
	public final long start;
	public boolean isDirty;

	public TimeRange(long end, long start) {
		super();
		this.end = end;
		this.start = start;
	}
}
