/*
 * Loads an image for the page editor and inserts it through PageEditHelper, trying in order the
 * fixed temp file on external storage, the stream behind the intent's data URI, and the intent's
 * "data" extra. isActive performs the load and returns the insertion result. setActive(true)
 * redraws the content view, sets activity mode 2 and refreshes the undo/redo buttons.
 */
package com.teltario.supernotepro.note;

import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Environment;

import com.teltario.supernotepro.ui.ActiveToggle;
import com.teltario.supernotepro.util.SuperNoteUtils;

import java.io.File;
import java.io.InputStream;

final class IntentImageLoader implements ActiveToggle {
	final PageEditHelper editor;
	private final Intent intent;

	IntentImageLoader(PageEditHelper editor, Intent intent) {
		this.editor = editor;
		this.intent = intent;
	}

	@Override
	public final void setActive(boolean active) {
		// ignoreTextChange is cleared whether or not the load succeeded.
		editor.activity.ignoreTextChange = false;

		if (active) {
			editor.contentView.invalidate();
			editor.activity.setMode(2, editor.activity.subMode, false);
			editor.activity.updateUndoRedoButtons();
		}
	}

	@Override
	public final boolean isActive() {
		InputStream in = null;
		boolean result = false;
		File temp = new File(Environment.getExternalStorageDirectory(), "supernote_temp.jpg");
		Bitmap bm = SuperNoteUtils.decodeSampledBitmap(temp, new BitmapFactory.Options(), 480, 480);

		if (bm != null) {
			result = PageEditHelper.insertBitmapFile(editor, bm, temp);
		} else {
			// The temp file is deleted when it did not decode, and loading falls back to the
			// intent; failures opening or decoding the stream are swallowed and leave bm null.
			temp.delete();

			if (bm == null) {
				try {
					in = editor.activity.getContentResolver().openInputStream(
						intent.getData());
					bm = BitmapFactory.decodeStream(in);
				} catch (Throwable e) {
				} finally {
					if (in != null) {
						try {
							in.close();
						} catch (Exception e) {
						}
					}
				}
			}

			if (bm == null && intent != null && intent.getExtras() != null) {
				bm = (Bitmap) intent.getExtras().get("data");
			}

			// bm may still be null here, and insertBitmap receives it unchanged.
			result = PageEditHelper.insertBitmap(editor, bm);
		}

		return result;
	}
}
