package com.teltario.supernotepro.util;

import android.content.Context;

import com.teltario.supernotepro.R;
import com.teltario.supernotepro.ui.ActiveToggle;
import com.teltario.supernotepro.ui.ProgressTaskDialog;

import java.io.File;

/**
 * First backup step: counts the source files to size the progress, then starts BackupTask with
 * the target file.
 */
final class BackupDialogListener implements ActiveToggle {
	private int size;
	private final File sourceFile;
	private final Context context;
	private final File targetFile;

	BackupDialogListener(File srcFile, Context context2, File target) {
		sourceFile = srcFile;
		context = context2;
		targetFile = target;
	}

	@Override
	public void setActive(boolean result) {
		ProgressTaskDialog progressDialog = new ProgressTaskDialog(context, R.string.prompt_backup, size, null);
		progressDialog.setCallback(new BackupTask(this, sourceFile, targetFile, progressDialog, context));
		progressDialog.show();
	}

	@Override
	public boolean isActive() {
		// Always true, so the backup dialog always opens.
		size = SuperNoteUtils.countFiles(sourceFile);
		return true;
	}
}
