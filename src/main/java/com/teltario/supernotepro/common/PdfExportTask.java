/*
 * Builds a PDF of either a whole notebook or a chosen list of page ids, rendering page images into
 * the temp directory and then assembling them in the export folder. isActive does the work and
 * reports success; setActive(true) shows the finished notice for the same output path,
 * setActive(false) a save-error toast.
 */
package com.teltario.supernotepro.common;

import android.content.Context;
import android.os.Environment;
import android.widget.Toast;

import com.teltario.supernotepro.R;
import com.teltario.supernotepro.ui.ActiveToggle;

import java.util.ArrayList;

final class PdfExportTask
    implements ActiveToggle
{
	
	PdfExportTask(PdfExportNameListener pdfExportNameListener, long pageIds[], NotePage notepage, String tempPath, Context context, String fileName)
    {
		owner = pdfExportNameListener;
       	this.pageIds = pageIds;
        book = notepage;
        this.tempPath = tempPath;
        this.context = context;
        this.fileName = fileName;
    }

	@Override
    public final void setActive(boolean flag)
    {
        if (flag) {
            NoteStore.showExportFinished(context, Environment.getExternalStorageDirectory() + "/supernotepro_export/" + fileName);
        }
        else {
            Toast.makeText(context, R.string.prompt_save_err, Toast.LENGTH_LONG).show();
        }
    }

	@Override
    public final boolean isActive()
    {
        boolean flag;
        ArrayList bgColors;
        ArrayList imagePaths;
        flag = false;
        bgColors = new ArrayList();
        imagePaths = new ArrayList();
        
        
        try
        {
        	NoteLock.lockUI();
            try {
		        NoteStore store = NoteStore.getInstance();
		        
		        //If it's a whole notebook
		        if (pageIds == null) {
		        	// The notebook is looked up again by its note id; if the store no longer has
		        	// it, isActive returns false, and the finally block still releases the lock.
		        	NotePage src_book = store.findNote(book.noteId);
		        	
		        	if (src_book == null) {
		        		return false;
		        	}
		        	// Pages are rendered in linked-list order from pageList.head, so the PDF
		        	// follows the notebook's page order.
		        	for (PageRecord rec=src_book.pageList.head; rec != null; rec = rec.next) {
		        		NoteStore.renderPageImages(imagePaths, bgColors, tempPath, context, src_book, rec);
		        	}
	        	}
		        else {
		        	//Handles on selected pages for export
		        	for (int index = 0; index < pageIds.length; index++) {
		        		// Each id finds its notebook through the store cache; ids without a cached
		        		// notebook or matching page are skipped, so the PDF can have fewer pages
		        		// than ids.
		        		NotePage src_book = store.cache.get(pageIds[index]);
		                if (src_book != null) {
		                	PageRecord rec = src_book.findPage(pageIds[index]);
		                	if (rec != null)
		                		NoteStore.renderPageImages(imagePaths, bgColors, tempPath, context, src_book, rec);
		                }
		            }
		        	
		        }	
		    } finally {
		    	NoteLock.unlockUI();
		    }
            // At scale 1 the page size is 1280 by 1811.
            int page_height = (int)(AppSettings.scale * 1280F * 842F / 595F);	//Take note of the aspect ratio when choosing a width and height
            int page_width = (int)(AppSettings.scale * 1280F);
            flag =  NoteStore.buildPdf(Environment.getExternalStorageDirectory() + "/supernotepro_export/" + fileName, page_width, page_height, bgColors, imagePaths);
        }
        catch (Exception e1)
        {
            // Any exception from rendering or PDF building makes isActive return false.
            flag = false;
        }
        return flag;
    }
    
    private final long pageIds[];
    private final NotePage book;
    private final Context context;
    private final String fileName;
    private final String tempPath;
    
    final PdfExportNameListener owner;
}
