/*
 * Orders FileEntry items alphabetically by name, ignoring case. The held FileDialog plays no part
 * in the comparison.
 */
package com.teltario.supernotepro.ui;

import java.util.Comparator;

final class FileNameComparator implements Comparator {
    final FileDialog dialog;

    FileNameComparator(FileDialog dialog) {
        this.dialog = dialog;
    }

    @Override
    public final int compare(Object f1, Object f2) {
        FileEntry file1 = (FileEntry) f1;
        FileEntry file2 = (FileEntry) f2;
        return file1.name.compareToIgnoreCase(file2.name);
    }
}
