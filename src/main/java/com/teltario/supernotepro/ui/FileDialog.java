/*
 * Lets the user browse the device file system from a start path and pick a file. Options arrive as
 * intent extras: EXTENSION (semicolon-separated filters), TITLE, MSG and START_PATH. loadDirectory
 * rebuilds a clickable breadcrumb, lists folders and matching files with type icons, sorts them
 * and installs a new adapter. Clicking a folder descends into it; clicking a file opens a
 * ConfirmDialog whose callback gets the choice through selectedFile. onCreate sets a canceled
 * result up front.
 */
package com.teltario.supernotepro.ui;

import android.app.ActionBar;
import android.app.AlertDialog;
import android.app.ListActivity;
import android.content.Context;
import android.content.res.Configuration;
import android.os.Bundle;
import android.text.SpannableStringBuilder;
import android.text.method.LinkMovementMethod;
import android.view.Display;
import android.view.MenuItem;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import com.teltario.supernotepro.R;
import com.teltario.supernotepro.common.AppSettings;
import com.teltario.supernotepro.util.SuperNoteUtils;

import java.io.File;
import java.text.SimpleDateFormat;
import java.util.Arrays;
import java.util.Date;
import java.util.HashMap;

public class FileDialog extends ListActivity {
    private FileRowAdapter adapter;
    private String extension;
    private String[] extensions;
    boolean landscape;
    private TextView pathView;
    private String messageText;
    /**
     * Maps a directory path to the list position clicked in it, so that moving back up can restore
     * the scroll position.
     */
    private HashMap scrollPositions = new HashMap();
    File selectedFile;
    private int titleResId;
    private String rootPath = "/";
    /**
     * Starts as the root and is replaced in onCreate by START_PATH when that extra is present.
     */
    String currentPath = this.rootPath;

    // Landscape shows date and time on one line, portrait on two.
    String formatDate(Date date) {
        return this.landscape ? new SimpleDateFormat("MM-dd-yyyy hh:mm a").format(date)
                : new SimpleDateFormat("MM-dd-yyyy\nhh:mm a").format(date);
    }

    /**
     * Rebuilds the whole layout and reloads currentPath, so it also serves after an orientation
     * change.
     */
    private void initViews() {
        setContentView(R.layout.file_dialog_main);
        this.pathView = (TextView) findViewById(R.id.path);
        this.pathView.setMovementMethod(LinkMovementMethod.getInstance());
        loadDirectory(this.currentPath);
        findViewById(R.id.file_return).setOnClickListener(new ParentDirClickListener(this));
    }

    /**
     * A path that cannot be listed shows an empty list. A shorter path than the current one
     * counts as moving up.
     */
    final void loadDirectory(String path) {
        boolean moveUp = false;
        // Only path length is compared, so any shorter path, such as a breadcrumb ancestor, counts
        // as going up.
        if (path.length() < this.currentPath.length()) {
            moveUp = true;
        }
        Integer selectedPosition = (Integer) this.scrollPositions.get(path);
        // Breadcrumb example for "/sdcard/Notes": the text becomes "/ sdcard / Notes /", with
        // "sdcard" linked to "/sdcard" and "Notes" linked to "/sdcard/Notes". Each span covers
        // just the name, not the space and slash around it. Empty parts from leading or doubled
        // slashes are skipped.
        String[] parts = path.split("/");
        String currentPathBuilder = "";
        SpannableStringBuilder ssb = new SpannableStringBuilder("/");
        for (String p : parts) {
            if (p.length() > 0) {
                currentPathBuilder = currentPathBuilder + "/" + p;
                String part = " " + p + " /";
                ssb.append(part);
                ssb.setSpan(new PathClickSpan(this, currentPathBuilder), (ssb.length() - 2) - p.length(), ssb.length() - 2, 33);
            }
        }
        this.pathView.setText(ssb);
        // currentPath is updated before listing, so the breadcrumb and later clicks refer to the
        // new folder even when it cannot be read.
        this.currentPath = path;
        File[] dirs = new File(path).listFiles();
        if (dirs == null) {
            dirs = new File[0];
        }
        // A counting pass sizes the array and a second pass fills it using the same filter.
        // Folders are never filtered by extension.
        int itemCount = 0;
        for (File file : dirs) {
            if (file.isDirectory()) {
                itemCount++;
            } else if (matchesExtension(file.getName())) {
                itemCount++;
            }
        }
        FileEntry[] fileEntries = new FileEntry[itemCount];
        int fileIndex = 0;
        for (File file2 : dirs) {
            String fileName = file2.getName();
            if (file2.isDirectory()) {
                fileEntries[fileIndex] = new FileEntry(R.drawable.asus_ep_filemanage_folder, fileName, file2.getPath());
                fileIndex++;
            } else if (matchesExtension(fileName)) {
                // Files get an icon from their MIME type: video, audio, image, zip/rar/gzip
                // archive, or a generic icon when the type is unknown or anything else.
                String mimeType = SuperNoteUtils.getFaProperty((Context) this, fileName);
                if (mimeType == null) {
                    fileEntries[fileIndex] = new FileEntry(R.drawable.asus_ep_icon_others, fileName, file2.getPath());
                    fileIndex++;
                } else if (mimeType.startsWith("video")) {
                    fileEntries[fileIndex] = new FileEntry(R.drawable.asus_ep_icon_video_cover, fileName, file2.getPath());
                    fileIndex++;
                } else if (mimeType.startsWith("audio")) {
                    fileEntries[fileIndex] = new FileEntry(R.drawable.asus_ep_icon_music_cover, fileName, file2.getPath());
                    fileIndex++;
                } else if (mimeType.startsWith("image")) {
                    fileEntries[fileIndex] = new FileEntry(R.drawable.asus_ep_icon_photo_cover, fileName, file2.getPath());
                    fileIndex++;
                } else if (mimeType.startsWith("application/zip") || mimeType.startsWith("application/x-rar") || mimeType.startsWith("application/x-gzip")) {
                    fileEntries[fileIndex] = new FileEntry(R.drawable.asus_ep_icon_zip_cover, fileName, file2.getPath());
                    fileIndex++;
                } else {
                    fileEntries[fileIndex] = new FileEntry(R.drawable.asus_ep_icon_others, fileName, file2.getPath());
                    fileIndex++;
                }
            }
        }
        Arrays.sort(fileEntries, new FileNameComparator(this));
        this.adapter = new FileRowAdapter(this, this, fileEntries);
        setListAdapter(this.adapter);
        // The scroll position is restored only when moving up to a folder that was visited before.
        if (selectedPosition != null && moveUp) {
            getListView().setSelection(selectedPosition.intValue());
        }
    }

