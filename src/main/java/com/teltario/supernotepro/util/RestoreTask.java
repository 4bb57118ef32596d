/*
 * Second step of a restore. isActive extracts the backup zip into the temp folder. On success it
 * takes the priority UI lock, deletes the whole data directory, renames the temp folder into its
 * place and returns the rename's result. A failed extraction or any exception returns false.
 * setActive then shows a non-cancelable dialog whose single button restarts the app through
 * RestartClickListener, or a save-error toast.
 */
package com.teltario.supernotepro.util;

import android.app.Activity;
import android.app.AlertDialog;
import android.widget.Toast;

import com.teltario.supernotepro.R;
import com.teltario.supernotepro.common.AppSettings;
import com.teltario.supernotepro.common.NoteLock;
import com.teltario.supernotepro.ui.ActiveToggle;
import com.teltario.supernotepro.ui.ProgressTaskDialog;

import java.io.File;
import java.io.FileInputStream;

final class RestoreTask implements ActiveToggle {
	private final String backupPath;
	private final File tempDir;
	private final ProgressTaskDialog progressDialog;
	private final Activity activity;

	RestoreTask(RestoreCheckTask caller, String backupFile, File tempFileDir, ProgressTaskDialog progressTaskDialog, Activity activity2) {
		backupPath = backupFile;
		tempDir = tempFileDir;
		progressDialog = progressTaskDialog;
		activity = activity2;
	}

	@Override
	public void setActive(boolean result) {
		if (result)
			new AlertDialog.Builder(activity).setTitle(R.string.prompt).setMessage(R.string.prompt_restore_ok).setCancelable(false).setNegativeButton(android.R.string.ok, new RestartClickListener(this, activity)).show();
		else
			Toast.makeText(activity, R.string.prompt_save_err, Toast.LENGTH_LONG).show();
	}

	@Override
	public boolean isActive() {
        try {
        	if (SuperNoteUtils.extractZip(new FileInputStream(backupPath), tempDir.getAbsolutePath(), progressDialog)) {
        		// The lock and the deletion come only after extraction succeeded, so existing data
        		// is untouched when the backup cannot be unpacked.
        		NoteLock.lockUIPriority();
        		// Replace the data directory with the restored copy
        		SuperNoteUtils.deleteRecursively(new File(AppSettings.dataDir));
        		// If the rename fails, the old data directory is already gone and false is
        		// returned.
        		return tempDir.renameTo(new File(AppSettings.dataDir));
        	}
		} catch (Exception e) {
		}

        return false;
	}	
}
