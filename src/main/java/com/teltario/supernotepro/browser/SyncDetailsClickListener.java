/*
 * Click handler that builds the sync details text while holding the UI lock, because the counts
 * read the note store. Any exception is swallowed, in which case no toast appears. The finally
 * block releases the lock.
 */
package com.teltario.supernotepro.browser;

import android.view.View;
import android.widget.Toast;

import com.teltario.supernotepro.R;
import com.teltario.supernotepro.common.NoteLock;
import com.teltario.supernotepro.common.NoteStore;
import com.teltario.supernotepro.sync.SyncState;

/**
 * Shows sync details in a toast: account id, number of account notebooks and their page count,
 * filled into %1, %2 and %3.
 */
final class SyncDetailsClickListener implements View.OnClickListener {

    @SuppressWarnings("hiding")
    private final Pages pages;

    SyncDetailsClickListener(final Pages p) {
        pages = p;
    }

    @Override
    public final void onClick(final View v) {
        NoteLock.lockUI();
        try {
            final NoteStore mNoteStore = NoteStore.getInstance();
            String details = pages.getString(R.string.sync_details);
            // This is plain text replacement: if a token is missing from the string, that value is
            // left out, and a null accountId makes replace throw.
            details = details.replace("%1", SyncState.accountId);
            details = details.replace("%2", Pages.getUserRootSize(mNoteStore) + "");
            details = details.replace("%3", Pages.countUserRootPages(mNoteStore) + "");
            Toast.makeText(pages, details, Toast.LENGTH_LONG).show();
        } catch (Exception e) {
        } finally {
            NoteLock.unlockUI();
        }
    }

}
