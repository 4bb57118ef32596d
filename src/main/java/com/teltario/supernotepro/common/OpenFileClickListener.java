/*
 * Dialog button listener that opens a stored file in another app with a view intent and then
 * cancels the dialog. The file path and context are fixed at construction, and each click builds a
 * fresh intent from them.
 */
package com.teltario.supernotepro.common;

import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.widget.Toast;

import com.teltario.supernotepro.R;
import com.teltario.supernotepro.util.SuperNoteUtils;

import java.io.File;

final class OpenFileClickListener
    implements android.content.DialogInterface.OnClickListener
{

    OpenFileClickListener(String filePath, Context context)
    {
        this.filePath = filePath;
        this.context = context;
    }

	@Override
    public final void onClick(DialogInterface dialog, int which)
    {
        try
        {
            File file = new File(filePath);
            Intent intent = new Intent("android.intent.action.VIEW");
            // Grants read permission on the file URI to the receiving app.
            intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
            String filename = file.getName();
            // The MIME type comes from getFaProperty by file name; when it is null only the URI is
            // set, so the receiving app is chosen from the URI alone.
            String mime = SuperNoteUtils.getFaProperty(context, filename);
            if (mime != null)
                intent.setDataAndType(Uri.fromFile(file), mime);
            else
                intent.setData(Uri.fromFile(file));
            context.startActivity(intent);
        }
        catch(Exception exception)
        {
            // Any failure, including startActivity finding no app for the intent, ends here with a
            // toast instead of propagating.
            Toast.makeText(context, R.string.prompt_err_open, Toast.LENGTH_LONG).show();
        }
        // The dialog is cancelled on both the success and the failure path.
        dialog.cancel();
    }

    private final String filePath;
    private final Context context;
}
