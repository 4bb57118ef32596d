/*
 * A long-click listener for the add-page cell that consumes the event by returning true and does
 * nothing else.
 */
package com.teltario.supernotepro.browser;

import android.view.View;

final class AddPageLongClickListener implements View.OnLongClickListener {
    final PageListAdapter adapter;
    
    AddPageLongClickListener(PageListAdapter outer) {
        this.adapter = outer;
    }

    @Override
	public boolean onLongClick(View view) {
        return true;
    }
}
