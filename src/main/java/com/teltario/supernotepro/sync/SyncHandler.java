/*
 * Turns the integer codes posted by SyncThread into calls on its SyncView, running on the looper
 * the handler was created with. Codes 1, 2 and 4 end a run as paused, failed or complete. Code 6
 * carries a percent in arg1, and 7 and 8 mark the start. Codes 3 and 5 are delayed follow-ups that
 * show the last result. The hidden and progressShown flags live on the thread, so the one-time
 * view calls they guard happen at most once per thread.
 */
package com.teltario.supernotepro.sync;

import android.content.Context;
import android.os.Handler;
import android.os.Message;
import android.widget.Toast;

import com.teltario.supernotepro.R;

import java.util.Date;

final class SyncHandler extends Handler
{
  final SyncThread thread;
  
  SyncHandler(SyncThread syncThread)
  {
    thread = syncThread;
  }
  
  @Override
  public final void handleMessage(Message msg)
  {
  	Object obj;
    switch(msg.what) {
      default:
        break;
      case 1:
        if(!  thread.hidden) {
        	thread.hidden = true;
        	thread.context.setSyncing(true);
        	thread.context.onSyncFailed();
        }
        // A modifiedTime of -1 selects the persistent status line; other entries get a toast or
        // nothing.
        if(thread.file.modifiedTime == -1L) {
        	thread.context.updateProgress(R.string.status_sync_paused, true);
        }
        thread.context.onSyncStarted();
        break;
      case 2:
        if (thread.file != null && thread.file.state == 2) {
          Toast.makeText((Context) thread.context, R.string.prompt_need_upgrade, Toast.LENGTH_LONG).show();
        }
        if (thread.file != null && thread.file.state == 4) {
          Toast.makeText((Context) thread.context, R.string.prompt_usage_limit, Toast.LENGTH_LONG).show();
        }
        if (!thread.initial) {
          if (thread.file.modifiedTime == -1L) {
          	thread.context.updateProgress(R.string.status_sync_failed, false);
          } else {
          	thread.context.showToast(R.string.status_sync_failed);
          }
          thread.context.onSyncStarted();
          if (!thread.hidden) {
            thread.hidden = true;
            thread.context.setSyncing(false);
            thread.context.onSyncFailed();
          } else {
            if (thread.file.modifiedTime == -1L) {
              // After 10 seconds, case 3 replaces the failure text with the last-state text;
              // SyncThread.cancel removes this pending message.
              sendMessageDelayed(obtainMessage(3), 10000);
            }
          }
          break;
        }
        // On the first message, fall through to show the last state
      case 3:
        if (thread.file.syncing) {
        	thread.context.updateProgress(R.string.status_last_failed, true);
        } else {
        	thread.context.updateProgress(R.string.status_not_linked, true);
        }
        break;
      case 4:
        if (!thread.initial) {
          if (!thread.hidden) {
            thread.hidden = true;
            thread.context.setSyncing(true);
            thread.context.onSyncFailed();
            obj = (SyncEntry)msg.obj;
            // Entry state 3 clears the progress and reports cancellation instead of completion.
            if (obj != null && ((SyncEntry)obj).state == 3) {
            	thread.context.updateProgress(0, false);
            	thread.context.onSyncStarted();
            	thread.context.onSyncCancelled();
              break;
            }
          }
          if (thread.file.modifiedTime == -1L) {
          	thread.context.updateProgress(R.string.status_sync_complete, false);
          } else {
          	thread.context.showToast(R.string.status_sync_complete);
          }
          thread.context.onSyncStarted();
          if(thread.file.modifiedTime == -1L) {
          	// Ten seconds later, case 5 replaces the status with the last-sync time; cancel
          	// removes this pending message.
          	sendMessageDelayed(obtainMessage(5), 10000);
          }
          break;
        }
        // On the first message, fall through to show the last sync time
      case 5:
      	// new Date reads SyncState.downloadedBytes as epoch milliseconds, and TIME_FORMAT renders
      	// it in place of %s.
      	thread.context.showMessage(thread.context.getString(R.string.status_last_sync).replace("%s", SyncThread.TIME_FORMAT.format(new Date(SyncState.downloadedBytes))));
        break;
      case 6:
        if (!thread.progressShown) {
          thread.progressShown = true;
          thread.context.onComplete();
        }
        if (thread.file.modifiedTime == -1L) {
          // The percent replaces %d in status_syncing, so arg1 25 shows "25" there.
          int mod = msg.arg1;
          String s = thread.context.getString(R.string.status_syncing);
          thread.context.showMessage(s.replace("%d", mod + ""));
        }
        break;
      case 7:
        if (!thread.progressShown) {
          thread.progressShown = true;
          thread.context.onComplete();
        }
        thread.context.updateProgress(R.string.status_sync_start, false);
        break;
      case 8:
        if (!thread.hidden) {
          thread.hidden = true;
          thread.context.setSyncing(true);
          thread.context.onSyncFailed();
          if (thread.file.modifiedTime != -1L) {
          	thread.context.showToast(R.string.sync_current_page);
          }
        }
        break;
    }
    // initial is cleared after whichever message arrives first, so the fall-through from case 2 or
    // 4 happens at most once per thread.
    if(thread.initial) {
    	thread.initial = false;
    }
  }
}
