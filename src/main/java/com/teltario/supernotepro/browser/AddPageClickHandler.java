/*
 * Handles a tap on the add-page cell of the page grid. Outside edit mode it checks the page quota
 * and charges one page. It then opens the note editor with no page id and closes the browser, so
 * the new page is created in the editor.
 */
package com.teltario.supernotepro.browser;

import android.content.Intent;
import android.view.View;
import android.widget.Toast;

import com.teltario.supernotepro.R;
import com.teltario.supernotepro.common.AppSettings;
import com.teltario.supernotepro.note.NoteActivity;

//OnClickListener - jump to note page for new page creation
final class AddPageClickHandler implements View.OnClickListener {
    final PageListAdapter adapter;

    AddPageClickHandler(PageListAdapter outer) {
        this.adapter = outer;
    }

    @Override
	public void onClick(View v) {
        // Taps do nothing while editMode is above zero.
        if (this.adapter.pages.editMode <= 0) {
            // With no quota left the user only sees a toast, and nothing is charged or opened.
            if (!AppSettings.hasRemainingQuota()) {
                Toast.makeText(this.adapter.pages, R.string.prompt_usage_limit, Toast.LENGTH_LONG).show();
                return;
            }
            // One page is charged before the editor starts, whether or not the launch succeeds.
            AppSettings.consumePageLimit(this.adapter.pages, 1);
            // PageItemClickListener stores the tapped page id in this same field before opening
            // the editor; here it gets -1 instead.
            AppSettings.lastSyncTime = -1;
            Intent editIntent = new Intent(this.adapter.pages, NoteActivity.class);
            editIntent.addFlags(69730304); // 0x04280000
            // start note editor for new page
            try {
                this.adapter.pages.startActivity(editIntent);
            }catch(Exception e) {}
            // The browser finishes even when startActivity threw, because the exception is
            // swallowed above.
            this.adapter.pages.finish();
        }
    }
}
