/*
 * Puts the owner's current item on the clipboard, together with its file when it has one, and
 * removes the item for a cut. isActive builds the clip; setActive(true) deletes the item if
 * cutting and shows the cut or copy hint, while setActive(false) does nothing.
 */
package com.teltario.supernotepro.note;

import android.widget.Toast;

import com.teltario.supernotepro.R;
import com.teltario.supernotepro.common.ClipboardHelper;
import com.teltario.supernotepro.common.NoteLock;
import com.teltario.supernotepro.common.NotePage;
import com.teltario.supernotepro.common.NoteStore;
import com.teltario.supernotepro.ui.ActiveToggle;

import java.io.File;

final class FileTransferTask implements ActiveToggle {
	final PageEditHelper owner;
	private final boolean cut;

	@Override
	public void setActive(boolean flag) {
		if (flag) {
			if (cut)
				owner.deleteItem();
			Toast.makeText(owner.activity, cut ? R.string.prompt_cutHint : R.string.prompt_copyHint, Toast.LENGTH_LONG).show();
		}
	}

	@Override
	public boolean isActive() {
		// Releases the lock taken by PageEditHelper.commitSelection once the copy is done.
		try {
			File file = null;
			// A nonzero time names the item's file: the note's directory, then the scratch id, a
			// slash and the time. With time 0, no file is attached.
			if (owner.currentItem.time != 0L) {
				NotePage notepage = NoteStore.getInstance().cache.get(NoteStore.getInstance().scratch.id);
				if (notepage == null)
					return false;
				file = new File((new StringBuilder(String.valueOf(notepage.getDir()))).append(NoteStore.getInstance().scratch.id).append("/").append(owner.currentItem.time).toString());
			}
			return ClipboardHelper.setClipSource(owner.currentItem.copy(), file);
		} finally {
			NoteLock.unlockUI();
		}
	}

	FileTransferTask(PageEditHelper pageedithelper, boolean flag) {
		owner = pageedithelper;
		
		cut = flag;
	}
}
