/*
 * One monitor guards a set of flags. busy marks the lock as held, uiLocked marks a UI owner,
 * syncPending marks an exclusive owner, holdCount counts nested or shared holds and uiPending
 * marks a priority UI request. Shared holders release with unlockSync, UI holders with unlockUI or
 * forceUnlockUI, and the exclusive holder with releaseWaiter. Every release that frees the lock
 * calls notifyAll to wake waiters.
 */
package com.teltario.supernotepro.common;

import android.util.Log;

/**
 * Coordinates access to the notes between the UI and sync.
 */
public final class NoteLock {
	private static final Object lock = new Object();
	private static int holdCount;
	private static boolean busy;
	private static boolean syncPending;
	private static boolean uiLocked;
	private static boolean uiPending;

	/**
	 * Joins or takes a shared lock; gives up when a priority UI lock is waiting.
	 */
	public static boolean tryLockShared() {
		synchronized (lock) {
			// Another shared holder, with neither the UI nor an exclusive owner, is joined by
			// counting. Otherwise the call waits, or returns false at once when a priority UI
			// request is pending.
			while (busy) {
				if (uiLocked || syncPending) {
					boolean wait = false;

					if (uiPending)
						return false;

					try {
						if (uiLocked || syncPending)
							wait = true;

						if (wait)
							lock.wait();
					} catch (InterruptedException interruptedexception) {
						// Restores the interrupt flag and gives up without holding the lock.
						Thread.currentThread().interrupt();
						return false;
					}
				}
				else {
					holdCount++;
					return true;
				}
			}
			syncPending = false;
			uiLocked = false;
			uiPending = false;
			busy = true;
			holdCount++;
			return true;
		}
	}

	public static void lockExclusive() {
		synchronized (lock) {
			// Waits until fully free and ignores interrupts; holdCount is left unchanged.
			while (busy)
				try {
					lock.wait();
				} catch (InterruptedException interruptedexception) {
				}
			uiLocked = false;
			uiPending = false;
			syncPending = true;
			busy = true;
		}
	}

	public static void releaseWaiter() {
		synchronized (lock) {
			// Has no effect unless the exclusive owner holds the lock.
			if (busy && syncPending) {
				syncPending = false;
				busy = false;
				lock.notifyAll();
			}
		}
	}

	public static void unlockSync() {
		synchronized (lock) {
			// Refuses, with only a log, when the UI or the exclusive owner holds the lock.
			if (!busy || uiLocked || syncPending) {
				Log.e("SuperNote", "unlockInSync error");
				return;
			}

			if (--holdCount <= 0) {
				holdCount = 0;
				busy = false;
				lock.notifyAll();
			}
		}
	}

	public static void lockUI() {
		synchronized (lock) {
			while (busy) {
				// the UI already holds the lock, so just count the nested hold
				if (uiLocked) {
					holdCount++;
					return;
				}
				try {
					lock.wait();
				} catch (InterruptedException interruptedexception) {
				}
			}
			uiPending = false;
			syncPending = false;
			uiLocked = true;
			busy = true;
			holdCount++;
		}
	}

	public static void lockUIPriority() {
		synchronized (lock) {
			// When the UI already holds the lock, this sets uiPending and wakes waiters so pending
			// tryLockShared calls return false.
			while (busy) {
				if (uiLocked) {
					holdCount++;
					if (uiPending)
						return;
					else {
						uiPending = true;
						lock.notifyAll();
						return;
					}
				}
				try {
					lock.wait();
				} catch (InterruptedException interruptedexception) {
				}
			}
			syncPending = false;
			uiPending = true;
			uiLocked = true;
			busy = true;
			holdCount++;
		}
	}

	public static void unlockUI() {
		synchronized (lock) {
			if (!busy || !uiLocked) {
				Log.e("SuperNote", "unlockInUI error");
				return;
			}

			if (--holdCount <= 0) {
				holdCount = 0;
				busy = false;
				lock.notifyAll();
			}
		}
	}

	public static void forceUnlockUI() {
		synchronized (lock) {
			if (busy && uiLocked) {
				// Drops every nested UI hold at once.
				holdCount = 0;
				busy = false;
				lock.notifyAll();
			}
		}
	}
}
