/*
 * Checks the text typed into the unlock dialog against the loaded passcode. On a match it sets the
 * sync flag, opens Pages and finishes the cover; otherwise it returns an error string resource for
 * the dialog.
 */
package com.teltario.supernotepro;

import android.content.Intent;

import com.teltario.supernotepro.common.AppSettings;
import com.teltario.supernotepro.browser.Pages;
import com.teltario.supernotepro.ui.InputValidator;

final class PasswordListener
  implements InputValidator
{
    PasswordListener(UnlockClickListener listener)
    {
      unlockListener = listener;
    }

    @Override
    public final int validate(String input)
    {
      // Surrounding spaces are trimmed first, and AppSettings.current must already be loaded here.
      if (input.trim().equals(AppSettings.current.passcode))
      {
        AppSettings.syncEnabled = true;
        AppSettings.isRated = true;
        Intent intent = new Intent(unlockListener.note, Pages.class);
        intent.addFlags(69730304);
        try
        {
          unlockListener.note.startActivity(intent);
        }
        catch (Exception e)
        {
        }
        unlockListener.note.finish();
        // 0 means the input was accepted; any other return value is a string resource id.
        return 0;
      }
      return R.string.password_invalid;
    }

	final UnlockClickListener unlockListener;
}
