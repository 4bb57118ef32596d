/*
 * Android service that turns start intents into sync commands. onStart reads the PAGEID extra as a
 * whole-list request, a single-page request or a cancel-all, and drops requests already covered by
 * a queued or current command. processCommand runs one command: it logs in or resumes a session,
 * syncs, and records the outcome on the command. pendingCommands and currentCommand are shared
 * under queueLock, and the notifier tracks start ids until each is finished.
 */
package com.teltario.supernotepro.sync;

import android.app.Service;
import android.content.Intent;
import android.os.IBinder;
import android.util.Log;

import com.teltario.supernotepro.common.NoteLock;
import com.teltario.supernotepro.common.NoteStore;
import com.teltario.supernotepro.net.ServerSession;

import java.security.KeyStore;
import java.util.LinkedList;

import javax.net.ssl.HttpsURLConnection;
import javax.net.ssl.SSLContext;
import javax.net.ssl.TrustManager;

public class SyncService extends Service {

    private final SyncBinder binder = new SyncBinder(this);
    SyncEntry currentCommand;
    // The last finished command, kept so that a client polling for it still sees its result.
    SyncEntry lastCommand;
    private boolean redeliver;
    volatile boolean alive = true;
    volatile boolean running;
    final Object queueLock = new Object();
    LinkedList pendingCommands;
    int state;
    final static Object stateLock = new Object();
    ServiceStartQueue notifier;
    private final Thread workerThread;

    public SyncService() {
    	pendingCommands = new LinkedList();
        state = 0;
        notifier = new ServiceStartQueue(this);
        workerThread = new SyncThread2(this);
    }

    private void enqueue(SyncEntry se) {
    	synchronized(queueLock) {
    		pendingCommands.addLast(se);
    		// Wakes one thread waiting on queueLock so it sees the new command.
    		queueLock.notify();
    	}
    }

    private boolean hasPendingPage(long pageId) {
    	synchronized(queueLock) {
    		// A page request is covered when a non-dirty command for the same page, or for the
    		// whole list (-1L), is current or queued; modifiedTime holds the page id here.
    		if (currentCommand != null && (currentCommand.modifiedTime == -1L || currentCommand.modifiedTime == pageId) && !currentCommand.dirty)
    			return true;
    		
    		for(Object sec : pendingCommands) {
    			SyncEntry se = (SyncEntry)sec;
    			if ((se.modifiedTime == -1L || se.modifiedTime == pageId) && !se.dirty) {
    				return true;
    			}
    		}
    		return false;
    	}
    }

    /**
     * Runs one command. The result is recorded in conflict (succeeded) or deleted (failed) plus
     * state as the code: 1 general, 2 remote file version too new, 4 monthly page quota reached, 3
     * local pages found after reload. Dirty (cancelled) commands are left untouched.
     */
    static void processCommand(SyncService service, SyncEntry command) {
    	// A dirty command was marked by a cancel-all and is not run.
    	if (command.dirty)
    		return;
    	// With no user token, no server URL and no command key there is nothing to log in with, so
    	// the command fails with state 1.
    	if (SyncState.userToken == null && SyncState.serverUrl == null && command.key == null) {
    		command.deleted = true;
    		command.state = 1;
    		return;
    	}
    	Log.d("SuperNote", "processCommand");
    	try {
    		// Installs a TLS socket factory built on SyncTrustManager as the default for every
    		// HttpsURLConnection; if setup throws, the error is only printed and the sync goes on.
    		SSLContext sslContext = SSLContext.getInstance("TLS");
    		KeyStore.getInstance("BKS").load(null, null);
    		sslContext.init(null, new TrustManager[]{new SyncTrustManager(service)}, null);
    		HttpsURLConnection.setDefaultSSLSocketFactory(sslContext.getSocketFactory());
    	} catch (Exception e) {
    		e.printStackTrace();
    	}
    	// Cleared before the session calls, so the null test below decides whether bindDevice runs
    	// for this command.
    	SyncState.pendingCookie = null;
    	ServerSession session = new ServerSession(command);
    	try {
    		if (command.key == null && SyncState.serverUrl != null && SyncState.syncKey != null) {
    			if (SyncState.sessionCookie == null) {
    				try {
    					// Resume is tried only when there is no session cookie; if it throws, a
    					// fresh login follows and the command is marked for reload.
    					session.resume();
    					try {
    						SyncState.save();
    					} catch (Exception e) {
    					}
    				} catch (Exception e) {
    					session.login(SyncState.userToken);
    					command.reloadNeeded = true;
    				}
    			}
    			if (SyncState.pendingCookie == null) {
    				SyncState.lastCheckTime = 0L;
    				try {
    					session.bindDevice(SyncState.authKey);
    				} catch (Exception e) {
    					// A failed bind is retried once after a fresh login; a second failure goes
    					// to the outer handler.
    					session.login(SyncState.userToken);
    					session.bindDevice(SyncState.authKey);
    					command.reloadNeeded = true;
    				}
    				session.connection.start();
    			}
    		} else {
    			if (SyncState.serverUrl != null && SyncState.syncKey != null) {
    				if (SyncState.sessionCookie == null) {
    					try {
    						session.resume();
    						try {
    							SyncState.save();
    						} catch (Exception e) {
    						}
    					} catch (Exception e) {
    						session.login(SyncState.userToken);
    					}
    				}
    				if (SyncState.pendingCookie == null) {
    					SyncState.lastCheckTime = 0L;
    					try {
    						session.bindDevice(SyncState.authKey);
    					} catch (Exception e) {
    						session.login(SyncState.userToken);
    						session.bindDevice(SyncState.authKey);
    					}
    					session.connection.start();
    				}
    			} else {
    				// Without a server URL or sync key, this logs in with the command key if there
    				// is one, otherwise with the stored user token.
    				session.login(command.key == null ? SyncState.userToken : command.key);
    			}
    			// Failing to get the shared lock becomes an exception, so the outer handler
    			// records state 1.
    			if (!NoteLock.tryLockShared()) {
    				throw new Exception();
    			}
    			try {
    				if (command.key != null && command.key.length() > 0) {
    					SyncState.setUserToken(command.key);
    				}
    				NoteStore store = NoteStore.getInstance();
    				store.userRoot = null;
    				store.loadRoots(service);
    				// Local pages found after the reload end the command as succeeded with state 3
    				// and skip the sync below; the finally block still releases the lock.
    				if (store.localRoot.size > 0) {
    					command.reloadNeeded = true;
    					command.conflict = true;
    					command.state = 3;
    					return;
    				}
    			} finally {
    				NoteLock.unlockSync();
    			}
    			command.reloadNeeded = true;
    		}
    	} catch (Throwable e) {
    		command.deleted = true;
    		command.state = 1;
    		return;
    	}
    	// -1L asks for a whole-list sync: pages first, then the table, whose returned token
    	// becomes the client version when it is not null.
    	if (command.modifiedTime == -1L) {
    		Log.d("SuperNote", "CompareAndSyncPageList");
    		SyncState.pendingUrl = "";
    		SyncState.pendingToken = "";
    		SyncState.downloadedBytes = System.currentTimeMillis();
    		try {
    			long version = new PageSyncer(service, command).performSync(session);
    			String token = new SyncManager(service).syncTable(session, SyncState.clientVersion);
    			if (token != null) {
    				SyncState.setClientVersion(token);
    			}
    			SyncState.uploadedBytes = version;
    			command.conflict = true;
    		} catch (SyncFailureException e) {
    			command.deleted = true;
    			command.state = 4;
    		} catch (SyncException e) {
    			command.deleted = true;
    			command.state = 2;
    		} catch (Throwable e) {
    			e.printStackTrace();
    			command.deleted = true;
    			command.state = 1;
    		} finally {
    			// SyncState is saved after a whole-list sync whether it succeeded or failed; the
    			// single-page path below does not save it.
    			try {
    				SyncState.save();
    			} catch (Exception e) {
    			}
    		}
    	} else {
    		try {
    			new PageSyncer(service, command).syncPage(session, command.modifiedTime);
    			command.conflict = true;
    		} catch (SyncFailureException e) {
    			command.deleted = true;
    			command.state = 4;
    		} catch (SyncException e) {
    			command.deleted = true;
    			command.state = 2;
    		} catch (Throwable e) {
    			command.deleted = true;
    			command.state = 1;
    		}
    	}
    }

