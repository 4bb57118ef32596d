/*
 * Pastes a page item into the scratch note: when the item has a file, isActive copies the
 * clipboard file into the note's folder under a new id, then makes the item the current editor and
 * adds it to the owner's page list. setActive clears ignoreTextChange and, on true, redraws,
 * switches mode and updates the undo and redo buttons.
 */
package com.teltario.supernotepro.note;

import com.teltario.supernotepro.common.AppSettings;
import com.teltario.supernotepro.common.ClipboardHelper;
import com.teltario.supernotepro.common.NoteLock;
import com.teltario.supernotepro.common.NotePage;
import com.teltario.supernotepro.common.NoteStore;
import com.teltario.supernotepro.stroke.Page;
import com.teltario.supernotepro.stroke.PageImage;
import com.teltario.supernotepro.ui.ActiveToggle;
import com.teltario.supernotepro.util.SuperNoteUtils;

import java.io.File;

final class SavePageTask implements ActiveToggle {
	final PageEditHelper owner;
	private final Page file;

	@Override
	public void setActive(boolean flag) {
		owner.activity.ignoreTextChange = false;
		if (flag) {
			owner.contentView.invalidate();
			// Mode 6 gives mode 2 and any other mode gives 1; subMode is kept.
			owner.activity.setMode(owner.activity.mode != 6 ? 1 : 2, owner.activity.subMode, false);
			owner.activity.updateUndoRedoButtons();
		}
	}

	@Override
	public boolean isActive() {
		// Releases the lock taken by PageEditHelper.pasteItem once the copy is done.
		try {
			NoteStore notestore = NoteStore.getInstance();
			NotePage notepage = notestore.cache.get(notestore.scratch.id);
			// An item time of 0 or no clip file skips the copy, and the item keeps its time.
			if (file.time != 0L && ClipboardHelper.clipFile != null) {
				long l = owner.nextItemId();
				if (notepage == null) {
					return false;
				}
				File file1 = new File((new StringBuilder(String.valueOf(notepage.getDir()))).append(notestore.scratch.id).append("/").append(l).toString());
				file1.getParentFile().mkdirs();
				try {
					SuperNoteUtils.copyFiles(ClipboardHelper.clipFile, file1, true, null);
				} catch (Exception exception) {
					return false;
				}
				// The new id replaces the time only after the copy succeeds; a failed copy returns
				// false and leaves the item unchanged.
				file.time = l;
			}
			owner.clearEditors(false);
			owner.currentEditor = new PageImage(file,
					notepage.getDir(),
					notestore.scratch.id,
					true,
					false,
					(AppSettings.isLandscape ? 1.0F : AppSettings.getUsableWidth(!owner.activity.largeText)) * owner.activity.scaleFactor, 
					null,
					owner.activity.largeText,
					0, 0);
			// The pasted item is shifted by 10 on each axis from where the editor placed it.
			owner.currentEditor.translate(10, 10);
			owner.dirty = true;
			owner.strokeTool.reset();
			owner.pageList.add(file);
			owner.currentItem = file;
			owner.pageRenderer.valid = false;
			return true;
		} finally {
			NoteLock.unlockUI();
		}
	}

	SavePageTask(PageEditHelper pageedithelper, Page _file) {
		owner = pageedithelper;
		file = _file;
	}
}
