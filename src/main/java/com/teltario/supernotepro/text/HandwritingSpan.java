/*
 * Turns recorded handwriting data into a Path drawable placed inline in text. The long constructor
 * passes the data to createDrawable, which builds smoothed curves and a bounding box.
 * scaleAndPlace then fits that box to the app font height and wraps the path in an ImageData. The
 * span keeps the raw data, the count and the two offsets, so copy can share the drawable and
 * copyScaled can ask ImageData for a resized one. decodeStrokes turns a byte stream into a
 * PointBuffer of the same short values.
 */
package com.teltario.supernotepro.text;

import android.graphics.Canvas;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.drawable.Drawable;
import android.text.style.ImageSpan;

import com.teltario.supernotepro.common.AppSettings;

public class HandwritingSpan extends ImageSpan {

    /**
     * Alternating x and y values, where an x of 0xFFFF or 0xFFFE marks a stroke boundary, as read
     * by createDrawable.
     */
    public final short[] data;

    /**
     * Counts entries of data, not pairs; createDrawable reads that many shorts two at a time.
     */
    public final int pointCount;

    public final short offsetX;

    public final short offsetY;

    /**
     * Wraps a drawable that already exists; copy and copyScaled use it so the data is not parsed
     * again.
     */
    public HandwritingSpan(Drawable drawable, short[] data, int pointCount, short offsetX, short offsetY, int verticalAlignment) {

        super(drawable, verticalAlignment);

        this.data = data;

        this.pointCount = pointCount;

        this.offsetX = offsetX;

        this.offsetY = offsetY;
    }

    /**
     * Builds the drawable from data and always aligns it to the bottom of the line.
     */
    public HandwritingSpan(short[] data, int pointCount, int interval, short offsetX, short offsetY, byte type, byte drawableHeight) {

        super(createDrawable(data, pointCount, offsetX, offsetY, interval, type, drawableHeight), ALIGN_BOTTOM);

        this.data = data;

        this.pointCount = pointCount;

        this.offsetX = offsetX;

        this.offsetY = offsetY;
    }

