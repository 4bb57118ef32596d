/*
 * Line-height span that overwrites each line's top, bottom, ascent and descent with the shared
 * AppSettings.fontMetrics, so every line gets the same metrics whatever its text or position.
 */
package com.teltario.supernotepro.note;

import android.text.style.LineHeightSpan;

import com.teltario.supernotepro.common.AppSettings;

final class LineHeightAdapter
	implements LineHeightSpan
{
	LineHeightAdapter(NoteActivity activity)
	{
		this.activity = activity;
	}

	@Override
	public final void chooseHeight(CharSequence text, int start, int end, int spanstartv, int v, android.graphics.Paint.FontMetricsInt fm)
	{
		fm.top = AppSettings.fontMetrics.top;
		fm.bottom = AppSettings.fontMetrics.bottom;
		fm.ascent = AppSettings.fontMetrics.ascent;
		fm.descent = AppSettings.fontMetrics.descent;
	}
	
	final NoteActivity activity;
}
