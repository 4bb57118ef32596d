/*
 * Dialog for setting, changing or clearing the app passcode kept in AppSettings.current. The OK
 * button first checks the old passcode when one exists, then the new one and its confirmation.
 * Entering "0000" clears the passcode and unlocks every locked page in both note lists while the
 * UI lock is held. After a real passcode is committed, a confirm dialog offers to mail it through
 * MailShareAction; any other click dismisses the dialog without changes.
 */
package com.teltario.supernotepro.setting;

import android.app.Dialog;
import android.content.Context;
import android.content.res.Configuration;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.Toast;

import com.teltario.supernotepro.R;
import com.teltario.supernotepro.common.AppSettings;
import com.teltario.supernotepro.common.NoteLock;
import com.teltario.supernotepro.common.NotePage;
import com.teltario.supernotepro.common.NoteStore;
import com.teltario.supernotepro.sync.SyncState;
import com.teltario.supernotepro.ui.ConfirmDialog;

public final class PasswordDialog extends Dialog implements View.OnClickListener {
	Context context;
	private EditText oldPasswordField;
	private EditText newPasswordField;
	private EditText confirmField;

	public PasswordDialog(Context ctx) {
		// Normal-size screens get the no-title style; other sizes use the Holo light dialog theme
		// and show a title instead.
		super(ctx, (ctx.getResources().getConfiguration().screenLayout & Configuration.SCREENLAYOUT_SIZE_MASK) == Configuration.SCREENLAYOUT_SIZE_NORMAL ? R.style.NoTitleDialog : android.R.style.Theme_Holo_Light_Dialog);
		setCancelable(true);
		if((ctx.getResources().getConfiguration().screenLayout & Configuration.SCREENLAYOUT_SIZE_MASK) != Configuration.SCREENLAYOUT_SIZE_NORMAL) {
			setTitle(R.string.password_set);
		}
		context = ctx;

		setContentView(R.layout.password);
		oldPasswordField = (EditText)findViewById(R.id.oldPassword);
		newPasswordField = (EditText)findViewById(R.id.password);
		confirmField = (EditText)findViewById(R.id.password2);
		// Without an existing passcode the old-password row is dimmed to 0.4 alpha and disabled,
		// and focus starts on the new password.
		findViewById(R.id.oldPasswordTitle).setAlpha(AppSettings.current.passcode != null ? 1f : 0.4f);
		oldPasswordField.setEnabled(AppSettings.current.passcode != null);
		if(AppSettings.current.passcode == null) {
			newPasswordField.requestFocus();
		}
		Button okButton = (Button)findViewById(R.id.okBtn);
		Button cancelButton = (Button)findViewById(R.id.cancelBtn);
		okButton.setOnClickListener(this);
		cancelButton.setOnClickListener(this);
	}

	@Override
	public final void onClick(View v) {
		if(v.getId() == R.id.okBtn) {
			// The old password is required, and must match, only when a passcode is already set.
			if(AppSettings.current.passcode != null) {
				String oldPassword = oldPasswordField.getText().toString().trim();
				if(oldPassword.length() == 0) {
					oldPasswordField.requestFocus();
					Toast.makeText(context, R.string.password_need_oldpassword, Toast.LENGTH_LONG).show();
					return;
				}
				if (!oldPassword.equals(AppSettings.current.passcode)) {
					oldPasswordField.setText("");
					oldPasswordField.requestFocus();
					Toast.makeText(context, R.string.password_oldpassword_error, Toast.LENGTH_LONG).show();
					return;
				}
			}
			String newPassword = newPasswordField.getText().toString().trim();
			if(newPassword.length() == 0) {
				newPasswordField.requestFocus();
				Toast.makeText(context, R.string.password_need_newpassword, Toast.LENGTH_LONG).show();
				return;
			}
			// After trimming, 4 to 7 characters are accepted: "123" and "12345678" fail, while
			// "0000" passes and reaches the clearing branch.
			if(newPassword.length()<4 || newPassword.length()>7) {
				newPasswordField.requestFocus();
				Toast.makeText(context, R.string.password_tips, Toast.LENGTH_LONG).show();
				return;
			}
			String confirmPsd = confirmField.getText().toString().trim();
			if(confirmPsd.length() == 0) {
				confirmField.requestFocus();
				Toast.makeText(context, R.string.password_need_newpassword, Toast.LENGTH_LONG).show();
				return;
			}
			if(!newPassword.equals(confirmPsd)) {
				// On a mismatch both new fields are emptied so the user types both again.
				newPasswordField.setText("");
				confirmField.setText("");
				newPasswordField.requestFocus();
				Toast.makeText(context, R.string.password_diff_password, Toast.LENGTH_LONG).show();
				return;
			}
			// "0000" clears the password and unlocks every locked page
			if("0000".equals(newPassword)) {
				// The UI lock is held while pages are changed and saved; the finally block
				// releases it on the early returns below too.
				NoteLock.lockUI();
				boolean shouldSaveLocal = false, shouldSaveAccount = false;
				try {
					NoteStore noteStore = NoteStore.getInstance();
					NotePage page = noteStore.userRoot.head;
					while(page != null) {
						if(page.locked) {
							page.locked = false;
							// Only account pages get a new modified time; local pages are just
							// unlocked.
							page.modifiedTime = System.currentTimeMillis();
							shouldSaveAccount = true;
						}
						page = page.nextPage;
					}
					page = noteStore.localRoot.head;
					while(page != null) {
						if(page.locked) {
							page.locked = false;
							shouldSaveLocal = true;
						}
						page = page.nextPage;
					}
					// Each list is saved only if something in it changed. A failed save returns
					// with the dialog still open and the passcode unchanged.
					if(shouldSaveAccount) {
						try {
							noteStore.saveRoot(SyncState.accountId);
						} catch(Exception e) {
							return;
						}
					}
					if(shouldSaveLocal) {
						try {
							noteStore.saveRoot(null);
						} catch(Exception e) {
							return;
						}
					}
				} finally {
					NoteLock.unlockUI();
				}
			}
			// Clearing stores null rather than "0000".
			String commitPasswd = ("0000".equals(newPassword)) ? null : newPassword;
			AppSettings.setPasscode(commitPasswd);
			dismiss();
			if (commitPasswd != null) {
				// The dialog itself is passed so MailShareAction can use its context after
				// dismissal.
				new ConfirmDialog(context, R.string.password_mail_confirm, new MailShareAction(this), R.string.yes, R.string.no_thanks).show();
			} else {
				Toast.makeText(context, R.string.password_cleared, Toast.LENGTH_SHORT).show();
			}
		} else {
			// Any other clicked view, here the cancel button, dismisses without changes.
			dismiss();
			Toast.makeText(context, R.string.password_unchanged, Toast.LENGTH_SHORT).show();
		}
	}
}
