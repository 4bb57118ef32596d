package com.teltario.supernotepro.sync;

import android.content.ComponentName;
import android.content.ServiceConnection;
import android.os.IBinder;

/**
 * Hands the binder to the manager and replays any sync requested before binding.
 */
final class SyncConnection implements ServiceConnection {
  final SyncManager2 manager;
  
  SyncConnection(SyncManager2 syncManager) {
    manager = syncManager;
  }
  
  @Override
  public final void onServiceConnected(ComponentName componentName, IBinder iBinder) {
    // A host that does not run the service (Robolectric without bound services) connects with
    // no binder or a foreign one; the manager then stays unbound and keeps its pending request.
    if (!(iBinder instanceof SyncBinder)) {
      return;
    }
    manager.service = (SyncBinder) iBinder;
    manager.service.stopThread();
    if(manager.pendingStart) {
      // Cleared before replaying so that a later reconnect does not start the same sync again.
      manager.pendingStart = false;
      manager.startSync(manager.pendingPageId, manager.pendingRelogin, manager.pendingForce);
    }
  }
  
  @Override
  public final void onServiceDisconnected(ComponentName componentName) { }
}
