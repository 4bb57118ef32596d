/*
 * On change, saves all notes first, then runs menu action 18 and shows the sync prompt.
 */
package com.teltario.supernotepro.note;

import com.teltario.supernotepro.ui.ActionCallback;
import com.teltario.supernotepro.util.SuperNoteUtils;

final class RefreshAction implements ActionCallback {
	final NoteActivity activity;

	@Override
	public void onChanged() {
		SuperNoteUtils.saveAllNotes();
		activity.handleMenuAction(18, 0L);
		activity.showSyncPrompt();
	}

	RefreshAction(NoteActivity noteactivity) {
		activity = noteactivity;
		
	}
}
