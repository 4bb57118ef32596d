/*
 * Dialog that lists notebooks as destinations for copying or moving pages. The constructor gathers
 * the eligible notebooks from the user and local roots under the UI lock, sorts them by title and
 * hands their ids to NotebookAdapter, whose first row offers a new notebook. Whichever of noteIds,
 * targets or pages is non-null records the screen the dialog was opened from. reloadSource uses
 * the same test to refresh that screen afterwards. movePage is the static step that moves one page
 * record between notebooks.
 */
package com.teltario.supernotepro.browser.dialog;

import android.app.Dialog;
import android.content.Context;
import android.text.TextUtils;
import android.widget.ListView;

import com.teltario.supernotepro.R;
import com.teltario.supernotepro.browser.AllPages;
import com.teltario.supernotepro.browser.Favorites;
import com.teltario.supernotepro.browser.JumpPages;
import com.teltario.supernotepro.browser.Pages;
import com.teltario.supernotepro.common.AppSettings;
import com.teltario.supernotepro.common.ItemList;
import com.teltario.supernotepro.common.NoteLock;
import com.teltario.supernotepro.common.NotePage;
import com.teltario.supernotepro.common.NoteStore;
import com.teltario.supernotepro.common.PageRecord;
import com.teltario.supernotepro.common.TimeRange;
import com.teltario.supernotepro.util.SuperNoteUtils;

import java.io.File;

public final class MoveToDialog extends Dialog {
  /**
   * move selects the move title over the copy title and is kept as skipCurrent.
   */
  public MoveToDialog(Context ctx, long[] ids, MoveTarget[] targets, TimeRange[] pages, boolean move) {
    super(ctx, android.R.style.Theme_Holo_Light_Dialog);
    setCancelable(true);

    this.context = ctx;
    this.noteIds = ids;
    this.targets = targets;
    this.pages = pages;
    this.skipCurrent = move;

    setContentView(R.layout.pages_moveto);

    if (move)
      setTitle(R.string.pg_move_to);
    else {
      setTitle(R.string.pg_copy_to);
    }

    ListView listView = (ListView)findViewById(R.id.mt_list);

    // Building the list walks the store's notebook chains, so it runs under the UI lock.
    NoteLock.lockUI();
    try {
      Long[] dirs = listNotebooks(NoteStore.getInstance());
      listView.setAdapter(new NotebookAdapter(this, ctx, dirs));
    }
    finally {
      NoteLock.unlockUI();
    }
    listView.setChoiceMode(ListView.CHOICE_MODE_SINGLE);

    setCanceledOnTouchOutside(true);

    findViewById(R.id.cancelBtn).setOnClickListener(new CancelClickListener(this));
  }

  /**
   * Counts the notebooks in one chain that listNotebooks will add, so that its array can be sized
   * first. A notebook counts when it is unlocked or sync is enabled; with noteIds set and
   * skipCurrent true, the current notebook is also left out. These filters must stay the same as
   * those in listNotebooks so the count matches the slots filled.
   */
  private int countPages(ItemList list)
  {
    int total = 0;
    NotePage walker;
    if (noteIds != null)
    {
      for (walker = list.head; walker != null; walker = walker.nextPage) {
        if ((!walker.locked) || (AppSettings.syncEnabled)) {
          if ((!skipCurrent) || (AppSettings.current.currentNoteId != walker.noteId))
            ++total;
        }
      }
    }
    else if (targets != null)
    {
      for (walker = list.head; walker != null; walker = walker.nextPage) {
        if ((!walker.locked) || (AppSettings.syncEnabled)) {
          ++total;
        }
      }
    }
    else
    {
      for (walker = list.head; walker != null; walker = walker.nextPage) {
        if ((!walker.locked) || (AppSettings.syncEnabled)) {
          ++total;
        }
      }
    }
    return total;
  }

  /**
   * Moves one page record from notebook fromNoteId to toNoteId and updates the store's
   * page-to-notebook cache. Returns silently if either notebook or the page is not found. index
   * goes to copyWithIndex for a copy, or becomes the record's number when the record itself moves.
   */
  static void movePage(NoteStore store, long fromNoteId, long pageId, int index, long toNoteId)
  {
    NotePage dest = store.findNote(toNoteId);
    if (dest == null)
      return;
    NotePage src = store.findNote(fromNoteId);
    if (src == null)
      return;
    PageRecord pg = src.findPage(pageId);
    if (pg == null)
      return;

    // The page is removed from the source list and cache first; it is put back into the cache
    // under the destination below.
    src.pageList.remove(pg);
    store.cache.remove(Long.valueOf(pg.pageId));
    src.moveAttachments(pg, dest);
    // A differing folder means the page is written out as a copy at the given index.
    if (!TextUtils.equals(src.folder, dest.folder)) {
      // stored in another folder: the page is copied and the original is recorded as removed
      PageRecord copy = pg.copyWithIndex(index);
      // Only a source that has a folder keeps the original, stamped with the current time, in its
      // attachments list.
      if (src.folder != null) {
        pg.accessTime = System.currentTimeMillis();
        src.attachments.append(pg);
      }
      dest.pageList.append(copy);
      // The copy gets its own directory under the destination notebook's directory.
      SuperNoteUtils.createUniqueDir(new File(dest.getDir()), copy, dest);
      store.cache.put(copy.pageId, dest);
    }
    else {
      // Same folder, where two nulls also count as equal for TextUtils.equals: the record itself
      // moves and only its number changes.
      dest.pageList.append(pg);
      store.cache.put(pg.pageId, dest);
      pg.number = index;
    }
  }

