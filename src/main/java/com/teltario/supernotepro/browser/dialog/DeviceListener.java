/*
 * Keeps the phone and pad device choices in the new-notebook dialog mutually exclusive by clearing
 * both icons before selecting one.
 */
package com.teltario.supernotepro.browser.dialog;

import android.view.View;

import com.teltario.supernotepro.R;

final class DeviceListener implements View.OnClickListener {
    final NewNotebookDialog dialog;

    DeviceListener(NewNotebookDialog newNotebookDialog) {
        this.dialog = newNotebookDialog;
    }

    @Override
    public final void onClick(View view) {
        this.dialog.findViewById(R.id.nb_phone).setSelected(false);
        this.dialog.findViewById(R.id.nb_pad).setSelected(false);
        // A click on a text label selects its matching icon; a click on an icon selects that icon
        // itself.
        if (view.getId() == R.id.nb_phone_txt) {
            this.dialog.findViewById(R.id.nb_phone).setSelected(true);
        } else if (view.getId() == R.id.nb_pad_txt) {
            this.dialog.findViewById(R.id.nb_pad).setSelected(true);
        } else {
            view.setSelected(true);
        }
    }
}
