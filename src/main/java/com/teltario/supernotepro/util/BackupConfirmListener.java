package com.teltario.supernotepro.util;

import android.content.Context;
import android.content.DialogInterface;

import java.io.File;

/**
 * OK handler of the backup prompt: starts the backup into the chosen file.
 */
final class BackupConfirmListener implements DialogInterface.OnClickListener {
	private final Context context;
	private final File targetFile;

	BackupConfirmListener(Context context2, File target) {
		context = context2;
		targetFile = target;
	}

	@Override
	public void onClick(DialogInterface dialog, int which) {
		SuperNoteUtils.startBackup(context, targetFile);
	}
}
