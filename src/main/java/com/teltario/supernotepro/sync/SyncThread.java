/*
 * Polls one SyncEntry on a background thread and posts status codes to a SyncHandler. It stops
 * when the entry turns dirty, deleted or conflicted, or when the manager no longer treats this
 * thread's serial as current. The handler is built with the constructing thread's looper, so the
 * thread must be created on a looper thread such as the UI thread.
 */
package com.teltario.supernotepro.sync;

import android.os.Handler;

import java.text.SimpleDateFormat;

public final class SyncThread extends Thread {
  private final Handler handler = new SyncHandler(this);
  SyncEntry file;
  final SyncView context;
  boolean initial = true;
  boolean hidden;
  private final SyncManager2 manager;
  protected int serial;
  boolean progressShown;
  private int lastPercent;
  private boolean startReported;
  private boolean currentPageShown;
  
  public SyncThread(SyncView syncView, SyncManager2 syncManager, int id, SyncEntry entry, boolean needDelay) {
    file = entry;
    serial = id;
    context = syncView;
    manager = syncManager;
    hidden = !needDelay;
  }
  
  /**
   * A serial of -1 never matches the manager's serial, so run exits at its next loop check; the
   * delayed 3 and 5 follow-ups are also dropped.
   */
  public final void cancel() {
    handler.removeMessages(3);
    handler.removeMessages(5);
    serial = -1;
  }
  
  @Override
  public final void run() {
    int value;
    while (manager.isCurrent(serial)) {
      handler.removeMessages(3);
      handler.removeMessages(5);
      // With no entry yet, the target is looked up again every 200 ms, and the start is reported
      // only once.
      if (file == null) {
        file = manager.findSyncTarget();
        if (file == null) {
          if (!startReported) {
            startReported = true;
            handler.sendMessage(handler.obtainMessage(7));
          }
          try {
            Thread.sleep(200);
            continue;
          } catch (Exception e) {
          	continue;
          }
        }
      }
      if (file.dirty) {
        handler.sendMessage(handler.obtainMessage(1));
        serial = -1;
        return;
      }
      if (file.deleted) {
        handler.sendMessage(handler.obtainMessage(2));
        serial = -1;
        return;
      }
      if (!file.conflict) {
        if (file.syncing && !currentPageShown) {
          currentPageShown = true;
          handler.sendMessage(handler.obtainMessage(8));
        }
        if (file.progressTotal == 0) {
          value = 0;
        } else {
          // Percent of progressTotal reached by progressDone, so 3 of 12 gives 25. The zero check
          // avoids division by zero.
          value = file.progressDone * 100 / file.progressTotal;
        }
        // A percent is posted only when it changes, so the sequence 25, 25, 26 produces two
        // messages.
        if (file.syncing && value != 0) {
          if (value != lastPercent) {
            lastPercent = value;
            handler.sendMessage(handler.obtainMessage(6, value, 0));
          }
        } else if (!startReported) {
          startReported = true;
          handler.sendMessage(handler.obtainMessage(7));
        }
        try {
        	Thread.sleep(80L);
        } catch (Exception e) {
        	
        }
      } else {
        handler.sendMessage(handler.obtainMessage(4,file));
        serial = -1;
        return;
      }
    }
  }
  
  static final SimpleDateFormat TIME_FORMAT = new SimpleDateFormat("MMM dd, HH:mm");
}