    private boolean hasPendingGlobal() {
    	synchronized(queueLock) {
    		if (currentCommand != null && currentCommand.modifiedTime == -1L && !currentCommand.dirty) {
    			return true;
    		}

    		for(Object sec : pendingCommands) {
    			SyncEntry se = (SyncEntry)sec;
    			if (se.modifiedTime == -1L && !se.dirty) {
    				return true;
    			}
    		}
    		return false;
    	}
    }

    static void resetState(SyncService service) {
    	service.state = 0;
    }

    public final void setState(int newState) {
    	synchronized(stateLock) {
    		// A state of 2 is never lowered to 1; every other change is applied.
    		if (!((state == 2) && (newState == 1))) {
    			state = newState;
    		}
    		return;
    	}
    }

	@Override
	public IBinder onBind(Intent intent) {
		return binder;
	}

	@Override
	public void onCreate() {
		super.onCreate();

		Log.d("SuperNote", "SyncService created");
		workerThread.start();
	}

	/**
	 * Destroy service
	 *
	 */
	@Override
	public void onDestroy() {
		Log.d("SuperNote", "SyncService destroyed");
		if(!alive)
			return;
		// The early return makes a second onDestroy do nothing; notify wakes a thread waiting on
		// queueLock so it can see that alive is false.
		alive = false;
		synchronized(queueLock) {
			queueLock.notify();
		}
	}

	@Override
	public void onStart(Intent intent, int startId) {
		Log.d("SuperNote", "start service:" + startId);
		notifier.addStart(startId);
		// PAGEID defaults to -2, so an intent without it cancels everything.
		long pageId = intent.getLongExtra("PAGEID", -2L);
		if (pageId == -2L) {
			LinkedList dropped;
			Log.d("SuperNote", "cancel all");
			synchronized(queueLock) {
				// The whole list is swapped out under the lock and the current command is marked
				// dirty; the starts of the dropped entries are then finished outside the lock.
				dropped = pendingCommands;
				pendingCommands = new LinkedList();
				if(currentCommand != null)
					currentCommand.dirty = true;
			}
			for(Object sec : dropped) {
				SyncEntry se = (SyncEntry)sec;
				notifier.finishStart(se.kind);
			}
			notifier.finishStart(startId);
		} else if (pageId == -1L) {
			if (hasPendingGlobal())
				notifier.finishStart(startId);
			else
				enqueue(new SyncEntry(startId, intent.getStringExtra("RELOGIN"), -1L));
		} else if (hasPendingPage(pageId))
			notifier.finishStart(startId);
		else
			enqueue(new SyncEntry(startId, intent.getStringExtra("RELOGIN"), pageId));
		return;
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		onStart(intent, startId);
		int i = START_NOT_STICKY;
		if (redeliver)
			i = START_REDELIVER_INTENT;
		return i;
	}

}
