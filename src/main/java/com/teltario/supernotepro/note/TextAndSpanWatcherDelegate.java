package com.teltario.supernotepro.note;

import android.text.Editable;
import android.text.Selection;
import android.text.SpanWatcher;
import android.text.Spannable;
import android.text.TextWatcher;

/**
 * A proxy that implements SpanWatcher & TextWatcher interface and delegates the
 * callback to the object binded by the proxy.
 * <p/>
 * onSpanChanged is only forwarded for the selection start and end.
 */
final class TextAndSpanWatcherDelegate implements SpanWatcher, TextWatcher, SpanWatcherMarker {
	/**
	 * The delegate must implement both TextWatcher and SpanWatcher. Each callback casts it, and a
	 * missing type throws ClassCastException.
	 */
	private Object delegate;

	/**
	 * Creates a new delegate for a specified object.
	 *
	 * @param delegate the object that receives all the callbacks
	 */
	public TextAndSpanWatcherDelegate(Object delegate) {
		this.delegate = delegate;
	}

	/**
	 * Text callbacks are forwarded unchanged.
	 */
	@Override
	public final void afterTextChanged(Editable s) {
		((TextWatcher) delegate).afterTextChanged(s);
	}

	@Override
	public final void beforeTextChanged(CharSequence s, int start, int count, int after) {
		((TextWatcher) delegate).beforeTextChanged(s, start, count, after);
	}

	@Override
	public final void onSpanAdded(Spannable text, Object what, int start, int end) {
		((SpanWatcher) delegate).onSpanAdded(text, what, start, end);
	}

	@Override
	public final void onSpanChanged(Spannable text, Object what,
									int ostart, int oend, int nstart, int nend) {
		// The selection markers are compared by identity. Changes to any other span are dropped,
		// while added and removed spans are all forwarded.
		if (what == Selection.SELECTION_END || what == Selection.SELECTION_START) {
			((SpanWatcher) delegate).onSpanChanged(text, what, ostart, oend, nstart, nend);
		}
	}

	@Override
	public final void onSpanRemoved(Spannable text, Object what, int start, int end) {
		((SpanWatcher) delegate).onSpanRemoved(text, what, start, end);
	}

	@Override
	public final void onTextChanged(CharSequence s, int start, int before, int count) {
		((TextWatcher) delegate).onTextChanged(s, start, before, count);
	}
}
