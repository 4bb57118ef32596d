/*
 * First step of a restore. isActive stores countZipFiles' result for the backup in version,
 * leaving it at 0 if the file cannot be opened or read, and always returns true. On a nonzero
 * value, setActive recreates an empty supernotepro_temp folder on external storage and shows a
 * progress dialog sized by that value that runs a RestoreTask. On zero it shows a restore-error
 * toast.
 */
package com.teltario.supernotepro.util;

import android.app.Activity;
import android.os.Environment;
import android.widget.Toast;

import com.teltario.supernotepro.R;
import com.teltario.supernotepro.ui.ActiveToggle;
import com.teltario.supernotepro.ui.ProgressTaskDialog;

import java.io.File;
import java.io.FileInputStream;

final class RestoreCheckTask implements ActiveToggle {
	private int version;
	private final String backupPath;
	private final Activity activity;
	
	RestoreCheckTask(String path, Activity caller) {
		backupPath = path;
		activity = caller;
	}

	@Override
	public void setActive(boolean result) {
		if (version != 0) {
			File tempPath = new File(Environment.getExternalStorageDirectory() + "/supernotepro_temp");
			// Deleting and then recreating the folder gives RestoreTask an empty target, so
			// leftovers from an earlier run are not restored.
			SuperNoteUtils.deleteRecursively(tempPath);
			tempPath.mkdirs();
			ProgressTaskDialog progressDialog = new ProgressTaskDialog(activity, R.string.prompt_restore, version, null);
			progressDialog.setCallback(new RestoreTask(this, backupPath, tempPath, progressDialog, activity));
			progressDialog.show();
		} else
			Toast.makeText(activity, R.string.prompt_restore_err, Toast.LENGTH_LONG).show();
	}

	@Override
	public boolean isActive() {
		try {
			version = SuperNoteUtils.countZipFiles(new FileInputStream(backupPath));            	
		} catch (Exception e) {
		}

		return true;
	}
}
