/*
 * Handles the cover's enter button: it clears the sync flag, marks the app as rated, opens the
 * Pages activity and then finishes the cover activity.
 */
package com.teltario.supernotepro;

import android.content.Intent;
import android.view.View;

import com.teltario.supernotepro.common.AppSettings;
import com.teltario.supernotepro.browser.Pages;

final class EnterClickListener
  implements View.OnClickListener
{
    final SuperNote note;

    EnterClickListener(SuperNote superNote)
    {
      note = superNote;
    }

    @Override
    public final void onClick(View view)
    {
      AppSettings.syncEnabled = false;
      AppSettings.isRated = true;
      Intent intent = new Intent(note, Pages.class);
      intent.addFlags(69730304);
      try
      {
        // A failure to start Pages is swallowed, and the cover is still finished.
        note.startActivity(intent);
      }
      catch (Exception e)
      {
      }
      note.finish();
    }
}
