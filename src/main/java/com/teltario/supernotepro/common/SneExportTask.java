/*
 * Copies the files of the chosen pages from the notebook directory into the temp directory and
 * writes an idx.fn index of their records there. isActive does the copying and returns success;
 * setActive(true) passes the temp directory and export path to runWithProgress, while
 * setActive(false) shows a save-error toast.
 */
package com.teltario.supernotepro.common;

import android.content.Context;
import android.os.Environment;
import android.widget.Toast;

import com.teltario.supernotepro.R;
import com.teltario.supernotepro.ui.ActiveToggle;
import com.teltario.supernotepro.util.SuperNoteUtils;

import java.io.File;

final class SneExportTask
    implements ActiveToggle
{

	SneExportTask(SneExportNameListener sneExportNameListener, long pageIds[], File sourceDir, File tempDir, Context context, String fileName)
    {
		owner = sneExportNameListener;
		this.pageIds = pageIds;
        this.sourceDir = sourceDir;
        this.tempDir = tempDir;
        this.context = context;
        this.fileName = fileName;
    }

	@Override
    public final void setActive(boolean flag)
    {
        if(flag)
            SuperNoteUtils.runWithProgress(context, tempDir, Environment.getExternalStorageDirectory() + "/supernotepro_export/" + fileName);
        else
            Toast.makeText(context, R.string.prompt_save_err, Toast.LENGTH_LONG).show();
    }

	@Override
    public final boolean isActive() {
        boolean flag;
        flag = false;
        try
        {
            IndexList index_list = new IndexList();
            NoteLock.lockUI();
            try {
		        NoteStore store = NoteStore.getInstance();
		        for (int index = 0; index < pageIds.length; index++) {
		        	NotePage src_book = store.cache.get(pageIds[index]);
		            if (src_book != null) {
		            	PageRecord rec = src_book.findPage(pageIds[index]);
		                if (rec != null) {
		                    // The copy's number is the page's position in pageIds, so with three
		                    // ids and the middle one missing the numbers are 0 and 2; invalid is
		                    // cleared on the copy.
		                    PageRecord store_rec = rec.copyWithIndex(index);
		                    index_list.append(store_rec);
		                    // Page files keep the same id in the temp directory as in the source.
		                    NoteStore.copyNoteFiles(sourceDir, pageIds[index], tempDir, pageIds[index]);
		                }
		            }
		        }
		    } finally {
		    	NoteLock.unlockUI();
		    }
            // The index is written after the lock is released and only if every copy succeeded;
            // any exception returns false.
            File file1 = new File(tempDir, "idx.fn");
            NotePage.writeIndex(index_list, file1, null);
            flag = true;
        }
        catch(Exception exception)
        {
            flag = false;
        }
        return flag;
    }

    private final Context context;
    private final String fileName;
    private final long pageIds[];
    private final File sourceDir;
    private final File tempDir;
    
    final SneExportNameListener owner;
    
}
