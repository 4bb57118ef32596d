/*
 * Paints a path as a soft glow: a round-jointed, round-capped stroke whose line is a sixth of the
 * brush width, blurred by a mask filter with a radius of half the width. Width changes rebuild the
 * whole paint through updatePaint, while setColor only updates the paint's color.
 */
package com.teltario.supernotepro.brush;

import android.graphics.BlurMaskFilter;
import android.graphics.Canvas;
import android.graphics.MaskFilter;
import android.graphics.Paint;
import android.graphics.Path;

public final class BlurBrush2 extends Brush {
    private Paint      paint;
    private MaskFilter blurFilter;
    
    public BlurBrush2() {
        this.paint = new Paint(Paint.ANTI_ALIAS_FLAG);
        this.type = 10;
        this.maxWidth = 60.0f;
        this.minWidth = 7.0f;
        this.width = 20.0f;
        this.paint.setStyle(Paint.Style.STROKE);
        this.paint.setStrokeJoin(Paint.Join.ROUND);
        this.paint.setStrokeCap(Paint.Cap.ROUND);
    }
    
    @Override
    public final void setWidth(final float width) {
        super.setWidth(width);
        this.updatePaint();
    }
    
    @Override
    public final void setColor(final int color) {
        this.color = color;
        this.paint.setColor(this.color);
    }
    
    @Override
    public final void draw(final Canvas canvas, final Path path) {
        canvas.drawPath(path, this.paint);
    }
    
    @Override
    public final float getWidth() {
        // Reports 10 more than the stored width; at the default 20 this gives 30.
        return this.width + 10.0f;
    }
    
    @Override
    public final void updatePaint() {
        this.paint.setColor(this.color);
        // The line is width/6 but never under 1: width 20 gives about 3.33, and width 4 gives 1.
        this.paint.setStrokeWidth(Math.max(1.0f, this.width / 6.0f));
        // A new filter is built on each call; its blur radius is half the width, so 10 at the
        // default.
        this.blurFilter = new BlurMaskFilter(this.width / 2.0f, BlurMaskFilter.Blur.NORMAL);
        this.paint.setMaskFilter(this.blurFilter);
    }
}
