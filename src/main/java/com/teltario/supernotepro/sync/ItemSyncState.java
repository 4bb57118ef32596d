/*
 * Snapshot of one page's sync fields, built either with -1 placeholders or from a PageRecord plus
 * a dirty flag and the owning notebook id. Values are read through getters; only the two notebook
 * ids can change after construction.
 */
package com.teltario.supernotepro.sync;

import com.teltario.supernotepro.common.PageRecord;

public final class ItemSyncState {
  private long itemId;
  private long changeTime;
  private long syncedChangeTime;
  private boolean checked;
  private boolean hidden;
  private boolean dirty;
  private long notebookId;
  private long syncedNotebookId;
  private int pageType;
  private String labelIds;
  private int flag;

  /**
   * Ids and times start at -1, pageType at 35 and flag at 0, the same 0 a disabled page yields.
   */
  public ItemSyncState() {
    this.itemId = -1L;
    this.changeTime = -1L;
    this.syncedChangeTime = -1L;
    this.checked = false;
    this.hidden = false;
    this.dirty = false;
    this.notebookId = -1L;
    this.syncedNotebookId = -1L;
    this.pageType = 35;
    this.labelIds = null;
  }

  /**
   * Page fields map as follows: accessTime to changeTime, purgeTime to syncedChangeTime,
   * backupTime to syncedNotebookId and type to pageType.
   */
  public ItemSyncState(PageRecord page, boolean dirty, long notebookId) {
    this.itemId = page.pageId;
    this.changeTime = page.accessTime;
    this.syncedChangeTime = page.purgeTime;
    this.checked = page.bookmarked;
    this.hidden = page.invalid;
    this.dirty = dirty;
    this.notebookId = notebookId;
    this.syncedNotebookId = page.backupTime;
    this.pageType = page.type;
    this.labelIds = joinIds(page.linkedIds);
    // The enabled flag is stored as an int: 1 when enabled, 0 otherwise.
    this.flag = page.enabled ? 1 : 0;
  }

  /**
   * Joins ids with commas and no spaces, e.g. {4, 7, 12} gives "4,7,12" and {4} gives "4"; null
   * and empty arrays both give null, never an empty string.
   */
  private static String joinIds(long[] ids) {
    if ((ids == null) || (ids.length == 0))
      return null;
    // Seeding the builder with the first id lets the loop put a comma only between ids, never at
    // the end.
    StringBuilder builder = new StringBuilder("" + ids[0]);
    for (int i = 1; i < ids.length; ++i)
      builder.append(',').append(ids[i]);
    return builder.toString();
  }

  public final long getChangeTime() {
    return this.changeTime;
  }

  public final void setNotebookId(long notebookId) {
    this.notebookId = notebookId;
  }

  public final long getNotebookId() {
    return this.notebookId;
  }

  public final void setSyncedNotebookId(long syncedNotebookId) {
    this.syncedNotebookId = syncedNotebookId;
  }

  public final long getSyncedChangeTime() {
    return this.syncedChangeTime;
  }

  public final long getSyncedNotebookId() {
    return this.syncedNotebookId;
  }

  public final long getItemId() {
    return this.itemId;
  }

  public final int getPageType() {
    return this.pageType;
  }

  public final String getLabelIds() {
    return this.labelIds;
  }

  public final boolean isChecked() {
    return this.checked;
  }

  public final int getFlag() {
    return this.flag;
  }

  public final boolean isDirty() {
    return this.dirty;
  }
}
