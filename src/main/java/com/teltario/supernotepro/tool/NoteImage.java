package com.teltario.supernotepro.tool;

import java.io.File;

/**
 * The image record to import into the note book.
 */
final class NoteImage {
    public File file;
    /**
     * Zero until renderThumbnail scales it. writeImageIndex turns any remaining 0 into 480.
     */
    public int width;
    public int height;
    
    public NoteImage(File f) {
        file = f;
    }
}
