package com.teltario.supernotepro.ui;

/**
 * One row of FileDialog: the icon picked by type, the shown name and the full path.
 */
final class FileEntry {
    final int iconResId;
    final String name;
    final String path;

    FileEntry(int iconResId, String name, String path) {
        this.iconResId = iconResId;
        this.name = name;
        this.path = path;
    }
}
