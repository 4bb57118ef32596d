/*
 * Shows the user's selected pages as a grid loaded from NoteStore.getSelectedPages, with an
 * action-bar list for switching to other page views. An edit mode lets the user check pages and
 * then remove, move or merge, export or unmark them. A context menu removes or duplicates one
 * page. The SyncView callbacks flip syncRunning and rebuild the options menu, which swaps the sync
 * and update items. onResume reloads the grid, requests a sync unless paused and registers the
 * broadcast receiver; onPause unregisters it and stops the sync thread, and store access runs
 * between NoteLock.lockUI and an unlock call.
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
import android.widget.GridView;
import android.widget.SpinnerAdapter;
import android.widget.TextView;
import android.widget.Toast;

import com.teltario.supernotepro.R;
import com.teltario.supernotepro.browser.dialog.MoveToDialog;
import com.teltario.supernotepro.common.AppSettings;
import com.teltario.supernotepro.common.NoteLock;
import com.teltario.supernotepro.common.NotePage;
import com.teltario.supernotepro.common.NoteStore;
import com.teltario.supernotepro.common.PageRecord;
import com.teltario.supernotepro.common.TimeRange;
import com.teltario.supernotepro.sync.LinkAccountDialog;
import com.teltario.supernotepro.sync.SyncManager2;
import com.teltario.supernotepro.ui.NoDefaultSpinner;
import com.teltario.supernotepro.ui.ProgressTaskDialog;
import com.teltario.supernotepro.util.SuperNoteUtils;

public class Favorites extends Activity implements com.teltario.supernotepro.sync.SyncView {

    /**
     * Stays null until showPages first runs; initViews reattaches it after the layout is
     * recreated, so checked state survives a rotation.
     */
    PageGridAdapter pageAdapter;

    TextView hintView;
    GridView pageGrid;

    /**
     * Zero means normal browsing. On Done, 1 removes checked pages, 2 and 3 open MoveToDialog (3
     * with merge set), 4 and 5 export as SNE and PDF, and 6 unmarks them.
     */
    int editMode = 0;

    com.teltario.supernotepro.sync.SyncManager2 syncManager;

    private String[] menuTitles;
    /**
     * True between onComplete and onSyncStarted; it selects which sync menu items show and is what
     * isLoggedIn returns.
     */
    private boolean syncRunning;

    /**
     * The context menu offers its items, and acts on them, only when this id is positive.
     */
    long pageId;

    protected com.teltario.supernotepro.sync.LinkAccountDialog syncDialog;
    /**
     * These defaults are replaced from the request-1 result in onActivityResult and then used in
     * request 2 to build the Account and ask for its token.
     */
    String accountType = "com.teltario.account.webstorage";
    String tokenType = "com.teltario.asusservice.aws";
    ProgressTaskDialog progressDialog;

    @Override
    public void onBackPressed() {
        // Back leaves edit mode first; otherwise setViewMode(0) switches views, which does nothing
        // if view 0 is already the last opened.
        if (editMode > 0) {
            exitEditMode();
        } else {
            setViewMode(0);
        }
    }

    /**
     * Resets the mode, hides the hint, clears checks and rebuilds the menu so the normal items
     * return.
     */
    private void exitEditMode() {
        editMode = 0;
        hintView.setVisibility(View.INVISIBLE);
        pageAdapter.clearChecked();
        pageGrid.invalidateViews();
        invalidateOptionsMenu();
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
        // Acts only when the orientation really differs from the stored flag, e.g. flag false and
        // a landscape config sets it true and rebuilds the layout.
        if (AppSettings.isLandscape != (newConfig.orientation == Configuration.ORIENTATION_LANDSCAPE)) {
            AppSettings.isLandscape = !AppSettings.isLandscape;
            if (AppSettings.current != null) {
                getActionBar().setBackgroundDrawable(getResources().getDrawable(R.drawable.asus_ep_bar));
                // initViews calls setContentView, so hintView and pageGrid are new views and the
                // hint must be set again from editMode.
                initViews();
                hintView.setVisibility(editMode == 0? View.INVISIBLE : View.VISIBLE);
            }
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // When settings are not loaded and cannot be, the cover is shown and setup stops;
        // syncManager and pageGrid stay null, which the null checks in onResume, onPause and
        // onDestroy rely on.
        if (AppSettings.current == null) {
            if (!AppSettings.loadPageLimit(this)) {
                setContentView(R.layout.cover);
                return;
            }
        }

        // Index 2 in the navigation list is this view; it is selected below once the list adapter
        // is set.
        AppSettings.lastOpened = 2;
        AppSettings.lineSpacingRatio = 0;

        // Reads entries 0 through 4 of the array, so it must hold at least five; entries 0 to 6 of
        // the copy are filled, with the PDF export title inserted at 3 and the conflict title at
        // 6.
        String[] tempMenuTitles = getResources().getStringArray(R.array.edit_all_array);
        int len = tempMenuTitles.length;
        menuTitles = new String[len + 2];
        menuTitles[0] = tempMenuTitles[0];
        menuTitles[1] = tempMenuTitles[1];
        menuTitles[2] = tempMenuTitles[2];
        menuTitles[3] = getString(R.string.export_as_pdf);
        menuTitles[4] = tempMenuTitles[3];
        menuTitles[5] = tempMenuTitles[4];
        menuTitles[6] = getString(R.string.menu_conflict);

        AppSettings.updateScreenSize(getWindowManager().getDefaultDisplay());
        // The lock is always released by forceUnlockUI, even if cleanup or layout inflation
        // throws.
        NoteLock.lockUI();
        try {
            NoteStore noteStore = NoteStore.getInstance();
            noteStore.cleanupPreferences(this);

            initViews();
        } finally {
            NoteLock.forceUnlockUI();
        }
        ActionBar actionBar = getActionBar();
        actionBar.setDisplayHomeAsUpEnabled(true);
        actionBar.setDisplayUseLogoEnabled(true);
        actionBar.setDisplayShowTitleEnabled(false);
        actionBar.setNavigationMode(ActionBar.NAVIGATION_MODE_LIST);
        actionBar.setListNavigationCallbacks(ArrayAdapter.createFromResource(this,
                R.array.pg_filter,
                android.R.layout.simple_spinner_dropdown_item), new FavoritesNavigationListener(this));
        getActionBar().setSelectedNavigationItem(AppSettings.lastOpened);

        syncManager = new SyncManager2(this);
    }

    /**
     * Starts the pages activity only on a real change: with lastOpened 2, passing 0 stores 0 and
     * switches, passing 2 does nothing.
     */
    final void setViewMode(int pageViewMode) {
        if (AppSettings.lastOpened != pageViewMode) {
            AppSettings.lastOpened = pageViewMode;
            SuperNoteUtils.startPagesActivity((Activity) this);
        }
    }

    /**
     * Notebooks use the nb drawables, with listFlag choosing the list or grid variant; other items
     * use the pb set and ignore listFlag. Two specific color values pick the b and y variants, and
     * any other color falls to w.
     */
    public static int pageIconRes(boolean notebook, int color, boolean listFlag) {
        int id;
        if (notebook) {
            if (listFlag) {
                switch (color) {
                    case -2889234: id = R.drawable.nb_b; break;
                    case -1617: id = R.drawable.nb_y; break;
                    default: id = R.drawable.nb_w; break;
                }
            } else {
                switch (color) {
                    case -2889234: id = R.drawable.nb_b_grid; break;
                    case -1617: id = R.drawable.nb_y_grid; break;
                    default: id = R.drawable.nb_w_grid; break;
                }
            }
        } else {
            switch (color) {
                case -2889234: id = R.drawable.pb_b; break;
                case -1617: id = R.drawable.pb_y; break;
                default: id = R.drawable.pb_w; break;
            }
        }
        return id;
    }

    private void initViews() {
        setContentView(R.layout.jump_pages);

        hintView = (TextView) findViewById(R.id.selHint);
        pageGrid = (GridView) findViewById(R.id.pg_gridview);

        // Registering the grid lets a long press raise onCreateContextMenu with view equal to
        // pageGrid.
        registerForContextMenu(pageGrid);
        // Null on the first create; the first showPages, reached through onResume, builds the
        // adapter.
        if (pageAdapter != null) {
            pageGrid.setAdapter(pageAdapter);
            pageGrid.invalidateViews();
        }
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        if (editMode > 0) {
            getMenuInflater().inflate(R.menu.pages_menu_edit, menu);

            // When every item is checked, e.g. 3 of 3, the select-all item reads deselect all
            // instead.
            if (pageAdapter.countChecked() == pageAdapter.getItemCount()) {
                menu.findItem(R.id.menu_select_all).setTitle(R.string.deselect_all);
            }

        } else if (AppSettings.current != null) {

            getMenuInflater().inflate(R.menu.pages_all_menu, menu);

            MenuItem pauseSyncMI = menu.findItem(R.id.menu_pause_sync);
            pauseSyncMI.setTitle(AppSettings.current.isPaused ? R.string.resume_sync : R.string.pause_sync);

            MenuItem updateMI = menu.findItem(R.id.menu_update);
            MenuItem syncMI = menu.findItem(R.id.menu_sync);

            // Paused shows the sync item with the paused icon; while syncing the update item
            // replaces it; otherwise the sync item shows the refresh icon.
            if (AppSettings.current.isPaused) {
                syncMI.setIcon(R.drawable.paused);
                syncMI.setVisible(true);
                updateMI.setVisible(false);
            } else {
                if (syncRunning) {
                    syncMI.setVisible(false);
                    updateMI.setVisible(true);
                } else {
                    syncMI.setIcon(R.drawable.ic_menu_refresh_holo_dark);
                    syncMI.setVisible(true);
                    updateMI.setVisible(false);
                }
            }

            // The edit item's action view hosts a spinner of bulk actions whose first title is
            // replaced by the remove-from-list text.
            View view = menu.findItem(R.id.menu_edit).getActionView();
            if (view != null && menuTitles != null) {
                NoDefaultSpinner spinner = (NoDefaultSpinner) view.findViewById(R.id.note_edit);
                menuTitles[0] = getString(R.string.remove_from_list);
                SpinnerAdapter adapter = new ArrayAdapter<CharSequence>(this, android.R.layout.simple_spinner_dropdown_item, menuTitles);
                spinner.setAdapter(adapter);
                spinner.setSelectedListener(new FavoritesSpinnerListener(this, spinner));
            }
        }
        return super.onCreateOptionsMenu(menu);
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        if (syncManager != null) {
            // syncManager is null when onCreate stopped at the cover screen.
            syncManager.unbind(this);
        }
    }

    @Override
    public void onCreateContextMenu(ContextMenu menu, View view,
            ContextMenu.ContextMenuInfo menuInfo) {
        super.onCreateContextMenu(menu, view, menuInfo);

        // Item ids 7 and 6 must match the cases handled in onContextItemSelected.
        if (view == pageGrid) {
            if (pageId > 0) {
                menu.add(Menu.NONE, 7, 0, R.string.remove_from_list);
                menu.add(Menu.NONE, 6, 0, R.string.duplicate);
            }
        }
    }

    @Override
    public boolean onContextItemSelected(MenuItem item) {
        boolean handled = true;
        switch (item.getItemId()) {
            case 7: {
                if (pageId <= 0) {
                    return true;
                }

                // The removal itself is left to FavoritesUpdateListener once the user confirms.
                new com.teltario.supernotepro.ui.ConfirmDialog(this, R.string.prompt, R.string.remove_from_list2,
                        new FavoritesUpdateListener(this)).show();
            } break;
            case 6: {
                if (pageId <= 0) {
                    return true;
                }

                NoteLock.lockUI();
                try {
                    NoteStore noteStore = NoteStore.getInstance();
                    // Finds the page's NotePage in the store cache and its record. If either is
                    // missing, break leaves the switch after the finally unlocks, skipping the
                    // menu rebuild.
                    NotePage p = noteStore.cache.get(pageId);
                    if (p == null) {
                        break;
                    }

                    PageRecord r = p.findPage(pageId);
                    if (r == null) {
                        break;
                    }

                    p.duplicatePage(noteStore, r);
                    try {
                        p.saveIndex();
                    } catch (Exception e) {}
                    showPages(noteStore);
                } finally {
                    NoteLock.unlockUI();
                }
                invalidateOptionsMenu();
            } break;
            default:
                handled = super.onContextItemSelected(item);
        }
        return handled;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean handled = true;
        switch (item.getItemId()) {
            case R.id.menu_sync:
                SuperNoteUtils.startSync(this, -1L);
                break;
            case R.id.menu_backup: {
                SuperNoteUtils.showBackupDialog(this);
            } break;
            case R.id.menu_restore: {
                SuperNoteUtils.startBackupPicker(this);
            } break;
            case R.id.menu_set: {
                Intent intent = new Intent(this, com.teltario.supernotepro.setting.Settings.class);
                intent.putExtra("BACK", 0);
                // Settings is told BACK 0 and this activity finishes after starting it.
                intent.addFlags(69730304);
                startActivity(intent);
                ((Activity) this).finish();
            } break;
            case R.id.menu_pause_sync: {
                // Resuming needs confirmation; pausing stops the thread, sends PAGEID -2 to
                // SyncService, clears syncRunning and stores the paused flag before the menu is
                // rebuilt with the paused icon.
                if (AppSettings.current.isPaused) {
                    SuperNoteUtils.confirmResumeSync(this, -1L);
                } else {
                    syncManager.stopThread();

                    Intent intent = new Intent(this, com.teltario.supernotepro.sync.SyncService.class);
                    intent.putExtra("PAGEID", -2L);
                    startService(intent);
                    syncRunning = false;

                    AppSettings.setPaused(this, true);
                    invalidateOptionsMenu();

                    Toast.makeText(this, R.string.pause_sync, Toast.LENGTH_LONG).show();
                }
            } break;
            case R.id.menu_select_all: {
                pageAdapter.toggleSelectAll();
                pageGrid.invalidateViews();
                invalidateOptionsMenu();
            } break;
            case R.id.menu_done: {
                switch (editMode) {
                    case 1: {
                        // With nothing checked, Done just leaves edit mode without a prompt.
                        if (pageAdapter.countChecked() > 0) {
                            new com.teltario.supernotepro.ui.ConfirmDialog(this, R.string.prompt, R.string.remove_from_list2,
                                    new RemoveSelectedListener(this)).show();
                        } else {
                            exitEditMode();
                        }
                    } break;

                    case 2:
                    case 3: {
                        boolean merge = editMode == 3;
                        TimeRange[] source = pageAdapter.getSelectedItems();
                        // A null selection shows a toast and stays in edit mode; an empty array
                        // leaves edit mode without opening the dialog.
                        if (source == null) {
                            Toast.makeText(this, R.string.mt_toast_hyb, Toast.LENGTH_LONG).show();
                        } else {
                            exitEditMode();
                            if (source.length != 0) {
                                Dialog d = new MoveToDialog(this,
                                        null, null, source, merge);
                                d.show();
                            }
                        }
                    } break;

                    case 4:
                    {
                        // The selection is read before exitEditMode because that call clears the
                        // checked items.
                        TimeRange[] source = pageAdapter.getSelectedItems();
                        exitEditMode();
                        if (source.length != 0) {
                            NoteStore.exportSneSelection(this, source);
                        }
                    } break;

                    case 5:
                    {
                        TimeRange[] source = pageAdapter.getSelectedItems();
                        exitEditMode();
                        if (source.length != 0) {
                            NoteStore.exportPdfSelection(this, source);
                        }
                    } break;

                    case 6:
                        // With nothing checked, mode 6 does nothing and edit mode stays on.
                        if (pageAdapter.countChecked() > 0) {
                            NoteLock.lockUI();
                            try {
                                NoteStore noteStore = NoteStore.getInstance();
                                pageAdapter.unmarkSelected(noteStore);
                                // Mode and hint are reset inline instead of calling exitEditMode,
                                // since showPages replaces the adapter and its checks anyway.
                                editMode = 0;
                                hintView.setVisibility(View.INVISIBLE);
                                showPages(noteStore);
                            } finally {
                                NoteLock.unlockUI();
                            }
                            invalidateOptionsMenu();
                        }
                        break;

                } // end editMode switch
            }
            break;
            case android.R.id.home:
                setViewMode(0);
                break;
            default:
                handled = super.onOptionsItemSelected(item);
        }
        return handled;
    }

    @Override
    public void onPause() {
        // Matches the registration at the end of onResume, so each pause undoes exactly one
        // registration.
        unregisterReceiver(syncReceiver);
        super.onPause();
        if (syncManager != null) {
            syncManager.stopThread();
            // Calling onSyncStarted here clears syncRunning so the menu no longer shows a running
            // sync.
            onSyncStarted();
        }
    }

    @Override
    public void onResume() {
        super.onResume();

        // pageGrid is null only when onCreate showed the cover; otherwise the grid is reloaded
        // under the lock.
        if (pageGrid != null) {
            onSyncFailed();
        }
        if (syncManager != null) {
            if (!AppSettings.current.isPaused) {
                // Automatic sync through startSyncIfLinked runs only when sync is not manual and
                // isRated is set; isRated is then cleared, so that path is taken once per setting.
                if (AppSettings.current.isManualSync == false
                        && AppSettings.isRated == true) {
                    SuperNoteUtils.startSyncIfLinked(this);
                } else {
                    syncManager.requestSync(-1L, null, false);
                }
            }
        }
        AppSettings.isRated = false;

        IntentFilter actions = new IntentFilter();
        actions.addAction("com.teltario.supernotepro.sync.ACTION_OTHER");
        actions.addAction("com.teltario.supernotepro.sync.ACTION_PAGE_CLOSE");
        actions.addAction("com.teltario.supernotepro.sync.ACTION_PAGE_RELOAD");

        registerReceiver(syncReceiver, actions);
    }

    /**
     * Created with the activity and registered only between onResume and onPause.
     */
    private BroadcastReceiver syncReceiver = new FavoritesReceiver(this);

    /**
     * Builds a new adapter each call, so any checked state in the old one is dropped.
     */
    public final void showPages(NoteStore noteStore) {
        TimeRange[] list = noteStore.getSelectedPages();
        pageAdapter = new PageGridAdapter(this, this, list);
        pageGrid.setAdapter(pageAdapter);
        pageGrid.invalidateViews();
    }

    @Override
    public final void onSyncFailed() {
        NoteLock.lockUI();
        try {
            NoteStore noteStore = NoteStore.getInstance();
            showPages(noteStore);
        } finally {
            NoteLock.unlockUI();
        }
    }

    @Override
    public final void showToast(int toastMessageId) {
    }

    @Override
    public final void updateProgress(int errorStringId, boolean finished) {
    }

    @Override
    public final void showLinkDialog(LinkAccountDialog syncDialog) {
        // Kept so setSyncing can later dismiss it or report a failed link.
        this.syncDialog = syncDialog;
    }

    @Override
    public final void showMessage(String error) {
    }

    @Override
    public final void setSyncing(boolean closeDialog) {
        // Any progress dialog is closed first, whatever closeDialog says.
        if (progressDialog != null) {
            progressDialog.dismiss();
            progressDialog = null;
        }

        if (syncDialog != null) {
            // The link dialog is closed only when closeDialog is set. Otherwise it stays open and is
            // told the link failed.
            if (closeDialog) {
                syncDialog.dismiss();
                syncDialog = null;
            } else {
                syncDialog.onLinkFailed();
            }
        }
    }

    @Override
    public final void onComplete() {
        // The flag and menu change only on a transition, so repeated calls do not rebuild the
        // menu.
        if (syncRunning == false) {
            syncRunning = true;
            invalidateOptionsMenu();
        }
    }

    @Override
    public final void onSyncStarted() {
        if (syncRunning) {
            syncRunning = false;
            invalidateOptionsMenu();
        }
    }

    @Override
    public final boolean isLoggedIn() {
        return syncRunning;
    }

    @Override
    public final SyncManager2 getSyncManager() {
        return syncManager;
    }

    protected final void syncAllPages() {
        com.teltario.supernotepro.util.SuperNoteUtils.startSync(this, -1L);
    }

    @Override
    public final void onSyncCancelled() {
        // The prompt's %d is replaced by the current count, e.g. 12 gives a prompt naming 12;
        // SyncAllListener handles the confirm and CancelListener the cancel.
        Dialog d = new com.teltario.supernotepro.ui.ConfirmDialog(this,
                getString(R.string.prompt_syncall).replace("%d",
                        "" + com.teltario.supernotepro.util.SuperNoteUtils
                                .getCurrentCount()),
                new SyncAllListener(this));
        d.setOnCancelListener(new CancelListener(this));
        d.show();
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Any Throwable from a result is caught and discarded, so a bad result never closes the
        // activity.
        try {
            // Request 15 restores from the returned path and 16 imports it; both need RESULT_OK,
            // data and a non-null path.
            if (requestCode == 15) {
                if (Activity.RESULT_OK == resultCode && data != null) {
                    String path = data.getStringExtra("RESULT_PATH");
                    if (path != null) {
                        SuperNoteUtils.restoreFromFile(this, path);
                    }
                }
            } else if (requestCode == 16) {
                if (Activity.RESULT_OK == resultCode && data != null) {
                    String path = data.getStringExtra("RESULT_PATH");
                    if (path != null) {
                        SuperNoteUtils.importFile(this, path);
                    }
                }
            } else if (1 == requestCode) {
                if (Activity.RESULT_OK == resultCode) {
                    Bundle result = data.getExtras();
                    accountType = result.getString("acctype");
                    // For any type other than the default, the token type is read and an account
                    // chooser is started as request 2. If that start fails, control falls through
                    // to showSyncProgress.
                    if (!"com.teltario.account.webstorage".equals(accountType)) {
                        tokenType = result.getString("tokentype");

                        AccountManager accountManager = AccountManager.get(this);
                        final Intent chooseIntent = AccountManager.newChooseAccountIntent(
                                null,
                                null,
                                new String[]{accountType},
                                true,
                                null, null, null, null);
                        if (chooseIntent != null) {
                            try {
                                startActivityForResult(chooseIntent, 2);
                                return;
                            } catch (Exception e) {
                            }
                        }
                    }
                    SuperNoteUtils.showSyncProgress(this, -1L);
                }
            } else if (2 == requestCode) {
                if (Activity.RESULT_OK == resultCode) {
                    Bundle result = data.getExtras();
                    if (result != null) {
                        // The account name from the chooser is paired with the stored accountType,
                        // and AuthTokenCallback receives the token for tokenType; with no extras,
                        // sync progress is shown directly.
                        Account account = new Account(result.getString("authAccount"), accountType);
                        AuthTokenCallback cb = new AuthTokenCallback(this, account);
                        AccountManager accountManager = AccountManager.get(this);
                        accountManager.getAuthToken(account, tokenType, null, false, cb, null);
                    } else {
                        SuperNoteUtils.showSyncProgress(this, -1L);
                    }
                }
            }
        } catch (Throwable e) {
        }
    }
}
