package com.teltario.supernotepro.text;

import android.graphics.Canvas;
import android.graphics.ColorFilter;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.PixelFormat;
import android.graphics.Rect;
import android.graphics.drawable.Drawable;

import com.teltario.supernotepro.common.AppSettings;
import com.teltario.supernotepro.common.Paints;

/**
 * The drawable of a HandwritingSpan: a path already scaled to the font height, drawn upward from
 * the origin. The "00" file packs lowNibble and highNibble into one byte as low | high << 4.
 */
public class ImageData extends Drawable {

    /**
     * Scratch rect for Canvas.getClipBounds, shared by the span drawables.
     */
    public static final Rect clipBounds = new Rect();

    public final Path path;

    private final int width;

    public final int color;

    /**
     * The handwriting type; 2 is drawn larger and lower.
     */
    public final byte lowNibble;

    /**
     * The pen width, 1 to 3, as in AppSettings.strokeWidth.
     */
    public final byte highNibble;

    private final Paint paint;

    public ImageData(Path path, int width, int color, byte type, byte penWidth) {

        this.path = path;

        this.width = width;

        this.color = color;

        this.lowNibble = type;

        this.highNibble = penWidth;

        paint = new Paint(Paints.cursorPaint);
    }

    /**
     * Strokes the path with color, at AppSettings.strokeWidths[highNibble - 1] times scale. A pen
     * width outside 1..3 uses the nearest entry.
     */
    public final void drawPath(Canvas canvas) {

        int index = Math.min(Math.max(highNibble, 1), AppSettings.strokeWidths.length) - 1;

        paint.setColor(color);

        paint.setStrokeWidth(AppSettings.strokeWidths[index] * AppSettings.scale);

        canvas.drawPath(path, paint);
    }

    /**
     * A copy sharing the path, width and type, with a new pen width and colour.
     */
    public final ImageData scaled(int penWidth, int color) {

        return new ImageData(path, width, color, lowNibble, (byte) penWidth);
    }

    @Override
    public void draw(Canvas canvas) {

        drawPath(canvas);
    }

    @Override
    public int getIntrinsicWidth() {

        return width;
    }

    @Override
    public int getOpacity() {

        return PixelFormat.TRANSLUCENT;
    }

    @Override
    public void setAlpha(int alpha) {

        paint.setAlpha(alpha);
    }

    @Override
    public void setColorFilter(ColorFilter colorFilter) {

        paint.setColorFilter(colorFilter);
    }
}
