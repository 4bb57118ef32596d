package com.teltario.supernotepro.tool;

/**
 * To import the file items in order to build a new note.
 */
final class ImportNoteThread extends Thread {
    
    final ImportNote owner;

    ImportNoteThread(ImportNote importDialog) {
        owner = importDialog;
    }

    @Override
    public final void run() {
        // The whole import runs off the main thread.
        owner.importFiles();
    }
}
