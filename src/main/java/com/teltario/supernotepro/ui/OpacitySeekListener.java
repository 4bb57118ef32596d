/*
 * Turns opacity seek bar moves into the picker's alpha value. It repaints the size preview in the
 * highlighted swatch's color at that alpha, and saves settings when the drag ends.
 */
package com.teltario.supernotepro.ui;

import android.widget.SeekBar;

import com.teltario.supernotepro.util.SuperNoteUtils;

final class OpacitySeekListener implements SeekBar.OnSeekBarChangeListener {
    final ColorPicker picker;

    private OpacitySeekListener(ColorPicker picker) {
        this.picker = picker;
    }

    /**
     * The byte argument is ignored; this constructor only forwards to the private one.
     */
    OpacitySeekListener(ColorPicker picker, byte b) {
        this(picker);
    }

    @Override
    public final void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {

        // Programmatic progress changes are ignored; only user drags change the opacity.
        if (fromUser) {

            // Shape type plus one gives the brush type that picks the alpha offset. For example,
            // type 10 at progress 50 gives 190, and types 20 and 5 stay fully opaque whatever the
            // bar shows.
            int brushType = 1 + this.picker.sizePreview.getSizeSettings().shapeType;
            this.picker.opacity = (brushType == 20 || brushType == 5) ? 255 : brushType == 6 ? 20 + progress : brushType == 10 ? 140 + progress : 84 + progress;
            this.picker.brushVariant = SuperNoteUtils.withAlpha(this.picker.opacity, this.picker.getSwatchColor(this.picker.highlightIndex));
            this.picker.sizePreview.setPaintType(this.picker.brushVariant);
        }

    }

    @Override
    public final void onStartTrackingTouch(SeekBar p1) {

    }

    @Override
    public final void onStopTrackingTouch(SeekBar p1) {
        this.picker.saveSettings();
    }
}
