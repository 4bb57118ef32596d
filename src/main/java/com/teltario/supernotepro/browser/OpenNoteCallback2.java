/*
 * Serves as the toggle that PageClickListener gives to its loading dialog. isActive opens
 * NoteActivity with a fixed set of intent flags, closes the browser activity and reports true;
 * setActive does nothing.
 */
package com.teltario.supernotepro.browser;

import android.content.Intent;

import com.teltario.supernotepro.note.NoteActivity;
import com.teltario.supernotepro.ui.ActiveToggle;

final class OpenNoteCallback2 implements ActiveToggle {
    final PageClickListener owner;

    OpenNoteCallback2(PageClickListener listener) {
        this.owner = listener;
    }

    @Override
    public boolean isActive() {
        Intent intent = new Intent(owner.adapter.pages, NoteActivity.class);
        intent.addFlags(69730304);
        try {
            // A failure to start the activity is swallowed, and the browser activity is finished
            // either way.
            owner.adapter.pages.startActivity(intent);
        } catch (Exception ex) { }
        owner.adapter.pages.finish();
        return true;
    }

    @Override
    public void setActive(boolean active) {
    }
}
