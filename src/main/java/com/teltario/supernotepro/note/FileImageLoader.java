/*
 * Copies an image file into a fixed temp file on external storage, decodes it through
 * SuperNoteUtils.decodeSampledBitmap with 480 by 480 bounds, and inserts it into the page through
 * PageEditHelper. isActive does the load and returns the insertion result. setActive always clears
 * ignoreTextChange and, when passed true, redraws the content view, sets the activity to mode 2
 * and refreshes the undo/redo buttons.
 */
package com.teltario.supernotepro.note;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Environment;

import com.teltario.supernotepro.ui.ActiveToggle;
import com.teltario.supernotepro.util.SuperNoteUtils;

import java.io.File;

final class FileImageLoader implements ActiveToggle {
	final PageEditHelper editor;
	private final boolean copyToTemp;
	private final File sourceFile;

	FileImageLoader(PageEditHelper editor, File sourceFile) {
		this.editor = editor;
		this.copyToTemp = false;
		this.sourceFile = sourceFile;
	}

	@Override
	public final void setActive(boolean active) {
		editor.activity.ignoreTextChange = false;

		if (active) {
			editor.contentView.invalidate();
			editor.activity.setMode(2, editor.activity.subMode, false);
			editor.activity.updateUndoRedoButtons();
		}
	}

	@Override
	public final boolean isActive() {
		File imageFile = sourceFile;
		boolean result = false;

		// copyToTemp is false from the constructor, so the copy always runs, and a failed copy
		// returns false before any decoding.
		if (!copyToTemp) {
			try {
				imageFile = new File(Environment.getExternalStorageDirectory(), "supernote_temp.jpg");
				SuperNoteUtils.copyFiles(sourceFile, imageFile, true, null);
			} catch (Exception ex) {
				return result;
			}
		}

		Bitmap bm = SuperNoteUtils.decodeSampledBitmap(imageFile, new BitmapFactory.Options(), 480, 480);

		if (bm != null) {
			result = PageEditHelper.insertBitmapFile(editor, bm, imageFile);
		} else {
			result = PageEditHelper.insertBitmap(editor, bm);
		}

		return result;
	}
}
