/*
 * Starts and tracks note sync runs for a SyncView. The constructor binds SyncService. Until
 * SyncConnection stores the binder, requestSync keeps the arguments in the pending fields, and the
 * connection then replays them through startSync. Each run is a SyncThread stamped with an
 * increasing serial, and isCurrent lets only the newest unstopped thread keep looping.
 */
package com.teltario.supernotepro.sync;

import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.util.Log;

import com.teltario.supernotepro.common.NoteLock;

public final class SyncManager2
{
  private final SyncView context;
  private ServiceConnection connection = new SyncConnection(this);
  boolean pendingStart;
  
  public SyncBinder service;
  long pendingPageId;
  String pendingRelogin;
  private SyncThread syncThread;
  boolean pendingForce;
  private int syncSerial;
  private long currentPageId;
  
  public SyncManager2(SyncView context)
  {
    Intent intent = null;
    this.context = context;
    intent = new Intent((Context) this.context, SyncService.class);
    ((Context) this.context).bindService(intent, connection, Context.BIND_AUTO_CREATE);
  }
  
  /**
   * Requires a bound service. A forced start launches SyncService with the PAGEID extra and an
   * optional RELOGIN extra, stops any running thread, and starts a new thread with no entry so
   * that it polls findSyncTarget. A normal start is dropped while a sync is running or when no
   * target exists.
   */
  public final void startSync(long pageId, String loginUrl, boolean force)
  {
    SyncEntry syncEntry = null;
    if(force) {
    	Log.d("SuperNote", "start sync service");
      Intent intent = new Intent((Context) context, SyncService.class);
      intent.putExtra("PAGEID", pageId);
      if(loginUrl != null) {
      	intent.putExtra("RELOGIN", loginUrl);
      }
      ((Context) context).startService(intent);
      currentPageId = pageId;
      this.service.attach();
      stopThread();
      NoteLock.forceUnlockUI();
    } else {
      if (isSyncing()) {
        return;
      }
      currentPageId = pageId;
      syncEntry = findSyncTarget();
      if(syncEntry == null) {
        return;
      }
    }
    // A non-null loginUrl makes the thread start with hidden set to false.
    this.syncThread = new SyncThread(this.context, this, ++syncSerial, syncEntry, loginUrl != null);
    this.syncThread.start();
  }
  
  /**
   * With no page id, returns the service's current entry only when it is not dirty and its
   * modifiedTime is -1. Otherwise returns the entry for currentPageId, which may be null.
   */
  public final SyncEntry findSyncTarget()
  {
  	SyncEntry syncEntry = null;
    if(currentPageId == -1L) {
    	syncEntry = service.getCurrentEntry();
      if(syncEntry == null || syncEntry.dirty) {
      	syncEntry = null;
      } else if(syncEntry.modifiedTime != -1L) {
      	syncEntry = null;
      }
    } else {
    	syncEntry = service.getEntry(currentPageId);
      if(syncEntry == null) {
      	syncEntry = null;
      }
    }
    return syncEntry;
  }
  
  public final void requestSync(long pageId, String loginUrl, boolean force)
  {
    if(service == null) {
      pendingStart = true;
      pendingPageId = pageId;
      pendingRelogin = loginUrl;
      pendingForce = force;
    } else {
    	startSync(pageId, loginUrl, force);
    }
  }
  
  public final void unbind(Context context)
  {
    this.stopThread();
    if(this.service != null) {
      context.unbindService(this.connection);
      this.service = null;
    }
  }
  
  public final boolean isCurrent(int serial)
  {
    if(this.syncThread != null) {
      if(serial == this.syncSerial) {
        return true;
      }
    }
    return false;
  }
  
  /**
   * True while a request is pending, or while the current thread exists and has not been cancelled
   * to serial -1.
   */
  public final boolean isSyncing()
  {
  	boolean isSyncing = true;
    if(!pendingStart)
    {
      if(this.syncThread != null)
      {
        if(this.syncThread.serial == -1) {
          isSyncing = false;
        }
        return isSyncing;
      }
      return false;
    }
    return isSyncing;
  }
  
  public final void stopThread()
  {
    if(this.syncThread != null) {
      this.syncThread.cancel();
      this.syncThread = null;
    }
  }
}