    /**
     * move is 1 after a stroke marker, so the next point starts a sub-path with moveTo. Later
     * points add a quadratic curve that uses the previous point as control and ends halfway to the
     * new point, which smooths the line. The box starts at 10000 for left and top and 0 for right
     * and bottom, so the first point updates each edge.
     */
    private static Drawable createDrawable(short[] data, int dataCount, short offsetX, short offsetY, int interval, byte type, byte drawableHeight) {

        Path path = new Path();

        int move = 0;

        int x, y;

        // first point of the current stroke, kept until the stroke gets a second point
        int nextx = 0, nexty = 0;

        int lastx = 0, lasty = 0;

        int left = 10000, right = 0, top = 10000, bottom = 0;

        for (int i = 0; i < dataCount; i += 2) {

            // Masking with 0xffff reads the short as unsigned, so the markers compare as 0xFFFF
            // and 0xFFFE and not as negative numbers.
            x = (0x0000 | (data[i + 0 + 0] & 0xffff));

            // 0xFFFF ends the current stroke
            if (x == 0xFFFF) {

                // If the stroke only got its start point, a one-pixel diagonal line is drawn so
                // the dot shows. Otherwise the curve ends with a straight line to the last point,
                // and that point is added to the box. A pending start at (0,0) counts as no start
                // point.
                if (nextx != 0 || nexty != 0) {

                    path.lineTo(nextx + 1, nexty + 1);

                    nextx = nexty = 0;

                } else if (move == 0 && (lastx != 0 || lasty != 0)) {

                    if (lastx < left)
                        left = lastx;
                    if (lastx > right)
                        right = lastx;

                    if (lasty < top)
                        top = lasty;
                    if (lasty > bottom)
                        bottom = lasty;

                    path.lineTo(lastx, lasty);
                }

                move = 1;

                continue;
            }

            // Every step moves two entries, so the second value after 0xFFFF is never read, while
            // after 0xFFFE it is the shift distance.
            y = (0x0000 | (data[i + 0 + 1] & 0xffff));

            // 0xFFFE ends the current stroke and shifts everything drawn so far left by y
            if (x == 0xFFFE) {

                if (nextx != 0 || nexty != 0) {

                    path.lineTo(nextx + 1, nexty + 1);

                    nextx = nexty = 0;

                } else if (move == 0 && (lastx != 0 || lasty != 0)) {

                    if (lastx < left)
                        left = lastx;
                    if (lastx > right)
                        right = lastx;

                    if (lasty < top)
                        top = lasty;
                    if (lasty > bottom)
                        bottom = lasty;

                    path.lineTo(lastx, lasty);
                }

                move = 1;

                // Only left and right move, and the path moves by the same amount; for example, y
                // = 50 turns a box from 100 to 300 into one from 50 to 250. Later points keep
                // their raw coordinates.
                left -= y;

                right -= y;

                path.offset(-y, 0);

                continue;
            }

            if (move != 0) {

                if (x < left)
                    left = x;

                if (x > right)
                    right = x;

                if (y < top)
                    top = y;

                if (y > bottom)
                    bottom = y;

                move = 0;

                path.moveTo(nextx = x, nexty = y);

                lasty = y;

                lastx = x;

                continue;
            }

            // A point equal to the pending start point is skipped, so a tap with repeated samples
            // still ends as a dot.
            if (x != nextx || y != nexty) {

                nextx = nexty = 0;

                // For example, last point (10,20) and new point (30,40) give a curve controlled by
                // (10,20) that ends at (20,30); the box takes in both the control point and the
                // end point.
                float midy = (y + lasty) / 2.0f;

                float midx = (x + lastx) / 2.0f;

                path.quadTo(lastx, lasty, midx, midy);

                if (lastx < midx) {

                    if (left > lastx)
                        left = lastx;
                    if (right < midx)
                        right = (int) midx;

                } else {

                    if (left > midx)
                        left = (int) midx;
                    if (right < lastx)
                        right = lastx;
                }

                if (lasty < midy) {

                    if (top > lasty)
                        top = lasty;
                    if (bottom < midy)
                        bottom = (int) midy;

                } else {

                    if (top > midy)
                        top = (int) midy;
                    if (bottom < lasty)
                        bottom = lasty;
                }

                lastx = x;

                lasty = y;
            }
        }

        // Ends the last stroke the same way a marker would, since the data need not end with one.
        if (nextx != 0 || nexty != 0) {

            path.lineTo(nextx + 1, nexty + 1);

        } else if (move == 0 && (lastx != 0 || lasty != 0)) {

            if (lastx < left)
                left = lastx;
            if (lastx > right)
                right = lastx;

            if (lasty < top)
                top = lasty;
            if (lasty > bottom)
                bottom = lasty;

            path.lineTo(lastx, lasty);
        }

        return scaleAndPlace(left, top, right, bottom, type, offsetX, offsetY, interval, path, drawableHeight, false);
    }

    /**
     * If moveToOrigin is set, the path is first divided by AppSettings.scale. A box shorter than
     * 0.88 of offsetX, when type is 2 or toolbarStyle times the height is below offsetX, is placed
     * relative to offsetX and offsetY. Any other box is scaled so its height fills 0.88 of the
     * font height; for example, a height of 100 with fontHeight 50 gives scale 0.44.
     */
    public static ImageData scaleAndPlace(int left, int top, int right, int bottom, int type, int offsetX, int offsetY, int interval, Path path,
            int drawableHeight, boolean moveToOrigin) {

        Matrix matrix = new Matrix();

        float scale;

        if (moveToOrigin) {

            matrix.setScale(1.0f / AppSettings.scale, 1.0f / AppSettings.scale);

            path.transform(matrix);
        }

        int height = bottom - top;

        if (height < offsetX * 0.88f && (type == 2 || AppSettings.current.toolbarStyle * height < offsetX)) {

            if (type > 0) {

                int bottomMargin = offsetY * 2 / 13;

                // For example, offsetY 130 and offsetX 60 give bottomMargin 20 (integer division)
                // and offset 20 + (130 - 20 - 60) / 2 = 45.
                int offset = bottomMargin + (offsetY - bottomMargin - offsetX) / 2;

                if (offset < 0) {

                    scale = (float) AppSettings.fontHeight / offsetX;

                    top = 0;

                } else if (top < offset) {

                    // The box reaches above offset, so the range from top down to offset + offsetX
                    // is mapped to the font height; top 30 with the numbers above gives a divisor
                    // of 75.
                    scale = (float) AppSettings.fontHeight / (offset + offsetX - top);

                } else {

                    int overflow = bottom - (offset + offsetX);

                    if (overflow > 0) {

                        scale = (float) AppSettings.fontHeight / (overflow + offsetX);

                        top = offset;

                    } else {

                        scale = (float) AppSettings.fontHeight / offsetX;

                        top = offset;
                    }
                }

            } else {

                scale = (float) AppSettings.fontHeight / offsetX;

                // top shrinks by the factor 1 - offsetX / offsetY, computed in float.
                top = (int) (top * (1.0f - (float) offsetX / offsetY));
            }

            // After scaling, a point at y = top lands at -fontHeight, so the reference top sits
            // one font height above the origin.
            path.offset(-left, -AppSettings.fontHeight / scale - top);

        } else {

            scale = AppSettings.fontHeight * 0.88f / height;

            // After scaling, the box bottom lands at y = 0 and its top at -0.88 font heights.
            path.offset(-left, -height - top);
        }

        // Applied after the offset, so for type 2 the placement is enlarged by 1.2 as well.
        if (type == 2)
            scale *= 1.2f;

        matrix.setScale(scale, scale);

        path.transform(matrix);

        // The width is the box width in output pixels, scale times (right - left).
        return new ImageData(path, (int) (scale * (right - left)), interval, (byte) type, (byte) drawableHeight);
    }

