/*
 * Shows the note page groups in a list, runs per-page and batch actions on them (duplicate,
 * delete, move, export, clear marks), and drives account linking and sync for this screen. Page
 * data comes from NoteStore.buildPageGroups as an IdSnapshot array wrapped in a NotebookAdapter,
 * and each rebuild runs while NoteLock holds the UI lock. The SyncView callbacks set the syncing
 * flag and manage the dialogs, and onCreateOptionsMenu reads that flag, so each flag change is
 * followed by invalidateOptionsMenu. The receiver built in the constructor is registered in
 * onResume and unregistered in onPause.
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
import android.view.ContextMenu;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.ArrayAdapter;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.teltario.supernotepro.R;
import com.teltario.supernotepro.browser.dialog.MoveTarget;
import com.teltario.supernotepro.browser.dialog.MoveToDialog;
import com.teltario.supernotepro.common.AppSettings;
import com.teltario.supernotepro.common.IdSnapshot;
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
import com.teltario.supernotepro.ui.NoDefaultSpinner;
import com.teltario.supernotepro.ui.ProgressTaskDialog;
import com.teltario.supernotepro.util.SuperNoteUtils;

public class AllPages extends Activity implements SyncView {
    /**
     * Selection hint. It is looked up again by initListView after every setContentView, so any
     * earlier reference points at a discarded layout.
     */
    TextView hintView;
    public ListView list;
    /**
     * Replaced as a whole by loadPages and onConfigurationChanged, so selection state held in the
     * adapter does not survive a reload.
     */
    NotebookAdapter adapter;
    /**
     * Page targeted by the context menu. Delete and duplicate run only when it is positive.
     */
    long pageId;

    /**
     * 0 means browsing. Values 1 to 6 choose what the Done item runs in onOptionsItemSelected, and
     * any nonzero value makes onCreateOptionsMenu inflate the edit menu.
     */
    int editMode = 0;
    private String[] editActions;
    private BroadcastReceiver receiver;

    ProgressTaskDialog progressDialog;
    protected LinkAccountDialog syncDialog;

    /**
     * Set by onComplete and cleared by onSyncStarted, onPause and pausing sync. It is also the
     * value returned by isLoggedIn.
     */
    private boolean syncing;
    SyncManager2 syncManager;
    /**
     * Defaults that onActivityResult overwrites with the extras from request code 1. Request code
     * 2 then reads accountType from this field to build the Account.
     */
    String accountType = "com.teltario.account.webstorage";
    String tokenType = "com.teltario.asusservice.aws";

    public AllPages() {
        // The receiver exists from construction, so the register and unregister calls in onResume
        // and onPause always have an object.
        receiver = new SyncReceiver(this);
    }

    /**
     * Picks a drawable from three groups: notebook list, notebook grid and non-notebook. Inside
     * each group, one of the two listed color values selects its own icon and every other color
     * falls back to the _w variant. For example, isNotebook true, isList false and color
     * 0xFFFFF9AF give nb_y_grid. When isNotebook is false, isList is ignored.
     */
    public static int getPageIcon(boolean isNotebook, int color, boolean isList) {
        int rid = R.drawable.nb_w;

        if (isNotebook) {
            if (isList) {
                switch (color) {
                    case 0xFFD3E9EE:
                        rid = R.drawable.nb_b;
                        break;
                    case 0xFFFFF9AF:
                        rid = R.drawable.nb_y;
                        break;
                    default:
                        rid = R.drawable.nb_w;
                        break;
                }
            } else {
                switch (color) {
                    case 0xFFD3E9EE:
                        rid = R.drawable.nb_b_grid;
                        break;
                    case 0xFFFFF9AF:
                        rid = R.drawable.nb_y_grid;
                        break;
                    default:
                        rid = R.drawable.nb_w_grid;
                        break;
                }
            }
        } else {
            switch (color) {
                case 0xFFD3E9EE:
                    rid = R.drawable.pb_b;
                    break;
                case 0xFFFFF9AF:
                    rid = R.drawable.pb_y;
                    break;
                default:
                    rid = R.drawable.pb_w;
                    break;
            }
        }

        return rid;
    }

    /**
     * Restarts the pages activity only when the requested mode differs from
     * AppSettings.lastOpened. onCreate sets lastOpened to 1, so back or home with mode 0 normally
     * triggers the restart.
     */
    final void setViewMode(int viewMode) {
        if (AppSettings.lastOpened != viewMode) {
            AppSettings.lastOpened = viewMode;
            SuperNoteUtils.startPagesActivity(this);
        }
    }

    private void initListView() {
        // Inflating a new layout discards the old views, so the list is found again and the
        // current adapter, if any, is attached to it. This is how onConfigurationChanged keeps its
        // freshly built adapter.
        setContentView(R.layout.all_pages);
        this.hintView = (TextView) findViewById(R.id.selHint);

        list = (ListView) findViewById(R.id.nb_listview);
        list.setChoiceMode(ListView.CHOICE_MODE_SINGLE);
        list.setScrollBarStyle(View.SCROLLBARS_OUTSIDE_OVERLAY);
        // Lets a long press on the list reach onCreateContextMenu.
        registerForContextMenu(list);

        if (adapter != null) {
            list.setAdapter(adapter);
            list.invalidateViews();
        }
    }

    /**
     * Needs hintView, adapter and list to be set, which holds only after the normal onCreate
     * branch. The options menu is rebuilt because its layout depends on editMode.
     */
    private void exitEditMode() {
        editMode = 0;
        hintView.setVisibility(View.INVISIBLE);
        adapter.clearSelection();
        list.invalidateViews();
        invalidateOptionsMenu();
    }

    /**
     * Callers hold NoteLock.lockUI around this call, and list must already exist. A new adapter is
     * built instead of the old one being updated.
     */
    public final void loadPages(NoteStore storage) {
        final IdSnapshot[] idSnapshot = storage.buildPageGroups();

        adapter = new NotebookAdapter(this, this, idSnapshot);
        list.setAdapter(adapter);
        list.invalidateViews();
    }

    // Sync methods
    @Override
    public final void updateProgress(int progress, boolean newState) {
    }

    @Override
    public final void onSyncFailed() {
        // Reloads the list under the UI lock, whatever the failure was. onResume also calls this
        // to refresh the pages on every return to the screen.
        NoteLock.lockUI();

        try {
            loadPages(NoteStore.getInstance());
        } finally {
            NoteLock.unlockUI();
        }
    }

    @Override
    public final void setSyncing(boolean canceled) {
        // Any progress dialog is closed in both cases. A link dialog set by showLinkDialog is
        // dismissed and forgotten when canceled, and otherwise kept and told the link failed.
        if (progressDialog != null) {
            progressDialog.dismiss();
            progressDialog = null;
        }

        if (syncDialog != null) {
            if (canceled) {
                syncDialog.dismiss();
                syncDialog = null;
            } else {
                syncDialog.onLinkFailed();
            }
        }
    }

    @Override
    public final void showMessage(String text) {
    }

    @Override
    public final void showToast(int resId) {
    }

    @Override
    public final void showLinkDialog(LinkAccountDialog callback) {
        syncDialog = callback;
    }

    @Override
    public final boolean isLoggedIn() {
        return syncing;
    }

    @Override
    public final void onSyncStarted() {
        // Only an actual change rebuilds the menu. The menu_update item is then hidden and
        // menu_sync shown again.
        if (syncing) {
            syncing = false;
            invalidateOptionsMenu();
        }
    }

    @Override
    public final SyncManager2 getSyncManager() {
        return syncManager;
    }

    protected final void startSync() {
        SuperNoteUtils.startSync(this, -1L);
    }

    @Override
    public final void onComplete() {
        // Sets the flag that makes onCreateOptionsMenu show menu_update in place of menu_sync,
        // rebuilding the menu only on change.
        if (!syncing) {
            syncing = true;
            invalidateOptionsMenu();
        }
    }

    @Override
    public final void onSyncCancelled() {
        // The count is placed with a plain text replace, not a format call, so every "%d" in the
        // prompt becomes the number. A count of 3 turns "%d" into "3". AllPagesRefreshAction runs
        // on confirm and AllPagesCancelListener runs on cancel.
        Dialog dialog = new ConfirmDialog(this,
                getString(R.string.prompt_syncall).replace("%d", "" + SuperNoteUtils.getCurrentCount()),
                new AllPagesRefreshAction(this));

        dialog.setOnCancelListener(new AllPagesCancelListener(this));
        dialog.show();
    }

    // ////////////////////////////////////////////////////////////
    // //////// Activity Method Override
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Request codes 15 and 16 take a chosen file path for restore or import. Code 1 receives
        // the account type picked for linking. Code 2 receives the account picked from the system
        // chooser. Any Throwable is swallowed by the outer catch, so a failed step leaves the
        // screen as it was.
        try {
            if (15 == requestCode) {
                if (resultCode == RESULT_OK && data != null) {
                    // A missing RESULT_PATH extra is ignored, as is a cancelled or empty result.
                    String filename = data.getStringExtra("RESULT_PATH");
                    if (filename != null) {
                        SuperNoteUtils.restoreFromFile(this, filename);
                    }
                }
            } else if (16 == requestCode) {
                if (resultCode == RESULT_OK && data != null) {
                    String filename = data.getStringExtra("RESULT_PATH");
                    if (filename != null) {
                        SuperNoteUtils.importFile(this, filename);
                    }
                }
            } else if (1 == requestCode) {
                if (RESULT_OK == resultCode) {
                    Bundle b = data.getExtras();
                    // Stored in the field rather than a local because the later result for request
                    // code 2 builds its Account from it.
                    accountType = b.getString("acctype");

                    // For the default storage type, no account chooser is shown and control goes
                    // straight to showSyncProgress.
                    if (!"com.teltario.account.webstorage".equals(accountType)) {
                        tokenType = b.getString("tokentype");
                        AccountManager.get(this);
                        String[] allowedTypes = new String[]{accountType};

                        // Limits the chooser to the picked type and always shows it, because
                        // alwaysPromptForAccount is true. Its result comes back as request code 2.
                        Intent intentx = AccountManager.newChooseAccountIntent(
                                null, null, allowedTypes, true, null, null, null, null);

                        if (intentx != null) {
                            try {
                                startActivityForResult(intentx, 2);
                                // Returning skips the default sync below. If the chooser intent is
                                // null or fails to start, control falls through to
                                // showSyncProgress().
                                return;
                            } catch (Exception e) {
                                // fall back to the default sync below
                            }
                        }
                    }

                    SuperNoteUtils.showSyncProgress(this, -1L);
                }
            } else if (2 == requestCode) {
                if (RESULT_OK == resultCode) {
                    Bundle b = data.getExtras();

                    if (b != null) {
                        // The account name comes from the chooser, and the type is the one saved
                        // while handling request code 1.
                        Account account = new Account(b.getString(AccountManager.KEY_ACCOUNT_NAME), accountType);
                        AllPagesTokenCallback listener = new AllPagesTokenCallback(this, account);
                        // notifyAuthFailure is false, so no notification is posted. The result is
                        // delivered only to AllPagesTokenCallback.
                        AccountManager.get(this).getAuthToken(account, tokenType, null, false, listener, null);
                    } else {
                        // Without extras no account is known, so the default sync progress is
                        // shown instead.
                        SuperNoteUtils.showSyncProgress(this, -1L);
                    }
                }
            }
        } catch (Throwable th) {
            // errors while handling the result are ignored
        }
    }

    @Override
    public void onBackPressed() {
        // Back first leaves edit mode and clears the selection. Only a second press in browse mode
        // leaves the screen through setViewMode(0).
        if (editMode > 0) {
            exitEditMode();
        } else {
            setViewMode(0);
        }
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
        // Only a real orientation change rebuilds the layout. Other configuration changes leave
        // the screen as it is.
        boolean wasLandscape = (newConfig.orientation == Configuration.ORIENTATION_LANDSCAPE);
        if (AppSettings.isLandscape != wasLandscape) {
            // The flag is flipped even when AppSettings.current is null, but the views are rebuilt
            // only when it is set.
            AppSettings.isLandscape = !AppSettings.isLandscape;

            if (AppSettings.current != null) {
                getActionBar().setBackgroundDrawable(getResources().getDrawable(R.drawable.asus_ep_bar));
                NoteLock.lockUI();

                try {
                    // Re-arranged notebooks.
                    final IdSnapshot[] idSnapshot = NoteStore.getInstance().buildPageGroups();
                    adapter = new NotebookAdapter(this, this, idSnapshot);
                    initListView();
                } finally {
                    NoteLock.unlockUI();
                }

                // The new layout starts with its own hint state, so visibility is restored from
                // editMode, which survives the rebuild.
                hintView.setVisibility(editMode == 0 ? View.INVISIBLE : View.VISIBLE);
            }
        }
    }

    @Override
    public boolean onContextItemSelected(MenuItem item) {
        boolean handled = false;

        switch (item.getItemId()) {
            // Duplicate
            case 6:
                // With no positive pageId nothing is duplicated, but the item still counts as
                // handled.
                if (pageId > 0) {
                    boolean duplicated = false;
                    NoteLock.lockUI();

                    try {
                        NoteStore storage = NoteStore.getInstance();
                        // The cache is looked up by the page id to find the owning NotePage, and
                        // that object's findPage then gives the record to copy. If either lookup
                        // fails, the list is not reloaded.
                        NotePage pageParent = storage.cache.get(pageId);

                        if (pageParent != null) {
                            PageRecord pageChild = pageParent.findPage(pageId);

                            if (pageChild != null) {
                                pageParent.duplicatePage(storage, pageChild);

                                try {
                                    // A failed index save is ignored. The list is still reloaded
                                    // and the copy is reported as done.
                                    pageParent.saveIndex();
                                } catch (Exception e) {
                                }

                                loadPages(storage);
                                duplicated = true;
                            }
                        }
                    } finally {
                        NoteLock.unlockUI();
                    }

                    // The menu is rebuilt after the lock is released, and only when a copy was
                    // made.
                    if (duplicated) {
                        invalidateOptionsMenu();
                    }
                }
                handled = true;
                break;

            // Delete
            case 7:
                if (pageId > 0) {
                    // Deletion happens only through DeletePageAction2 after the user confirms.
                    new ConfirmDialog(this, R.string.del,
                            R.string.pg_del, new DeletePageAction2(this)).show();
                }
                handled = true;
                break;
            default:
                handled = super.onContextItemSelected(item);
                break;
        }

        return handled;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Runs the full setup when settings are already loaded or loadPageLimit succeeds.
        // Otherwise only the cover layout is shown, and list, editActions and syncManager stay
        // null, which onResume, onPause and onDestroy check for.
        if (AppSettings.current != null || AppSettings.loadPageLimit(this)) {
            AppSettings.lineSpacingRatio = 0;
            AppSettings.lastOpened = 1;
            AppSettings.updateScreenSize(getWindowManager().getDefaultDisplay());
            final String[] actions = getResources().getStringArray(R.array.edit_all_array);
            // The target is two slots longer than the resource array, and indices 0 to 6 are
            // filled by hand. This assumes edit_all_array has exactly five entries (5 + 2 = 7).
            // Fewer entries throw ArrayIndexOutOfBoundsException on actions[3] or [4], and
            // more leave trailing null slots. The PDF export action is inserted at index 3 and the
            // conflict action at index 6.
            editActions = new String[actions.length + 2];
            editActions[0] = actions[0];
            editActions[1] = actions[1];
            editActions[2] = actions[2];
            editActions[3] = getString(R.string.export_as_pdf);
            editActions[4] = actions[3];
            editActions[5] = actions[4];
            editActions[6] = getString(R.string.menu_conflict);
            NoteLock.lockUI();

            try {
                NoteStore storage = NoteStore.getInstance();
                storage.cleanupPreferences(this);
                initListView();
            } finally {
                // The setup releases the lock with forceUnlockUI, while every other path here uses
                // unlockUI.
                NoteLock.forceUnlockUI();
            }

            ActionBar ab = getActionBar();
            ab.setDisplayHomeAsUpEnabled(true);
            ab.setDisplayUseLogoEnabled(true);
            ab.setDisplayShowTitleEnabled(false);
            ab.setNavigationMode(ActionBar.NAVIGATION_MODE_LIST);

            ArrayAdapter<CharSequence> nav = ArrayAdapter.createFromResource(this, R.array.pg_filter, android.R.layout.simple_spinner_dropdown_item);
            ab.setListNavigationCallbacks(nav, new AllPagesNavigationListener(this));
            // lastOpened was just set to 1, so the second entry of pg_filter starts selected.
            getActionBar().setSelectedNavigationItem(AppSettings.lastOpened);

            // Sync
            syncManager = new SyncManager2(this);
        } else {
            setContentView(R.layout.cover);
        }
    }

    @Override
    public void onCreateContextMenu(
            ContextMenu menu, View view,
            ContextMenu.ContextMenuInfo menuInfo) {
        super.onCreateContextMenu(menu, view, menuInfo);

        // Both items are added only for the page list and a positive pageId. Ids 7 and 6 match the
        // cases in onContextItemSelected.
        if (view == list && pageId > 0) {
            menu.add(0, 7, 0, R.string.del);
            menu.add(0, 6, 0, R.string.duplicate);
        }
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        if (editMode > 0) {
            getMenuInflater().inflate(R.menu.pages_menu_edit, menu);

            // A selection state of 2 relabels the item so the same button clears the selection.
            if (adapter.getSelectionState() == 2) {
                menu.findItem(R.id.menu_select_all).setTitle(R.string.deselect_all);
            }
        } else if (AppSettings.current != null) {
            getMenuInflater().inflate(R.menu.pages_all_menu, menu);
            menu.findItem(R.id.menu_pause_sync).setTitle(AppSettings.current.isPaused ?
                    R.string.resume_sync : R.string.pause_sync);

            MenuItem syncitem = menu.findItem(R.id.menu_update);
            MenuItem itemAll = menu.findItem(R.id.menu_sync);

            // Exactly one of the two sync items is visible. When paused, menu_sync gets the paused
            // icon. While syncing, menu_update is shown. Otherwise menu_sync gets the refresh
            // icon.
            if (AppSettings.current.isPaused) {
                itemAll.setIcon(R.drawable.paused);
                itemAll.setVisible(true);
                syncitem.setVisible(false);
            } else if (syncing) {
                itemAll.setVisible(false);
                syncitem.setVisible(true);
            } else {
                itemAll.setIcon(R.drawable.ic_menu_refresh_holo_dark);
                itemAll.setVisible(true);
                syncitem.setVisible(false);
            }

            MenuItem e = menu.findItem(R.id.menu_edit);
            View v = e.getActionView();

            if (v != null && editActions != null) {
                NoDefaultSpinner spinner = (NoDefaultSpinner) v.findViewById(R.id.note_edit);
                // The first action label is replaced with the delete string each time the menu is
                // built, overriding the first entry of edit_all_array.
                editActions[0] = getString(R.string.del);
                // This local adapter only feeds the spinner and hides the page-list adapter field
                // inside this block.
                ArrayAdapter<String> adapter = new ArrayAdapter<String>(this, android.R.layout.simple_spinner_dropdown_item, editActions);
                spinner.setAdapter(adapter);
                spinner.setSelectedListener(new ModeSpinnerListener(this, spinner));
            }
        }

        return super.onCreateOptionsMenu(menu);
    }

    @Override
    public void onDestroy() {
        super.onDestroy();

        // syncManager stays null when onCreate showed the cover, so there is nothing to unbind
        // then.
        if (syncManager != null) {
            syncManager.unbind(this);
        }
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean handled = true;

        switch (item.getItemId()) {
            case android.R.id.home:
                setViewMode(0);
                break;
            case R.id.menu_sync:
                SuperNoteUtils.startSync(this, -1L);
                break;
            case R.id.menu_backup:
                SuperNoteUtils.showBackupDialog(this);
                break;
            case R.id.menu_restore:
                SuperNoteUtils.startBackupPicker(this);
                break;
            case R.id.menu_pause_sync:
                // Read before the toggle, so setPaused receives the opposite value and the toast
                // reports the pause.
                final boolean isPaused = AppSettings.current.isPaused;

                if (isPaused) {
                    SuperNoteUtils.confirmResumeSync(this, -1L);
                } else {
                    // Pausing stops the local thread, sends -2 as PAGEID to SyncService, clears
                    // the syncing flag and stores the paused state. Resuming asks first, then clears it.
                    syncManager.stopThread();
                    Intent intent = new Intent(this, SyncService.class);
                    intent.putExtra("PAGEID", -2L);
                    startService(intent);
                    syncing = false;
                    AppSettings.setPaused(this, !isPaused);
                    invalidateOptionsMenu();
                    Toast.makeText(this, R.string.pause_sync, Toast.LENGTH_LONG).show();
                }

                break;
            case R.id.menu_set:
                Intent i = new Intent(this, Settings.class);
                i.putExtra("BACK", 0);
                // Settings opens with BACK set to 0 in a cleared task, and this screen finishes so
                // back does not return to it.
                i.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_RESET_TASK_IF_NEEDED | Intent.FLAG_ACTIVITY_CLEAR_WHEN_TASK_RESET);
                startActivity(i);
                finish();
                break;
            case R.id.menu_select_all:
                adapter.selectAll();
                list.invalidateViews();
                invalidateOptionsMenu();
                break;
            case R.id.menu_done:
                switch (editMode) {
                    case 1:
                        // With a selection, the confirm dialog runs CancelSelectionAction and edit
                        // mode is not left here. The break only ends the inner switch. With no
                        // selection, edit mode just ends.
                        if (adapter.getSelectionState() > 0) {
                            // Deletion
                            new ConfirmDialog(this, R.string.del,
                                    R.string.pg_del, new CancelSelectionAction(this)).show();
                            break;
                        }
                        exitEditMode();
                        break;
                    case 2:
                    case 3: {
                        // Modes 2 and 3 both open MoveToDialog and differ only in the
                        // includeCurrent flag, which is true for mode 3.
                        boolean includeCurrent = editMode == 3;
                        // The selection is read before exitEditMode, because exitEditMode clears
                        // it. An empty selection just leaves edit mode.
                        MoveTarget[] targets = adapter.getSelectedPages();
                        exitEditMode();

                        if (targets.length != 0) {
                            new MoveToDialog(this, null, targets, null, includeCurrent).show();
                        }

                        break;
                    }
                    case 4: {
                        MoveTarget[] exports = adapter.getSelectedPages();
                        exitEditMode();

                        if (exports.length != 0) {
                            // Mode 4 exports the selection with exportSneBrowser and mode 5 with
                            // exportPdfBrowser. Both read the selection before it is cleared.
                            NoteStore.exportSneBrowser(this, exports);
                        }
                        break;
                    }
                    case 5: {
                        MoveTarget[] exports = adapter.getSelectedPages();
                        exitEditMode();

                        if (exports.length != 0) {
                            NoteStore.exportPdfBrowser(this, exports);
                        }
                        break;
                    }
                    case 6:
                        // With no selection nothing happens, and the screen stays in mode 6.
                        // Otherwise marks are cleared and the list is reloaded under the lock.
                        if (adapter.getSelectionState() > 0) {
                            adapter.clearNewMarks();
                            editMode = 0;
                            hintView.setVisibility(View.INVISIBLE);
                            NoteLock.lockUI();

                            try {
                                loadPages(NoteStore.getInstance());
                            } finally {
                                NoteLock.unlockUI();
                            }

                            invalidateOptionsMenu();
                        }
                        break;
                    default:
                        break;
                }
                break;
            default:
                handled = super.onOptionsItemSelected(item);
                break;
        }

        return handled;
    }

    @Override
    public void onPause() {
        // Pairs with the registration in onResume, which always runs before onPause.
        unregisterReceiver(receiver);
        super.onPause();

        if (syncManager != null) {
            // The sync thread is stopped whenever the screen leaves the foreground, and
            // onSyncStarted clears the syncing flag so the menu shows the idle sync item again.
            syncManager.stopThread();
            onSyncStarted();
        }
    }

    @Override
    public void onResume() {
        super.onResume();
        // list is null only when onCreate showed the cover, and then there is no list to reload.
        if (list != null) {
            onSyncFailed();
        }

        // No sync is requested while sync is paused. While the manual-sync setting is on or
        // isRated is false, a full request goes to syncManager. Otherwise startSyncIfLinked
        // decides.
        if (syncManager != null && !AppSettings.current.isPaused) {
            // auto-sync if needed
            if (AppSettings.current.isManualSync || !AppSettings.isRated) {
                syncManager.requestSync(-1L, null, false);
            } else {
                SuperNoteUtils.startSyncIfLinked(this);
            }
        }

        // The flag is reset after being read, so the branch it chose above applies to this resume
        // only.
        AppSettings.isRated = false;
        // Listens for the three sync broadcasts until onPause unregisters the same receiver.
        IntentFilter intent = new IntentFilter();
        intent.addAction("com.teltario.supernotepro.sync.ACTION_OTHER");
        intent.addAction("com.teltario.supernotepro.sync.ACTION_PAGE_CLOSE");
        intent.addAction("com.teltario.supernotepro.sync.ACTION_PAGE_RELOAD");
        registerReceiver(receiver, intent);
    }

    // ////////////////////////////////////////////////////////////
    // //////// End of Activity Method Override
}
