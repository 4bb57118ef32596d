/*
 * Maps touches on the picker's color bitmap to a color. Each event clamps the touch point into the
 * bitmap, shows that pixel in the highlight swatch, centers the selection indicator over it and
 * previews the color at the current opacity. If a fixed swatch (0–4) is highlighted, a press first
 * switches the highlight to custom swatch 9. On release, the indicator position is stored for the
 * highlighted custom swatch and settings are saved.
 */
package com.teltario.supernotepro.ui;

import android.util.Log;
import android.view.MotionEvent;
import android.view.View;
import android.widget.FrameLayout;

import com.teltario.supernotepro.util.SuperNoteUtils;

final class ColorPickerTouchListener implements View.OnTouchListener {
    private int startX;
    private int startY;
    final ColorPicker picker;

    ColorPickerTouchListener(ColorPicker picker) {
        this.picker = picker;
    }

    @Override
    public final boolean onTouch(View view, MotionEvent event) {

        int actionCode = event.getAction();
        startX = (int) event.getX();
        startY = (int) event.getY();
        switch (actionCode) {
        case MotionEvent.ACTION_DOWN:
            // Without this switch, highlightIndex - 5 on ACTION_UP would be negative for a fixed
            // swatch.
            if ((this.picker.highlightIndex >= 0) && (this.picker.highlightIndex <= 4)) {
                this.picker.selectedSwatch.setSelected(false);
                // For brush type 20 the swatch is not drawn as selected, but it still becomes
                // selectedSwatch.
                if (this.picker.noteActivity.contentView.paintView.strokeTool.brush.type != 20) {
                    this.picker.swatches[9].setSelected(true);
                }
                this.picker.selectedSwatch = this.picker.swatches[9];
                this.picker.highlightIndex = 9;
                this.picker.selectSwatch(this.picker.highlightIndex);

            }
            Log.d("ColorPicker", "higlight is "+this.picker.highlightIndex);
            break;
        }
        // Clamping keeps pixelIndex inside pixels. For example, with width 300, x 305 becomes 298,
        // and x 0 becomes 2.
        if (startX <= 2) {
            startX = 2;

        } else if (startX >= this.picker.bitmapWidth) {
            startX = this.picker.bitmapWidth - 2;
        }

        if (startY <= 2) {
            startY = 2;
        } else if (startY >= this.picker.bitmapHeight) {
            startY = this.picker.bitmapHeight - 2;
        }
        // The pixel array is row-major. With width 300, the point (40, 10) gives 300*10+40 = 3040.
        int pixelIndex = this.picker.bitmapWidth * startY + startX;
        this.picker.highlightSwatch.setBackgroundColor(this.picker.pixels[pixelIndex]);
        FrameLayout.LayoutParams layoutParams = (FrameLayout.LayoutParams) this.picker.selectIndicator.getLayoutParams();
        // Centers the indicator on the touch point, shifted by the picker's spacing. For example,
        // minSpacing 10, x 40 and width 20 give 10+40-10 = 40.
        layoutParams.leftMargin = this.picker.minSpacing + startX - (layoutParams.width >> 1);
        layoutParams.topMargin = this.picker.spacing + startY - (layoutParams.height >> 1);
        this.picker.posX = layoutParams.leftMargin;
        this.picker.posY = layoutParams.topMargin;
        this.picker.selectIndicator.setLayoutParams(layoutParams);
        this.picker.selectIndicator.invalidate();
        if (this.picker.selectIndicator.getVisibility() == View.GONE) {
            this.picker.selectIndicator.setVisibility(View.VISIBLE);
        }
        int brushColor = SuperNoteUtils.withAlpha(this.picker.opacity, this.picker.pixels[pixelIndex]);
        this.picker.sizePreview.setPaintType(brushColor);
        // Only a release commits the position. Custom swatch 9 maps to swatchPositions[4].
        if (actionCode == MotionEvent.ACTION_UP) {
            this.picker.swatchPositions[this.picker.highlightIndex - 5].x = this.picker.posX;
            this.picker.swatchPositions[this.picker.highlightIndex - 5].y = this.picker.posY;
            this.picker.saveSettings();
        }
        // Returning true consumes the event, so the later move and up events keep arriving here.
        return true;
    }
}