    /**
     * Each byte becomes one short. Values 0 to 250 are kept, and 251 to 255 become 0xFFFB to
     * 0xFFFF, so 255 and 254 turn into the stroke markers that createDrawable reads. count and
     * committedCount are both set to dataCount.
     */
    public static PointBuffer decodeStrokes(byte[] data, int off, int dataCount) {

        PointBuffer buffer = new PointBuffer();

        buffer.points = new short[dataCount];

        buffer.count = buffer.committedCount = dataCount;

        for (int i = off, n = off + dataCount; i < n; ++i) {

            if ((data[i] & 0xff) > 250) {

                buffer.points[i - off] = (short) (0xFF00 + (data[i] & 0xff));

            } else {

                buffer.points[i - off] = (short) (data[i] & 0xff);
            }
        }

        return buffer;
    }

    public final HandwritingSpan copy() {

        return new HandwritingSpan(getDrawable(), data, pointCount, offsetX, offsetY, getVerticalAlignment());
    }

    public final HandwritingSpan copyScaled(int offsetX, int offsetY) {

        // The new drawable comes from ImageData.scaled with the given values, while the span keeps
        // its own offsetX and offsetY fields.
        return new HandwritingSpan(((ImageData) getDrawable()).scaled(offsetX, offsetY), data, pointCount, this.offsetX, this.offsetY,
                getVerticalAlignment());
    }

    @Override
    public Object clone() {

        return copy();
    }

    @Override
    public void draw(Canvas canvas, CharSequence text, int startOffset, int endOffset, float offsetX, int top, int bottom, int baseline, Paint paint) {

        ImageData drawable = (ImageData) getDrawable();

        canvas.save();

        if (AppSettings.fontMetrics == null) {

            // Each case moves the drawing right by two density pixels. A drawable whose lowNibble
            // is 2 uses a line spacing ratio 0.3 smaller, so it is drawn 0.3 font heights lower
            // than the others.
            canvas.translate(AppSettings.density * 2.0f + offsetX, baseline - AppSettings.fontHeight * AppSettings.lineSpacingRatio);

        } else if (drawable.lowNibble == 2) {

            canvas.translate(AppSettings.density * 2.0f + offsetX, baseline - AppSettings.fontMetrics.descent - AppSettings.fontHeight
                    * (AppSettings.lineSpacingRatio - 0.3f));

        } else {

            canvas.translate(AppSettings.density * 2.0f + offsetX, baseline - AppSettings.fontMetrics.descent - AppSettings.fontHeight
                    * AppSettings.lineSpacingRatio);
        }

        drawable.drawPath(canvas);

        canvas.restore();
    }

    @Override
    public int getSize(Paint paint, CharSequence text, int startOffset, int endOffset, Paint.FontMetricsInt metrics) {

        ImageData drawable = (ImageData) getDrawable();

        if (metrics != null && AppSettings.fontMetrics != null) {

            metrics.ascent = AppSettings.fontMetrics.ascent;

            metrics.descent = AppSettings.fontMetrics.descent;

            metrics.top = AppSettings.fontMetrics.top;

            metrics.bottom = AppSettings.fontMetrics.bottom;
        }

        // Width is the ImageData's intrinsic width plus the shared span spacing; the metrics above
        // are replaced only when both objects exist.
        return drawable.getIntrinsicWidth() + AppSettings.spacingPx;
    }
}
