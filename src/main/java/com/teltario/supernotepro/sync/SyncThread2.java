package com.teltario.supernotepro.sync;

import android.content.Intent;

/**
 * The service's worker: takes queued commands one at a time and runs them. A finished command
 * stays reachable as lastCommand for the clients polling it, and its start is finished.
 */
final class SyncThread2 extends Thread {
    private final SyncService service;

    SyncThread2(SyncService service) {
        this.service = service;
    }

    @Override
    public final void run() {
        while (service.alive) {
            SyncEntry command;
            synchronized (service.queueLock) {
                if (service.pendingCommands.isEmpty()) {
                    try {
                        // enqueue and onDestroy notify.
                        service.queueLock.wait();
                    } catch (InterruptedException e) {
                    }
                    continue;
                }
                command = (SyncEntry) service.pendingCommands.removeFirst();
                service.currentCommand = command;
                service.running = true;
            }
            try {
                SyncService.processCommand(service, command);
            } finally {
                // Cleared, or every later request would count as already covered.
                synchronized (service.queueLock) {
                    service.lastCommand = command;
                    service.currentCommand = null;
                    service.running = false;
                }
            }
            // After a sign-in or an account switch the notebook lists were reloaded.
            if (command.reloadNeeded) {
                service.sendBroadcast(new Intent("com.teltario.supernotepro.sync.ACTION_OTHER"));
            }
            service.notifier.finishStart(command.kind);
        }
    }
}
