package com.teltario.supernotepro.sync;

import android.view.View;

/**
 * Listener for the user click to create an account of website.
 */
final class RegisterClickListener implements View.OnClickListener {
	/**
	 * Each click goes to openRegisterPage on this dialog.
	 */
	final LinkAccountDialog dialog;

	RegisterClickListener(LinkAccountDialog dialog) {
		this.dialog = dialog;
	}

	@Override
	public final void onClick(View view) {
		dialog.openRegisterPage();
	}
}
