/*
 * Records one audio attachment: its file, its placeholder character offset in the imported text,
 * and an icon-type index.
 */
package com.teltario.supernotepro.tool;

import java.io.File;

/**
 * The attachment item.
 */
final class AttachmentItem {
    public int position;
    public File file;
    public byte iconType = 12;
    
    public AttachmentItem(int pos, File audio) {
        position = pos;
        file = audio;
    }
}
