/*
 * Splits an over-long text into pages: isActive keeps the first 21000 characters as headText and
 * lays out the rest, adding new pages after the current page until nothing is left.
 * setActive(true) then puts headText back into the content view and opens the last page added, or
 * just redraws when none was added. The pages are chained through lastPage, so each new one
 * follows the previous one.
 */
package com.teltario.supernotepro.note;

import android.app.Activity;
import android.text.Layout;
import android.text.SpannableStringBuilder;
import android.text.StaticLayout;

import com.teltario.supernotepro.common.AppSettings;
import com.teltario.supernotepro.common.NoteLock;
import com.teltario.supernotepro.common.NotePage;
import com.teltario.supernotepro.common.NoteStore;
import com.teltario.supernotepro.common.PageRecord;
import com.teltario.supernotepro.ui.ActiveToggle;
import com.teltario.supernotepro.util.SuperNoteUtils;

final class PaginateTask implements ActiveToggle {
	final ProcessingClickListener owner;
	/**
	 * Last page added by isActive; null until the first page is made.
	 */
	private PageRecord lastPage;
	/**
	 * First 21000 characters to keep; cleared on failure so that setActive leaves the text alone.
	 */
	private SpannableStringBuilder headText;

	@Override
	public void setActive(boolean flag) {
		if (flag) {
			if (headText != null) {
				owner.activity.ignoreTextChange = true;
				owner.activity.contentView.mySetText(headText);
				owner.activity.ignoreTextChange = false;
			}
			if (lastPage != null)
				owner.activity.handleMenuAction(20, lastPage.pageId);
			else
				owner.activity.contentView.invalidate();
		}
	}

	@Override
	public boolean isActive() {
		Layout _lay;
		int i;
		try {
			_lay = owner.activity.contentView.getLayout();
			SpannableStringBuilder bgText = (SpannableStringBuilder) owner.activity.contentView.getText();
			i = bgText.length();
			// Exactly 21000 characters or fewer gives 0, so no split happens and false is
			// returned; 50000 characters keeps 21000 and moves 29000 onward.
			i = i <= 21000 ? 0 : 21000;
			// Text beyond the first 21000 characters is moved onto new pages
			if (i > 0) {
				SpannableStringBuilder other = (SpannableStringBuilder) bgText.subSequence(21000, bgText.length());
				headText = (SpannableStringBuilder) bgText.subSequence(0, 21000);
				StaticLayout staticlayout;
				// Each pass lays out the remainder at the view's width; the loop ends only when
				// trimOverflow returns null.
				while (other != null) {
					staticlayout = new StaticLayout(other, _lay.getPaint(), _lay.getWidth(), android.text.Layout.Alignment.ALIGN_NORMAL, 1.2F, 0.0F, true);
					other = NoteActivity.trimOverflow(owner.activity, staticlayout);
					NoteLock.lockUI();
					try {
						NoteStore store = NoteStore.getInstance();
						NotePage notepage = store.cache.get(store.scratch.id);
						// If the note or page is missing here, any lastPage from earlier passes
						// stays set, so setActive still opens it.
						if (notepage == null) {
							AppSettings.isRated = true;
							SuperNoteUtils.startPagesActivity((Activity) owner.activity);
							return true;
						}
						PageRecord pagerecord = notepage.findPage(store.scratch.id);
						if (pagerecord == null) {
							AppSettings.isRated = true;
							SuperNoteUtils.startPagesActivity((Activity) owner.activity);
							return true;
						}
						if (lastPage != null)
							pagerecord = lastPage;
						lastPage = notepage.addPageWithPreview(store, pagerecord, staticlayout, owner.activity.contentView.getPaddingTop());
					} finally {
						NoteLock.unlockUI();
					}
				}
				return true;
			}
			return false;
		} catch (Exception exception) {
			exception.printStackTrace();
			headText = null;
		}
		return true;
	}

	PaginateTask(ProcessingClickListener processingclicklistener) {
		owner = processingclicklistener;
		
		lastPage = null;
		headText = null;
	}
}
