/*
 * Consumes every long click by returning true and does nothing else.
 */
package com.teltario.supernotepro.note;

import android.view.View;

final class LongClickConsumer implements android.view.View.OnLongClickListener {
	final ContentView view;

	@Override
	public boolean onLongClick(View view){
		return true;
	}

	LongClickConsumer(ContentView p_view) {
		view = p_view;
		
	}
}
