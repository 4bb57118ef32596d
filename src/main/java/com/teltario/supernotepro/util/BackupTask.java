/*
 * Backs up a directory as a zip archive and reports the outcome. isActive zips sourceFile into
 * targetFile's absolute path and passes the progress dialog along. setActive turns its flag into a
 * confirmation dialog on true, or a long save-error toast on false.
 */
package com.teltario.supernotepro.util;

import android.content.Context;
import android.widget.Toast;

import com.teltario.supernotepro.R;
import com.teltario.supernotepro.ui.ActiveToggle;
import com.teltario.supernotepro.ui.ProgressTaskDialog;

import java.io.File;

final class BackupTask implements ActiveToggle {
	private final File sourceFile;
	private final File targetFile;
	private final ProgressTaskDialog progressDialog;
	private final Context context;
	
	BackupTask(BackupDialogListener caller, File sourceFile, File targetFile, ProgressTaskDialog progressTaskDialog, Context context) {
		this.sourceFile = sourceFile;
		this.targetFile = targetFile;
		this.progressDialog = progressTaskDialog;
		this.context = context;
	}

	@Override
	public void setActive(boolean result) {
		if (result)
			SuperNoteUtils.showMessageDialog(context, R.string.prompt, R.string.prompt_backup_ok);
		else
			Toast.makeText(context, R.string.prompt_save_err, Toast.LENGTH_LONG).show();
	}

	@Override
	public boolean isActive() {
		// Returns zipDirectory's result unchanged, so a failed zip gives false, which matches the
		// toast branch of setActive.
		return SuperNoteUtils.zipDirectory(sourceFile, targetFile.getAbsolutePath(), progressDialog);
	}
}
