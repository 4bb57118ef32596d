package com.teltario.supernotepro.sync;

import android.os.Binder;

/**
 * The handle a bound client gets from SyncService: the command to follow and the state that sync
 * left for the open page (1 reload, 2 closed).
 */
public final class SyncBinder extends Binder {
    private final SyncService service;

    SyncBinder(SyncService service) {
        this.service = service;
    }

    /**
     * A forced start follows its own command: the result of the one before is dropped, so the
     * client's poller waits until the new command runs.
     */
    public final void attach() {
        synchronized (service.queueLock) {
            service.lastCommand = null;
        }
    }

    /**
     * A client that has just connected has loaded its page itself, so the page state left by
     * earlier syncs is cleared.
     */
    public final void stopThread() {
        synchronized (SyncService.stateLock) {
            SyncService.resetState(service);
        }
    }

    /**
     * The running command, or the last finished one while no other has started.
     */
    public final SyncEntry getCurrentEntry() {
        synchronized (service.queueLock) {
            if (service.currentCommand != null)
                return service.currentCommand;
            return service.lastCommand;
        }
    }

    /**
     * The running, queued or last finished command that covers the page: a full sync (-1) or one
     * for that page.
     */
    public final SyncEntry getEntry(long pageId) {
        synchronized (service.queueLock) {
            SyncEntry se = service.currentCommand;
            if (se != null && (se.modifiedTime == -1L || se.modifiedTime == pageId))
                return se;
            for (Object sec : service.pendingCommands) {
                se = (SyncEntry) sec;
                if (se.modifiedTime == -1L || se.modifiedTime == pageId)
                    return se;
            }
            se = service.lastCommand;
            if (se != null && (se.modifiedTime == -1L || se.modifiedTime == pageId))
                return se;
            return null;
        }
    }

    /**
     * Waits until no command is running, so the caller can reset the account lists without a sync
     * working on them. Returns false when interrupted while waiting.
     */
    public final boolean isConnected() {
        while (service.running && service.alive) {
            try {
                Thread.sleep(100L);
            } catch (InterruptedException e) {
                return false;
            }
        }
        return !service.running;
    }

    /**
     * The page state is handed out once: reading it clears it.
     */
    public final int getState() {
        synchronized (SyncService.stateLock) {
            int st = service.state;
            SyncService.resetState(service);
            return st;
        }
    }
}
