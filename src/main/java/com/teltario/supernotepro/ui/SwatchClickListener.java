/*
 * Handles a tap on a swatch view. The view's tag becomes the highlighted index, and the picker
 * selects that swatch and moves its indicator there. The tapped view then replaces the previous
 * selection, the preview takes the swatch color at the current opacity, and settings are saved.
 */
package com.teltario.supernotepro.ui;

import android.util.Log;
import android.view.View;
import android.widget.ImageView;

import com.teltario.supernotepro.util.SuperNoteUtils;

final class SwatchClickListener implements View.OnClickListener {
    final ColorPicker picker;

    SwatchClickListener(ColorPicker picker) {
        this.picker = picker;
    }

    @Override
    public final void onClick(View v) {
        // Each swatch view must carry an Integer tag with its index, or this cast throws.
        this.picker.highlightIndex = (Integer) v.getTag();
        Log.d("ColorPicker", "highlightIndex is "+picker.highlightIndex);
        this.picker.selectSwatch(this.picker.highlightIndex);
        this.picker.updateSelectIndicator(this.picker.highlightIndex);
        if (this.picker.selectedSwatch != null) {
            this.picker.selectedSwatch.setSelected(false);
        }
        // Same rule as touch selection: with brush type 20 the view is not drawn as selected, yet
        // it still becomes selectedSwatch.
        if (this.picker.noteActivity.contentView.paintView.strokeTool.brush.type != 20) {
            v.setSelected(true);
        }
        this.picker.selectedSwatch = (ImageView) v;
        int brushColor = SuperNoteUtils.withAlpha(this.picker.opacity, this.picker.getSwatchColor(this.picker.highlightIndex));
        this.picker.sizePreview.setPaintType(brushColor);
        Log.d("ColorPicker", "higlight is "+this.picker.highlightIndex);
        this.picker.saveSettings();
    }
}
