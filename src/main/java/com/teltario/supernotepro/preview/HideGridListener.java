package com.teltario.supernotepro.preview;

import android.widget.CompoundButton;

/**
 * Checking the box hides the lines: its state is stored inverted in showGrid.
 */
final class HideGridListener
  implements CompoundButton.OnCheckedChangeListener
{
    HideGridListener(PreviewDialog dialog)
    {
    	this.dialog = dialog;
    }

    @Override
    public final void onCheckedChanged(CompoundButton buttonView, boolean isChecked)
    {
    	dialog.showGrid = (!isChecked);
      dialog.renderPreview();
    }

    final PreviewDialog dialog;
}
