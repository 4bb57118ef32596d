/*
 * Holds the metadata of one synced note page as it appears in the server's file listing.
 * SyncFileHelper fills one record per "<pageId>.file" entry from the XML child elements and later
 * writes the same fields back as upload metadata. Getters and setters do no validation, so the
 * allowed values come from the parsing code.
 */
package com.teltario.supernotepro.sync;

public final class PageRecord
{
  /**
   * Content hash from the FileSHA element; uploadPage sends an empty value as null.
   */
  private String fileSha;
  private long lastChangeTime;
  private boolean deleted;
  private long notebookId;
  private String notebookTitle;
  private boolean bookmark;
  /**
   * -1 means no default background was given; parsing also uses -1 when DefaultBackground is
   * missing or unreadable.
   */
  private int defaultBackground;
  private int background;
  /**
   * Filled from the NFS and FS elements, which default to 35 when absent during parsing; a freshly
   * constructed record leaves them at 0.
   */
  private int noteFontSize;
  private int fontSize;
  private int noteType;
  /**
   * Text from the TS element; when it is null, uploadPage leaves the TS element out of the
   * metadata.
   */
  private String timeStamp;
  /**
   * Server-side id from the id element, used as the download source and the save target.
   */
  private String remoteId;
  private long pageId;
  private boolean flagged;
  
  public PageRecord()
  {
    // -1 and empty strings mark values not yet filled; background, font sizes, note type and
    // timeStamp keep the Java defaults 0 and null.
    this.pageId = -1L;
    this.fileSha = "";
    this.lastChangeTime = -1L;
    this.deleted = false;
    this.notebookId = -1L;
    this.notebookTitle = "";
    this.bookmark = false;
    this.defaultBackground = -1;
    this.remoteId = "";
  }
  
  /**
   * Copies field by field; the String references are shared, which is harmless because Strings are
   * immutable.
   */
  public PageRecord(PageRecord pageRecord)
  {
    this.pageId = pageRecord.pageId;
    this.fileSha = pageRecord.fileSha;
    this.lastChangeTime = pageRecord.lastChangeTime;
    this.deleted = pageRecord.deleted;
    this.notebookId = pageRecord.notebookId;
    this.notebookTitle = pageRecord.notebookTitle;
    this.bookmark = pageRecord.bookmark;
    this.defaultBackground = pageRecord.defaultBackground;
    this.background = pageRecord.background;
    
    noteFontSize = pageRecord.noteFontSize;
    noteType = pageRecord.noteType;
    fontSize = pageRecord.fontSize;
    
    this.timeStamp = pageRecord.timeStamp;
    this.remoteId = pageRecord.remoteId;
  }
  
  public final long getLastChangeTime() { return lastChangeTime; }
  public final void setDefaultBackground(int defaultBackground) { this.defaultBackground = defaultBackground; }
  public final void setLastChangeTime(long lastChangeTime) { this.lastChangeTime = lastChangeTime; }
  public final void setTimeStamp(String timeStamp) { this.timeStamp = timeStamp; }
  public final void setBookmark(boolean bookmark) { this.bookmark = bookmark; }
  public final long getNotebookId() { return notebookId; }
  public final void setBackground(int background) { this.background = background; }
  public final void setNotebookId(long notebookId) { this.notebookId = notebookId; }
  public final void setNotebookTitle(String notebookTitle) { this.notebookTitle = notebookTitle; }
  public final void setDeleted(boolean deleted) { this.deleted = deleted; }
  public final int getDefaultBackground() { return defaultBackground; }
  public final void setFontSize(int fontSize) { this.fontSize = fontSize; }
  public final void setPageId(long pageId) { this.pageId = pageId; }
  public final void setFileSha(String fileSha) { this.fileSha = fileSha; }
  public final int getBackground() { return background; }
  public final void setRemoteId(String remoteId) { this.remoteId = remoteId; }
  public final void setNoteFontSize(int noteFontSize) { this.noteFontSize = noteFontSize; }
  public final int getNoteFontSize() { return noteFontSize; }
  public final void setNoteType(int noteType) { this.noteType = noteType; }
  public final int getNoteType() { return noteType; }
  public final int getFontSize() { return fontSize; }
  public final String getTimeStamp() { return timeStamp; }
  public final String getNotebookTitle() { return notebookTitle; }
  public final long getPageId() { return pageId; }
  public final String getFileSha() { return fileSha; }
  public final String getRemoteId() { return remoteId; }
  public final boolean isBookmark() { return bookmark; }
  public final boolean isFlagged() { return flagged; }
  public final boolean isDeleted() { return deleted; }
}
