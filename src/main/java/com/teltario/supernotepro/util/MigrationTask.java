/*
 * Moves note data to a new location and upgrades notes. If targetDir is missing, isActive creates
 * it, copies fallbackDir into it and reloads settings, then upgrades all notes; any exception
 * returns false. setActive shows the storage-card error only when a failure happened outside the
 * copy. Otherwise, including a failure mid-copy, it installs the tutorial.
 */
package com.teltario.supernotepro.util;

import android.app.Activity;

import com.teltario.supernotepro.common.AppSettings;
import com.teltario.supernotepro.ui.ActiveToggle;
import com.teltario.supernotepro.ui.ProgressTaskDialog;

import java.io.File;

final class MigrationTask implements ActiveToggle {
	private final File targetDir;
	private final File fallbackDir;
	private final ProgressTaskDialog progressTaskDialog;
	private final Activity activity;
	private boolean migrated;

	MigrationTask(StorageSizeTask caller, File targetDir2, File fallbackDir2, ProgressTaskDialog progressTaskDialog2, Activity caller2) {
		targetDir = targetDir2;
		fallbackDir = fallbackDir2;
		progressTaskDialog = progressTaskDialog2;
		activity = caller2;
		migrated = false;
	}

	@Override
	public void setActive(boolean result) {
		if ((!result) && (!migrated))
			SuperNoteUtils.showSdCardError(activity);
		else
			SuperNoteUtils.installTutorial(activity);
	}

	@Override
	public boolean isActive() {
		try {
			// An existing target skips the copy and goes straight to upgradeAllNotes.
			if (!targetDir.exists()) {
				// Set before the copy and cleared after the settings reload, so an exception in
				// between leaves it true for setActive.
				migrated = true;
				targetDir.mkdirs();
				SuperNoteUtils.copyFiles(fallbackDir, targetDir, true, progressTaskDialog);
				AppSettings.loadSettings(activity);
				migrated = false;
			}

			SuperNoteUtils.upgradeAllNotes(activity, progressTaskDialog);
			return true;
		} catch (Exception e) {
			e.printStackTrace();
		}

		return false;
	}	
}
