/*
 * Draws a sketch-style stroke: each new point is joined to the previous one and, at random, by
 * short lines to nearby earlier points of the same stroke. drawStroke handles live input, drawing
 * one segment and its links, growing the dirty rects and appending the point with the seed it
 * used; draw replays the whole stroke, reseeding from each point so the replayed links match those
 * drawn live. draw reads the stroke with no null check, so startStroke or copyFrom must set one
 * first. random and path are static, so all instances share them.
 */
package com.teltario.supernotepro.brush;

import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.Rect;

import java.util.Random;

public final class SketchBrush extends Brush {
    /**
     * Reseeded before each batch of links, so which links appear depends only on the seed and the
     * point positions.
     */
    private static final Random      random;
    /**
     * One scratch path for every line; each moveTo/lineTo pair is drawn and then rewound so
     * earlier lines are not drawn again.
     */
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
    /**
     * Seed for live links, set at construction, so each point this brush appends gets the same
     * seed until resetSeed changes it.
     */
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
        this.startTime = System.currentTimeMillis();
    }

    /**
     * Orders start and end into left/top/right/bottom, widens that by pad on each side, then grows
     * both rects. A rect whose right is 0 is taken as empty and replaced rather than unioned.
     */
    private void updateDirtyRect(final Rect dirty, final Rect dirtyRect, final int pad) {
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
        if (dirty.right == 0) {
            dirty.set(this.left - pad, this.top - pad, this.right + pad, this.bottom + pad);
        } else {
            dirty.union(this.left - pad, this.top - pad, this.right + pad, this.bottom + pad);
        }
        if (dirtyRect.right == 0) {
            dirtyRect.set(this.left - pad, this.top - pad, this.right + pad, this.bottom + pad);
        } else {
            dirtyRect.union(this.left - pad, this.top - pad, this.right + pad, this.bottom + pad);
        }
    }

    @Override
    public final void setWidth(final float width) {
        super.setWidth(width);
        // The paint line is half the brush width; width 10 draws 5px lines.
        this.paint.setStrokeWidth(this.width / 2.0f);
    }

    public final void startStroke(final float x, final float y) {
        this.stroke = new BrushStroke(x, y);
    }

    @Override
    public final void setColor(final int color) {
        this.color = color;
        this.paint.setColor(this.color);
    }

    @Override
    public final void draw(final Canvas canvas, final Path path) {
        // An empty path has no head to read.
        if (this.stroke.path.size == 0) {
            return;
        }
        final Rect clipBounds = canvas.getClipBounds();
        float anchorX = this.stroke.path.head.x;
        float anchorY = this.stroke.path.head.y;
        PathNode next = this.stroke.path.head.next;
        while (next != null) {
            this.startX = anchorX;
            this.startY = anchorY;
            this.endX = next.x;
            this.endY = next.y;
            // skip segments shorter than 3px, except the last one
            if (!(Math.abs(this.startX - this.endX) < 3.0f) || !(Math.abs(this.startY - this.endY) < 3.0f) || next == this.stroke.path.tail) {
                anchorX = this.endX;
                anchorY = this.endY;
                // Only segments touching the clip bounds are drawn, and only they get links;
                // skipped ones consume no random numbers.
                if (clipBounds.intersects((int) Math.min(this.startX, this.endX), (int) Math.min(this.startY, this.endY), (int) Math.max(this.startX, this.endX), (int) Math.max(this.startY, this.endY))) {
                    SketchBrush.path.moveTo(this.startX, this.startY);
                    SketchBrush.path.lineTo(this.endX, this.endY);
                    canvas.drawPath(SketchBrush.path, this.paint);
                    SketchBrush.path.rewind();
                    // Reseeding with the seed stored at append time replays the same random
                    // sequence drawStroke used for this point.
                    SketchBrush.random.setSeed(((SeededPoint) next).seed);
                    PathNode earlier = this.stroke.path.head;
                    // Only points before next are tested, the same set drawStroke scanned before
                    // it appended next.
                    while (earlier != next) {
                        final float dx = earlier.x - next.x;
                        final float dy = earlier.y - next.y;
                        final float distSq = dx * dx + dy * dy;
                        // randomly connect nearby earlier points, less likely the farther they are
                        if (!(distSq <= 8.0f) && !(distSq >= 2000.0f) && !(SketchBrush.random.nextFloat() <= distSq / 2000.0f)) {
                            // Each link is trimmed by 10% at both ends. An x offset of 40 runs
                            // from next+4 to earlier-4.
                            this.startX = next.x + 0.1f * dx;
                            this.startY = next.y + 0.1f * dy;
                            this.endX = earlier.x - 0.1f * dx;
                            this.endY = earlier.y - 0.1f * dy;
                            SketchBrush.path.moveTo(this.startX, this.startY);
                            SketchBrush.path.lineTo(this.endX, this.endY);
                            canvas.drawPath(SketchBrush.path, this.paint);
                            SketchBrush.path.rewind();
                        }
                        earlier = earlier.next;
                    }
                }
            }
            next = next.next;
        }
    }

    public final void drawStroke(final Canvas canvas, final Rect dirty, final Rect dirtyRect, final float endX, final float endY) {
        if (this.stroke == null) {
            return;
        }
        // Pad is a quarter of the width plus one: width 20 gives pad 6, just over the line's
        // half-width of 5.
        final int pad = (int) (this.width / 4.0f) + 1;
        // The live segment runs from the last stored point to the new input point; startStroke
        // supplies the first one.
        this.startX = this.stroke.path.tail.x;
        this.startY = this.stroke.path.tail.y;
        this.endX = endX;
        this.endY = endY;
        SketchBrush.path.moveTo(this.startX, this.startY);
        SketchBrush.path.lineTo(this.endX, this.endY);
        canvas.drawPath(SketchBrush.path, this.paint);
        SketchBrush.path.rewind();
        // The dirty rects grow here for the segment and again for each link drawn below.
        this.updateDirtyRect(dirty, dirtyRect, pad);
        // Seeding with startTime here, and storing it on the new point, is what lets draw replay
        // these links.
        SketchBrush.random.setSeed(this.startTime);
        // Scans every stored point; the new one is not appended yet.
        for (PathNode earlier = this.stroke.path.head; earlier != null; earlier = earlier.next) {
            final float dx = earlier.x - endX;
            final float dy = earlier.y - endY;
            // Link chance is 1 - d²/2000. At or beyond 1, or with d² at most 8, the point is
            // skipped without drawing a random number.
            final float skipChance = (dx * dx + dy * dy) / 2000.0f;
            // Worked case: d² = 500 gives skipChance 0.25, so a draw of 0.25 or less skips and the
            // link is drawn about 75% of the time.
            if (skipChance >= 1.0f || dx * dx + dy * dy <= 8.0f || SketchBrush.random.nextFloat() <= skipChance) {
                continue;
            }
            this.startX = endX + 0.1f * dx;
            this.startY = endY + 0.1f * dy;
            this.endX = earlier.x - 0.1f * dx;
            this.endY = earlier.y - 0.1f * dy;
            SketchBrush.path.moveTo(this.startX, this.startY);
            SketchBrush.path.lineTo(this.endX, this.endY);
            canvas.drawPath(SketchBrush.path, this.paint);
            SketchBrush.path.rewind();
            this.updateDirtyRect(dirty, dirtyRect, pad);
        }
        // Appended only after the links are drawn, so the new point is never linked to itself.
        this.stroke.path.append(new SeededPoint(endX, endY, this.startTime));
    }

    @Override
    public final void copyFrom(final Object o) {
        // The stroke is taken by reference, not copied; null keeps the current color and width but
        // still refreshes the paint.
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
        // Returns the live stroke, not a copy, with the brush's current color and width written
        // into it; later drawStroke calls keep appending to the same object.
        this.stroke.color = this.color;
        this.stroke.width = this.width;
        return this.stroke;
    }

    /**
     * Points appended after this carry a fixed seed in place of the construction time.
     */
    public final void resetSeed() {
        this.startTime = 0L;
    }
}
