package com.teltario.supernotepro.brush;

import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.Rect;

import java.util.Random;

/**
 * Draws each stroke segment plus faint links from a point back to earlier nearby points. The
 * static Random and Path are shared by all instances and rewound after every draw.
 */
public final class SketchBrush extends Brush {
    private static final Random      random;
    private static final Path        path;
    private float                    startX;
    private float                    startY;
    private float                    endX;
    private float                    endY;
    private BrushStroke              stroke;
    private Paint                    paint;
    private int                      left;
    private int                      right;
    private int                      top;
    private int                      bottom;
    private long                     startTime;

    static {
        random = new Random();
        path = new Path();
    }

    public SketchBrush() {
        this.paint = new Paint(Paint.ANTI_ALIAS_FLAG);
        this.maxWidth = 100.0f;
        this.minWidth = 1.0f;
        this.width = 1.0f;
        this.type = 6;
        this.enabled = false;
        this.paint.setStyle(Paint.Style.STROKE);
        this.paint.setStrokeJoin(Paint.Join.ROUND);
        this.paint.setStrokeCap(Paint.Cap.ROUND);
        this.paint.setDither(true);
        this.paint.setXfermode(null);
        // Seeds the random link choices for every point this brush adds, so instances created at
        // different times pick different links.
        this.startTime = System.currentTimeMillis();
    }

    /**
     * Orders start and end into left/top/right/bottom, pads by n, then grows both rects. A rect
     * whose right is 0 is taken as empty and replaced rather than unioned.
     */
    private void updateDirtyRect(final Rect rect, final Rect rect2, final int n) {
        if (this.startX < this.endX) {
            this.left = (int) this.startX;
            this.right = (int) this.endX;
        } else {
            this.right = (int) this.startX;
            this.left = (int) this.endX;
        }
        if (this.startY < this.endY) {
            this.top = (int) this.startY;
            this.bottom = (int) this.endY;
        } else {
            this.bottom = (int) this.startY;
            this.top = (int) this.endY;
        }
        if (rect.right == 0) {
            rect.set(this.left - n, this.top - n, this.right + n, this.bottom + n);
        } else {
            rect.union(this.left - n, this.top - n, this.right + n, this.bottom + n);
        }
        if (rect2.right == 0) {
            rect2.set(this.left - n, this.top - n, this.right + n, this.bottom + n);
        } else {
            rect2.union(this.left - n, this.top - n, this.right + n, this.bottom + n);
        }
    }

    @Override
    public final void setWidth(final float n) {
        super.setWidth(n);
        // The paint is half the nominal width, e.g. width 10 draws a 5px line.
        this.paint.setStrokeWidth(this.width / 2.0f);
    }

    public final void startStroke(final float n, final float n2) {
        this.stroke = new BrushStroke(n, n2);
    }

    @Override
    public final void setColor(final int n) {
        this.color = n;
        this.paint.setColor(this.color);
    }

    @Override
    public final void draw(final Canvas canvas, final Path path) {
        // Expects a stroke to have been started or copied in. An empty path draws nothing.
        if (this.stroke.path.size == 0) {
            return;
        }
        final Rect clipBounds = canvas.getClipBounds();
        float n = this.stroke.path.head.x;
        float n2 = this.stroke.path.head.y;
        PathNode next = this.stroke.path.head.next;
        while (next != null) {
            this.startX = n;
            this.startY = n2;
            this.endX = next.x;
            this.endY = next.y;
            // skip segments shorter than 3px, except the last one
            if (!(Math.abs(this.startX - this.endX) < 3.0f) || !(Math.abs(this.startY - this.endY) < 3.0f) || next == this.stroke.path.tail) {
                // The anchor moves only when a segment is kept, so short moves add up until one
                // passes 3px.
                n = this.endX;
                n2 = this.endY;
                if (clipBounds.intersects((int) Math.min(this.startX, this.endX), (int) Math.min(this.startY, this.endY), (int) Math.max(this.startX, this.endX), (int) Math.max(this.startY, this.endY))) {
                    SketchBrush.path.moveTo(this.startX, this.startY);
                    SketchBrush.path.lineTo(this.endX, this.endY);
                    canvas.drawPath(SketchBrush.path, this.paint);
                    SketchBrush.path.rewind();
                    // Reseeds with the value stored when this point was added, so link choices
                    // come from the same seed as the live pass.
                    SketchBrush.random.setSeed(((SeededPoint) next).seed);
                    PathNode next2 = this.stroke.path.head;
                    while (next2 != next) {
                        final float n3 = next2.x - next.x;
                        final float n4 = next2.y - next.y;
                        // Squared distance. Links are kept only for 8 < d² < 2000 (about 2.8 to
                        // 44.7px), with chance 1 - d²/2000, e.g. d²=500 gives 75%.
                        final float n5 = n3 * n3 + n4 * n4;
                        // randomly connect nearby earlier points, less likely the farther they are
                        if (!(n5 <= 8.0f) && !(n5 >= 2000.0f) && !(SketchBrush.random.nextFloat() <= n5 / 2000.0f)) {
                            // Each link is trimmed by 10% at both ends. An x offset of 40 runs
                            // from next+4 to next2-4.
                            this.startX = next.x + 0.1f * n3;
                            this.startY = next.y + 0.1f * n4;
                            this.endX = next2.x - 0.1f * n3;
                            this.endY = next2.y - 0.1f * n4;
                            SketchBrush.path.moveTo(this.startX, this.startY);
                            SketchBrush.path.lineTo(this.endX, this.endY);
                            canvas.drawPath(SketchBrush.path, this.paint);
                            SketchBrush.path.rewind();
                        }
                        next2 = next2.next;
                    }
                }
            }
            next = next.next;
        }
    }

