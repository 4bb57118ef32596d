/*
 * A plain holder that pairs a note id and a page id with fixed flags; state, dirty and linkedIds
 * start at 0, false and null.
 */
package com.teltario.supernotepro.browser;

public final class PageInfo {
    public int state;
    public final long noteId;
    public final long pageId;
    public boolean dirty;
    public long[] linkedIds;
    public final int flags;

    public PageInfo(long nid, long pid, int cmd) {
        this.noteId = nid;
        this.pageId = pid;
        this.flags = cmd;
    }
}
