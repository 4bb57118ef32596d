/*
 * Renders the pages named by MoveTarget items to images in the temp directory, then builds a PDF
 * from them in the export folder. isActive does the work and returns whether it succeeded;
 * setActive(true) shows the finished notice for the same export path, and setActive(false) shows a
 * save-error toast.
 */
package com.teltario.supernotepro.common;

import android.content.Context;
import android.os.Environment;
import android.widget.Toast;

import com.teltario.supernotepro.R;
import com.teltario.supernotepro.browser.dialog.MoveTarget;
import com.teltario.supernotepro.ui.ActiveToggle;

import java.util.ArrayList;

final class PdfExportBrowserTask
    implements ActiveToggle
{

    PdfExportBrowserTask(PdfExportBrowserNameListener pdfexportbrowsernamelistener, MoveTarget items[], String tempPath, Context context, String fileName)
    {
		owner = pdfexportbrowsernamelistener;
		this.items = items;
        this.tempPath = tempPath;
        this.context = context;
        this.fileName = fileName;
    }

	@Override
    public final void setActive(boolean flag)
    {
        if (flag)
            NoteStore.showExportFinished(context, Environment.getExternalStorageDirectory() + "/supernotepro_export/" + fileName);
        else
            Toast.makeText(context, R.string.prompt_save_err, Toast.LENGTH_LONG).show();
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
        try {
        	// Rendering runs while the UI lock is held; the inner finally releases it even if a
        	// render throws.
        	NoteLock.lockUI();
        	try {
        		 NoteStore store = NoteStore.getInstance();
				 for (int index = 0; index < items.length; index++) {
					 // Each item's notebook values entry at its own index is the page id used to
					 // find both the cached notebook and the page; items with no match are
					 // skipped.
					 NotePage src_book = store.cache.get(items[index].notebook.values[items[index].index]);
			         if (src_book != null) {
			        	 PageRecord rec = src_book.findPage(items[index].notebook.values[items[index].index]);
			             if (rec != null)
			            	 NoteStore.renderPageImages(imagePaths, bgColors, tempPath, context, src_book, rec);
			         }
				 }
			 } finally {
			      NoteLock.unlockUI();
    		  }
        	// At scale 1 this gives 1280 by 1811 pixels, keeping the 842:595 height to width
        	// ratio.
        	int page_height = (int)(AppSettings.scale * 1280F * 842F / 595F);	//Take note of the aspect ratio when choosing a width and height
        	int page_width = (int)(AppSettings.scale * 1280F);
        	flag =  NoteStore.buildPdf(Environment.getExternalStorageDirectory() + "/supernotepro_export/" + fileName, page_width, page_height, bgColors, imagePaths);
        } catch (Exception e1)
        {
        	flag = false;
        }
        return flag;
    }
    private final MoveTarget items[];
    private final Context context;
    private final String fileName;
    private final String tempPath;
    
    final PdfExportBrowserNameListener owner;
    
}
