package com.teltario.supernotepro.preview;

import android.widget.CompoundButton;

/**
 * Checking the box hides the lines: its state is stored inverted in showGrid.
 */
final class HideGridListener
  implements CompoundButton.OnCheckedChangeListener
{
    HideGridListener(PreviewDialog paramPreviewDialog)
    {
    	dialog = paramPreviewDialog;
    }

    @Override
    public final void onCheckedChanged(CompoundButton paramCompoundButton, boolean paramBoolean)
    {
    	dialog.showGrid = (!paramBoolean);
      dialog.renderPreview();
    }

    final PreviewDialog dialog;
}
