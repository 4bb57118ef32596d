/*
 * Renders the current note into a JPEG in supernotepro_export on external storage, shows it in a
 * WebView with its size, and shares or announces it. The constructor measures the stroke bounds
 * and the text layout into contentRect. renderPreview then draws the NoteActivity content view
 * onto a bitmap scaled by zoom, writes the JPEG and loads it. The seek bar, the reset button and
 * the two check boxes change zoom, showGrid or textOnly and render again. Each image path is built
 * from getNoteId and the scratch page id, and the store cache is read under the UI lock.
 */
package com.teltario.supernotepro.preview;

import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.RectF;
import android.net.Uri;
import android.os.Environment;
import android.text.SpannableStringBuilder;
import android.text.StaticLayout;
import android.view.View;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.Toast;

import com.teltario.supernotepro.R;
import com.teltario.supernotepro.common.AppSettings;
import com.teltario.supernotepro.common.NoteLock;
import com.teltario.supernotepro.common.NotePage;
import com.teltario.supernotepro.common.NoteStore;
import com.teltario.supernotepro.stroke.PageList;
import com.teltario.supernotepro.note.NoteActivity;
import com.teltario.supernotepro.text.AttachmentSpan;
import com.teltario.supernotepro.util.SuperNoteUtils;

import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.util.ArrayList;
import java.util.HashSet;

