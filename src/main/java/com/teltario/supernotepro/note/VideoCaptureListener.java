/*
 * On a click, closes the dialog and asks for a video capture with the videoQuality extra set to 0
 * under request code 10, so the result comes back through onActivityResult. If no app can handle
 * the request, it shows the prompt_err_use toast.
 */
package com.teltario.supernotepro.note;

import android.app.AlertDialog;
import android.content.Intent;
import android.view.View;
import android.widget.Toast;

import com.teltario.supernotepro.R;

final class VideoCaptureListener implements android.view.View.OnClickListener {
	final NoteActivity activity;
	private final AlertDialog dialog;

	@Override
	public void onClick(View view)
	{
		dialog.cancel();
		Intent intent = new Intent("android.media.action.VIDEO_CAPTURE");

		intent.putExtra("android.intent.extra.videoQuality", 0);
		try
		{
			activity.startActivityForResult(intent, 10);
		} catch (Exception e) {
			Toast.makeText(activity, R.string.prompt_err_use, Toast.LENGTH_LONG).show();
		}
	}

	VideoCaptureListener(NoteActivity activity, AlertDialog dialog) {
		this.activity = activity;
		
		this.dialog = dialog;
	}
}
