/*
 * Shows a media icon inline at the height of one text line. The constructor decides once how to
 * bound the drawable. An icon shorter than the font height keeps its own size and is centred
 * vertically. A taller one is scaled to the font height and keeps its aspect ratio. aspectRatio
 * records the case (-1 for a short icon), and getSize returns the matching width. draw moves the
 * canvas to the line like the other spans and is skipped under the same clip and suspend checks as
 * DateDrawable.
 */
package com.teltario.supernotepro.text;

import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.drawable.Drawable;
import android.text.style.ImageSpan;

import com.teltario.supernotepro.R;
import com.teltario.supernotepro.common.AppSettings;

/**
 * A span of a image, but similar to {@link ImageSpan}, it displays that with the height of a line.
 * Generally, {@link MediaIconSpan} is used to represent audio/video attachment. Calling
 * {@link #getDrawable()} will get {@link Drawable}.
 * 
 * 
 */
public final class MediaIconSpan extends ImageSpan {

    /**
     * Only indexes 11 and 12 hold drawable ids; every lower index is 0.
     */
    public static final int[] iconResIds = new int[] {
            0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, R.drawable.video, R.drawable.audio};

    public final short type;

    private final float aspectRatio;

    /**
     * Set only for icons shorter than the font height; otherwise it stays 0.
     */
    private int verticalPadding;

    public MediaIconSpan(Drawable drawable, short type, int verticalAlignment) {

        super(drawable, verticalAlignment);

        this.type = type;

        if (drawable != null) {

            // Both branches read AppSettings.fontMetrics, so it must be set before a span with a
            // drawable is built.
            if (drawable.getIntrinsicHeight() < AppSettings.fontHeight) {

                aspectRatio = -1;

                // For example, fontHeight 40 and an icon 24 high give padding 8 and bounds from
                // descent - 32 to descent - 8.
                verticalPadding = (AppSettings.fontHeight - drawable.getIntrinsicHeight()) / 2;

                drawable.setBounds(0, AppSettings.fontMetrics.descent - drawable.getIntrinsicHeight() - verticalPadding, drawable.getIntrinsicWidth(), AppSettings.fontMetrics.descent -
                        verticalPadding);

            } else {

                // For example, a 200x100 icon gives ratio 2 and, with fontHeight 40, bounds 80
                // wide starting at the font's top.
                aspectRatio = (float) drawable.getIntrinsicWidth() / drawable.getIntrinsicHeight();

                drawable.setBounds(0, AppSettings.fontMetrics.top, (int) (AppSettings.fontHeight * aspectRatio), AppSettings.fontMetrics.top +
                        AppSettings.fontHeight);
            }

        } else {

            // With no drawable, getSize still reserves one font height of width.
            aspectRatio = 1;
        }
    }

    public final MediaIconSpan copy() {

        return new MediaIconSpan(getDrawable(), type, getVerticalAlignment());
    }

    @Override
    public final Object clone() {

        return copy();
    }

    @Override
    public final void draw(Canvas canvas, CharSequence text, int startOffset, int endOffset, float offsetX, int top, int bottom, int baseline, Paint paint) {

        // The same checks as DateDrawable.draw; a null drawable is simply not drawn.
        if ((!canvas.getClipBounds(ImageData.clipBounds) || ImageData.clipBounds.width() > (int) (5 * AppSettings.scale + 0.5f)) && !AppSettings.iSsuspend) {

            Drawable drawable = getDrawable();

            if (drawable != null) {

                canvas.save();

                if (AppSettings.fontMetrics == null) {

                    canvas.translate(offsetX, baseline - AppSettings.fontHeight * AppSettings.lineSpacingRatio);

                } else {

                    canvas.translate(offsetX, baseline - AppSettings.fontMetrics.descent - AppSettings.fontHeight * AppSettings.lineSpacingRatio);
                }

                drawable.draw(canvas);

                canvas.restore();
            }
        }
    }

    @Override
    public final int getSize(Paint paint, CharSequence text, int startOffset, int endOffset, Paint.FontMetricsInt fontMetricsInt) {

        if (fontMetricsInt != null && AppSettings.fontMetrics != null) {

            fontMetricsInt.ascent = AppSettings.fontMetrics.ascent;

            fontMetricsInt.descent = AppSettings.fontMetrics.descent;

            fontMetricsInt.top = AppSettings.fontMetrics.top;

            fontMetricsInt.bottom = AppSettings.fontMetrics.bottom;
        }

        // A negative ratio means the icon kept its own size, so its intrinsic width is used;
        // otherwise the width is the font height times the ratio.
        return aspectRatio < 0 ? getDrawable().getIntrinsicWidth() : (int) (AppSettings.fontHeight * aspectRatio);
    }
}
