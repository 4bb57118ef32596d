/*
 * Forwards a click on any view to the activity's handleMenuAction with arguments 0 and 0L.
 */
package com.teltario.supernotepro.note;

import android.view.View;

final class AddPageClickListener implements android.view.View.OnClickListener {
	final NoteActivity activity;

	AddPageClickListener(NoteActivity activity1) {
		this.activity = activity1;
	}

	@Override
	public final void onClick(View view) {
		this.activity.handleMenuAction(0, 0L);
	}
}
