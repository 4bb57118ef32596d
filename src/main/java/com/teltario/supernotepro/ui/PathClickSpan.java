/*
 * Clickable text span bound to one directory path. Clicking it makes the file dialog load that
 * path.
 */
package com.teltario.supernotepro.ui;

import android.text.style.ClickableSpan;
import android.view.View;

final class PathClickSpan extends ClickableSpan {
    final FileDialog dialog;
    private String path;

    public PathClickSpan(FileDialog dialog, String path) {
        super();
        this.dialog = dialog;
        this.path = path;
    }

    @Override
    public final void onClick(View widget) {
        this.dialog.loadDirectory(this.path);
    }
}
