/*
 * Renders a timestamp as a filled rectangle with the formatted date text inside, and measures it
 * once at construction. The constructor formats the time with the shared date format, sets the
 * shared text paint to 18 scaled pixels and stores the text width, line height and descent. draw
 * sets that size again before painting, because the paint is shared. Width and height both add 5
 * scaled pixels of padding on each side.
 */
package com.teltario.supernotepro.text;

import android.graphics.Canvas;
import android.graphics.ColorFilter;
import android.graphics.Paint;
import android.graphics.PixelFormat;
import android.graphics.drawable.Drawable;

import com.teltario.supernotepro.common.AppSettings;
import com.teltario.supernotepro.common.Paints;

import java.util.Date;

/**
 * The date drawable.
 * 
 * 
 */
public final class DateDrawable extends Drawable {

    private final String text;

    private final int textWidth, textHeight, descent;

    public DateDrawable(long time) {

        text = AppSettings.dateTimeFormat.format(new Date(time));

        Paints.textPaint.setTextSize(18 * AppSettings.scale);

        textWidth = (int) Paints.textPaint.measureText(text);

        Paint.FontMetricsInt fm = new Paint.FontMetricsInt();

        // getFontMetricsInt returns the recommended line spacing, kept as the text height, and
        // fills fm, from which only the descent is kept for placing the baseline.
        textHeight = Paints.textPaint.getFontMetricsInt(fm);

        descent = fm.descent;
    }

    /**
     * Takes values that were already measured, so clone neither formats nor measures again.
     */
    private DateDrawable(String text, int textWidth, int textHeight, int descent) {

        this.text = text;

        this.textWidth = textWidth;

        this.textHeight = textHeight;

        this.descent = descent;
    }

    public final int getPaddedWidth() {

        // For example, with scale 2 and text 100 pixels wide this gives 120.
        return (int) (textWidth + 10 * AppSettings.scale);
    }

    @Override
    public final Object clone() {

        return new DateDrawable(text, textWidth, textHeight, descent);
    }

    @Override
    public final void draw(Canvas canvas) {

        // Painting is skipped while AppSettings.iSsuspend is set, or when a clip exists that is 5
        // scaled pixels wide or less after rounding; with no clip, getClipBounds returns false and
        // painting goes ahead.
        if ((!canvas.getClipBounds(ImageData.clipBounds) || ImageData.clipBounds.width() > (int) (5 * AppSettings.scale + 0.5f)) && !AppSettings.iSsuspend) {

            Paints.textPaint.setTextSize(18 * AppSettings.scale);

            canvas.drawRect(0, 0, textWidth + AppSettings.scale * 10, textHeight + AppSettings.scale * 10, Paints.guidePaint);

            // Putting the baseline at the text height plus the top padding, minus the descent,
            // puts the bottom of the descent at textHeight + 5 scaled pixels and leaves 5 scaled
            // pixels below it.
            canvas.drawText(text, AppSettings.scale * 5, textHeight + AppSettings.scale * 5 - descent, Paints.textPaint);
        }
    }

    @Override
    public final int getIntrinsicHeight() {

        return (int) (textHeight + 10 * AppSettings.scale);
    }

    @Override
    public final int getIntrinsicWidth() {

        // Reports zero here; DateSpan sizes itself with getPaddedWidth instead.
        return 0;
    }

    @Override
    public final int getOpacity() {

        return PixelFormat.OPAQUE;
    }

    @Override
    public final void setAlpha(int alpha) {}

    @Override
    public final void setColorFilter(ColorFilter colorFilter) {}
}
