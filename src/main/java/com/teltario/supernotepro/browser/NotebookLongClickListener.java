/*
 * On a long press outside edit mode, makes the pressed notebook both the current notebook and
 * Pages.pageId. It copies the notebook's color, folder and mode flag into Pages and redraws the
 * list and the grid. It then opens the context menu on the notebook list, whose actions (rename,
 * delete, copy) look up Pages.pageId.
 */
package com.teltario.supernotepro.browser;

import android.view.View;

import com.teltario.supernotepro.common.AppSettings;
import com.teltario.supernotepro.common.NoteLock;
import com.teltario.supernotepro.common.NotePage;
import com.teltario.supernotepro.common.NoteStore;

//notebook long click listener for context menu
final class NotebookLongClickListener implements View.OnLongClickListener {
    final NotebookListAdapter adapter;
    private final int position;

    NotebookLongClickListener(NotebookListAdapter outer, int position) {
        this.adapter = outer;
        this.position = position;
    }

    @Override
	public boolean onLongClick(View view) {
        // In edit mode the press is consumed and nothing changes.
        if(this.adapter.pages.editMode > 0) {
            return true; // skip in selection mode
        } else {
            // set up current selected notebook first
            NoteLock.lockUI();
            NotePage note;
            try {
                long noteId = ((Long) this.adapter.pages.listAdapter.getItem(this.position)).longValue();
                note = NoteStore.getInstance().findNote(noteId);
                // DeletePageAction, RenamePageCallback and CreatePageTask all look up pageId, so
                // the menu opened below acts on this notebook.
                this.adapter.pages.pageId = note.noteId;
                AppSettings.setCurrentNoteId(this.adapter.pages, this.adapter.pages.pageId);
                if (note != null) {
                    this.adapter.pages.selectedLevel = note.color;
                    this.adapter.pages.selectedPath = note.folder;
                    this.adapter.pages.selectedFlag = note.mode != 4;
                }
            } catch (Exception e) {
                return true;
            } finally {
                NoteLock.unlockUI();
            }
            // The redraws run after the lock is released, as in NotebookClickListener.
            this.adapter.pages.noteListView.invalidateViews();
            this.adapter.pages.refreshGrid();
            // show context menu on long clicked item
            this.adapter.pages.openContextMenu(this.adapter.pages.noteListView);
        }
        // Returns true on every path, so the long press never falls through to a plain click.
        return true;
    }
}
