/*
 * Deletes the page open in the scratch note, then opens the page after it, else the first page,
 * else a newly added one. All of it runs under the UI lock, which is released in finally on every
 * path. If the note or a page cannot be found, it sets isRated and goes to the pages activity
 * instead.
 */
package com.teltario.supernotepro.note;

import android.util.Log;

import com.teltario.supernotepro.common.AppSettings;
import com.teltario.supernotepro.common.NoteLock;
import com.teltario.supernotepro.common.NotePage;
import com.teltario.supernotepro.common.NoteStore;
import com.teltario.supernotepro.common.PageRecord;
import com.teltario.supernotepro.ui.ActionCallback;
import com.teltario.supernotepro.util.SuperNoteUtils;

final class DeletePageAction implements ActionCallback {
	final NoteActivity activity;

	@Override
	public void onChanged() {
		NoteLock.lockUI();
		try {
			final NoteStore store = NoteStore.getInstance();
			final NotePage notepage = store.cache.get(store.scratch.id);
			if (notepage == null) {
				AppSettings.isRated = true;
				SuperNoteUtils.startPagesActivity(activity);
				return;
			}
			PageRecord pagerecord = notepage.findPage(store.scratch.id);
			if (pagerecord == null) {
				AppSettings.isRated = true;
				SuperNoteUtils.startPagesActivity(activity);
				return;
			}
			// Read before the record leaves pageList, so the following page is known once the list
			// changes.
			PageRecord nextPage = pagerecord.next;
			notepage.pageList.remove(pagerecord);
			store.cache.remove(Long.valueOf(pagerecord.pageId));
			// Only a note with a folder keeps the removed record in its attachments, stamped with
			// the current time.
			if (notepage.folder != null) {
				notepage.attachments.append(pagerecord);
				pagerecord.accessTime = System.currentTimeMillis();
			}
			notepage.deletePage(pagerecord.pageId);
			if (nextPage == null) {
				nextPage = notepage.pageList.head;
				if (nextPage == null) {
					// With no page left, a fresh page is added and made current; this branch does
					// not save the index.
					PageRecord newPage = notepage.addNewPage(store);
					store.scratch.id = newPage.pageId;
				} else {
					store.scratch.id = nextPage.pageId;
					try {
						notepage.saveIndex();
					} catch (Exception exception) {
						Log.e("DeletePageAction", "Saving the page index failed", exception);
					}
				}
			} else {
				// Renumbering and the index save here happen only when a following page existed.
				notepage.renumberPages();
				store.scratch.id = nextPage.pageId;
				try {
					notepage.saveIndex();
				} catch (Exception exception) {
					Log.e("DeletePageAction", "Saving the page index failed", exception);
				}
			}
			// The chosen page is looked up again; a type of 0 takes the note's kind before the
			// page is loaded.
			pagerecord = notepage.findPage(store.scratch.id);
			if (pagerecord == null) {
				AppSettings.isRated = true;
				SuperNoteUtils.startPagesActivity(activity);
				return;
			}
			if (pagerecord.type == 0)
				pagerecord.type = notepage.kind;
			activity.loadNote(pagerecord, true, 0);
		} finally {
			NoteLock.unlockUI();
		}
	}

	DeletePageAction(NoteActivity activity) {
		this.activity = activity;
	}
}
