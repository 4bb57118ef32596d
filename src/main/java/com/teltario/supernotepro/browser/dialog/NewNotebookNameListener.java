/*
 * Takes the name typed for a new notebook and creates that notebook, modelled on the current one.
 * It then starts a progress dialog whose PasteTask works through the selected items into the new
 * notebook. Every path returns 0.
 */
package com.teltario.supernotepro.browser.dialog;

import com.teltario.supernotepro.R;
import com.teltario.supernotepro.common.AppSettings;
import com.teltario.supernotepro.common.NoteLock;
import com.teltario.supernotepro.common.NotePage;
import com.teltario.supernotepro.common.NoteStore;
import com.teltario.supernotepro.sync.SyncState;
import com.teltario.supernotepro.ui.InputValidator;
import com.teltario.supernotepro.ui.ProgressTaskDialog;

final class NewNotebookNameListener implements InputValidator {
  @Override
  public final int validate(String text) {
    // A blank name becomes the untitled label, a space and the store's counter after it is raised
    // by one; for example, a counter of 3 becomes 4 and 4 is appended.
    String name = text.trim();
    if (name.length() == 0)
      name = parent.adapter.dialog.context.getString(R.string.untitled) + " " + ++NoteStore.getInstance().untitledCounter;
    NotePage newNB;
    NoteLock.lockUI();
    try {
      NoteStore store = NoteStore.getInstance();

      NotePage cur_nb = store.findNote(AppSettings.current.currentNoteId);
      // Without a current notebook nothing is created; finally still releases the lock.
      if (cur_nb == null) {
        return 0;
      }

      // The account id becomes the owner only when a user token or a server URL is set; otherwise
      // the owner is null.
      String owner = (SyncState.userToken == null) && (SyncState.serverUrl == null) ? null : SyncState.accountId;
      // Kind, color and mode are copied from the current notebook.
      newNB = store.createNote(name, cur_nb.kind, cur_nb.color, owner, cur_nb.mode);
    }
    finally
    {
      NoteLock.unlockUI();
    }

    if (newNB == null) {
      return 0;
    }

    // The progress total follows the same source test as MoveToDialog: noteIds from Pages, targets
    // from AllPages, otherwise the page ranges.
    int total = 0;
    if (this.parent.adapter.dialog.noteIds != null)
      total = this.parent.adapter.dialog.noteIds.length;
    else if (this.parent.adapter.dialog.targets != null)
      total = this.parent.adapter.dialog.targets.length;
    else {
      total = this.parent.adapter.dialog.pages.length;
    }
    ProgressTaskDialog dialog = new ProgressTaskDialog(this.parent.adapter.dialog.context, R.string.prompt_processing, total, null);
    // The dialog is built without a callback and then given the PasteTask, which needs the dialog
    // itself.
    dialog.setCallback(new PasteTask(this, newNB, dialog, total));
    dialog.show();
    return 0;
  }

  NewNotebookNameListener(NewNotebookClickListener listener) {
    this.parent = listener;
  }

  final NewNotebookClickListener parent;
}
