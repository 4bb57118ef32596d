/*
 * Asks for an account name and password and starts a sync once both are given. The OK button
 * checks the fields, stores the account id, reloads the note store roots under the UI lock, shows
 * a progress dialog and passes the password to SyncManager2.requestSync. The progress dialog stays
 * up until onLinkFailed or dismiss cancels it; the recovery and registration buttons only open web
 * pages.
 */
package com.teltario.supernotepro.sync;

import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.Toast;

import com.teltario.supernotepro.R;
import com.teltario.supernotepro.common.NoteLock;
import com.teltario.supernotepro.common.NoteStore;
import com.teltario.supernotepro.ui.ProgressTaskDialog;

/**
 * A dialog for linking an online storage account. It provide a button to
 * navigate account recovery and register.
 */
public final class LinkAccountDialog extends Dialog implements View.OnClickListener {
	
    /**
     * Non-null only from an OK submission until onLinkFailed or dismiss cancels it.
     */
    private ProgressTaskDialog progressDialog;
    private final Context context;
    private final SyncManager2 syncManager;
    private EditText usernameField;
    private EditText passwordField;
    private final long recordId;
    
    /**
     * It shows link account dialog where user input the specific account.
     * @param context Used to open register link and open view for input.
     */
    public LinkAccountDialog(Context context, SyncManager2 manager, long recordId) {
    	super(context, android.R.style.Theme_Holo_Light_Dialog);
    	setCancelable(true);
      
    	this.syncManager = manager;
    	this.recordId = recordId;
    	setTitle(R.string.link_account);
      
    	this.context = context;
    	setContentView(R.layout.link);

    	findViewById(R.id.forget).setOnClickListener(new RecoveryClickListener(this));
    	findViewById(R.id.reg).setOnClickListener(new RegisterClickListener(this));

    	this.usernameField = ((EditText)findViewById(R.id.webstorage_id));
    	this.passwordField = ((EditText)findViewById(R.id.password));
      
    	// A stored account id is filled in and focus moves to the password, so only the password
    	// has to be typed.
    	if (SyncState.accountId == null)
    		this.usernameField.requestFocus();
    	else {
    		this.usernameField.setText(SyncState.accountId);
    		this.passwordField.requestFocus();
    	}

    	Button okButton = (Button)findViewById(R.id.okBtn);
    	Button cancelButton = (Button)findViewById(R.id.cancelBtn);
    	
    	okButton.setOnClickListener(this);
    	cancelButton.setOnClickListener(this);
	}

	/**
	 * Any failure, such as no app able to handle the view intent, is swallowed, so the click
	 * simply does nothing.
	 */
	private static void openUrl(Context context, String url) {
		try {
			Uri uri = Uri.parse(url);
			context.startActivity(new Intent("android.intent.action.VIEW", uri));
		} catch (Exception e) {
	      return;
		}
	}

	/**
	 * Opens a browser to the forget password page of the account in web.
	 */
	public final void openRecoveryPage() {
		openUrl(this.context, "https://service.cloudvault.example/recovery/");
    }

	/**
     * Opens a browser to create an online storage account if there is no account.
     */
	public final void openRegisterPage() {
		openUrl(this.context, "https://www.cloudvault.example/navigate/reg");
    }

	/**
	 * Clears the password and refocuses it for a retry; the username and the stored account id
	 * stay as entered.
	 */
	public final void onLinkFailed() {
		
		if (this.progressDialog != null) {
			this.progressDialog.cancel();
			this.progressDialog = null;
		}
		
		this.passwordField.setText("");
		this.passwordField.requestFocus();
		Toast.makeText(this.context, R.string.prompt_link_failed, Toast.LENGTH_LONG).show();
    }

	@Override
	public final void dismiss() {
		// Cancels the progress dialog too, so closing this dialog never leaves the spinner on
		// screen.
		super.dismiss();
		
		if (this.progressDialog != null) {
			this.progressDialog.cancel();
			this.progressDialog = null;
		}
    }

	@Override
	public final void    onClick(View view) {
		int id = view.getId();
		
		if (id == R.id.okBtn) {
			// The password is checked before the username, and both are trimmed, so input of only
			// spaces counts as empty.
			String password = this.passwordField.getText().toString().trim();
			if (password.length() == 0) {
				this.passwordField.requestFocus();
				Toast.makeText(this.context, R.string.password_invalid, Toast.LENGTH_LONG).show();
				return;
			}
			else {
				String username = this.usernameField.getText().toString().trim();
				if (username.length() == 0) {
					this.usernameField.requestFocus();
					Toast.makeText(this.context, R.string.username_invalid, Toast.LENGTH_LONG).show();
					return;
				}
				
				// The finally block releases the UI lock even if loading roots throws, but the
				// account id set below stays changed either way.
				NoteLock.lockUI();

				SyncState.setAccountId(username);
				try {
					NoteStore store = NoteStore.getInstance();
					store.userRoot = null;
					store.loadRoots(this.context);
				} 
				finally {
					NoteLock.unlockUI();
				}
				
				this.progressDialog = new ProgressTaskDialog(this.context, R.string.prompt_processing, -1, null);
				this.progressDialog.show();
				// The password goes only to requestSync; it is never kept in a field of this
				// dialog.
				this.syncManager.requestSync(this.recordId, password, true);
			}
		}
		else {
			// Any other id, here only the cancel button, cancels the dialog.
			cancel();
		}    
    }
}
