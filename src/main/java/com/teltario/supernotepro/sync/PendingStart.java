/*
 * Holds one queued service start id and whether its work already finished.
 */
package com.teltario.supernotepro.sync;

final class PendingStart {
	public boolean finished;
	public int startId;
	final ServiceStartQueue owner;

	public PendingStart(ServiceStartQueue owner, int startId) {
		this.owner = owner;
		this.startId = startId;
	}
}
