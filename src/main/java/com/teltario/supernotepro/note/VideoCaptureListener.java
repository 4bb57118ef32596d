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
	public void onClick(View paramView)
	{
		// The dialog is closed before launching, so a failure shows only a toast.
		dialog.cancel();
		Intent localIntent = new Intent("android.media.action.VIDEO_CAPTURE");

		// Quality 0 asks the camera for low-quality video.
		localIntent.putExtra("android.intent.extra.videoQuality", 0);
		try
		{
			// Request code 10 marks a recorded video.
			activity.startActivityForResult(localIntent, 10);
		} catch (Exception paramViewLocalException) {
			Toast.makeText(activity, R.string.prompt_err_use, 1).show();
		}
	}

	VideoCaptureListener(NoteActivity noteactivity, AlertDialog alertdialog) {
		activity = noteactivity;
		
		dialog = alertdialog;
	}
}