    private boolean matchesExtension(String fileName) {
        if (this.extensions == null) {
            return true;
        }
        // Without an EXTENSION extra every file matches. Each filter drops its first character and
        // must be longer than two characters, so "*.pdf" matches names ending in ".pdf". Only the
        // file name is lowercased; filters are matched as written.
        String filterFormat = fileName.toLowerCase();
        for (int i = 0; i < this.extensions.length; i++) {
            if (this.extensions[i].length() > 2 && filterFormat.endsWith(this.extensions[i].substring(1))) {
                return true;
            }
        }
        return false;
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        boolean z;
        super.onConfigurationChanged(newConfig);
        // Orientation 2 is landscape. Views are rebuilt only when the orientation actually flips
        // and AppSettings.current is set.
        if (this.landscape != (newConfig.orientation == 2)) {
            z = !this.landscape;
            this.landscape = z;
            if (AppSettings.current != null) {
                getActionBar().setBackgroundDrawable(getResources().getDrawable(R.drawable.asus_ep_bar));
                initViews();
            }
        }
    }

    @Override
    public void onCreate(Bundle icicle) {
        boolean z;
        super.onCreate(icicle);
        // Result code 0 is RESULT_CANCELED, which is returned if the user leaves without
        // confirming a file.
        setResult(0, getIntent());
        Display d = getWindowManager().getDefaultDisplay();
        if (d.getWidth() > d.getHeight()) {
            z = true;
        } else {
            z = false;
        }
        this.landscape = z;
        this.extension = getIntent().getStringExtra("EXTENSION");
        if (this.extension != null) {
            // When filters are given, the title shows them in parentheses, e.g. the file_dialog
            // text followed by "(*.pdf;*.txt)".
            setTitle(new StringBuilder(String.valueOf(getString(R.string.file_dialog))).append("(").append(this.extension).append(")").toString());
            this.extensions = this.extension.split(";");
        }
        this.titleResId = getIntent().getIntExtra("TITLE", R.string.prompt);
        int msgResId = getIntent().getIntExtra("MSG", 0);
        if (msgResId == 0) {
            this.messageText = getString(R.string.prompt_select_file);
        } else {
            this.messageText = getString(msgResId);
        }
        String startPath = getIntent().getStringExtra("START_PATH");
        if (startPath != null) {
            this.currentPath = startPath;
        } else {
            this.currentPath = this.rootPath;
        }
        initViews();
        ActionBar actionbar = getActionBar();
        actionbar.setDisplayHomeAsUpEnabled(true);
        actionbar.setDisplayUseLogoEnabled(true);
    }

    @Override
    protected void onListItemClick(ListView l, View v, int position, long id) {
        FileEntry fe;
        // Any failure while fetching the row makes the click be ignored silently.
        try {
            fe = (FileEntry) this.adapter.getItem(position);
        } catch (Exception e) {
            return;
        }
        this.selectedFile = new File(fe.path);
        if (this.selectedFile.isDirectory()) {
            if (this.selectedFile.canRead()) {
                // The position is remembered for the folder being left, keyed by its path.
                this.scrollPositions.put(this.currentPath, Integer.valueOf(position));
                loadDirectory(fe.path);
                return;
            }
            new AlertDialog.Builder(this).setTitle(R.string.prompt).setMessage(new StringBuilder(String.valueOf("[")).append(this.selectedFile.getName()).append("] ").append(getText(R.string.cant_read_folder)).toString()).setPositiveButton("OK", new NoOpDialogListener(this)).show();
        } else if (this.selectedFile != null) {
            // Every "%s" in the message is replaced by the chosen file's path.
            String message = this.messageText.replace("%s", this.selectedFile.getPath());
            new ConfirmDialog(this, this.titleResId, message, new FileSelectedCallback(this)).show();
        }
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean result = true;
        switch (item.getItemId()) {
            case android.R.id.home:
                finish();
                break;
            default:
                result = super.onOptionsItemSelected(item);
                break;
        }
        return result;
    }
}
