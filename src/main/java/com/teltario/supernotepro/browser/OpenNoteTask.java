/*
 * A progress-dialog task that launches the note editor from the page grid and finishes the
 * browser; setActive does nothing.
 */
package com.teltario.supernotepro.browser;

import android.content.Intent;

import com.teltario.supernotepro.note.NoteActivity;
import com.teltario.supernotepro.ui.ActiveToggle;

// launch note editor with progress dialog
final class OpenNoteTask implements ActiveToggle {	
    final PageItemClickListener clickListener;

    OpenNoteTask(PageItemClickListener outer) {
        this.clickListener = outer;
    }

    @Override
	public void setActive(boolean reset) {
		// do nothing
	}

    @Override
	public boolean isActive() {
        // PageItemClickListener has already stored the tapped page id in AppSettings.lastSyncTime
        // before this runs.
        Intent editIntent = new Intent(this.clickListener.adapter.pages, NoteActivity.class);
        editIntent.addFlags(69730304); // 0x4280000
        try {
        	this.clickListener.adapter.pages.startActivity(editIntent);
        }catch(Exception e) {}
        // The browser finishes even if the launch threw, since that exception is swallowed.
        this.clickListener.adapter.pages.finish();
        return true;
    }
}
