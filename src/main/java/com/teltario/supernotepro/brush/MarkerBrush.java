/*
 * Paints a flat-ended stroke at the full brush width in a low-alpha color. setColor forces every
 * color to the same alpha, and updatePaint reapplies the alpha of 60 after setting the color.
 */
package com.teltario.supernotepro.brush;

import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Path;

public final class MarkerBrush extends Brush {
    private final int alpha = 60;
    private Paint paint;

    public MarkerBrush() {
        this.paint = new Paint(Paint.ANTI_ALIAS_FLAG);
        this.maxWidth = 40.0f;
        this.minWidth = 4.0f;
        this.width = 15.0f;
        this.type = 9;
        this.paint.setStyle(Paint.Style.STROKE);
        this.paint.setStrokeCap(Paint.Cap.BUTT);
    }

    @Override
    public final void setWidth(final float width) {
        super.setWidth(width);
        this.paint.setStrokeWidth(this.width);
    }

    @Override
    public final void setColor(final int color) {
        // ORing sets all alpha bits, then the mask leaves 0x3C, so any input gets alpha 0x3C (60)
        // and keeps its RGB.
        this.color = ((color | 0xFF000000) & 0x3CFFFFFF);
        this.paint.setColor(this.color);
    }

    @Override
    public final void draw(final Canvas canvas, final Path path) {
        canvas.drawPath(path, this.paint);
    }

    @Override
    public final void updatePaint() {
        this.paint.setStrokeWidth(this.width);
        this.paint.setColor(this.color);
        // Applied after setColor because setting a paint's color also replaces its alpha.
        this.paint.setAlpha(this.alpha);
    }
}
