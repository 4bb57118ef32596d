/*
 * Completes a page open from the grid. Its isActive starts NoteActivity, whose note
 * PageClickListener3 has already set, and closes the browsing activity. setActive does nothing.
 */
package com.teltario.supernotepro.browser;

import android.content.Intent;

import com.teltario.supernotepro.note.NoteActivity;
import com.teltario.supernotepro.ui.ActiveToggle;

final class LoadingCallback implements ActiveToggle {

    final PageClickListener3 clickListener;

    LoadingCallback(PageClickListener3 listener) {
        clickListener = listener;
    }

    @Override
    public final void setActive(boolean active) {
    }

    @Override
    public final boolean isActive() {
        // A failed start is ignored. The owner finishes regardless, and true is returned.
        Intent intent = new Intent(clickListener.adapter.owner, NoteActivity.class);
        intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_RESET_TASK_IF_NEEDED
                | Intent.FLAG_ACTIVITY_CLEAR_WHEN_TASK_RESET);
        try {
            clickListener.adapter.owner.startActivity(intent);
        } catch (Exception ignored) {
        }

        clickListener.adapter.owner.finish();
        return true;
    }

}
