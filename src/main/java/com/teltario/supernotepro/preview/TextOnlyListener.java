/*
 * Copies the text-only check box state into the preview dialog and renders again, after which OK
 * shares the text instead of the image. While text-only is on, the hide-grid box, the reset button
 * and the scale bar are disabled.
 */
package com.teltario.supernotepro.preview;

import android.widget.Button;
import android.widget.CheckBox;
import android.widget.CompoundButton;

import com.teltario.supernotepro.R;

final class TextOnlyListener
  implements CompoundButton.OnCheckedChangeListener
{
    TextOnlyListener(PreviewDialog dialog)
    {
    	this.dialog = dialog;
    }

    @Override
    public final void onCheckedChanged(CompoundButton buttonView, boolean isChecked)
    {
      dialog.textOnly = isChecked;
      dialog.renderPreview();
      ((CheckBox)dialog.findViewById(R.id.preview_hide_grid)).setEnabled(!dialog.textOnly);
      ((Button)dialog.findViewById(R.id.preview_reset)).setEnabled(!dialog.textOnly);
      dialog.scaleBar.setEnabled(!dialog.textOnly);
    }
    
  final PreviewDialog dialog;
  }
