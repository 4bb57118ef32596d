/*
 * Loads the spans of one cached NotePage in the background. It holds the UI lock while it looks up
 * the page by the loader's id and fills the loader. A page that is not cached is skipped.
 */
package com.teltario.supernotepro.common;

import android.content.Context;

final class LoaderThread extends Thread {
    final NoteLoader noteLoader;

    private final Context context;

    LoaderThread(NoteLoader noteLoader, Context context) {
        this.noteLoader = noteLoader;
        this.context = context;
    }

    @Override
    public final void run() {
        NoteLock.lockUI();
        try {
            NotePage notePage = NoteStore.getInstance().cache.get(this.noteLoader.id);
            if (notePage != null) {
                notePage.loadSpans(this.context, this.noteLoader);
            }
        } finally {
            NoteLock.unlockUI();
            // Clearing this field in finally marks the load as finished, even after an exception.
            this.noteLoader.loader = null;
        }
    }
}
