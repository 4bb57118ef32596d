/*
 * Click handler for a date-tag row. It looks the item up again by position and records its page
 * and notebook ids in the app settings. It then shows a loading dialog whose task,
 * OpenNoteCallback3, opens the note.
 */
package com.teltario.supernotepro.browser;

import android.view.View;

import com.teltario.supernotepro.R;
import com.teltario.supernotepro.common.AppSettings;
import com.teltario.supernotepro.ui.ProgressTaskDialog;

final class PageClickListener2 implements View.OnClickListener {
  final DateTagPageAdapter adapter;
  private final int position;

  PageClickListener2(DateTagPageAdapter adapter, int pos) {
    this.adapter = adapter;
    this.position = pos;
  }

  @Override
  public final void onClick(View view) {
    PageInfo pg = null;

    try {
      // Reads through the activity's current adapter; if the position is no longer valid the
      // lookup throws and the click is ignored.
      pg = (PageInfo)adapter.pages.adapter.getItem(position);
    }
    catch (Exception e) {
      return;
    }
    AppSettings.lastSyncTime = pg.pageId;

    AppSettings.setCurrentNoteId(adapter.pages, pg.noteId);
    ProgressTaskDialog dialog = new ProgressTaskDialog(adapter.pages, R.string.prompt_loading, -1, 
      new OpenNoteCallback3(this, pg));
    dialog.show();
  }
}
