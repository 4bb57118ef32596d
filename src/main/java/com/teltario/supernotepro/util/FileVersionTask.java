package com.teltario.supernotepro.util;

import android.app.Activity;

import com.teltario.supernotepro.ui.ActiveToggle;

import java.io.FileInputStream;

/**
 * Reads the version header of the chosen files, then hands the paths and that version to
 * runImport.
 */
final class FileVersionTask implements ActiveToggle {
	private int version;
	private final String[] filePaths;
	private final Activity activity;

	 FileVersionTask(String[] paths, Activity caller) {
		filePaths = paths;
		activity = caller;
	}

	@Override
	public void setActive(boolean result) {
		SuperNoteUtils.runImport(activity, filePaths, version);
	}

	@Override
	public boolean isActive() {
		try {
			// Reset first, so no paths or a failing first read leave 0; a later failure keeps the
			// last version read.
			version = 0;
			for (int i = 0; i < filePaths.length; i++) {
				version = SuperNoteUtils.countZipFiles(new FileInputStream(filePaths[i]));
			}
		} catch (Exception e) {
		}
        
		// Always true, so the import step runs even when reading failed.
		return true;
	}
}
