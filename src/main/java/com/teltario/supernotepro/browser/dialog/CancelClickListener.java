/*
 * Click handler for the move dialog's cancel button; it cancels the dialog that owns it.
 */
package com.teltario.supernotepro.browser.dialog;

import android.view.View;

final class CancelClickListener implements View.OnClickListener {
  final MoveToDialog dialog;

  CancelClickListener(MoveToDialog moveToDialog) {
    dialog = moveToDialog;
  }

  @Override
  public final void onClick(View view) {
    dialog.cancel();
  }
}
