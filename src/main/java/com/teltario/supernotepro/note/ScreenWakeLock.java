package com.teltario.supernotepro.note;

import android.os.PowerManager;

/**
 * Manages the wake lock for the note activity.
 */
public final class ScreenWakeLock {
	private final NoteActivity activity;
	private PowerManager powerManager;
	private PowerManager.WakeLock wakeLock;

	protected ScreenWakeLock(NoteActivity activity) {
		this.activity = activity;
	}

	/**
	 * Reposts message 13 (arg 1) to the activity's handler after one second,
	 * unless the activity is in mode 6.
	 */
	public final void scheduleIdleTimeout() {
		// This does nothing until setPowerManager has been called.
		if (powerManager != null &&
			activity.mode != 6) {
			// The pending message is removed first, so at most one delayed message 13 from here is
			// queued.
			activity.handler.removeMessages(13);
			activity.handler.sendMessageDelayed(
				activity.handler.obtainMessage(13, 1, 0), 1000L);
		}
	}

	public final void setPowerManager(PowerManager powerManager) {
		this.powerManager = powerManager;
	}

	/**
	 * Acquires the wake lock unless the activity is in mode 6, then posts
	 * message 13 (arg 0) after ten minutes.
	 */
	public final void acquireWakeLock() {
		// The null check stops a second lock being created. The lock is not reference-counted, so
		// a single release frees it.
		if (activity.mode != 6 && wakeLock == null) {
			this.wakeLock = powerManager.newWakeLock(
				PowerManager.SCREEN_DIM_WAKE_LOCK,
				"SuperNote");
			this.wakeLock.setReferenceCounted(false);
			this.wakeLock.acquire();
		}
		// The ten-minute message is posted even when no lock was acquired here.
		activity.handler.sendMessageDelayed(
			activity.handler.obtainMessage(13, 0, 0), 600000L);
	}

	/**
	 * Releases the wake lock if held.
	 */
	public final void releaseWakeLock() {
		// Without a power manager, pending messages are also left in place.
		if (powerManager != null) {
			activity.handler.removeMessages(13);
			if (wakeLock != null) {
				wakeLock.release();
				wakeLock = null;
			}
		}
	}
}
