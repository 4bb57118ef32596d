/*
 * Callback for the open-note progress dialog. isActive starts NoteActivity with flags that clear
 * activities above it and reset the task, then finishes the JumpPages activity. setActive does
 * nothing.
 */
package com.teltario.supernotepro.browser;

import android.content.Intent;

import com.teltario.supernotepro.note.NoteActivity;
import com.teltario.supernotepro.ui.ActiveToggle;

final class OpenNoteCallback implements ActiveToggle {

    final ItemClickListener host;

    OpenNoteCallback(final ItemClickListener t) {
        host = t;
    }

    @Override
    public final void setActive(final boolean isActive) {
    }

    @Override
    public final boolean isActive() {
        final Intent i = new Intent(host.adapter.pages, NoteActivity.class);
        i.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_RESET_TASK_IF_NEEDED
                | Intent.FLAG_ACTIVITY_CLEAR_WHEN_TASK_RESET);
        // A failed start is swallowed, and the browser activity is still finished.
        try {
            host.adapter.pages.startActivity(i);
        } catch (Exception e) {
        }
        host.adapter.pages.finish();
        return true;
    }

}
