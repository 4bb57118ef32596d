/*
 * Handles the OK button. Blank feedback is rejected with a toast; otherwise the progress dialog is
 * shown and a background thread posts the text under the chosen name.
 */
package com.teltario.supernotepro.setting;

import android.content.Context;
import android.view.View;
import android.widget.EditText;
import android.widget.Spinner;
import android.widget.Toast;

import com.teltario.supernotepro.R;

final class SendClickListener implements View.OnClickListener {
    final FeedbackDialog dialog;
    private final Context context;
    
    SendClickListener(final FeedbackDialog dialog, final Context context) {
        this.dialog = dialog;
        this.context = context;
    }

    @Override
    public final void onClick(final View v) {
        final String text = ((EditText)dialog.findViewById(R.id.text)).getText().toString().trim();
        // The text is trimmed first, so input made only of whitespace counts as empty and nothing
        // is sent.
        if (0 == text.length()) {
            Toast.makeText(context, R.string.prompt_empty_feedback, Toast.LENGTH_LONG).show();
        } else {
            dialog.progressDialog.show();
            // Position 0 selects the anonymous label, and position 1 selects the linked account
            // id.
            final String user = dialog.userNames[((Spinner)dialog.findViewById(R.id.user)).getSelectedItemPosition()];
            final Thread sender = new SendThread(this, text, user);
            // As a daemon thread, the sender does not keep the process alive if the app exits
            // mid-send.
            sender.setDaemon(true);
            sender.start();
        }
    }
}
