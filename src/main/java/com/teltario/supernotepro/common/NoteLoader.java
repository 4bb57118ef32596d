/*
 * Holds the state of one background span load: the target id, the text being built, dirty and
 * enabled flags, and the running loader thread. startLoad starts a daemon LoaderThread only when
 * enabled. awaitLoader blocks until that thread ends.
 */
package com.teltario.supernotepro.common;

import android.content.Context;
import android.text.SpannableStringBuilder;

public final class NoteLoader {
    public boolean dirty;
    public SpannableStringBuilder text;
    public long id;
    public boolean enabled = true;
    Thread loader;

    public final void awaitLoader() {
        // The loader thread clears the field itself, so work on a local copy
        Thread thread = this.loader;
        if (thread != null) {
            try {
                thread.join();
            } catch (InterruptedException e) {
            }
            this.loader = null;
        }
    }

    public final void startLoad(Context context) {
        if (this.enabled) {
            this.loader = new LoaderThread(this, context);
            // As a daemon thread, the load does not keep the process alive.
            this.loader.setDaemon(true);
            this.loader.start();
        }
    }
}
