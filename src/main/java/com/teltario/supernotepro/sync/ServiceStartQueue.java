package com.teltario.supernotepro.sync;

import android.app.Service;
import android.util.Log;

import java.util.Iterator;
import java.util.LinkedList;

/**
 * This class allow an Android Service to custom how commands processing.
 */
public final class ServiceStartQueue {
	private final Service service;
	private LinkedList pendingStarts;

	public ServiceStartQueue(Service service) {
		this.pendingStarts = new LinkedList();
		this.service = service;
	}

	/**
	 * Adds a start command ID.It should be called when a command processing ready.
	 * @param startId
	 */
	public final void addStart(int startId) {		
		synchronized (this.pendingStarts) {
			this.pendingStarts.addLast(new PendingStart(this, startId));
			
			return;
		}
	}

	/**
	 * Set a command is ready for stopping and stop service if no more command pending.
	 * @param finishedStartId The ID of command to be finished.
	 */
	public final void finishStart(int finishedStartId) {
		boolean started = false;
		
		synchronized (this.pendingStarts) {
			
			// Only finished starts at the head of the queue are stopped, so stopSelf is called in
			// the order the starts were added. A start that finishes while older ones are pending
			// is only marked.
			while (!this.pendingStarts.isEmpty()) {
				PendingStart pending = (PendingStart) this.pendingStarts.getFirst();
				// A head entry is removed either because it is the start finishing now or because
				// it was marked earlier.
				if ((pending.startId == finishedStartId) || (pending.finished)) {
					
					Log.d("SuperNote", "stop service: " + pending.startId);
					
					this.pendingStarts.removeFirst();
					this.service.stopSelf(pending.startId);
					
					started = true;
				} else {
					
					break;
				}
			}			
			if (started) {
				return;
			}
			
			// An ID that is not in the queue is ignored without error.
			Iterator it = this.pendingStarts.iterator();
			PendingStart pending = null;
			
			while (it.hasNext()) {
				
				pending = (PendingStart) it.next();
				if (pending.startId == finishedStartId) {
					
					pending.finished = true;
					return;
				}				
			}
		}
		
		return;
	}
}
