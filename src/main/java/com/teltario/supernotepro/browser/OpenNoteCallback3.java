/*
 * Task run by the loading dialog that opens the note screen. isActive starts NoteActivity with the
 * clicked item's state as the SELECTION extra, then finishes the date-tag list activity; setActive
 * does nothing.
 */
package com.teltario.supernotepro.browser;

import android.content.Intent;

import com.teltario.supernotepro.note.NoteActivity;
import com.teltario.supernotepro.ui.ActiveToggle;

final class OpenNoteCallback3 implements ActiveToggle {
  final PageClickListener2 clickListener;
  private final PageInfo item;

  OpenNoteCallback3(PageClickListener2 pageListener, PageInfo pg) {
    clickListener = pageListener;
    item = pg;
  }

  @Override
  public final void setActive(boolean active)
  {
  }

  @Override
  public final boolean isActive() {
    Intent intent = new Intent(clickListener.adapter.pages, NoteActivity.class);
    intent.putExtra("SELECTION", item.state);
    intent.addFlags(69730304);

    clickListener.adapter.pages.startActivity(intent);
    clickListener.adapter.pages.finish();

    return true;
  }
}
