/*
 * Turns size seek bar moves into the picker's paint size and updates the size preview. Settings
 * are saved once the drag ends.
 */
package com.teltario.supernotepro.ui;

import android.widget.SeekBar;

final class SizeSeekListener implements SeekBar.OnSeekBarChangeListener {
    final ColorPicker picker;

    private SizeSeekListener(ColorPicker picker) {
        this.picker = picker;
    }

    /**
     * The byte argument is ignored; this constructor only forwards to the private one.
     */
    SizeSeekListener(ColorPicker picker, byte b) {
        this(picker);
    }

    @Override
    public final void onProgressChanged(SeekBar seekBarView, int progress, boolean fromUser) {

        if (fromUser) {

            int brushType = 1 + this.picker.sizePreview.getSizeSettings().shapeType;
            // Brush type 6 pins the size at 1, type 10 starts at 20, and other types use progress
            // + 1. For example, progress 0 on type 10 gives 20.
            this.picker.paintSize = brushType == 6 ? 1 : brushType == 10 ? 20 + progress : progress + 1;
            // Keeps the size at least 1 even if progress comes in negative.
            if (this.picker.paintSize <= 0) {
                this.picker.paintSize = 1;
            }
            this.picker.setPreviewSize(this.picker.paintSize);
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