public final class PreviewDialog extends Dialog
  implements View.OnClickListener, SeekBar.OnSeekBarChangeListener
{
	private final Context context;
	/**
	 * Area to export, in stroke coordinates multiplied by AppSettings.scale. When it is null, or
	 * less than one unit wide or high, nothing is drawn or written.
	 */
	private RectF contentRect;
	/**
	 * Output scale factor: 1 by default, halved when a bitmap can't be allocated, and set from the
	 * seek bar.
	 */
	private float zoom;
	private Bitmap previewBitmap;
	private android.webkit.WebView previewView;
	/**
	 * Passed negated to AppSettings.getUsableWidth, whose result multiplies every pixel size.
	 */
	private final boolean largeText;
	boolean textOnly;
	boolean showGrid = true;
	SeekBar scaleBar;
	/**
	 * 15 makes share add attachments and wrap the intent in a mail chooser.
	 */
	private final int exportType;

	public PreviewDialog(Context ctx, int type, boolean showGrid, boolean largeText)
	{
		super(ctx, R.style.NoTitleDialog);
		setCancelable(true);
		exportType = type;
		context = ctx;
		this.largeText = largeText;
		setContentView(R.layout.preview);
		infoText = ((TextView)findViewById(R.id.preview_info));
		scaleBar = ((SeekBar)findViewById(R.id.preview_scale));
		scaleBar.setOnSeekBarChangeListener(this);
		previewView = ((android.webkit.WebView)findViewById(R.id.preview));
		
		 // The view only loads the local JPEG, so scripts, plugins, the app cache and network
		 // loads are off, while file access stays on for the file URL.
		 WebSettings webSettings = previewView.getSettings();
		 
		 webSettings.setSavePassword(false);
		 webSettings.setSaveFormData(false);
		 webSettings.setJavaScriptEnabled(false);
		 webSettings.setSupportZoom(true);
		 webSettings.setDisplayZoomControls(false);
		 webSettings.setBuiltInZoomControls(true);
		 webSettings.setAppCacheEnabled(false);
		 webSettings.setPluginState(WebSettings.PluginState.OFF);
		 webSettings.setBlockNetworkLoads(true);
		 webSettings.setAllowFileAccess(true);
		 
		 previewView.setBackgroundColor(Color.GRAY);
		 // The hide-grid box shows the inverse of showGrid. Its listener is attached only after
		 // setChecked, so the initial state does not trigger an extra render.
		 this.showGrid = showGrid;
		 ((CheckBox)findViewById(R.id.preview_hide_grid)).setChecked(!this.showGrid);
		 ((CheckBox)findViewById(R.id.preview_text_only)).setOnCheckedChangeListener(new TextOnlyListener(this));
		 ((CheckBox)findViewById(R.id.preview_hide_grid)).setOnCheckedChangeListener(new HideGridListener(this));
		 ((Button)findViewById(R.id.preview_reset)).setOnClickListener(this);
		 ((Button)findViewById(R.id.okBtn)).setOnClickListener(this);
		 ((Button)findViewById(R.id.cancelBtn)).setOnClickListener(this);
		 
		 // The context must be a NoteActivity, or this cast throws; the stroke bounds come from
		 // its page list.
		 PageList pageList = ((NoteActivity)context).contentView.paintView.pageList;
		 
		 if (pageList != null)
		 {
		    this.contentRect = pageList.getBounds();
		    if (this.contentRect != null)
		    {
		    	// Bounds are multiplied by scale so they can be compared with the text layout
		    	// width below; renderPreview divides by scale again. Example: with scale 2, a
		    	// 100-wide box becomes 200.
		    	this.contentRect.left *= AppSettings.scale;
		    	this.contentRect.top *= AppSettings.scale;
		    	this.contentRect.right *= AppSettings.scale;
		    	this.contentRect.bottom *= AppSettings.scale;
		    }
		 }
		    
		 // With text present, the area starts at the origin and grows to hold the text. The width
		 // is the smaller of the measured text width plus one and the layout width; the height is
		 // at least the layout height. Example: text needing 300 px in a 480 px layout gives a
		 // width of 301, unless the strokes reach further right.
		 if (NoteStore.getInstance().scratch.text != null)
		 {
			// text width, limited to the width of the text layout
			int desiredWidth = (int)StaticLayout.getDesiredWidth(NoteStore.getInstance().scratch.text, ((NoteActivity)context).contentView.getPaint()) + 1;
			int width = ((NoteActivity)context).contentView.getLayout().getWidth();
			if (desiredWidth <= width)
				width = desiredWidth;
			if (this.contentRect == null)
				this.contentRect = new RectF(0.0F, 0.0F, width, 0.0F);
			else
			{
				this.contentRect.left = 0.0F;
				this.contentRect.top = 0.0F;
				if (this.contentRect.right < width)
					this.contentRect.right = width;
			}
			this.contentRect.bottom = Math.max(this.contentRect.bottom, ((NoteActivity)context).contentView.getLayout().getHeight());
		 }
		 
		 // Rendering starts at full zoom; renderPreview may lower it when memory runs out.
		 zoom = 1.0F;
		 this.renderPreview();
	}
		

  /**
   * Looks up the page in the store cache under the UI lock, which finally releases even if get
   * throws. It returns the page's noteId, or 0 when the page isn't cached.
   */
  private static long getNoteId(long pageId)
  {
	NoteLock.lockUI();

	try
	{
	  NotePage note = NoteStore.getInstance().cache.get(pageId);

	  if (note == null)
		return 0L;

	  return note.noteId;
	}
	finally
	{
	  NoteLock.unlockUI();
	}
  }

  /**
   * With sendImage true the exported JPEG is sent. Otherwise the note text is sent. Attachments
   * are added only when exportType is 15 and the text has AttachmentSpans.
   */
  public static void share(Context context, boolean sendImage, int exportType)
  {
    SpannableStringBuilder text;
    AttachmentSpan[] attachments = null;

    if ((exportType == 15) && ((text = NoteStore.getInstance().scratch.text) != null))
      attachments = text.getSpans(0, text.length(), AttachmentSpan.class);
   
    Intent intent;
    if (sendImage)
    {
      // With attachments, the intent is SEND_MULTIPLE carrying each distinct existing attachment
      // file plus the exported JPEG, typed as octet-stream.
      if ((attachments != null) && (attachments.length > 0))
      {
        HashSet<String> paths = new HashSet<>();
        intent = new Intent("android.intent.action.SEND_MULTIPLE");
        intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
        ArrayList<Uri> uris = new ArrayList<>();

        String noteDir = getNoteDir(NoteStore.getInstance().scratch.id);

        // When the page is not in the cache, the method ends without starting anything.
        if (noteDir == null)
          return;

        for (int i = 0; i < attachments.length; i++)
        {
          // Each attachment name must be non-empty, because charAt(0) is read.
          String path = attachments[i].fileName;

          // Relative attachment names are resolved to "<noteDir><pageId>/attach/<name>". The HashSet
          // drops duplicates, and only existing files are added.
          if (path.charAt(0) != '/')
            path = noteDir + NoteStore.getInstance().scratch.id + "/attach/" + path;

          if (paths.add(path))
          {
            File file = new File(path);
            if (file.exists())
              uris.add(Uri.fromFile(file));
          }
        }

        File imageFile = new File(Environment.getExternalStorageDirectory() + "/supernotepro_export/" + getNoteId(NoteStore.getInstance().scratch.id) + '_' + NoteStore.getInstance().scratch.id + ".jpg");
        uris.add(Uri.fromFile(imageFile));

        intent.putParcelableArrayListExtra("android.intent.extra.STREAM", uris);
        intent.setType("application/octet-stream");
      }
      else
      {
        // Without attachments, a single SEND carries the JPEG as its stream.
        intent = new Intent("android.intent.action.SEND");
        intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
        File imageFile = new File(Environment.getExternalStorageDirectory() + "/supernotepro_export/" + getNoteId(NoteStore.getInstance().scratch.id) + '_' + NoteStore.getInstance().scratch.id + ".jpg");
        intent.putExtra("android.intent.extra.STREAM", Uri.fromFile(imageFile));
        intent.setType("image/jpeg");
      }
    }
    else
    {
      // The text branch builds the same attachment list as the image branch above; in both text
      // cases the note text is then added as EXTRA_TEXT.
      if ((attachments != null) && (attachments.length > 0))
      {
        HashSet<String> paths = new HashSet<>();
        intent = new Intent("android.intent.action.SEND_MULTIPLE");
        intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
        ArrayList<Uri> uris = new ArrayList<>();

        String noteDir = getNoteDir(NoteStore.getInstance().scratch.id);

        if (noteDir == null)
        {
          return;
        }

        for (int i = 0; i < attachments.length; i++)
        {
          String path = attachments[i].fileName;

          if (path.charAt(0) != '/')
            path = noteDir + NoteStore.getInstance().scratch.id + "/attach/" + path;

          if (paths.add(path))
          {
            File file = new File(path);
            if (file.exists())
              uris.add(Uri.fromFile(file));
          }
        }

        File imageFile = new File(Environment.getExternalStorageDirectory() + "/supernotepro_export/" + getNoteId(NoteStore.getInstance().scratch.id) + '_' + NoteStore.getInstance().scratch.id + ".jpg");
        uris.add(Uri.fromFile(imageFile));

        intent.putParcelableArrayListExtra("android.intent.extra.STREAM", uris);
        intent.setType("application/octet-stream");
      }
      else
      {
        intent = new Intent("android.intent.action.SEND");
        intent.setType("text/plain");
      }
      // When the scratch text is null, a text/plain SEND goes out with no text.
      if (NoteStore.getInstance().scratch.text != null)
        intent.putExtra("android.intent.extra.TEXT", SuperNoteUtils.replaceObjectChars(NoteStore.getInstance().scratch.text.toString().trim()));
    }

    // Type 15 wraps the intent in a chooser titled with the mail-client string. Any start failure,
    // such as no matching app, shows an error toast instead.
    try
    {
      if (exportType == 15)
    	  context.startActivity(Intent.createChooser(intent, context.getString(R.string.choose_mail_client)));
      else
    	 context.startActivity(intent);
    }
    catch (Exception e)
    {
      Toast.makeText(context, R.string.prompt_err_use, Toast.LENGTH_LONG).show();
    }
  }

  /**
   * Same locked cache lookup as getNoteId; it returns the page's directory, or null when the page
   * isn't cached.
   */
  private static String getNoteDir(long pageId)
  {
	NoteLock.lockUI();

	try
	{
	  NotePage note = NoteStore.getInstance().cache.get(pageId);
	  if (note == null)
		return null;

	  return note.getDir();
	}
	finally
	{
	  NoteLock.unlockUI();
	}
  }

  /**
   * Runs in a fixed order: allocate the bitmap, sync the seek bar to zoom, draw, write the JPEG,
   * free the bitmap, then load the file and refresh the info text.
   */
  final void renderPreview()
  {
	BufferedOutputStream out = null;

	if ((contentRect != null) && !(contentRect.width() < 1.0F) && !(contentRect.height() < 1.0F))
	{
		
	  if (previewBitmap != null)
	  {
	    previewBitmap.recycle();
	    previewBitmap = null;
	  }

	  // halve the zoom until the bitmap fits in memory
	  while (true)
	  {
	    try
	    {
	      // The size is zoom × rect size ÷ scale × usable width, plus a 10 px border. Example:
	      // zoom 1, width 200, scale 2 and usable width 1.5 give 160 px.
	      previewBitmap = Bitmap.createBitmap(10 + (int)(zoom * contentRect.width() / AppSettings.scale * AppSettings.getUsableWidth(!largeText)), 10 + (int)(zoom * contentRect.height() / AppSettings.scale * AppSettings.getUsableWidth(!largeText)), Bitmap.Config.ARGB_8888);
	    }
	    catch (Throwable t)
	    {
	      zoom = (zoom / 2.0F);
	      continue;
	    }
	    break;
	  }

	}

    // Seek bar 50 is zoom 1. Above it, progress = 50 × zoom, so zoom 2 gives 100; below it,
    // progress = 100 − 50 ÷ zoom, so zoom 0.5 gives 0. onProgressChanged inverts this mapping.
    if (zoom >= 1.0F)
      scaleBar.setProgress((int)(100.0F / 2.0F * zoom));
    else
      scaleBar.setProgress((int)(100.0F - 100.0F / 2.0F / zoom));

	if ((contentRect != null) && !(contentRect.width() < 1.0F) && !(contentRect.height() < 1.0F) && (previewBitmap != null))
	{
		
	  Canvas canvas = new Canvas(previewBitmap);
	  // Shifts the drawing by a 5 px margin minus the rect's top-left corner converted to output
	  // pixels, so the content starts inside the border.
	  canvas.translate(5.0F - AppSettings.getUsableWidth(!largeText) * (zoom * contentRect.left / AppSettings.scale), 5.0F - AppSettings.getUsableWidth(!largeText) * (zoom * contentRect.top / AppSettings.scale));
	  canvas.scale(zoom / AppSettings.scale, zoom / AppSettings.scale);
	  // isSyncing is true only while this draw runs, and finally clears it even if onDraw throws.
	  AppSettings.isSyncing = true;
	  try
	  {
		// Text-only mode turns on AppSettings.iSsuspend just for this draw.
		if (textOnly)
	      AppSettings.iSsuspend = true;

	    // 2 draws the lines (showGrid set), 1 leaves them out; reset to 0 after drawing.
	    AppSettings.previewGridMode = (showGrid ? 2 : 1);

	    if (AppSettings.isLandscape)
	    	canvas.scale(AppSettings.getUsableWidth(!largeText), AppSettings.getUsableWidth(!largeText));

	    ((NoteActivity)context).contentView.onDraw(canvas);
	    AppSettings.iSsuspend = false;
	    AppSettings.previewGridMode = 0;
	  }
	  finally
	  {
	    AppSettings.isSyncing = false;
	  }
	}

	File exportDir = new File(Environment.getExternalStorageDirectory() + "/supernotepro_export");
	exportDir.mkdirs();

	// The name "<noteId>_<pageId>.jpg" is rebuilt in share, updateInfoText and
	// announceExport. All of them must match.
	File imageFile = new File(exportDir, getNoteId(NoteStore.getInstance().scratch.id) + "_" + NoteStore.getInstance().scratch.id + ".jpg");
	// The old file is deleted first, so a skipped draw leaves the WebView pointing at a missing
	// file rather than at an image from an earlier zoom.
	imageFile.delete();
	
	if ((contentRect != null) && !(contentRect.width() < 1.0F) && !(contentRect.height() < 1.0F) && (previewBitmap != null))
	{
	  try
	  {
	    out = new BufferedOutputStream(new FileOutputStream(imageFile));
	    // Written as a JPEG at quality 100. The bitmap is recycled right after, and finally closes
	    // the stream whatever happens.
	    previewBitmap.compress(Bitmap.CompressFormat.JPEG, 100, out);
	    previewBitmap.recycle();
	    previewBitmap = null;
	  }
	  catch (Exception ignored)
	  {
	  }
	  finally
	  {
	    if (out != null)
	    {
	      try
	      {
	        out.close();
	      }
	      catch (Exception ignored)
	      {
	      }
	    }
	  }
	}
	
	// Frees the bitmap when writing failed before the recycle above.
	if (previewBitmap != null)
	{
	  previewBitmap.recycle();
	  previewBitmap = null;
	}

	// This file URL depends on the file access enabled in the constructor.
	previewView.loadUrl("file:///" + Environment.getExternalStorageDirectory() + "/supernotepro_export/" + getNoteId(NoteStore.getInstance().scratch.id) + '_' + NoteStore.getInstance().scratch.id + ".jpg");
	updateInfoText();
  }

  /**
   * Shows the expected width and height, using the same formula as the bitmap allocation, plus the
   * size of the JPEG on disk. While dragging, the dimensions follow the new zoom, but the size
   * still describes the last written file.
   */
  private void updateInfoText()
  {
	long fileSize = 0L;
	File imageFile;
	
	String path = Environment.getExternalStorageDirectory() + "/supernotepro_export/" + getNoteId(NoteStore.getInstance().scratch.id) + '_' + NoteStore.getInstance().scratch.id + ".jpg";
	    
	if ((imageFile = new File(path)).exists())
	  fileSize = imageFile.length();
	
	String widthText = "-";
	String heightText = "-";

	if (contentRect != null)
	{
	  widthText = String.valueOf((int)(zoom * contentRect.width() / AppSettings.scale * AppSettings.getUsableWidth(!largeText) + 10.0F));
	  heightText = String.valueOf((int)(zoom * contentRect.height() / AppSettings.scale * AppSettings.getUsableWidth(!largeText) + 10.0F));
	}

	String sizeText;
	// Sizes under 4096 bytes are shown in bytes, larger ones in whole kilobytes; for example, 5000
	// bytes shows as 4KB.
	if (fileSize < 4096L)
	  sizeText = fileSize + "B";
	else
	  sizeText = fileSize / 1024L + "KB";
	
	infoText.setText(context.getString(R.string.preview_width) + widthText + ' ' + context.getString(R.string.preview_height) + heightText + ' ' + context.getString(R.string.preview_size) + sizeText);
  }

  /**
   * Asks the media scanner to index the JPEG, shows a toast with its path and closes the dialog.
   * It does not render, so the file must already have been written by renderPreview.
   */
  public final void announceExport()
  {
    String imageFile = Environment.getExternalStorageDirectory() + "/supernotepro_export/" + getNoteId(NoteStore.getInstance().scratch.id) + '_' + NoteStore.getInstance().scratch.id + ".jpg";
    
    Intent intent = new Intent("android.intent.action.MEDIA_SCANNER_SCAN_FILE", Uri.fromFile(new File(imageFile)));
    context.sendBroadcast(intent);Toast.makeText(context, context.getString(R.string.prompt_export_to_) + ' ' + imageFile, Toast.LENGTH_LONG).show();
    dismiss();
  }

  @Override
  public final void onClick(View v)
  {
    // OK shares the image, or the text when textOnly is set; reset returns to zoom 1 and renders
    // again; any other click, which is the cancel button, cancels the dialog.
    if (v.getId() == R.id.okBtn)
    {
      share(context, !textOnly, exportType);
      dismiss();
    }
    else if (v.getId() == R.id.preview_reset)
    {
      zoom = 1.0F;
      renderPreview();
    }
    else
    {
      cancel();
    }
  }

  @Override
  public final void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser)
  {
    // Only user moves change zoom. Progress of 50 and up gives progress ÷ 50 (100 gives 2); below
    // 50 it gives 50 ÷ (100 − progress) (0 gives 0.5). Only the info text is refreshed here; the
    // full render waits for the end of the drag.
    if (fromUser)
    {
      if (progress >= 100 / 2)
        zoom = (progress / 50.0F);
      else if (progress < 100 / 2)
        zoom = (50.0F / (100 - progress));
      updateInfoText();
    }
  }

  @Override
  public final void onStartTrackingTouch(SeekBar seekBar)
  {
  }

  @Override
  public final void onStopTrackingTouch(SeekBar seekBar)
  {
	  // Renders once when the drag ends, using the zoom set while dragging.
	  renderPreview();
	}


/**
 * Label for width, height and file size, written only by updateInfoText.
 */
private TextView infoText;
}
