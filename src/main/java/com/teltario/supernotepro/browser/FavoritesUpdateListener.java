/*
 * Clears the bookmark on the Favorites activity's current page, saves the change and redraws the
 * list, all under the UI lock. The notebook is found through the store's cache by the activity's
 * pageId. A missing notebook or page returns early; the lock is still released, but the menu
 * refresh is skipped. If the index save fails, the bookmark flag is set back to true.
 */
package com.teltario.supernotepro.browser;

import com.teltario.supernotepro.common.NoteLock;
import com.teltario.supernotepro.common.NotePage;
import com.teltario.supernotepro.common.NoteStore;
import com.teltario.supernotepro.common.PageRecord;
import com.teltario.supernotepro.ui.ActionCallback;

final class FavoritesUpdateListener implements ActionCallback {
  final Favorites activity;

  FavoritesUpdateListener(Favorites act) {
    activity = act;
  }

  @Override
  public final void onChanged() {
    NoteLock.lockUI();
    try {
      NoteStore store = NoteStore.getInstance();
      NotePage nb = store.cache.get(activity.pageId);
      if (nb == null)
        return;

      PageRecord pg = nb.findPage(activity.pageId);
      if (pg == null)
        return;

      pg.bookmarked = false;

      // Only notebooks with a folder get a new timestamp and a root save. Failures here are
      // ignored so that the index save still runs.
      if (nb.folder != null) {
        nb.modifiedTime = System.currentTimeMillis();
        try {
          store.saveRoot(nb.folder);
        }
        catch (Exception e) {
        }
      }
      try {
        nb.saveIndex();
      }
      catch (Exception e)
      {
        pg.bookmarked = true;
      }

      activity.showPages(store);
    }
    finally {
      NoteLock.unlockUI();
    }

    // Runs after unlocking, and only when both the notebook and the page were found.
    activity.invalidateOptionsMenu();
  }
}
