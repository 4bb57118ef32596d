package com.teltario.supernotepro.util;

import android.content.Context;

import com.teltario.supernotepro.common.AppSettings;
import com.teltario.supernotepro.sync.SyncView;
import com.teltario.supernotepro.ui.ActionCallback;

/**
 * Yes on the resume-sync prompt: clears the paused state, then syncs as promptSync does.
 */
final class ResumeSyncListener implements ActionCallback {
	private final SyncView view;
	private final long pageId;

	ResumeSyncListener(SyncView view2, long pageId2) {
		view = view2;
		pageId = pageId2;
	}

	@Override
	public final void onChanged() {
		AppSettings.setPaused((Context) view, false);
		SuperNoteUtils.promptSync(view, pageId);
	}
}
