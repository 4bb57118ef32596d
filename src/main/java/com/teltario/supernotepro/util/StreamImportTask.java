/*
 * Imports archives delivered together in one stream. isActive extracts the stream into targetDir,
 * collects the absolute paths of the extracted files and stores countZipFiles' result in version.
 * setActive passes paths and version to runImport only when extraction succeeded.
 */
package com.teltario.supernotepro.util;

import android.app.Activity;

import com.teltario.supernotepro.ui.ActiveToggle;
import com.teltario.supernotepro.ui.ProgressTaskDialog;

import java.io.File;
import java.io.FileInputStream;
import java.io.InputStream;

final class StreamImportTask implements ActiveToggle {
	private String[] filePaths;
	private final InputStream inputStream;
	private final File targetDir;
	private final ProgressTaskDialog progressTaskDialog;
	private final Activity activity;
	private int version;

	StreamImportTask(InputStream stream, File targetDirectory, ProgressTaskDialog progressDialog, Activity caller) {
		inputStream = stream;
		targetDir = targetDirectory;
		progressTaskDialog = progressDialog;
		activity = caller;
	}

	@Override
	public void setActive(boolean result) {
		if (result)
			SuperNoteUtils.runImport(activity, filePaths, version);
	}

	@Override
	public boolean isActive() {
		boolean result = SuperNoteUtils.extractZip(inputStream, targetDir.getAbsolutePath(), progressTaskDialog);
        if (result)
        {
        	// Only direct children of targetDir are listed, and directories are included.
        	File[] tempFiles = targetDir.listFiles();
        	filePaths = new String[tempFiles.length];
        	for (int i = 0; i < tempFiles.length; i++)
        		filePaths[i] = tempFiles[i].getAbsolutePath();
                
        	try {
        		version = 0;
        		// Each pass overwrites version, so the last file read decides it. An exception
        		// stops the loop with the last value set, or 0 if the first file failed.
        		for (int i = 0; i < filePaths.length; i++) {
        			version = SuperNoteUtils.countZipFiles(new FileInputStream(filePaths[i]));
        		}
        	} catch (Exception e) {
        	}
        }
        
		return result;
	}
	
}
