/*
 * Builds one list row per FileEntry for the FileDialog. Each row shows an icon and a name, bold
 * when the icon is the folder drawable. It also shows a size and a last-modified date read from
 * disk, with the date formatted by the dialog.
 */
package com.teltario.supernotepro.ui;

import android.content.Context;
import android.graphics.Typeface;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.teltario.supernotepro.R;
import com.teltario.supernotepro.util.SuperNoteUtils;

import java.io.File;
import java.util.Date;

final class FileRowAdapter extends ArrayAdapter {
    final FileDialog dialog;
    private LayoutInflater inflater;

    public FileRowAdapter(FileDialog dialog, Context context, FileEntry[] files) {
        super(context, R.layout.file_dialog_row, files);
        this.dialog = dialog;
        // The inflater comes once from the dialog's system service and is reused for every row.
        inflater = (LayoutInflater) dialog.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
    }

    @Override
    public final View getView(int position, View convertView, ViewGroup parent) {

        View view = convertView;

        // A recycled convertView is reused as is; only a null view triggers inflation.
        if (view == null) {
            view = inflater.inflate(R.layout.file_dialog_row, null);
        }

        FileEntry file = (FileEntry) getItem(position);

        ((ImageView) view.findViewById(R.id.fdrowimage)).setImageResource(file.iconResId);
        ((TextView) view.findViewById(R.id.fdrowtext)).setTypeface(file.iconResId == R.drawable.asus_ep_filemanage_folder ? Typeface.DEFAULT_BOLD : null);
        ((TextView) view.findViewById(R.id.fdrowtext)).setText(file.name);
        // Size and date are read from the file system on every bind, not from FileEntry. For a
        // path that does not exist, File.length and lastModified return 0.
        File fileObj = new File(file.path);
        long size = fileObj.length();
        ((TextView) view.findViewById(R.id.fdrowsize)).setText(SuperNoteUtils.formatSize(size));
        Date date = new Date(fileObj.lastModified());
        ((TextView) view.findViewById(R.id.fdrowdate)).setText(this.dialog.formatDate(date));

        return view;
    }

}
