/*
 * Turns a color-index callback into page actions: a negative index is ignored, 1 runs menu action
 * 13, and any other index toggles the bookmark on the current page of the scratch note. The toggle
 * saves the note's index, and also its root when it has a folder. It then refreshes the options
 * menu and shows an added, removed or save-error toast.
 */
package com.teltario.supernotepro.note;

import android.widget.Toast;

import com.teltario.supernotepro.R;
import com.teltario.supernotepro.common.NoteLock;
import com.teltario.supernotepro.common.NotePage;
import com.teltario.supernotepro.common.NoteStore;
import com.teltario.supernotepro.common.PageRecord;
import com.teltario.supernotepro.ui.ColorIndexListener;

final class PageToggleListener implements ColorIndexListener {
	final NoteActivity activity;

	PageToggleListener(NoteActivity activity) {
		this.activity = activity;
	}

	@Override
	public void onColorIndexChanged(int index) {
		if (index < 0 || index == 1) {
			if (index == 1)
				activity.handleMenuAction(13, 0L);
			return;
		} else {
			// The lock is released in finally, also when the note or page is missing and the
			// method returns without a toast.
			NoteLock.lockUI();
			try
			{
				NoteStore notestore = NoteStore.getInstance();
				NotePage notepage = notestore.cache.get(NoteStore.getInstance().scratch.id);
				if (notepage == null)
					return;
				PageRecord pagerecord = notepage.findPage(NoteStore.getInstance().scratch.id);
				if (pagerecord == null)
					return;
				pagerecord.toggleBookmarked();
				boolean saved = true;
				// Only notes with a folder get a new modified time and a root save; a failure
				// shows the save error instead of the toast.
				if (notepage.folder != null) {
					notepage.modifiedTime = System.currentTimeMillis();
					try
					{
						notestore.saveRoot(notepage.folder);
					} catch (Exception e) {
						saved = false;
					}
				}
				// A failed index save shows the save error instead of the toast.
				try {
					notepage.saveIndex();
				} catch (Exception e) {
					saved = false;
				}
				// The menu is refreshed even after a failed save, because the toggle itself stays
				// applied in memory.
				activity.invalidateOptionsMenu();
				if (!saved)
					Toast.makeText(activity, R.string.prompt_save_err, Toast.LENGTH_SHORT).show();
				else if (pagerecord.bookmarked)
					Toast.makeText(activity, R.string.prompt_page_added, Toast.LENGTH_SHORT).show();
				else
					Toast.makeText(activity, R.string.prompt_page_removed, Toast.LENGTH_SHORT).show();
			} finally {
				NoteLock.unlockUI();
			}
			return;
		}
	}
}
