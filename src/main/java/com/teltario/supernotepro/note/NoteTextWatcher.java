/*
 * Text watcher for the note editor. onTextChanged colors newly inserted text with the current note
 * color, and makes it bold when strokeWidth is 3. afterTextChanged reapplies the line spacing
 * span, then either prompts to split the page when the text passes 21000 characters or records an
 * undo point. Both skip their work while the activity's ignoreTextChange flag is set, and
 * onTextChanged holds that flag during its own span edits.
 */
package com.teltario.supernotepro.note;

import android.text.Editable;
import android.text.SpannableStringBuilder;
import android.text.TextWatcher;
import android.text.style.ForegroundColorSpan;
import android.text.style.StyleSpan;

import com.teltario.supernotepro.common.AppSettings;
import com.teltario.supernotepro.text.Marker;
import com.teltario.supernotepro.text.MyForegroundColorSpan;
import com.teltario.supernotepro.text.MyStyleSpan;

final class NoteTextWatcher implements TextWatcher {
	final NoteActivity activity;

	NoteTextWatcher(NoteActivity activity1) {
		this.activity = activity1;
	}

	@Override
	public final void afterTextChanged(Editable editable) {
		if (!this.activity.ignoreTextChange && editable.length() != 0) {
			try {
				// Flag 18 is SPAN_INCLUSIVE_INCLUSIVE, so the span also grows over text typed at
				// either end; any failure to set it is ignored.
				editable.setSpan(this.activity.lineSpacingSpan, 0, editable.length(), 18);
			} catch (Exception ignored) {
			}
			// trimTrailingWhitespace runs first and the length is checked again afterwards, so the
			// split prompt appears only if the text is still over 21000 after that call.
			if (editable.length() > 21000) {
				NoteActivity.trimTrailingWhitespace(this.activity, editable);
			}
			if (editable.length() > 21000) {
				NoteActivity.showPageSplitPrompt(this.activity);
			} else {
				this.activity.powerHelper.scheduleIdleTimeout();
				// Under the limit, the caret's selection end is passed to
				// historyManager.recordDelayed.
				this.activity.historyManager.recordDelayed(this.activity.contentView.getSelectionEnd());
			}
		}
	}

	@Override
	public final void beforeTextChanged(CharSequence charsequence, int i, int j, int k) {
	}

	/**
	 * Applies the current note color and bold style to newly inserted text:
	 * a matching overlapping span is extended over the inserted range, other
	 * overlapping spans are trimmed, and new spans are added when none matched.
	 */
	@Override
	public final void onTextChanged(CharSequence s, int start, int before, int count) {
		// A pure deletion (count 0) inserts nothing, so there is nothing to style.
		if (count == 0 || this.activity.ignoreTextChange)
			return;
		if (this.activity.pasting)
			return;
		this.activity.ignoreTextChange = true;
		try {
			// Spans are adjusted only when bit 2 is set in countContentKind's result for the
			// inserted range.
			if ((NoteActivity.countContentKind(s, start, start + count) & 2) == 2) {
				SpannableStringBuilder b = (SpannableStringBuilder) s;
				// Only spans implementing Marker are fetched; the instanceof checks below split
				// them into style spans and color spans.
				Marker[] m = b.getSpans(start, start + count, Marker.class);
				// Black text needs no color span
				var appliedColorSpan = -16777216 == AppSettings.current.noteColor;
				var hasBoldSpan = false;

				// The first span found (walking backwards) that touches the inserted range
				// start..start+count and matches the current style is stretched to cover the
				// range. Every other span of that kind is cut out of the range.
				for (var i = m.length - 1; i >= 0; i--) {
					if (m[i] instanceof StyleSpan) {
						StyleSpan span = (StyleSpan) m[i];

						var spanStart = b.getSpanStart(span);
						var spanEnd = b.getSpanEnd(span);

						// When strokeWidth is not 3, every style span is cut out of the inserted
						// range, so typed text stays plain. Example: 3 characters inserted at 10
						// (range 10..13) next to bold span 5..10 satisfy 5 <= 13 and 10 >= 10, so
						// the span grows to 5..13.
						if (!hasBoldSpan && AppSettings.current.strokeWidth == 3) {
							if (spanStart <= start + count && spanEnd >= start) {
								hasBoldSpan = true;
								if (spanStart > start) {
									spanStart = start;
								}
								if (spanEnd < start + count) {
									spanEnd = start + count;
								}
								b.setSpan(span, spanStart, spanEnd, 18);
							}
						} else if (spanStart >= start) {
							if (spanEnd <= start + count) {
								b.removeSpan(span);
							} else {
								b.setSpan(span, start + count, spanEnd, 18);
							}
						} else if (spanEnd > start) {
							b.setSpan(span, spanStart, start, 18);

							if (spanEnd > start + count) {
								b.setSpan(new MyStyleSpan(1), start + count, spanEnd, 18);
							}
						}
					} else if (m[i] instanceof ForegroundColorSpan) {
						ForegroundColorSpan span = (ForegroundColorSpan) m[i];
						int spanStart = b.getSpanStart(span);
						int spanEnd = b.getSpanEnd(span);

						// Same scheme for color: only a span whose color equals noteColor can be
						// extended over the inserted text.
						if (!appliedColorSpan && AppSettings.current.noteColor == span.getForegroundColor()) {
							if (spanStart <= start + count && spanEnd >= start) {
								appliedColorSpan = true;
								if (spanStart > start) {
									spanStart = start;
								}
								if (spanEnd < start + count) {
									spanEnd = start + count;
								}
								b.setSpan(span, spanStart, spanEnd, 18);
							}
						} else if (spanStart >= start) {
							if (spanEnd <= start + count) {
								b.removeSpan(span);
							} else {
								b.setSpan(span, start + count, spanEnd, 18);
							}
						} else if (spanEnd > start) {
							b.setSpan(span, spanStart, start, 18);

							if (spanEnd > start + count) {
								b.setSpan(new MyForegroundColorSpan(span.getForegroundColor()), start + count, spanEnd, 18);
							}
						}
					}
				}

				// If no span was extended, the inserted range gets its own color span; for black,
				// appliedColorSpan started true, so none is added.
				if (!appliedColorSpan) {
					b.setSpan(new MyForegroundColorSpan(AppSettings.current.noteColor), start, start + count, 18);
				}
				if (!hasBoldSpan && AppSettings.current.strokeWidth == 3) {
					b.setSpan(new MyStyleSpan(1), start, start + count, 18);
				}
			}
		} catch (Exception ignored) {
		} finally {
			// Cleared in finally, so an exception swallowed above cannot leave the watcher
			// switched off.
			this.activity.ignoreTextChange = false;
		}
	}
}
