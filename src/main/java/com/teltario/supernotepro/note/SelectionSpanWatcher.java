package com.teltario.supernotepro.note;

import android.text.Selection;
import android.text.SpanWatcher;
import android.text.Spannable;

/**
 * A proxy that implements SpanWatcher interface and delegates the callbacks
 * to the watcher binded by the proxy; onSpanChanged is only forwarded for the
 * selection start and end.
 */
final class SelectionSpanWatcher implements SpanWatcher, SpanWatcherMarker {
	/**
	 * The delegate must not be null, because every callback calls it directly.
	 */
	private SpanWatcher delegate;

	/**
	 * Creates a delegate for a specified watcher.
	 *
	 * @param delegate the object that receives the callbacks
	 */
	public SelectionSpanWatcher(SpanWatcher delegate) {
		this.delegate = delegate;
	}

	@Override
	public final void onSpanAdded(Spannable text, Object what, int start, int end) {
		delegate.onSpanAdded(text, what, start, end);
	}

	@Override
	public final void onSpanChanged(Spannable text, Object what,
									int ostart, int oend, int nstart, int nend) {
		// Only moves of the selection markers are passed on, compared by identity. All additions
		// and removals still reach the delegate.
		if (what == Selection.SELECTION_END || what == Selection.SELECTION_START) {
			delegate.onSpanChanged(text, what, ostart, oend, nstart, nend);
		}
	}

	@Override
	public final void onSpanRemoved(Spannable text, Object what, int start, int end) {
		delegate.onSpanRemoved(text, what, start, end);
	}
}
