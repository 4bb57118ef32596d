/*
 * An adapter for the notebook list, whose items are notebook ids. Each row shows the notebook's
 * title and its page count, tagged local or cloud when sync credentials exist. The current
 * notebook is highlighted and the others are dimmed in edit mode. Each time a row is drawn it gets
 * new click and long-click listeners bound to its position, so recycled rows act on the right
 * notebook.
 */
package com.teltario.supernotepro.browser;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.TextView;

import com.teltario.supernotepro.R;
import com.teltario.supernotepro.common.AppSettings;
import com.teltario.supernotepro.common.NoteLock;
import com.teltario.supernotepro.common.NotePage;
import com.teltario.supernotepro.common.NoteStore;
import com.teltario.supernotepro.sync.SyncState;

final class NotebookListAdapter extends ArrayAdapter {

	/**
	 * The owning activity, used for strings, edit mode and as the context for the listeners.
	 */
	final Pages pages;

	public NotebookListAdapter(Pages pages, Context context, Long[] itemList) {
		super(context, R.layout.notebooks_item, itemList);
        this.pages = pages;
        inflater = (LayoutInflater) pages.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
	}

    private LayoutInflater inflater;

    @Override
	public View getView(int position, View convertView, ViewGroup parent) {
    	// Reuses the recycled row when one is given; otherwise it inflates notebooks_item.
    	View rootView = convertView;
        if (rootView == null) {
        	rootView = this.inflater.inflate(R.layout.notebooks_item, null);
        }
        long noteId = ((Long) getItem(position)).longValue();
        // The notebook lookup and the filling of the texts run under the UI lock; if the notebook
        // is not found, neither text is set.
        NoteLock.lockUI();
        try {
            NotePage note = NoteStore.getInstance().findNote(noteId);
            if (note != null) {
                ((TextView) rootView.findViewById(R.id.nb_title)).setText(note.getDisplayText(this.pages));
                // Replaces "%d" in the pages_ string with the page count; for example, 5 pages
                // puts 5 where %d was.
                String pageCountText = this.pages.getString(R.string.pages_).replace("%d", "" + note.pageList.size);
                // When either a user token or a server URL is set, the count is prefixed with the
                // local string in parentheses for a notebook with no folder, or the cloud string
                // for one with a folder.
                if (SyncState.userToken != null || SyncState.serverUrl != null) {
                	pageCountText = "(" + this.pages.getString(note.folder == null ? R.string.local : R.string.cloud) + ") " + pageCountText;
                }
                ((TextView) rootView.findViewById(R.id.nb_pages)).setText(pageCountText);
            }
        } finally {
            NoteLock.unlockUI();
        }
        // The current notebook is fully opaque with the focus background; other rows are dimmed to
        // 0.3 whenever editMode is not 0.
        if (AppSettings.current.currentNoteId == noteId) {
        	rootView.setAlpha(1.0f);
        	rootView.findViewById(R.id.nb_selector).setBackgroundResource(R.drawable.allnotebooks_view_focus);
        } else {
        	rootView.setAlpha((float)(this.pages.editMode == 0 ? 1.0 : 0.3));
        	rootView.findViewById(R.id.nb_selector).setBackgroundResource(R.drawable.space);
        }
        // New listeners on every draw, so each carries this row's current position.
        rootView.setOnClickListener(new NotebookClickListener(this, position));
        rootView.setLongClickable(true);
        rootView.setOnLongClickListener(new NotebookLongClickListener(this, position));
        return rootView;
	}
}
