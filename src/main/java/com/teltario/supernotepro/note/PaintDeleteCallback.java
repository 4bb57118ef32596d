/*
 * Confirmation callback from DeleteTouchListener: once confirmed, it calls deleteItem on the
 * activity's paint view.
 */
package com.teltario.supernotepro.note;

import com.teltario.supernotepro.ui.ActionCallback;

final class PaintDeleteCallback implements ActionCallback {
	final DeleteTouchListener owner;

	PaintDeleteCallback(DeleteTouchListener deleteTouchListener) {
		this.owner = deleteTouchListener;
	}

	@Override
	public final void onChanged() {
		this.owner.activity.contentView.paintView.deleteItem();
	}
}
