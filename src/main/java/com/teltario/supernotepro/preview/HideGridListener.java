package com.teltario.supernotepro.preview;

import android.widget.CompoundButton;

/**
 * Checking the box hides the lines: its state is stored inverted in hideGrid, which draws them.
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
    	dialog.hideGrid = (!paramBoolean);
      dialog.renderPreview();
    }

    final PreviewDialog dialog;
}
