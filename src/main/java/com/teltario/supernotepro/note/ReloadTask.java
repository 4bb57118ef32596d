package com.teltario.supernotepro.note;

import android.app.Activity;

import com.teltario.supernotepro.common.AppSettings;
import com.teltario.supernotepro.common.NotePage;
import com.teltario.supernotepro.common.NoteStore;
import com.teltario.supernotepro.ui.ActiveToggle;
import com.teltario.supernotepro.util.SuperNoteUtils;

final class ReloadTask implements ActiveToggle {
	final NoteActivity activity;
	private final int mode;
	private final long pageId;

	@Override
	public void setActive(boolean paramBoolean)
	{
		// Mode 21 keeps ignoreTextChange as it is; other modes clear it.
		if (mode != 21)
			activity.ignoreTextChange = false;
		NoteStore localNoteStore = NoteStore.getInstance();
		NotePage localNotePage = 
			(NotePage)localNoteStore.cache.get(localNoteStore.scratch.id);

		// With no current note the flag is cleared anyway and the page list opens.
		if (localNotePage == null)
		{
			activity.ignoreTextChange = false;
			AppSettings.isRated = true;
			SuperNoteUtils.startPagesActivity((Activity) activity);
			return;
		}

		NoteActivity.saveThumbnailFor(activity, localNotePage);

		activity.continueMenuAction(mode, pageId, localNoteStore, localNotePage);
	}

	@Override
	public boolean isActive() {
		// Errors from saveToDisk are ignored and true is always returned.
		try {
			activity.contentView.paintView.saveToDisk();
		}
		catch (Exception localException)
		{
		}
		return true;
	}

	ReloadTask(NoteActivity noteactivity, int i, long l) {
		activity = noteactivity;
		
		mode = i;
		pageId = l;
	}
}
