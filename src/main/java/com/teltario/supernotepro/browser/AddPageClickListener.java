/*
 * A do-nothing click listener that PageListAdapter puts on the add-page cell in edit mode, so taps
 * there have no effect.
 */
package com.teltario.supernotepro.browser;

import android.view.View;

final class AddPageClickListener implements View.OnClickListener {
    final PageListAdapter adapter;

    AddPageClickListener(PageListAdapter outer) {
        this.adapter = outer;
    }

    @Override
	public void onClick(View view) {
		// do nothing
	}
}
