package com.teltario.supernotepro.note;

import com.teltario.supernotepro.ui.ActiveToggle;

final class ReloadTask2 implements ActiveToggle {
	final PageEditHelper owner;

	ReloadTask2(PageEditHelper owner) {
		this.owner = owner;
	}

	@Override
	public final void setActive(boolean active) {
		// The active flag is ignored. ignoreTextChange is always cleared, and the edit is
		// ended.
		owner.activity.ignoreTextChange = false;
		owner.endEdit();
		owner.activity.updateUndoRedoButtons();
		owner.contentView.invalidate();
	}

	@Override
	public final boolean isActive() {
		// The selected item is re-added, and this always reports success.
		owner.addItem(owner.selectedItem);
		return true;
	}
}
