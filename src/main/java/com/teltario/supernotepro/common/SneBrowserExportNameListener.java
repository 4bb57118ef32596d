/*
 * Input validator for the .sne export name when pages are picked as MoveTarget items: it completes
 * the name, prepares an empty temp directory holding the notebook's meta file, and starts a
 * NoteExportTask in a progress dialog. Any failure during preparation shows a save-error toast.
 */
package com.teltario.supernotepro.common;

import android.content.Context;
import android.os.Environment;
import android.widget.Toast;

import com.teltario.supernotepro.R;
import com.teltario.supernotepro.browser.dialog.MoveTarget;
import com.teltario.supernotepro.ui.InputValidator;
import com.teltario.supernotepro.ui.ProgressTaskDialog;
import com.teltario.supernotepro.util.SuperNoteUtils;

import java.io.File;

final class SneBrowserExportNameListener
    implements InputValidator
{

    SneBrowserExportNameListener(NotePage notepage, Context context, MoveTarget amovetarget[])
    {
        book = notepage;
        this.context = context;
        items = amovetarget;
    }

	@Override
    public final int validate(String s)
    {
		// Blank input becomes the notebook text plus ".sne"; a name without that ending gets it
		// appended, so "trip" becomes "trip.sne".
		String name = s.trim();
	    if(name.length() == 0) {
	    	name = book.text + ".sne";
	    }
	    else if(!name.endsWith(".sne")) {
	    	name += ".sne";
	    }
	    name = SuperNoteUtils.sanitizeFileName(name);
        
        try
        {
        	String target = Environment.getExternalStorageDirectory() + "/supernotepro_temp";
            File target_dir = new File(target);
            SuperNoteUtils.deleteRecursively(target_dir);
            target_dir.mkdirs();
            // The meta file is written only after the directory is wiped and recreated, otherwise
            // the deletion would remove it.
            NoteStore.writeMetaFile(target_dir, book);
            ProgressTaskDialog progress = new ProgressTaskDialog(context, R.string.prompt_processing, -1, new NoteExportTask(this, items, target_dir, context, name));
            progress.show();
        }
        catch(Exception exception)
        {
            Toast.makeText(context, R.string.prompt_save_err, Toast.LENGTH_LONG).show();
        }
        return 0;
    }

    private final NotePage book;
    private final Context context;
    private final MoveTarget items[];
}
