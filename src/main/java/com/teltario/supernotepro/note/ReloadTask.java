/*
 * Saves the paint view to disk in isActive. In setActive it saves a thumbnail for the scratch note
 * and continues the given menu action with its page id. If the scratch note is missing, setActive
 * clears ignoreTextChange and goes to the pages activity instead.
 */
package com.teltario.supernotepro.note;


import com.teltario.supernotepro.common.AppSettings;
import com.teltario.supernotepro.common.NotePage;
import com.teltario.supernotepro.common.NoteStore;
import com.teltario.supernotepro.ui.ActiveToggle;
import com.teltario.supernotepro.util.SuperNoteUtils;

final class ReloadTask implements ActiveToggle {
	final NoteActivity activity;
	private final int action;
	private final long pageId;

	@Override
	public void setActive(boolean result)
	{
		// Action 21 keeps ignoreTextChange as it is; other actions clear it.
		if (action != 21)
			activity.ignoreTextChange = false;
		NoteStore store = NoteStore.getInstance();
		NotePage note = 
			store.cache.get(store.scratch.id);

		if (note == null)
		{
			// Cleared here even for action 21, so the flag is never left raised on this path.
			activity.ignoreTextChange = false;
			AppSettings.isRated = true;
			SuperNoteUtils.startPagesActivity(activity);
			return;
		}

		NoteActivity.saveThumbnailFor(activity, note);

		activity.continueMenuAction(action, pageId, store, note);
	}

	@Override
	public boolean isActive() {
		// Errors from saveToDisk are ignored and true is always returned.
		try {
			activity.contentView.paintView.saveToDisk();
		}
		catch (Exception ignored)
		{
		}
		return true;
	}

	ReloadTask(NoteActivity activity, int action, long pageId) {
		this.activity = activity;
		
		this.action = action;
		this.pageId = pageId;
	}
}
