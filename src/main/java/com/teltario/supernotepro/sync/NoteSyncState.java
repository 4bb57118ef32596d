/*
 * Snapshot of one note's sync state, plus three id lists of its pages: all pages, bookmarked ones
 * and invalid ones. It can start empty, be read from a NotePage, or be copied from another
 * instance, and setters let a sync pass update scalar fields in place. The copy paths give each
 * instance its own lists, while the list getters hand out the live lists.
 */
package com.teltario.supernotepro.sync;

import com.teltario.supernotepro.common.NotePage;
import com.teltario.supernotepro.common.PageRecord;

import java.util.LinkedList;
import java.util.List;

public final class NoteSyncState {
	private long noteId;
	private String syncKey;
	private boolean locked;
	private int style;
	private int folderId;
	private int revision;
	private List itemIds;
	private List dirtyItemIds;
	private List deletedItemIds;
	private long timestamp;
	private boolean dirty;
	private long createdTime;

	/**
	 * noteId, revision and timestamp start at -1, style at 35 and createdTime at 0; the three
	 * lists start empty rather than null.
	 */
	public NoteSyncState() {
		this.noteId = -1L;
		this.syncKey = "";
		this.locked = false;
		this.revision = -1;
		this.style = 35;
		this.folderId = 0;
		this.itemIds = new LinkedList();
		this.dirtyItemIds = new LinkedList();
		this.deletedItemIds = new LinkedList();
		this.timestamp = -1L;
		this.dirty = false;
	}

	/**
	 * Fields are taken under other names: text becomes syncKey, color becomes revision, kind
	 * becomes style, mode becomes folderId, syncedAt becomes timestamp and modifiedTime becomes
	 * createdTime.
	 */
	public NoteSyncState(NotePage notePage, boolean dirty) {
		this.noteId = notePage.noteId;
		this.syncKey = notePage.text;
		this.locked = notePage.locked;
		this.revision = notePage.color;
		this.style = notePage.kind;
		this.folderId = notePage.mode;
		this.timestamp = notePage.syncedAt;
		this.dirty = dirty;
		this.createdTime = notePage.modifiedTime;
		this.dirtyItemIds = new LinkedList();
		this.itemIds = new LinkedList();
		this.deletedItemIds = new LinkedList();

		// Walks the page list from head through next; every page lands in itemIds, and a page both
		// bookmarked and invalid lands in all three lists. For pages 1 (bookmarked), 2 (invalid)
		// and 3, itemIds is [1, 2, 3], dirtyItemIds [1] and deletedItemIds [2].
		PageRecord page = notePage.pageList.head;
		while (page != null) {
			this.itemIds.add(Long.valueOf(page.pageId));
			if (page.bookmarked)
				this.dirtyItemIds.add(Long.valueOf(page.pageId));
			if (page.invalid)
				this.deletedItemIds.add(Long.valueOf(page.pageId));
			page = page.next;
		}
	}

	/**
	 * The lists are copied into new LinkedLists, so adding or removing ids on one instance leaves
	 * the other unchanged.
	 */
	public NoteSyncState(NoteSyncState other) {
		this.noteId = other.noteId;
		this.syncKey = other.syncKey;
		this.locked = other.locked;
		this.style = other.style;
		this.folderId = other.folderId;
		this.revision = other.revision;
		this.itemIds = new LinkedList(other.itemIds);
		this.dirtyItemIds = new LinkedList(other.dirtyItemIds);
		this.deletedItemIds = new LinkedList(other.deletedItemIds);
		this.timestamp = other.timestamp;
		this.dirty = other.dirty;
		this.createdTime = other.createdTime;
	}

	public final long getNoteId() {
		return this.noteId;
	}

	public final void setRevision(int revision) {
		this.revision = revision;
	}

	/**
	 * Replaces this instance's lists with new copies, so lists fetched earlier from the getters
	 * stop tracking this object.
	 */
	public final void copyFrom(NoteSyncState other) {
		this.noteId = other.noteId;
		this.syncKey = other.syncKey;
		this.locked = other.locked;
		this.style = other.style;
		this.folderId = other.folderId;
		this.revision = other.revision;
		this.itemIds = new LinkedList(other.itemIds);
		this.dirtyItemIds = new LinkedList(other.dirtyItemIds);
		this.deletedItemIds = new LinkedList(other.deletedItemIds);
		this.timestamp = other.timestamp;
		this.dirty = other.dirty;
		this.createdTime = other.createdTime;
	}

	public final void setSyncKey(String syncKey) {
		this.syncKey = syncKey;
	}

	public final void setDirty(boolean dirty) {
		this.dirty = dirty;
	}

	/**
	 * Any difference counts, including against the -1 set by the empty constructor.
	 */
	public final boolean isTimestampChanged(long timestamp) {
		return timestamp != this.timestamp;
	}

	public final List getDirtyItemIds() {
		return this.dirtyItemIds;
	}

	public final void setStyle(int style) {
		this.style = style;
	}

	public final void setNoteId(long noteId) {
		this.noteId = noteId;
	}

	public final void setLocked(boolean locked) {
		this.locked = locked;
	}

	public final List getDeletedItemIds() {
		return this.deletedItemIds;
	}

	public final void setFolderId(int folderId) {
		this.folderId = folderId;
	}

	public final void setTimestamp(long timestamp) {
		this.timestamp = timestamp;
	}

	public final int getRevision() {
		return this.revision;
	}

	/**
	 * The long field is boxed on return; a state from the empty constructor yields 0.
	 */
	public final Long getCreatedTime() {
		return this.createdTime;
	}

	public final int getStyle() {
		return this.style;
	}

	public final int getFolderId() {
		return this.folderId;
	}

	public final long getTimestamp() {
		return this.timestamp;
	}

	public final List getItemIds() {
		return this.itemIds;
	}

	public final String getSyncKey() {
		return this.syncKey;
	}

	public final boolean isDirty() {
		return this.dirty;
	}

	public final boolean isLocked() {
		return this.locked;
	}
}
