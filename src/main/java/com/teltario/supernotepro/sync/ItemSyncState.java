package com.teltario.supernotepro.sync;

import com.teltario.supernotepro.common.PageRecord;

public final class ItemSyncState {
  private long itemId;
  private long noteId;
  private long createdTime;
  private boolean checked;
  private boolean hidden;
  private boolean dirty;
  private long syncTime;
  private long modifiedTime;
  private int color;
  private String labelIds;
  private int flag;

  public ItemSyncState() {
    this.itemId = -1L;
    this.noteId = -1L;
    this.createdTime = -1L;
    this.checked = false;
    this.hidden = false;
    this.dirty = false;
    this.syncTime = -1L;
    this.modifiedTime = -1L;
    // 35 matches the default style in NoteSyncState.
    this.color = 35;
    this.labelIds = null;
  }

  /**
   * Page fields map as follows: accessTime to noteId, purgeTime to createdTime, backupTime to
   * modifiedTime and type to color.
   */
  public ItemSyncState(PageRecord page, boolean dirty, long syncTime) {
    this.itemId = page.pageId;
    this.noteId = page.accessTime;
    this.createdTime = page.purgeTime;
    this.checked = page.bookmarked;
    this.hidden = page.invalid;
    this.dirty = dirty;
    this.syncTime = syncTime;
    this.modifiedTime = page.backupTime;
    this.color = page.type;
    this.labelIds = joinIds(page.linkedIds);
    // The flag is 1 when the page is enabled, otherwise 0. The default constructor also leaves it
    // at 0.
    this.flag = page.enabled ? 1 : 0;
  }

  /**
   * IDs are joined with commas and no spaces, so {3, 7, 9} gives "3,7,9". A null or empty array
   * gives null, not an empty string.
   */
  private static String joinIds(long[] ids) {
    if ((ids == null) || (ids.length == 0))
      return null;
    StringBuilder builder = new StringBuilder("" + ids[0]);
    for (int i = 1; i < ids.length; ++i)
      builder.append(',').append(ids[i]);
    return builder.toString();
  }

  public final long getNoteId() {
    return this.noteId;
  }

  public final void setSyncTime(long syncTime) {
    this.syncTime = syncTime;
  }

  public final long getSyncTime() {
    return this.syncTime;
  }

  public final void setModifiedTime(long modifiedTime) {
    this.modifiedTime = modifiedTime;
  }

  public final long getCreatedTime() {
    return this.createdTime;
  }

  public final long getModifiedTime() {
    return this.modifiedTime;
  }

  public final long getItemId() {
    return this.itemId;
  }

  public final int getColor() {
    return this.color;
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
