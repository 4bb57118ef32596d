/*
 * Shows a DateDrawable as an inline image in a line of text and keeps the timestamp, so copies
 * build a new drawable from it. getSize gives the padded date width plus the shared span spacing.
 * When both exist, it also replaces the line's metrics with the app-wide font metrics. draw moves
 * the canvas so the drawable's bottom sits above the baseline by the line spacing.
 */
package com.teltario.supernotepro.text;

import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.drawable.Drawable;
import android.text.style.ImageSpan;

import com.teltario.supernotepro.common.AppSettings;

public class DateSpan extends ImageSpan {

    public long time;

    public DateSpan(long time, int verticalAlignment) {

        super(new DateDrawable(time), verticalAlignment);

        this.time = time;
    }

    public final DateSpan copy() {

        // Builds a new drawable from time instead of sharing the current one.
        return new DateSpan(time, getVerticalAlignment());
    }

    @Override
    public Object clone() {

        return copy();
    }

    @Override
    public void draw(Canvas canvas, CharSequence text, int startOffset, int endOffset, float offsetX, int top, int bottom, int baseline, Paint paint) {

        Drawable drawable = getDrawable();

        canvas.save();

        if (AppSettings.fontMetrics == null) {

            // With no shared metrics, the drawable's bottom edge is raised above the baseline by
            // fontHeight times lineSpacingRatio.
            canvas.translate(offsetX, baseline - AppSettings.fontHeight * AppSettings.lineSpacingRatio - drawable.getIntrinsicHeight());

        } else {

            // With shared metrics, the shared descent is also subtracted, which raises the
            // drawable by that many more pixels.
            canvas.translate(offsetX, baseline - AppSettings.fontMetrics.descent - drawable.getIntrinsicHeight() - AppSettings.fontHeight *
                    AppSettings.lineSpacingRatio);
        }

        drawable.draw(canvas);

        canvas.restore();
    }

    @Override
    public int getSize(Paint paint, CharSequence text, int startOffset, int endOffset, Paint.FontMetricsInt fontMetricsInt) {

        DateDrawable drawable = (DateDrawable) getDrawable();

        // Replaced only when both the caller's object and the shared metrics exist, so lines
        // holding this span get the app font's ascent, descent, top and bottom.
        if (fontMetricsInt != null && AppSettings.fontMetrics != null) {

            fontMetricsInt.ascent = AppSettings.fontMetrics.ascent;

            fontMetricsInt.descent = AppSettings.fontMetrics.descent;

            fontMetricsInt.top = AppSettings.fontMetrics.top;

            fontMetricsInt.bottom = AppSettings.fontMetrics.bottom;
        }

        return drawable.getPaddedWidth() + AppSettings.spacingPx;
    }
}
