/*
 * First step of a data migration. isActive sizes the work from file counts. setActive shows a
 * progress dialog of that size that runs a MigrationTask for the same directory pair.
 */
package com.teltario.supernotepro.util;

import android.app.Activity;

import com.teltario.supernotepro.R;
import com.teltario.supernotepro.ui.ActiveToggle;
import com.teltario.supernotepro.ui.ProgressTaskDialog;

import java.io.File;

final class StorageSizeTask implements ActiveToggle {
	private final File primaryDir;
	private final File secondaryDir;
	private int totalSize;
	private final Activity activity;

	 StorageSizeTask(File targetDir, File fallbackDir, Activity caller) {
		primaryDir = targetDir;
		secondaryDir = fallbackDir;
		activity = caller;
	}

	@Override
	public void setActive(boolean result) {
		ProgressTaskDialog progressTaskDialog = new ProgressTaskDialog(activity, R.string.prompt_processing, totalSize, null);
		progressTaskDialog.setCallback(new MigrationTask(this, primaryDir, secondaryDir, progressTaskDialog, activity));
		progressTaskDialog.show();
	}

	@Override
	public boolean isActive() {
		// An existing target counts its own files. Otherwise MigrationTask both copies and
		// upgrades, so the fallback count is doubled, e.g. 120 files give 240.
		if (primaryDir.exists())
			totalSize = SuperNoteUtils.countFiles(primaryDir);
		else
			totalSize = SuperNoteUtils.countFiles(secondaryDir) * 2;
		
		return true;
	}
}
