/*
 * On the page-close sync broadcast, calls markExiting, sets isRated and goes to the pages
 * activity. Any other received action runs menu action 18 instead.
 */
package com.teltario.supernotepro.note;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import com.teltario.supernotepro.common.AppSettings;
import com.teltario.supernotepro.util.SuperNoteUtils;

final class PageCloseReceiver extends BroadcastReceiver {
	final NoteActivity activity;

	@Override
	public void onReceive(Context context, Intent intent)
	{
		if (intent.getAction().equals("com.teltario.supernotepro.sync.ACTION_PAGE_CLOSE"))
		{
			
			NoteActivity.markExiting(activity);

			AppSettings.isRated = true;
			SuperNoteUtils.startPagesActivity(activity);
		}else
			activity.handleMenuAction(18, 0L);
	}

	PageCloseReceiver(NoteActivity noteactivity) {
		activity = noteactivity;
	}
}
