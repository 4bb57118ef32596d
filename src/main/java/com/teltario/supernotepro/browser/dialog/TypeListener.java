/*
 * Keeps the local and cloud storage choices of the new-notebook dialog exclusive by clearing both
 * and then selecting one.
 */
package com.teltario.supernotepro.browser.dialog;

import android.view.View;

import com.teltario.supernotepro.R;

final class TypeListener implements View.OnClickListener {
    final NewNotebookDialog dialog;

    TypeListener(NewNotebookDialog newNotebookDialog) {
        this.dialog = newNotebookDialog;
    }

    @Override
    public final void onClick(View view) {
        this.dialog.findViewById(R.id.nb_type_local).setSelected(false);
        this.dialog.findViewById(R.id.nb_type_cloud).setSelected(false);
        // Clicking a label selects its matching option view; clicking an option view selects that
        // view directly.
        if (view.getId() == R.id.nb_cloud_txt) {
            this.dialog.findViewById(R.id.nb_type_cloud).setSelected(true);
        } else if (view.getId() == R.id.nb_local_txt) {
            this.dialog.findViewById(R.id.nb_type_local).setSelected(true);
        } else {
            view.setSelected(true);
        }
    }
}
