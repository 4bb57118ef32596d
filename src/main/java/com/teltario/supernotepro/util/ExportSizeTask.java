/*
 * First step of an export. isActive stores the file count of sourceFile in size. setActive,
 * whatever flag it gets, builds a progress dialog sized by that count with an ExportTask for the
 * same source and path as its callback, and shows it.
 */
package com.teltario.supernotepro.util;

import android.content.Context;

import com.teltario.supernotepro.R;
import com.teltario.supernotepro.ui.ActiveToggle;
import com.teltario.supernotepro.ui.ProgressTaskDialog;

import java.io.File;

final class ExportSizeTask implements ActiveToggle {
	private int size;
	private final Context context;
	private final File sourceFile;
	private final String exportPath;

	 ExportSizeTask(File srcFile, Context context2, String destPath) {
		sourceFile = srcFile;
		context = context2;
		exportPath = destPath;
	}

	@Override
	public void setActive(boolean result) {
		// size is 0 until isActive has run, so the dialog is only sized correctly after the count.
		ProgressTaskDialog progressDialog = new ProgressTaskDialog(context, R.string.prompt_processing, size, null);
		progressDialog.setCallback(new ExportTask(this, sourceFile, exportPath, progressDialog, context));
		progressDialog.show();
	}

	@Override
	public boolean isActive() {
		size = SuperNoteUtils.countFiles(sourceFile);   	                    
		return true;
	}
}
