/*
 * Deletes the single page whose id AllPages holds in pageId, which PageLongClickListener sets
 * before it opens the context menu. The work runs under the UI lock and ends by reloading the
 * list.
 */
package com.teltario.supernotepro.browser;

import com.teltario.supernotepro.common.NoteLock;
import com.teltario.supernotepro.common.NotePage;
import com.teltario.supernotepro.common.NoteStore;
import com.teltario.supernotepro.common.PageRecord;
import com.teltario.supernotepro.ui.ActionCallback;

final class DeletePageAction2 implements ActionCallback {
    final AllPages pages;

    DeletePageAction2(AllPages activity) {
        pages = activity;
    }

    @Override
    public void onChanged() {
        NoteLock.lockUI();
        try {
            NoteStore store = NoteStore.getInstance();
            // The store cache is read by page id here and later cleared by page id, so this lookup
            // finds the note that owns the page.
            NotePage note = store.cache.get(pages.pageId);
            // An early return still unlocks through the finally block, but it skips the menu
            // refresh at the end.
            if (note == null)
                return;
            PageRecord page = note.findPage(pages.pageId);
            if (page == null)
                return;
            // The note drops the page, the record leaves pageList and the cache entry is removed.
            // Only then are the remaining pages renumbered, so the numbering leaves out the
            // deleted page.
            note.deletePage(pages.pageId);
            note.pageList.remove(page);
            store.cache.remove(Long.valueOf(page.pageId));
            note.renumberPages();
            // For a note with a folder, the deleted record is appended to attachments; updateTime
            // then runs for every note.
            if (note.folder != null)
                note.attachments.append(page);
            note.updateTime(page);
            pages.loadPages(store);
        } finally {
            NoteLock.unlockUI();
        }
        pages.invalidateOptionsMenu();
    }
}
