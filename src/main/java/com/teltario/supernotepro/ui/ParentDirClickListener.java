/*
 * Moves the file dialog up one directory by loading the parent of its current path. When File
 * reports no parent, as at a root, the click does nothing.
 */
package com.teltario.supernotepro.ui;

import android.view.View;

import java.io.File;

final class ParentDirClickListener implements View.OnClickListener {
    final FileDialog dialog;

    ParentDirClickListener(FileDialog dialog) {
        this.dialog = dialog;
    }

    @Override
    public final void onClick(View v) {
        File currentDir = new File(this.dialog.currentPath);
        File parentDir = currentDir.getParentFile();
        if (parentDir != null) {
            this.dialog.loadDirectory(parentDir.getAbsolutePath());
        }
    }
}
