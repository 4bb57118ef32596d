/*
 * Shows a list of note pages and serves as the SyncView that SyncManager2 reports to. onCreate
 * sets up action-bar list navigation, the list view and the sync manager. onResume rebuilds the
 * list with reloadPages2, starts or requests a sync, and registers the broadcast receiver; onPause
 * undoes the receiver and stops the sync thread. reloadPages2 makes one entry per linked id of
 * every visible page record and sorts the entries by the linked id value each one points at. The
 * syncing flag is set by the sync callbacks, and it decides which sync menu item the options menu
 * shows.
 */
package com.teltario.supernotepro.browser;

import android.accounts.Account;
import android.accounts.AccountManager;
import android.app.ActionBar;
import android.app.Activity;
import android.app.Dialog;
import android.content.BroadcastReceiver;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.res.Configuration;
import android.os.Bundle;
import android.text.TextPaint;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.widget.ArrayAdapter;
import android.widget.ListView;
import android.widget.Toast;

import com.teltario.supernotepro.R;
import com.teltario.supernotepro.common.AppSettings;
import com.teltario.supernotepro.common.ItemList;
import com.teltario.supernotepro.common.NoteLock;
import com.teltario.supernotepro.common.NotePage;
import com.teltario.supernotepro.common.NoteStore;
import com.teltario.supernotepro.common.PageRecord;
import com.teltario.supernotepro.setting.Settings;
import com.teltario.supernotepro.sync.LinkAccountDialog;
import com.teltario.supernotepro.sync.SyncManager2;
import com.teltario.supernotepro.sync.SyncService;
import com.teltario.supernotepro.sync.SyncView;
import com.teltario.supernotepro.ui.ConfirmDialog;
import com.teltario.supernotepro.ui.ProgressTaskDialog;
import com.teltario.supernotepro.util.SuperNoteUtils;

public class DateTagPages extends Activity implements SyncView {

	public ListView listView;
	DateTagPageAdapter adapter;
	ProgressTaskDialog progressDialog;
	protected LinkAccountDialog syncDialog;
	/**
	 * Starting account and token types. Request 1 overwrites accountType, and request 2 later
	 * reuses it to build the Account.
	 */
	String accountType = "com.teltario.account.webstorage";
	String tokenType = "com.teltario.asusservice.aws";
	SyncManager2 syncManager;
	/**
	 * onComplete sets this and onSyncStarted and pausing clear it. onCreateOptionsMenu reads it to
	 * choose between the sync and update items, and isLoggedIn returns it.
	 */
	private boolean syncing;
	