  /**
   * Gathers eligible notebooks from the user root and then the local root into results from slot 1
   * on. It sorts slots 1 onward by title, ignoring case, and returns their note ids in the same
   * slots, leaving slot 0 of the returned array null.
   */
  private Long[] listNotebooks(NoteStore store)
  {
    // slot 0 stays free for the "new notebook" entry
    NotePage[] results = new NotePage[countPages(store.userRoot) + countPages(store.localRoot) + 1];
    // count starts at 1 because slot 0 is kept free.
    int count = 1;

    ItemList list = null;
    list = store.userRoot;
    NotePage walker;
    if (this.noteIds != null)
    {
      walker = list.head;

      for (; walker != null; walker = walker.nextPage) {
        if ((!walker.locked) || (AppSettings.syncEnabled)) {
          if ((!this.skipCurrent) || (AppSettings.current.currentNoteId != walker.noteId))
          {
            results[(count++)] = walker;
          }
        }
      }
      for (walker = store.localRoot.head; walker != null; walker = walker.nextPage) {
        if ((!walker.locked) || (AppSettings.syncEnabled)) {
          if ((!this.skipCurrent) || (AppSettings.current.currentNoteId != walker.noteId))
          {
            results[(count++)] = walker;
          }
        }
      }
    }
    else if (this.targets != null)
    {
      walker = list.head;

      for (; walker != null; walker = walker.nextPage) {
        if ((!walker.locked) || (AppSettings.syncEnabled)) {
          results[(count++)] = walker;
        }
      }
      for (walker = store.localRoot.head; walker != null; walker = walker.nextPage) {
        if ((!walker.locked) || (AppSettings.syncEnabled)) {
          results[(count++)] = walker;
        }
      }
    }
    else
    {
      walker = list.head;

      for (; walker != null; walker = walker.nextPage) {
        if ((!walker.locked) || (AppSettings.syncEnabled)) {
          results[(count++)] = walker;
        }
      }
      for (walker = store.localRoot.head; walker != null; walker = walker.nextPage) {
        if ((!walker.locked) || (AppSettings.syncEnabled)) {
          results[(count++)] = walker;
        }
      }
    }

    // Each slot i is swapped with any later slot whose title compares lower; for example, the
    // titles b, A, c end up as A, b, c.
    for (int i = 1; i < results.length; ++i) {
      for (int j = i + 1; j < results.length; ++j) {
        int result = results[i].text.compareToIgnoreCase(results[j].text);
        if (result > 0) {
          NotePage tmp = results[i];
          results[i] = results[j];
          results[j] = tmp;
        }
      }
    }

    // Index 0 is left null; NotebookAdapter shows its new-notebook row at that position without
    // reading the item.
    Long[] labels = new Long[results.length];
    for (int i = 1; i < results.length; ++i) {
      labels[i] = Long.valueOf(results[i].noteId);
    }
    return labels;
  }

  /**
   * Reloads the list the dialog was opened from, under the UI lock. A non-null noteIds means it
   * was opened from Pages, and a non-null targets means AllPages; any other context type here
   * throws ClassCastException. Every context that is not Favorites is treated as JumpPages.
   */
  final void reloadSource() {
    NoteLock.lockUI();
    try {
      NoteStore noteStore = NoteStore.getInstance();
      if (this.noteIds != null) {
        ((Pages) this.context).loadPages();
      } else if (this.targets != null) {
        ((AllPages) this.context).loadPages(noteStore);
      } else if (this.context instanceof Favorites) {
        ((Favorites) this.context).showPages(noteStore);
      } else {
        ((JumpPages) this.context).loadPages(noteStore);
      }
    } finally {
      NoteLock.unlockUI();
    }
  }

  final Context context;
  /**
   * Set when the dialog is opened from Pages; only then does skipCurrent filter the list.
   */
  final long[] noteIds;
  /**
   * Page ranges used when neither noteIds nor targets is set; their count becomes the progress
   * total for a new notebook.
   */
  final TimeRange[] pages;
  /**
   * Set when the dialog is opened from AllPages.
   */
  final MoveTarget[] targets;
  /**
   * True for a move; the current notebook is then left out of the list when noteIds is set.
   */
  final boolean skipCurrent;
}
