/*
 * Dialog callback that, when onChanged runs, reaches through the click listener to its activity
 * and clears the content view's paint view.
 */
package com.teltario.supernotepro.note;

import com.teltario.supernotepro.ui.ActionCallback;

final class DeletePaintConfirmListener
	implements ActionCallback
{
	DeletePaintConfirmListener(DeletePaintClickListener deletepaintclicklistener)
	{
		this.parent = deletepaintclicklistener;
	}

	@Override
	public final void onChanged()
	{
		parent.activity.contentView.paintView.clear();
	}
	
	final DeletePaintClickListener parent;
}
