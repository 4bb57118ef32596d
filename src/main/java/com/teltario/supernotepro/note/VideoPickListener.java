/*
 * On a click, closes the dialog and starts a content picker for any video type under request code
 * 11. If no app can handle the request, it shows the prompt_err_use toast.
 */
package com.teltario.supernotepro.note;

import android.app.AlertDialog;
import android.content.Intent;
import android.view.View;
import android.widget.Toast;

import com.teltario.supernotepro.R;

final class VideoPickListener implements android.view.View.OnClickListener {
	final NoteActivity activity;
	private final AlertDialog dialog;

	@Override
	public void onClick(View view){
		dialog.cancel();
		Intent intent = new Intent("android.intent.action.GET_CONTENT").setType("video/*");
		try {
			activity.startActivityForResult(intent, 11);
		} catch (Exception e){
			Toast.makeText(activity, R.string.prompt_err_use, Toast.LENGTH_LONG).show();
		}
	}

	VideoPickListener(NoteActivity activity, AlertDialog dialog) {
		this.activity = activity;
		
		this.dialog = dialog;
	}
}