    /**
     * Draws the live segment from the last point to the new one, then the links, then appends the
     * point. Does nothing before a stroke exists.
     */
    public final void drawStroke(final Canvas canvas, final Rect rect, final Rect rect2, final float endX, final float endY) {
        if (this.stroke == null) {
            return;
        }
        // Pad is half the paint width plus 1 for truncation, e.g. width 10 gives 3.
        final int n = (int) (this.width / 4.0f) + 1;
        this.startX = this.stroke.path.tail.x;
        this.startY = this.stroke.path.tail.y;
        this.endX = endX;
        this.endY = endY;
        SketchBrush.path.moveTo(this.startX, this.startY);
        SketchBrush.path.lineTo(this.endX, this.endY);
        canvas.drawPath(SketchBrush.path, this.paint);
        SketchBrush.path.rewind();
        this.updateDirtyRect(rect, rect2, n);
        // Uses the same seed on every call, matching the seed stored on the appended point.
        SketchBrush.random.setSeed(this.startTime);
        for (PathNode path = this.stroke.path.head; path != null; path = path.next) {
            final float n2 = path.x - endX;
            final float n3 = path.y - endY;
            // Link chance is 1 - d²/2000. At or beyond 1, or with d² at most 8, the point is
            // skipped without drawing a random number.
            final float n4 = (n2 * n2 + n3 * n3) / 2000.0f;
            if (n4 >= 1.0f || n2 * n2 + n3 * n3 <= 8.0f || SketchBrush.random.nextFloat() <= n4) {
                continue;
            }
            this.startX = endX + 0.1f * n2;
            this.startY = endY + 0.1f * n3;
            this.endX = path.x - 0.1f * n2;
            this.endY = path.y - 0.1f * n3;
            SketchBrush.path.moveTo(this.startX, this.startY);
            SketchBrush.path.lineTo(this.endX, this.endY);
            canvas.drawPath(SketchBrush.path, this.paint);
            SketchBrush.path.rewind();
            this.updateDirtyRect(rect, rect2, n);
        }
        this.stroke.path.append(new SeededPoint(endX, endY, this.startTime));
    }

    @Override
    public final void copyFrom(final Object o) {
        // A null stroke keeps the current color and width.
        this.stroke = (BrushStroke) o;
        if (this.stroke != null) {
            this.color = this.stroke.color;
            this.width = this.stroke.width;
        }
        this.updatePaint();
    }

    @Override
    public final void updatePaint() {
        this.paint.setStrokeWidth(this.width / 2.0f);
        this.paint.setColor(this.color);
    }

    @Override
    public final Persistable getState() {
        if (this.stroke == null) {
            return null;
        }
        // Copies the current color and width into the stroke and returns that live object, not a
        // copy.
        this.stroke.color = this.color;
        this.stroke.width = this.width;
        return this.stroke;
    }

    /**
     * Points added afterwards carry seed 0.
     */
    public final void resetSeed() {
        this.startTime = 0L;
    }
}
