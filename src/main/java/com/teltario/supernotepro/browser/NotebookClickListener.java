/*
 * Selects a tapped notebook outside edit mode. It reads the notebook id at its list position and
 * stores it as the current notebook. It copies the notebook's color, folder and mode flag into
 * Pages, then redraws the notebook list and the page grid so both reflect the new selection.
 */
package com.teltario.supernotepro.browser;

import android.view.View;

import com.teltario.supernotepro.common.AppSettings;
import com.teltario.supernotepro.common.NoteLock;
import com.teltario.supernotepro.common.NotePage;
import com.teltario.supernotepro.common.NoteStore;

//notebook click listener for notebook highlight
final class NotebookClickListener implements View.OnClickListener {
    final NotebookListAdapter adapter;
	/**
	 * The index into Pages.listAdapter, fixed when NotebookListAdapter.getView created this
	 * listener.
	 */
	private final int position;

    NotebookClickListener(NotebookListAdapter outer, int position) {
    	this.adapter = outer;
        this.position = position;
    }

    @Override
	public void onClick(View v) {
        // In edit mode (editMode above zero) taps are ignored.
        if (this.adapter.pages.editMode <= 0) {
            NoteLock.lockUI();
            NotePage note;
            try {
                // Any exception while reading the id or looking it up falls into the catch, which
                // ends the tap with no redraw.
                long noteId = ((Long) this.adapter.pages.listAdapter.getItem(this.position)).longValue();
                NoteStore store = NoteStore.getInstance();
                note = store.findNote(noteId);
                if (note == null) {
                	// The finally block still releases the lock on this return.
                	return; // notebook not found
                }

                // update settings as current selected notebook
                AppSettings.setCurrentNoteId(this.adapter.pages, note.noteId);
                if (note != null) {
                    // PageListAdapter.getView reads these three fields to pick page icons and
                    // thumbnail paths.
                    this.adapter.pages.selectedLevel = note.color;
                    this.adapter.pages.selectedPath = note.folder;
                    // selectedFlag is true for every mode except 4.
                    this.adapter.pages.selectedFlag = note.mode != 4;
                }
            } catch (Exception e) {
                return;
            } finally {
                NoteLock.unlockUI();
            }
            // refresh both notebook panel and page grid
            this.adapter.pages.noteListView.invalidateViews();
            this.adapter.pages.refreshGrid();
        }
    }
}
