/*
 * Plain record of one account's last synced and pending version numbers.
 */
package com.teltario.supernotepro.sync;

/* package */final class SyncEntry2 {
	String accountId;
	int    lastSyncedVersion;
	int    pendingVersion;
}
