/*
 * Handles the new-notebook row. It cancels the move dialog and opens a text input dialog prefilled
 * with the default new-notebook name; the entered name goes to NewNotebookNameListener.
 */
package com.teltario.supernotepro.browser.dialog;

import android.view.View;

import com.teltario.supernotepro.R;
import com.teltario.supernotepro.ui.TextInputDialog;

final class NewNotebookClickListener implements View.OnClickListener {
  final NotebookAdapter adapter;

  NewNotebookClickListener(NotebookAdapter notebookAdapter) {
    adapter = notebookAdapter;
  }

  @Override
  public final void onClick(View view) {
    // The move dialog is closed first; its context and fields stay reachable through
    // adapter.dialog for the steps that follow.
    adapter.dialog.cancel();

    TextInputDialog dialog = new TextInputDialog(adapter.dialog.context, R.string.new_notebook, R.string.notebook_title, 
      adapter.dialog.context.getString(R.string.new_notebook), false, false, 
      new NewNotebookNameListener(this));
    dialog.show();
  }
}
