/*
 * Second step of an export, created by ExportSizeTask. isActive zips sourceFile to exportPath
 * through zipDirectory, feeding the shared progress dialog. setActive shows an info dialog naming
 * exportPath on success, or a long save-error toast otherwise.
 */
package com.teltario.supernotepro.util;

import android.content.Context;
import android.widget.Toast;

import com.teltario.supernotepro.R;
import com.teltario.supernotepro.ui.ActiveToggle;
import com.teltario.supernotepro.ui.ProgressTaskDialog;

import java.io.File;

final class ExportTask implements ActiveToggle {
	private final File sourceFile;
	private final String exportPath;
	private final ProgressTaskDialog progressTaskDialog;
	private final Context context;

	ExportTask(ExportSizeTask caller , File srcFile, String destPath, ProgressTaskDialog progressTaskDialog, Context context2) {
		sourceFile = srcFile;
		exportPath = destPath;
		this.progressTaskDialog = progressTaskDialog;
		context = context2;
	}

	@Override
	public void setActive(boolean result) {
		// The info text is the localized prefix, one space, then the raw export path.
		if (result)
			SuperNoteUtils.showInfoDialog(context, context.getString(R.string.prompt_export_to_) + " " + exportPath);
		else
			Toast.makeText(context, R.string.prompt_save_err, Toast.LENGTH_LONG).show();
	}

	@Override
	public boolean isActive() {
		return SuperNoteUtils.zipDirectory(sourceFile, exportPath, progressTaskDialog);
	}
}
