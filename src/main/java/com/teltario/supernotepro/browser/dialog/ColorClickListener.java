/*
 * Handles clicks on the notebook color choices in NewNotebookDialog. It first clears the selected
 * state of the white, blue and yellow swatches, then selects the swatch that matches the clicked
 * label.
 */
package com.teltario.supernotepro.browser.dialog;

import android.view.View;

import com.teltario.supernotepro.R;

final class ColorClickListener implements View.OnClickListener {
    final NewNotebookDialog panel;

    ColorClickListener(NewNotebookDialog wView) {
        this.panel = wView;
    }

    @Override
    public final void onClick(View v) {
        this.panel.findViewById(R.id.nb_white).setSelected(false);
        this.panel.findViewById(R.id.nb_blue).setSelected(false);
        this.panel.findViewById(R.id.nb_yellow).setSelected(false);
        if (v.getId() == R.id.nb_white_txt) {
            this.panel.findViewById(R.id.nb_white).setSelected(true);
        } else if (v.getId() == R.id.nb_blue_txt) {
            this.panel.findViewById(R.id.nb_blue).setSelected(true);
        } else if (v.getId() == R.id.nb_yellow_txt) {
            this.panel.findViewById(R.id.nb_yellow).setSelected(true);
        } else {
            // A view other than the three labels selects itself, after all three swatches were
            // cleared above.
            v.setSelected(true);
        }
    }
}
