/*
 * On change, saveAllNotes runs before the settings screen's onSyncFailed and startSync, so the
 * sync begins only after notes have been saved.
 */
package com.teltario.supernotepro.setting;

import com.teltario.supernotepro.ui.ActionCallback;
import com.teltario.supernotepro.util.SuperNoteUtils;

final class CloudToggleAction implements ActionCallback {
	final Settings settings;

	CloudToggleAction(Settings settings) {
		this.settings = settings;
	}

	@Override
	public final void onChanged() {
		SuperNoteUtils.saveAllNotes();
		settings.onSyncFailed();
		this.settings.startSync();
	}
}
