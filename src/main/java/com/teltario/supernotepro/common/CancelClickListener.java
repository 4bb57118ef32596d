/*
 * Dialog button listener whose only action is to cancel the dialog it belongs to, whichever button
 * was pressed.
 */
package com.teltario.supernotepro.common;

import android.content.DialogInterface;

final class CancelClickListener
    implements android.content.DialogInterface.OnClickListener
{

    CancelClickListener()
    {
    }

	@Override
    public final void onClick(DialogInterface dialog, int which)
    {
        dialog.cancel();
    }
}
