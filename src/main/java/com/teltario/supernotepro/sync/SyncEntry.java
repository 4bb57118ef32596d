package com.teltario.supernotepro.sync;

/**
 * Key, time and kind are fixed at construction. The dirty and syncing flags are volatile, so
 * changes are visible across threads.
 */
public final class SyncEntry {
	public final String key;
	public final long modifiedTime;
	public int state;
	public int progressTotal;
	public int progressDone;
	
	public volatile boolean dirty;
	public volatile boolean syncing;
	
	public boolean deleted;
	public boolean conflict;
	// Set when the account or its notebook lists were reloaded, so open screens must refresh.
	public boolean reloadNeeded;
	public final int kind;
	
	public SyncEntry(int kind,String key, long modifiedTime)
	{
		this.key=key;
		this.kind = kind;
		this.modifiedTime = modifiedTime;
	}
}
