/*
 * Builds a PDF in the export folder from pages given as TimeRange items, first rendering each page
 * to an image in the temp directory. isActive performs the export and returns success;
 * setActive(true) announces the finished file at the same path, setActive(false) shows an error
 * toast.
 */
package com.teltario.supernotepro.common;

import android.content.Context;
import android.os.Environment;
import android.widget.Toast;

import com.teltario.supernotepro.R;
import com.teltario.supernotepro.ui.ActiveToggle;

import java.util.ArrayList;

final class PdfExportPageTask
    implements ActiveToggle
{

	PdfExportPageTask(PdfExportPageListener pdfexportpagelistener, TimeRange items[], String tempPath, Context context, String fileName)
    {
		owner = pdfexportpagelistener;
		this.items = items;
        this.tempPath = tempPath;
        this.context = context;
        this.fileName = fileName;
    }

	@Override
	public final void setActive(boolean flag)
    {
        if(flag) {
        	NoteStore.showExportFinished(context, Environment.getExternalStorageDirectory() + "/supernotepro_export/" + fileName);
        } 
        else {
        	Toast.makeText(context, R.string.prompt_save_err, Toast.LENGTH_LONG).show();
        }
    }
    
	@Override
    public final boolean isActive()
    {
        boolean  flag;
        ArrayList bgColors;
        ArrayList imagePaths;
        flag = false;
        bgColors = new ArrayList();
        imagePaths = new ArrayList();
        try {
        	// The UI lock covers only the rendering loop; the PDF is assembled after it is
        	// released.
        	NoteLock.lockUI();
        	try {
        		 NoteStore store = NoteStore.getInstance();
				 for (int index = 0; index < items.length; index++) {
					 // Each item's start value serves as the page id, both for finding its
					 // notebook in the store cache and for finding the page; unmatched items are
					 // skipped without failing the export.
					 NotePage src_book = store.cache.get(items[index].start);
			         if (src_book != null) {
			        	 PageRecord rec = src_book.findPage(items[index].start);
			             if (rec != null)
			            	 NoteStore.renderPageImages(imagePaths, bgColors, tempPath, context, src_book, rec);
			         }
				 }
			 } finally {
			      NoteLock.unlockUI();
    		  }
        	// At scale 1.0 the page is 1280 wide and (int)(1280 × 842 / 595) = 1811 high.
        	int page_height = (int)(AppSettings.scale * 1280F * 842F / 595F);	//Take note of the aspect ratio when choosing a width and height
        	int page_width = (int)(AppSettings.scale * 1280F);
        	flag =  NoteStore.buildPdf(Environment.getExternalStorageDirectory() + "/supernotepro_export/" + fileName, page_width, page_height, bgColors, imagePaths);
        } catch (Exception e1)
        {
        	flag = false;
        }
        return flag; 
    }
    private final TimeRange items[];
    private final Context context;
    private final String fileName;
    private final String tempPath;
    
    final PdfExportPageListener owner;
    
}
