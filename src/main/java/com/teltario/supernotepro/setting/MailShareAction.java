/*
 * Offers the newly set passcode by mail. A plain-text send intent gets a subject and a body from
 * string resources, and a chooser lets the user pick the app. It reads the passcode already stored
 * in AppSettings.current, so it must run after the passcode is committed.
 */
package com.teltario.supernotepro.setting;

import android.content.Intent;
import android.widget.Toast;

import com.teltario.supernotepro.R;
import com.teltario.supernotepro.common.AppSettings;
import com.teltario.supernotepro.ui.ActionCallback;

import java.util.Date;

final class MailShareAction implements ActionCallback {
	final PasswordDialog dialog;

	MailShareAction(PasswordDialog dialog) {
		this.dialog = dialog;
	}

	@Override
	public final void onChanged() {
		Intent sharingIntent = new Intent(Intent.ACTION_SEND);
	    sharingIntent.putExtra(Intent.EXTRA_SUBJECT, dialog.context.getString(R.string.password_mail_subject));
	    // %t receives the current date in the app's date format and %s the stored passcode.
	    sharingIntent.putExtra(Intent.EXTRA_TEXT, dialog.context.getString(R.string.password_mail_content).replace("%t", AppSettings.dateFormat.format(new Date())).replace("%s", AppSettings.current.passcode));
	    sharingIntent.setType("text/plain");
	    Intent chooseIntent;
	    try {
	    	chooseIntent = Intent.createChooser(sharingIntent, dialog.context.getString(R.string.choose_mail_client));
	    	dialog.context.startActivity(chooseIntent);
	    } catch (Exception ex) {
	    	Toast.makeText(dialog.context, R.string.prompt_err_use, Toast.LENGTH_LONG).show();
	    }
	}
}
