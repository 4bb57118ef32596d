/*
 * Receives the title typed for a new notebook and shows a progress dialog that runs CreatePageTask
 * with it.
 */
package com.teltario.supernotepro.browser;

import com.teltario.supernotepro.R;
import com.teltario.supernotepro.common.NoteStore;
import com.teltario.supernotepro.ui.InputValidator;
import com.teltario.supernotepro.ui.ProgressTaskDialog;

// called with the title entered for the new notebook
final class NewPageTitleCallback implements InputValidator {
    final Pages pages;

    NewPageTitleCallback(Pages outer) {
        this.pages = outer;
    }

    @Override
	public int validate(String title) {
        // A blank title becomes the untitled string, a space and the store's counter after
        // incrementing; for example, a counter of 3 yields 4 in the title.
        title = title.trim();
        if (title.length() == 0) {
            // prepare default title
            title = this.pages.getString(R.string.untitled) + " "
                    + (++NoteStore.getInstance().untitledCounter);
        }
        ProgressTaskDialog dlg = new ProgressTaskDialog(this.pages,
                R.string.prompt_processing, -1, new CreatePageTask(this, title));
        dlg.show();
        // Returns 0 for every input, blank or not.
        return 0;
    }
}
