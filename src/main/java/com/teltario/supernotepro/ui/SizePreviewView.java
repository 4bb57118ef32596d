/*
 * Draws a preview of the current brush size, or an eraser icon, inside a NoteActivity host. The
 * brush parameters live in one lazily created BrushStroke scaled to the view's height. Each setter
 * changes one field on it and invalidates the view so onDraw repaints. Nothing is drawn while the
 * activity's mode is 1 or 2.
 */
package com.teltario.supernotepro.ui;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.view.View;

import com.teltario.supernotepro.R;
import com.teltario.supernotepro.common.AppSettings;
import com.teltario.supernotepro.note.NoteActivity;

public class SizePreviewView extends View {
    private BrushStroke sizeSettings;
    private final NoteActivity noteActivity;

    public SizePreviewView(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public SizePreviewView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        this.noteActivity = (NoteActivity) context;
    }

    public final BrushStroke getSizeSettings() {
        if (this.sizeSettings == null) {
            // The stroke geometry scales with the layout height relative to 50 density units: with
            // density 2 and a height of 100 pixels the factor is 1. Layout params must exist the
            // first time this runs.
            float scale = getLayoutParams().height / (AppSettings.density * 50.0f);
            this.sizeSettings = new BrushStroke(AppSettings.density * 25.0f * scale, AppSettings.density * 20.0f * scale, AppSettings.density * 40.0f * scale, AppSettings.density * 30.0f * scale, AppSettings.density * 26.0f, AppSettings.density * 135.0f);
        }
        return this.sizeSettings;
    }

    public final void setBaseWidth(float width) {
        getSizeSettings().strokeWidth = width;
        invalidate();
    }

    public final void setPaintType(int color) {
        getSizeSettings().setColor(color);
        invalidate();
    }

    public final float getBaseWidth() {
        return getSizeSettings().strokeWidth;
    }

    public final void setEraserMode(int type) {
        getSizeSettings().shapeType = type;
        invalidate();
    }

    @Override
    public void onDraw(Canvas canvas) {
        if (this.noteActivity.mode != 1 && this.noteActivity.mode != 2) {
            // shapeType -1 draws the eraser icon centred; with a width of 100 and a 40-pixel icon
            // the offset is 30.
            if (getSizeSettings().shapeType == -1) {
                int width = getWidth();
                int height = getHeight();
                Drawable icon = this.noteActivity.getResources().getDrawable(R.drawable.erease);
                int iconHeight = icon.getIntrinsicHeight();
                int iconWidth = icon.getIntrinsicWidth();
                icon.setBounds(0, 0, iconWidth, iconHeight);
                canvas.translate((float) ((width - iconWidth) / 2), (float) ((height - iconHeight) / 2));
                icon.draw(canvas);
                return;
            }
            // Other shape types are drawn by the BrushStroke itself after a left shift of 6
            // density units.
            canvas.translate((-6.0f * AppSettings.density), 0.0f);
            getSizeSettings().draw(canvas);
        }
    }
}