	/**
	 * Registered in onResume and unregistered in onPause, so the two calls always come in pairs.
	 */
	private BroadcastReceiver syncReceiver = new DateTagReceiver(this);

	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		// Any Throwable from the branches below is swallowed, so a failed result leaves the screen
		// as it was.
		try {
			// Request 15 returns a picked backup file, and its path is passed on to restore.
			if (15 == requestCode) {
				if (resultCode == RESULT_OK && data != null) {
					String path = data.getStringExtra("RESULT_PATH");
					if (path != null) {
						SuperNoteUtils.restoreFromFile(this, path);
					}
				}
			} else if (1 == requestCode) {
				if (RESULT_OK == resultCode) {
					Bundle bundle = data.getExtras();
					accountType = bundle.getString("acctype");
					// A non-default account type needs the token type from the result and the
					// system account chooser limited to that type. The chooser's answer comes back
					// as request 2.
					if (!"com.teltario.account.webstorage".equals(accountType)) {
						tokenType = bundle.getString("tokentype");
						AccountManager.get(this);

						Intent intent = AccountManager.newChooseAccountIntent(null, null, new String[] {
							accountType
						}, true, null, null, null, null);

						if (intent != null) {
							try {
								// Returning here skips showSyncProgress. That call runs only when no
								// chooser was started or starting it failed.
								startActivityForResult(intent, 2);
								return;
							} catch (Exception e) {
								// do nothing if it fails.
							}
						}
					}
					// Reached for the default account type, when no chooser intent is made, or
					// when starting the chooser throws.
					SuperNoteUtils.showSyncProgress(this, -1L);
				}

			} else if (2 == requestCode) {
				if (RESULT_OK == resultCode) {
					Bundle bundle = data.getExtras();
					if (bundle != null) {
						String accountName = bundle.getString(AccountManager.KEY_ACCOUNT_NAME);
						// Pairs the chosen name with the accountType saved while handling request
						// 1.
						Account account = new Account(accountName, accountType);

						DateTagTokenCallback callback = new DateTagTokenCallback(this, account);

						AccountManager am = AccountManager.get(this);
						// The token arrives asynchronously in DateTagTokenCallback. Passing false
						// asks AccountManager not to post a notification if authentication is
						// needed.
						am.getAuthToken(account, tokenType, null, false, callback, null);
					} else {
						SuperNoteUtils.showSyncProgress(this, -1L);
					}
				}
			}

		} catch (Throwable t) {}
	}

	@Override
	public void onBackPressed() {
		// Resetting lastOpened before going back sends Pages a clean state. CLEAR_TOP brings an
		// existing Pages instance forward and closes the activities above it.
		AppSettings.lastOpened = 0;
		Intent intent = new Intent(this, Pages.class);
		intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_RESET_TASK_IF_NEEDED
				| Intent.FLAG_ACTIVITY_CLEAR_WHEN_TASK_RESET);
		try {
			startActivity(intent);
		} catch (Exception e) {}

		finish();
	}

	@Override
	public void onConfigurationChanged(Configuration newConfig) {
		super.onConfigurationChanged(newConfig);
		// change the ActionBar background
		getActionBar().setBackgroundDrawable(getResources().getDrawable(R.drawable.asus_ep_bar));
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// If settings are not loaded and loadPageLimit fails, only the cover layout is shown.
		// listView and syncManager then stay null, so onResume, onPause and onDestroy skip their
		// list and sync work.
		if (AppSettings.current == null) {
			if (!AppSettings.loadPageLimit(this)) {
				setContentView(R.layout.cover);
				return;
			}
		}
		// Marks this screen as open. It is also used as the navigation index at the
		// selectNavigationItem call, so the filter spinner shows entry 3.
		AppSettings.lastOpened = 3;

		setContentView(R.layout.datetag_pages);
		AppSettings.isLandscape = true;

		// cleanupPreferences runs under the UI lock, and forceUnlockUI in finally releases the
		// lock even if the cleanup throws.
		NoteLock.lockUI();
		try {
			NoteStore.getInstance().cleanupPreferences(this);

		} finally {
			NoteLock.forceUnlockUI();
		}

		TextPaint paint = new TextPaint();
		// The base size 29 is scaled by AppSettings.scale, so a scale of 1.5 gives 43.5 px. Line
		// spacing is reset to 0 before the metrics are recomputed from this paint.
		paint.setTextSize(29.0F * AppSettings.scale);
		AppSettings.lineSpacingRatio = 0;
		AppSettings.updateFontMetrics(paint);

		ActionBar actionBar = getActionBar();
		actionBar.setDisplayHomeAsUpEnabled(true);

		actionBar.setDisplayUseLogoEnabled(true);
		actionBar.setDisplayShowTitleEnabled(false);

		// list navigation with the page filters
		actionBar.setNavigationMode(ActionBar.NAVIGATION_MODE_LIST);

		ArrayAdapter<CharSequence> list = ArrayAdapter.createFromResource(this, R.array.pg_filter, android.R.layout.simple_spinner_dropdown_item);

		actionBar.setListNavigationCallbacks(list, new DateTagNavigationListener(this));
		getActionBar().setSelectedNavigationItem(AppSettings.lastOpened);

		listView = (ListView) findViewById(R.id.pg_listview);

		syncManager = new SyncManager2(this);

	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		// Without loaded settings no custom items are added, which keeps the later reads of
		// AppSettings.current from running.
		if (AppSettings.current == null)
			return super.onCreateOptionsMenu(menu);
		MenuInflater inflater = getMenuInflater();
		inflater.inflate(R.menu.datetag_menu, menu);
		menu.findItem(R.id.menu_pause_sync).setTitle(AppSettings.current.isPaused ? R.string.resume_sync : R.string.pause_sync);
		MenuItem update = menu.findItem(R.id.menu_update);
		MenuItem sync = menu.findItem(R.id.menu_sync);
		// Paused: the sync item shows the paused icon and update is hidden. Not paused and
		// syncing: update is shown instead of sync. Otherwise the sync item shows the refresh
		// icon.
		if (AppSettings.current.isPaused) {
			sync.setIcon(R.drawable.paused);
			sync.setVisible(true);
			update.setVisible(false);
		} else {
			if (syncing) {
				sync.setVisible(false);
				update.setVisible(true);
			} else {
				sync.setIcon(R.drawable.ic_menu_refresh_holo_dark);
				sync.setVisible(true);
				update.setVisible(false);
			}

		}
		return super.onCreateOptionsMenu(menu);
	}

	@Override
	public void onDestroy() {
		super.onDestroy();
		if (syncManager != null) {
			syncManager.unbind(this);
		}

	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {

		switch (item.getItemId()) {
		case android.R.id.home:
			// app icon in action bar clicked; go home
			AppSettings.lastOpened = 0;
			Intent intent = new Intent(this, Pages.class);
			intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_RESET_TASK_IF_NEEDED
					| Intent.FLAG_ACTIVITY_CLEAR_WHEN_TASK_RESET);
			try {
				startActivity(intent);
			} catch (Exception e) {}
			finish();
			return true;
		case R.id.menu_sync:
			SuperNoteUtils.startSync(this, -1);
			return true;
		case R.id.menu_backup:
			SuperNoteUtils.showBackupDialog(this);
			return true;
		case R.id.menu_restore:
			SuperNoteUtils.startBackupPicker(this);
			return true;
		case R.id.menu_pause_sync:
			if (AppSettings.current.isPaused) {
				SuperNoteUtils.confirmResumeSync(this, -1L);
			} else {
				// Pausing stops the local thread, sends SyncService a PAGEID of -2, clears syncing
				// and stores the paused state. invalidateOptionsMenu then rebuilds the menu with
				// the paused icon and resume title.
				syncManager.stopThread();
				Intent syncIntent = new Intent(this, SyncService.class);
				syncIntent.putExtra("PAGEID", -2L);
				startService(syncIntent);
				syncing = false;
				AppSettings.setPaused(this, true);
				this.invalidateOptionsMenu();
				Toast.makeText(this, R.string.pause_sync, Toast.LENGTH_LONG).show();
			}
			return true;
		case R.id.menu_set:
			Intent setIntent = new Intent(this, Settings.class);
			// Settings is started with BACK set to 0, and this screen finishes.
			setIntent.putExtra("BACK", 0);
			setIntent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_RESET_TASK_IF_NEEDED
					| Intent.FLAG_ACTIVITY_CLEAR_WHEN_TASK_RESET);
			startActivity(setIntent);
			finish();
			return true;
		default:
			return super.onOptionsItemSelected(item);
		}
	}

	@Override
	public void onPause() {
		// Unregistered before super.onPause, matching the registerReceiver call in onResume.
		unregisterReceiver(this.syncReceiver);
		super.onPause();
		if (syncManager != null) {
			syncManager.stopThread();
			// Clears syncing and refreshes the menu if syncing was set.
			this.onSyncStarted();
		}
	}

	@Override
	public void onResume() {
		super.onResume();
		if (listView != null) {
			reloadPages2();
		}
		// Only runs when not paused. Manual sync, or isRated being false, requests a sync with
		// page id -1; otherwise sync starts only if an account is linked. isRated is then cleared,
		// so later resumes take the requestSync path unless something sets it again.
		if (syncManager != null && !AppSettings.current.isPaused) {
			if (AppSettings.current.isManualSync || AppSettings.isRated == false) {
				syncManager.requestSync(-1L, null, false);
			} else {
				SuperNoteUtils.startSyncIfLinked(this);
			}
		}
		AppSettings.isRated = false;

		IntentFilter filter = new IntentFilter();
		filter.addAction("com.teltario.supernotepro.sync.ACTION_OTHER");
		filter.addAction("com.teltario.supernotepro.sync.ACTION_PAGE_CLOSE");
		filter.addAction("com.teltario.supernotepro.sync.ACTION_PAGE_RELOAD");
		registerReceiver(syncReceiver, filter);
	}

	@Override
	public void onSyncCancelled() {
		// The %d in the prompt is filled with the current count, so a count of 12 makes "%d" read
		// "12". Confirming runs DateTagRefreshAction.
		Dialog dialog = new ConfirmDialog(this, this.getString(R.string.prompt_syncall)
																		.replace("%d", SuperNoteUtils.getCurrentCount() + ""),
			new DateTagRefreshAction(this));

		dialog.setOnCancelListener(new DateTagCancelListener(this));

		dialog.show();
	}

	@Override
	public void onSyncFailed() {
		reloadPages2();
	}

	@Override
	public void onSyncStarted() {
		// Changes the flag and rebuilds the menu only when the state really changes; onComplete
		// does the same in the other direction.
		if (syncing) {
			syncing = false;
			this.invalidateOptionsMenu();
		}
	}
	
	@Override
	public void onComplete() {
		if (!syncing) {
			syncing = true;
			this.invalidateOptionsMenu();
		}
	}

	@Override
	public void updateProgress(int max, boolean complete) {
		// does nothing.
	}

	@Override
	public void setSyncing(boolean value) {
		// Any progress dialog is always dismissed. The link dialog is closed when value is true
		// and told the link failed when value is false.
		if (progressDialog != null) {
			progressDialog.dismiss();
			progressDialog = null;
		}
		if (syncDialog != null) {
			if (value) {
				syncDialog.dismiss();
				syncDialog = null;
			} else {
				syncDialog.onLinkFailed();
			}
		}
	}

	@Override
	public boolean isLoggedIn() {
		return syncing;
	}

	/**
	 * Adds up linkedIds lengths over every page record of every note, skipping locked notes unless
	 * sync is enabled. Pages with 3 and 2 ids give 5. reloadPages2 relies on this filter matching
	 * its own loops exactly, because the count sizes its array.
	 */
	private static int countPageItems(ItemList itemList) {

		int count = 0;
		NotePage notePage = itemList.head;
		while (notePage != null) {
			if (!notePage.locked || AppSettings.syncEnabled) {
				PageRecord pageRecord = notePage.pageList.head;
				while (pageRecord != null) {
					if (pageRecord.linkedIds != null) {
						count += pageRecord.linkedIds.length;
					}
					pageRecord = pageRecord.next;
				}
			}
			notePage = notePage.nextPage;
		}
		return count;
	}

	@Override
	public void showMessage(String message) {
	}

	@Override
	public void showToast(int resId) {
	}

	@Override
	public void showLinkDialog(LinkAccountDialog dialog) {
		this.syncDialog = dialog;
	}

	@Override
	public SyncManager2 getSyncManager() {
		return syncManager;
	}

	public final void reloadPages2() {

		NoteLock.lockUI();
		try {

			NoteStore store = NoteStore.getInstance();

			// The array is sized from both roots, and the two loops below fill it with the same
			// lock filter so every slot is set.
			int count = countPageItems(store.userRoot);
			count += countPageItems(store.localRoot);
			PageInfo[] infos = new PageInfo[count];
			int index = 0;

			NotePage notePage = store.userRoot.head;
			while (notePage != null) {
				if (!notePage.locked || AppSettings.syncEnabled) {
					PageRecord pageRecord = notePage.pageList.head;
					while (pageRecord != null) {
						if (pageRecord.linkedIds != null) {
							for (int i = 0; i < pageRecord.linkedIds.length; i++, index++) {
								// One entry per linked id, holding note id, page id and the
								// position i. A page with 3 ids gives entries for i = 0, 1 and 2.
								infos[index] = new PageInfo(notePage.noteId, pageRecord.pageId, i);
							}
						}
						pageRecord = pageRecord.next;
					}
				}
				notePage = notePage.nextPage;
			}

			notePage = store.localRoot.head;
			while (notePage != null) {
				if (!notePage.locked || AppSettings.syncEnabled) {
					PageRecord pageRecord = notePage.pageList.head;
					while (pageRecord != null) {
						if (pageRecord.linkedIds != null) {
							for (int i = 0; i < pageRecord.linkedIds.length; i++, index++) {
								infos[index] = new PageInfo(notePage.noteId, pageRecord.pageId, i);
							}
						}
						pageRecord = pageRecord.next;
					}
				}
				notePage = notePage.nextPage;
			}

			// For each i, any later j whose value at its own flags index is larger is swapped
			// forward. This orders entries from largest to smallest: values 5, 9, 7 become 9, 5, 7
			// at i=0, then 9, 7, 5 at i=1. Dirty entries first reload linkedIds from the store,
			// and entries without linkedIds are never swapped.
			for (int i = 0; i < infos.length; i++) {
				for (int j = i + 1; j < infos.length; j++) {
					PageInfo temp;
					if (infos[i].dirty) {
						NotePage note = store.findNote(infos[i].noteId);
						if (note != null) {
							PageRecord page = note.findPage(infos[i].pageId);
							if (page != null) {
								infos[i].linkedIds = page.linkedIds;
								infos[i].dirty = true;
							}
						}
					}
					if (infos[i].linkedIds != null && infos[j].linkedIds != null) {
						if (infos[i].linkedIds[infos[i].flags] < infos[j].linkedIds[infos[j].flags]) {
							temp = infos[i];
							infos[i] = infos[j];
							infos[j] = temp;
						}
					}
				}
			}

			// A new adapter replaces the old one on each reload while the lock is held. The lock
			// is released in finally before the views are invalidated.
			adapter = new DateTagPageAdapter(this, this, infos);
			listView.setAdapter(adapter);
		} finally {
			NoteLock.unlockUI();
		}
		listView.invalidateViews();
	}

	protected final void syncNow() {
		// Same call as the sync menu item, using page id -1.
		SuperNoteUtils.startSync(this, -1L);
	}

}
