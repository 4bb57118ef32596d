/*
 * Input validator for the PDF export name when pages come as TimeRange items: it completes the
 * name, resets the temporary directory and shows a progress dialog running a PdfExportPageTask.
 * Failures while preparing are reported with a save-error toast.
 */
package com.teltario.supernotepro.common;

import android.content.Context;
import android.os.Environment;
import android.widget.Toast;

import com.teltario.supernotepro.R;
import com.teltario.supernotepro.ui.InputValidator;
import com.teltario.supernotepro.ui.ProgressTaskDialog;
import com.teltario.supernotepro.util.SuperNoteUtils;

import java.io.File;

final class PdfExportPageListener
    implements InputValidator
{

    PdfExportPageListener(NotePage notepage, Context context, TimeRange atimerange[])
    {
        book = notepage;
        this.context = context;
        items = atimerange;
    }

	@Override
    public final int validate(String s)
    {
		 // Same rule as the other export names: blank input takes the notebook text, and ".pdf" is
		 // added when absent.
		 String name = s.trim();
	     if (name.length() == 0)
	           name = book.text + ".pdf";
	     else if (!name.endsWith(".pdf"))
	         name += ".pdf";
	    
	     name = SuperNoteUtils.sanitizeFileName(name);
	        try
	        {
	    	 	 String target = Environment.getExternalStorageDirectory() + "/supernotepro_temp/";
	             File dir = new File(target);
	             // Deleting and recreating the directory leaves it empty for this export's
	             // rendered images.
	             SuperNoteUtils.deleteRecursively(dir);
	             dir.mkdirs();
	             ProgressTaskDialog progress = new ProgressTaskDialog(context, R.string.prompt_processing, -1, new PdfExportPageTask(this, items, target, context, name));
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
    private final TimeRange items[];
}
