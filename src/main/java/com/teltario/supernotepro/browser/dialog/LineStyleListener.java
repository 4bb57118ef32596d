/*
 * Makes the six line and grid style views of the new-notebook dialog act as one exclusive choice.
 * Every option is cleared first, then only the clicked view is marked selected. NewNotebookDialog
 * later reads that state back to pick the line height and background.
 */
package com.teltario.supernotepro.browser.dialog;

import android.view.View;

import com.teltario.supernotepro.R;

final class LineStyleListener implements View.OnClickListener {
    final NewNotebookDialog dialog;

    LineStyleListener(NewNotebookDialog newNotebookDialog) {
        this.dialog = newNotebookDialog;
    }

    @Override
    public final void onClick(View view) {
        this.dialog.findViewById(R.id.nb_small_line).setSelected(false);
        this.dialog.findViewById(R.id.nb_normal_line).setSelected(false);
        this.dialog.findViewById(R.id.nb_big_line).setSelected(false);
        this.dialog.findViewById(R.id.nb_small_grid).setSelected(false);
        this.dialog.findViewById(R.id.nb_normal_grid).setSelected(false);
        this.dialog.findViewById(R.id.nb_big_grid).setSelected(false);
        view.setSelected(true);
    }
}
