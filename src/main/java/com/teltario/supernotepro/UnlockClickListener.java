/*
 * Opens a text input dialog titled with the password string. The entered text goes to
 * PasswordListener, which opens Pages on a match.
 */
package com.teltario.supernotepro;

import android.view.View;

import com.teltario.supernotepro.ui.TextInputDialog;

final class UnlockClickListener
  implements View.OnClickListener
{
    final SuperNote note;

    UnlockClickListener(SuperNote superNote)
    {
      note = superNote;
    }

    @Override
    public final void onClick(View view)
    {
      new TextInputDialog(note, R.string.password, 0, null, true, false, new PasswordListener(this)).show();
    }
}
