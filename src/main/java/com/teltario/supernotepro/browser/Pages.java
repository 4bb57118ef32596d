/*
 * Shows the notebook list and the page grid of the current notebook, and passes sync progress from
 * the sync layer into the status bar and action bar. loadPages collects the visible notebooks from
 * the user root and the local root under NoteLock and fills the list. It then picks the current
 * notebook and calls refreshGrid, which builds the grid from that notebook's page records.
 * Context-menu and options-menu handlers change NoteStore and then reload through these two
 * methods. Shared fields such as editMode, pageId, the syncing flag and the cached
 * color/folder/mode of the current notebook carry state between callbacks. onResume registers the
 * broadcast receiver and onPause unregisters it, so the two calls must stay paired.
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
import android.graphics.Color;
import android.os.Bundle;
import android.util.Log;
import android.view.ContextMenu;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.ArrayAdapter;
import android.widget.GridView;
import android.widget.ListView;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.Toast;

import com.teltario.supernotepro.R;
import com.teltario.supernotepro.browser.dialog.MoveToDialog;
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
import com.teltario.supernotepro.sync.SyncState;
import com.teltario.supernotepro.sync.SyncView;
import com.teltario.supernotepro.ui.ConfirmDialog;
import com.teltario.supernotepro.ui.NoDefaultSpinner;
import com.teltario.supernotepro.ui.ProgressTaskDialog;
import com.teltario.supernotepro.ui.TextInputDialog;
import com.teltario.supernotepro.util.SuperNoteUtils;

public class Pages extends Activity implements SyncView
{
    public ListView noteListView;

    GridView gridView;
    TextView selHint;
    private TextView statusView;

    protected LinkAccountDialog syncDialog;
    ProgressTaskDialog progressDialog;

    NotebookListAdapter listAdapter;
    PageListAdapter gridAdapter;
    SyncManager2 syncManager;

    /**
     * Page order in the grid: 1 sorts by modify time, newest first; any other value sorts by page
     * number, ascending (see getSelectedIds).
     */
    int sortOrder;
    /**
     * Edit-mode selector: 0 is normal browsing, and the menu_done handler treats 1 as delete, 2
     * and 3 as move (3 sets the self flag), 4 as export to sne, 5 as export to PDF and 6 as
     * clearing flagged pages. Any value above 0 dims the notebook bar and switches the options
     * menu.
     */
    int editMode = 0;
    /**
     * Notebook the context menu acts on; 0 means none, which suppresses the context menu and makes
     * onContextItemSelected a no-op.
     */
    long pageId;

    /**
     * Labels for the edit spinner in the options menu, built once in onCreate; stays null when
     * onCreate stops early at the cover screen.
     */
    private String[] editItems;
    /**
     * selectedPath, selectedLevel and selectedFlag cache the current notebook's folder, color and
     * whether its mode differs from 4; they are refreshed each time that notebook is looked up.
     */
    String selectedPath;
    int selectedLevel;
    boolean selectedFlag;

    /**
     * Default account and token types; a result for request code 1 in onActivityResult overwrites
     * them, and a result for request code 2 reads them to build the Account and request its token,
     * so request 1 must complete first.
     */
    String accountType = "com.teltario.account.webstorage";
    String tokenType = "com.teltario.asusservice.aws";

    /**
     * Set by onComplete and cleared by onSyncStarted and onPause; while true the options menu
     * shows the update item instead of the sync item, and isLoggedIn reports this value.
     */
    private boolean syncing;

    private final View.OnDragListener dragListener = new PagesDragListener(this);

    static int getUserRootSize(NoteStore store)
    {
        // Counts notebooks only, not the pages inside them.
        return store.userRoot.size;
    }

    private static int countVisiblePages(ItemList root)
    {
        // Hidden (locked) notebooks are skipped unless sync is enabled; for example three
        // notebooks with one locked give 2 with sync off and 3 with sync on. loadPages uses this
        // count to size its array, so the filter here must match the filter there.
        int count = 0;
        NotePage note = root.head;
        while (note != null) {
            if (!note.locked || AppSettings.syncEnabled)
                count++;
            note = note.nextPage;
        }
        return count;
    }

    public static int getPageIcon(boolean isNoteBook, int level, boolean isSelected)
    {
        // The level argument is compared against two color values; each has its own drawable, and
        // every other value falls to the default. Notebooks pick between a selected drawable and a
        // grid drawable, while non-notebooks ignore isSelected.
        int icon = 0;
        if (isNoteBook) {
            if (isSelected) {
                switch (level) {
                    case -2889234:
                        icon = R.drawable.nb_b;
                        break;
                    case -1617:
                        icon = R.drawable.nb_y;
                        break;
                    default:
                        icon = R.drawable.nb_w;
                        break;
                }
            } else {
                switch (level) {
                    case -2889234:
                        icon = R.drawable.nb_b_grid;
                        break;
                    case -1617:
                        icon = R.drawable.nb_y_grid;
                        break;
                    default:
                        icon = R.drawable.nb_w_grid;
                        break;
                }
            }
        } else {
            switch (level) {
                case -2889234:
                    icon = R.drawable.pb_b;
                    break;
                case -1617:
                    icon = R.drawable.pb_y;
                    break;
                default:
                    icon = R.drawable.pb_w;
                    break;
            }
        }
        return icon;
    }

    /**
     * Sums the page counts of all notebooks in the user root.
     */
    static int countUserRootPages(NoteStore store)
    {
        // Walks the singly linked notebook chain and adds each notebook's pageList size; for
        // example notebooks holding 4, 0 and 7 pages give 11.
        int count = 0;
        NotePage note = store.userRoot.head;
        while (note != null) {
            count += note.pageList.size;
            note = note.nextPage;
        }
        return count;
    }

    final void setNavigationMode(int value)
    {
        // Does nothing when the mode is unchanged. A positive mode is stored and the activity is
        // started again through startPagesActivity. Zero or a negative mode is applied in place:
        // the up arrow shows for any non-zero mode, the navigation list is reselected and the
        // notebooks are reloaded.
        if (AppSettings.lastOpened != value) {
            if (value > 0) {
                AppSettings.lastOpened = value;
                SuperNoteUtils.startPagesActivity(Pages.this);
            } else {
                AppSettings.lastOpened = value;
                ActionBar actionBar = getActionBar();
                actionBar.setDisplayHomeAsUpEnabled(AppSettings.lastOpened != 0);
                updateNavigationSelection();
                loadPages();
            }
        }
    }

    private void updateNavigationSelection()
    {
        // The stored navigation mode is used directly as the position in the action bar's list
        // navigation, so the two must stay aligned with the pg_filter array.
        getActionBar().setSelectedNavigationItem(AppSettings.lastOpened);
    }

    /**
     * Toggles the hidden state of the notebook selected in the given activity.
     */
    static void toggleHidden(Pages pages)
    {
        // All NoteStore reads and writes here happen under the UI lock, and the finally block
        // releases it even on the early return for a missing notebook.
        NoteLock.lockUI();
        try {
            NoteStore store = NoteStore.getInstance();
            NotePage page = store.findNote(pages.pageId);
            if (page == null)
                return;
            page.locked = !page.locked;
            // Only notebooks with a folder get a new modifiedTime.
            if (page.folder != null)
                page.modifiedTime = System.currentTimeMillis();
            try {
                // An exception from saving is ignored, so the in-memory locked flag stays toggled
                // even if it was not persisted.
                store.saveRoot(page.folder);
            } catch (Exception e) {
            }
            // If the notebook stays in the list (now visible, or sync on shows hidden ones), only
            // the rows are redrawn. Otherwise the user is told it was hidden and the list is
            // rebuilt so it disappears.
            if (!page.locked || AppSettings.syncEnabled) {
                pages.noteListView.invalidateViews();
                return;
            }
            if (page.locked)
                Toast.makeText(pages, R.string.prompt_hide, Toast.LENGTH_LONG).show();
            pages.loadPages();
        } finally {
            NoteLock.unlockUI();
        }
    }

    private void initViews()
    {
        // Also called from onConfigurationChanged to inflate the layout again, so every view field
        // is looked up fresh here. Existing adapters are reattached so the list and grid keep
        // their contents without a reload.
        setContentView(R.layout.pages);
        selHint = (TextView)findViewById(R.id.selHint);
        noteListView = (ListView) findViewById(R.id.nb_listview);
        noteListView.setChoiceMode(ListView.CHOICE_MODE_SINGLE);
        noteListView.setScrollBarStyle(ListView.SCROLLBARS_OUTSIDE_OVERLAY);
        registerForContextMenu(noteListView);

        // The add-page button goes through UsageLimitClickListener rather than opening a page
        // directly.
        findViewById(R.id.pg_add).setOnClickListener(new UsageLimitClickListener(this));

        gridView = (GridView) findViewById(R.id.pg_gridview);
        gridView.setOnDragListener(dragListener);
        if (listAdapter != null) {
            noteListView.setAdapter(listAdapter);
            noteListView.invalidateViews();
            gridView.setAdapter(gridAdapter);
            gridView.invalidateViews();
        }
        statusView = (TextView)findViewById(R.id.nb_status);
        statusView.setOnClickListener(new SyncDetailsClickListener(this));
    }

    final void updateEditState()
    {
        // In edit mode the notebook bar is dimmed to 30% alpha and the add button is disabled, so
        // only the grid selection is active.
        findViewById(R.id.pg_nbbar).setAlpha(editMode > 0 ? 0.3f : 1.0f);
        findViewById(R.id.pg_add).setEnabled(editMode == 0);
    }

    private String getSelectedTitle()
    {
        // Returns null when pageId no longer resolves to a notebook; the rename and duplicate
        // actions skip their dialog in that case.
        NoteLock.lockUI();
        try {
            NotePage page = NoteStore.getInstance().findNote(pageId);
            if (page != null)
                return page.text;
        } finally {
            NoteLock.unlockUI();
        }
        return null;
    }

    private void exitEditMode()
    {
        // Resets every piece of edit UI: mode, hint, grid checks, both views and the options menu,
        // which onCreateOptionsMenu rebuilds from editMode. Callers that need the checked ids must
        // read them before calling this, because clearSelection drops them.
        editMode = 0;
        selHint.setVisibility(View.INVISIBLE);
        gridAdapter.clearSelection();
        noteListView.invalidateViews();
        updateEditState();
        gridView.invalidateViews();
        invalidateOptionsMenu();
    }

    @Override
    public final void onComplete() {
        // The menu is invalidated only when the flag actually changes, which avoids rebuilding the
        // action bar on every repeated callback.
        if (!syncing) {
            syncing = true;
            invalidateOptionsMenu();
        }
    }

    @Override
    public final void showToast(int msgId)
    {

    }

    @Override
    public final void updateProgress(int value, boolean conflict)
    {
        // While sync is paused, progress updates are dropped so the status line stays hidden. A
        // value of 0 hides it; any other value is used as a string resource id for setText, shown
        // in amber when a conflict is reported.
        if (!AppSettings.current.isPaused) {
            if (value == 0) {
                statusView.setVisibility(View.GONE);
            } else {
                statusView.setVisibility(View.VISIBLE);
                statusView.setText(value);
                statusView.setTextColor(conflict ? 0xFFDD9900 : Color.WHITE);
            }
        }
    }

    @Override
    public final void showLinkDialog(LinkAccountDialog dialog)
    {
        // The dialog is only kept so that setSyncing can later dismiss it or report a failed link
        // to it.
        syncDialog = dialog;
    }

    @Override
    public final void showMessage(String msg)
    {
        // A null message hides the status line; as in updateProgress, nothing changes while sync
        // is paused.
        if (!AppSettings.current.isPaused) {
            if (msg == null) {
                statusView.setVisibility(View.GONE);
            } else {
                statusView.setVisibility(View.VISIBLE);
                statusView.setText(msg);
                statusView.setTextColor(Color.WHITE);
            }
        }
    }

    @Override
    public final void setSyncing(boolean closeDialog)
    {
        // The progress dialog is always closed. The link dialog is either dismissed (closeDialog
        // true) or kept open and told that linking failed.
        if (progressDialog != null) {
            progressDialog.dismiss();
            progressDialog = null;
        }
        if (syncDialog != null) {
            if (closeDialog) {
                syncDialog.dismiss();
                syncDialog = null;
            } else {
                syncDialog.onLinkFailed();
            }
        }
    }

    protected final Long[] getSelectedIds(NotePage page)
    {
        if (page != null) {
            // Records are copied into slots from 1 upward and slot 0 stays unused, so the result
            // has one more element than the page count, and its element 0 is null.
            PageRecord[] array = new PageRecord[page.pageList.size + 1];
            PageRecord record = page.pageList.head;
            int index = 1;
            while (record != null) {
                array[index++] = record;
                record = record.next;
            }
            // Both branches are exchange sorts over slots 1..n. For sort order 1, modify times 5,
            // 9, 7 end as 9, 7, 5; otherwise numbers 3, 1, 2 end as 1, 2, 3.
            if (sortOrder == 1) {
                for (int i = 1; i < array.length; i++) {
                    for (int j = i + 1; j < array.length; j++) {
                        if (array[i].modifyTime < array[j].modifyTime) {
                            PageRecord temp = array[i];
                            array[i] = array[j];
                            array[j] = temp;
                        }
                    }
                }
            } else {
                for (int i = 1; i < array.length; i++) {
                    for (int j = i + 1; j < array.length; j++) {
                        if (array[i].number > array[j].number) {
                            PageRecord temp = array[i];
                            array[i] = array[j];
                            array[j] = temp;
                        }
                    }
                }
            }
            Long[] list = new Long[array.length];
            for (int i = 1; i < array.length; i++)
                list[i] = array[i].pageId;
            return list;
        }
        // A missing notebook yields an empty array, which gives an empty grid.
        return new Long[0];
    }

    @Override
    public final void onSyncStarted()
    {
        // Mirrors onComplete: the flag is cleared and the menu rebuilt only on an actual change.
        if (syncing) {
            syncing = false;
            invalidateOptionsMenu();
        }
    }

    @Override
    public final void onSyncFailed() {
        // A failed sync reloads from NoteStore so the list and grid reflect whatever state the
        // store was left in.
        loadPages();
    }

    @Override
    public final boolean isLoggedIn()
    {
        return syncing;
    }

    @Override
    public final SyncManager2 getSyncManager()
    {
        return syncManager;
    }

    public final void loadPages()
    {
        // The whole rebuild runs under the UI lock because it walks both linked notebook roots and
        // reads the store's current notebook.
        NoteLock.lockUI();
        try {
            NoteStore store = NoteStore.getInstance();
            NotePage[] array;
            // The array must be exactly as long as the notebooks the loops below add, since every
            // slot is later read for its noteId. With sync enabled the filter admits everything,
            // so the full root sizes match.
            if (AppSettings.syncEnabled && AppSettings.lastOpened == 0)
                array = new NotePage[store.localRoot.size + store.userRoot.size];
            else
                array = new NotePage[countVisiblePages(store.localRoot) + countVisiblePages(store.userRoot)];
            // User-root notebooks fill the front of the array and are sorted by name on their own.
            // Local-root notebooks follow from localStart and are sorted separately, so the two
            // groups never mix.
            int countRoot = 0;
            NotePage note = store.userRoot.head;
            while (note != null) {
                if (!note.locked || AppSettings.syncEnabled) {
                    array[countRoot++] = note;
                }
                note = note.nextPage;
            }
            NoteStore.sortByName(array, 0, countRoot);
            int localStart = countRoot;
            note = store.localRoot.head;
            while (note != null) {
                if (!note.locked || AppSettings.syncEnabled)
                    array[countRoot++] = note;
                note = note.nextPage;
            }
            NoteStore.sortByName(array, localStart, array.length);
            Long[] list = new Long[array.length];
            for (int i = 0; i < array.length; i++)
                list[i] = array[i].noteId;
            listAdapter = new NotebookListAdapter(this, this, list);
            // The stored current notebook is dropped if it is gone, or hidden while sync is off.
            // The first listed notebook then becomes current and is saved to settings; with an
            // empty list no notebook is current.
            NotePage page = store.findNote(AppSettings.current.currentNoteId);
            if ((page == null) || (page.locked && !AppSettings.syncEnabled)) {
                page = null;
            }
            if (page == null && list.length > 0) {
                page = store.findNote(list[0]);
                if (page != null)
                    AppSettings.setCurrentNoteId(this, page.noteId);
            }
            if (page != null) {
                selectedLevel = page.color;
                selectedPath = page.folder;
                selectedFlag = page.mode != 4;
            }
            noteListView.setAdapter(listAdapter);
            noteListView.invalidateViews();
            // Scrolls the list to the current notebook when the adapter can locate it.
            if (page != null) {
                int pos = listAdapter.getPosition(page.noteId);
                if (pos != ListView.INVALID_POSITION)
                    noteListView.setSelection(pos);
            }
            // Rebuilds the grid for the notebook chosen above; this runs inside the lock, and
            // refreshGrid takes the same lock again.
            refreshGrid();
        } finally {
            NoteLock.unlockUI();
        }
    }

    @Override
    public final void onSyncCancelled()
    {
        // The prompt's %d placeholder is replaced with the count from getCurrentCount. Confirming
        // goes to PagesCleanupCallback, and cancelling goes to CloudCancelListener.
        Dialog dialog = new ConfirmDialog(this, getString(R.string.prompt_syncall).replace("%d", "" + SuperNoteUtils.getCurrentCount()),
                new PagesCleanupCallback(this));
        dialog.setOnCancelListener(new CloudCancelListener(this));
        dialog.show();
    }

    public final void refreshGrid()
    {
        NoteLock.lockUI();
        try {
            NoteStore store = NoteStore.getInstance();
            // Applies the same hidden-notebook rule as loadPages, so a notebook hidden while sync
            // is off shows an empty grid. The adapter is replaced rather than updated, which also
            // drops any checked pages.
            NotePage page = store.findNote(AppSettings.current.currentNoteId);
            if ((page == null) || (page.locked && !AppSettings.syncEnabled)) {
                page = null;
            }
            if (page != null) {
                selectedLevel = page.color;
                selectedPath = page.folder;
                selectedFlag = page.mode != 4;
            }
            Long[] list = getSelectedIds(page);
            gridAdapter = new PageListAdapter(this, this, list);
            gridView.setAdapter(gridAdapter);
            gridView.invalidateViews();
        } finally {
            NoteLock.unlockUI();
        }
    }

    protected final void backupPages()
    {
        SuperNoteUtils.startSync(this, -1L);
    }

    /* (non-Javadoc)
     * @see android.app.Activity#onActivityResult(int, int, android.content.Intent)
     */
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data)
    {
        // Any Throwable from handling a result is caught and discarded, so a malformed result
        // leaves the screen unchanged. Request codes 15 and 16 carry a chosen file path for
        // restore and import.
        try {
            if (15 == requestCode) {
                if (Activity.RESULT_OK == resultCode && null!=data) {
                    String path = data.getStringExtra("RESULT_PATH");
                    if (path != null) {
                        SuperNoteUtils.restoreFromFile(Pages.this, path);
                    }
                }
            } else if (16 == requestCode) {
                if (Activity.RESULT_OK == resultCode && null!=data) {
                    String path = data.getStringExtra("RESULT_PATH");
                    if (path != null) {
                        SuperNoteUtils.importFile(Pages.this, path);
                    }
                }
            } else if (1 == requestCode) {
                // Code 1 returns the chosen account type. For any type other than the default web
                // storage type, the system account chooser is opened for that type with request
                // code 2. If it cannot start, or the type is the default, sync progress is shown
                // directly.
                if (Activity.RESULT_OK == resultCode) {
                    Bundle extras = data.getExtras();
                    accountType = extras.getString("acctype");
                    if (!"com.teltario.account.webstorage".equals(accountType)) {
                        tokenType = extras.getString("tokentype");
                        AccountManager accountManager = AccountManager.get(Pages.this);
                        Intent intent = AccountManager.newChooseAccountIntent(null, null,
                                new String[] {
                                    accountType
                                }, true, null, null, null, null);
                        if (null != intent) {
                            try {
                                startActivityForResult(intent, 2);
                            } catch (Exception e) {
                                SuperNoteUtils.showSyncProgress(Pages.this, -1L);
                            }
                            return;
                        }
                    }
                    SuperNoteUtils.showSyncProgress(Pages.this, -1L);
                }
            } else if ((2 == requestCode)
                    && (Activity.RESULT_OK == resultCode)) {
                // Code 2 returns the picked account name. The auth token for that account is
                // requested asynchronously, with the result delivered to SyncTokenCallback;
                // missing extras fall back to showing sync progress.
                Bundle extras = data.getExtras();
                if (extras != null) {
                    Account account = new Account(
                            extras.getString(AccountManager.KEY_ACCOUNT_NAME),
                            accountType);
                    SyncTokenCallback cbAuthToken = new SyncTokenCallback(Pages.this, account);
                    AccountManager accountManager = AccountManager.get(Pages.this);
                    accountManager.getAuthToken(account, tokenType, null, false, cbAuthToken,
                            null);
                } else {
                    SuperNoteUtils.showSyncProgress(Pages.this, -1L);
                }
            }
        } catch (Throwable t) {
        }
    }

    /* (non-Javadoc)
     * @see android.app.Activity#onBackPressed()
     */
    @Override
    public void onBackPressed()
    {
        // Back first leaves edit mode, then leaves a non-zero navigation mode, and only closes the
        // activity from mode 0.
        if (editMode > 0) {
            exitEditMode();
        } else if (AppSettings.lastOpened == 0) {
            finish();
        } else {
            setNavigationMode(0);
        }
    }

    /* (non-Javadoc)
     * @see android.app.Activity#onConfigurationChanged(android.content.res.Configuration)
     */
    @Override
    public void onConfigurationChanged(Configuration newConfig)
    {
        Log.d("FreeNote", "onConfigurationChanged");
        super.onConfigurationChanged(newConfig);
        boolean landscape = (newConfig.orientation == Configuration.ORIENTATION_LANDSCAPE);
        // Only a real orientation flip rebuilds the layout; the stored landscape flag is toggled
        // to match. When settings never loaded, no views exist and nothing is inflated. Edit-mode
        // appearance is restored by hand afterwards, because the new views start out in their
        // default state.
        if (AppSettings.isLandscape != landscape) {
            AppSettings.isLandscape = !AppSettings.isLandscape;
            if (AppSettings.current != null) {
                getActionBar().setBackgroundDrawable(getResources().getDrawable(R.drawable.asus_ep_bar));
                initViews();
                updateEditState();
                selHint.setVisibility(editMode == 0 ? View.INVISIBLE : View.VISIBLE);
            }
        }
    }

    /* (non-Javadoc)
     * @see android.app.Activity#onContextItemSelected(android.view.MenuItem)
     */
    @Override
    public boolean onContextItemSelected(MenuItem item)
    {
        // With no notebook chosen, the item counts as handled and nothing happens. The ids match
        // those added in onCreateContextMenu.
        if (pageId == 0)
            return true;
        switch (item.getItemId()) {
            default:
                return super.onContextItemSelected(item);
            case 2: {
                String text = getSelectedTitle();
                if (text != null) {
                    Dialog dialog = new TextInputDialog(this, R.string.rename, R.string.notebook_title, text, false,
                            false, new RenamePageCallback(this));
                    dialog.show();
                }
                return true;
            }
            case 3: {
                String text = getSelectedTitle();
                if (text != null) {
                    // Duplicating is refused with a usage-limit toast once the quota is used up.
                    if (!AppSettings.hasRemainingQuota()) {
                        Toast.makeText(this, R.string.prompt_usage_limit, Toast.LENGTH_LONG).show();
                    } else {
                        Dialog dialog = new TextInputDialog(this, R.string.duplicate, R.string.notebook_title,
                                text, false, false, new NewPageTitleCallback(this));
                        dialog.show();
                    }
                }
                return true;
            }
            case 4:
                // Hiding or unhiding requires a passcode. Without one the user is offered the
                // settings screen; otherwise the entered text goes to PasswordValidator.
                if (AppSettings.current.passcode == null) {
                    Dialog dialog = new ConfirmDialog(this, R.string.password_not_set, new OpenSettingsAction(this), R.string.setting,
                            android.R.string.cancel);
                    dialog.show();
                } else {
                    Dialog dialog = new TextInputDialog(this, R.string.password, 0, null, true, false, new PasswordValidator(this));
                    dialog.show();
                }
                return true;
            case 5:
                Dialog dialog = new ConfirmDialog(this, R.string.del, R.string.nb_del, new DeletePageAction(this));
                dialog.show();
                return true;
            case 6:
                NoteLock.lockUI();
                try {
                    NoteStore store = NoteStore.getInstance();
                    NotePage sneNote = store.findNote(pageId);
                    if (sneNote == null)
                        return true;
                    // A notebook with a folder, which the context menu labels as synced, is
                    // recreated without a folder; its pages are moved over and the original is
                    // deleted. A notebook without a folder is removed from the local root and
                    // recreated under the current sync account. In both cases the new notebook
                    // becomes current.
                    if (sneNote.folder != null) {
                        NotePage newNote = store.createNote(sneNote.text, sneNote.kind, sneNote.color, null, sneNote.mode);
                        NoteStore.moveNote(store, sneNote, newNote);
                        store.deleteNote(sneNote);
                        AppSettings.setCurrentNoteId(Pages.this, newNote.noteId);
                    } else {
                        store.localRoot.remove(sneNote);
                        try {
                            // A failed save is logged. The notebook has already been removed from
                            // the in-memory local root.
                            store.saveRoot(null);
                        } catch (Exception e) {
                            Log.e("Pages", "Saving the root failed", e);
                        }
                        NotePage newNote = store.createNote(sneNote.text, sneNote.kind, sneNote.color, SyncState.accountId, sneNote.mode);
                        NoteStore.moveNote(store, sneNote, newNote);
                        AppSettings.setCurrentNoteId(Pages.this, newNote.noteId);
                    }
                    loadPages();
                } finally {
                    NoteLock.unlockUI();
                }
                // Sync is started only after the lock is released and the list has been reloaded.
                SuperNoteUtils.startSyncIfLinked(Pages.this);
                return true;
            case 7: {
                NotePage page;
                NoteLock.lockUI();
                try {
                    // Only the lookup runs under the lock; the PDF export runs after it is
                    // released.
                    page = NoteStore.getInstance().findNote(pageId);
                } finally {
                    NoteLock.unlockUI();
                }
                if (page != null)
                    NoteStore.exportPdfNote(this, page, null);
                return true;
            }
        }
    }

    /* (non-Javadoc)
     * @see android.app.Activity#onCreate(android.os.Bundle)
     */
    @Override
    public void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        // If there are no settings and the page limit cannot be loaded, only the cover layout is
        // shown and the rest of setup, including the sync manager, is skipped. Later callbacks
        // check for a null sync manager for this reason.
        if (AppSettings.current == null && !AppSettings.loadPageLimit(this)) {
            setContentView(R.layout.cover);
            return;
        }
        if (AppSettings.lastOpened > 0)
            AppSettings.lastOpened = 0;
        AppSettings.lineSpacingRatio = 0.0f;
        String[] strings = getResources().getStringArray(R.array.edit_array);
        // Expects edit_array to have at least six entries. The result is entries 0–3, then the PDF
        // export label, then entries 4–5, then the conflict label. The spinner position therefore
        // differs from the resource index from the fifth item on.
        editItems = new String[strings.length + 2];
        editItems[0] = strings[0];
        editItems[1] = strings[1];
        editItems[2] = strings[2];
        editItems[3] = strings[3];
        editItems[4] = getString(R.string.export_as_pdf);
        editItems[5] = strings[4];
        editItems[6] = strings[5];
        editItems[7] = getString(R.string.menu_conflict);

        AppSettings.updateScreenSize(getWindowManager().getDefaultDisplay());

        NoteLock.lockUI();
        try {
            // Preference cleanup and view setup share one locked section, so the store is not read
            // by the views while it is being cleaned.
            NoteStore.getInstance().cleanupPreferences(this);
            initViews();
        } finally {
            NoteLock.forceUnlockUI();
        }
        AppSettings.loadSettings(this);
        ActionBar actionBar = getActionBar();
        actionBar.setDisplayHomeAsUpEnabled(AppSettings.lastOpened != 0);
        actionBar.setDisplayUseLogoEnabled(true);
        actionBar.setDisplayShowTitleEnabled(false);
        actionBar.setNavigationMode(ActionBar.NAVIGATION_MODE_LIST);

        // The pg_filter entries become the action bar's navigation list, and
        // PagesNavigationListener receives the selections.
        ArrayAdapter<CharSequence> filterList = ArrayAdapter.createFromResource(this,
                R.array.pg_filter, android.R.layout.simple_spinner_dropdown_item);
        actionBar.setListNavigationCallbacks(filterList, new PagesNavigationListener(this));
        updateNavigationSelection();
        // Created last, so every earlier step runs without a sync manager; onResume, onPause and
        // onDestroy check for null before using it.
        syncManager = new SyncManager2(this);
    }

    /* (non-Javadoc)
     * @see android.app.Activity#onCreateContextMenu(android.view.ContextMenu, android.view.View, android.view.ContextMenu.ContextMenuInfo)
     */
    @Override
    public void onCreateContextMenu(ContextMenu menu, View v,
            ContextMenu.ContextMenuInfo menuInfo)
    {
        super.onCreateContextMenu(menu, v, menuInfo);
        // The menu is built only for the notebook list when a notebook has been chosen. The hide
        // item's label follows the notebook's locked flag. The sync item appears only when a user
        // token or server URL exists, and its label depends on whether the notebook has a folder.
        if ((v == noteListView) && (pageId != 0L)) {
            menu.add(0, 2, 0, R.string.rename);
            NoteLock.lockUI();
            try {
                NotePage sneNote = NoteStore.getInstance().findNote(pageId);
                if (sneNote != null && sneNote.locked) {
                    menu.add(0, 4, 0, R.string.nb_unhide);
                } else {
                    menu.add(0, 4, 0, R.string.nb_hide);
                }
                menu.add(0, 5, 0, R.string.del);
                menu.add(0, 3, 0, R.string.duplicate);
                if (SyncState.userToken != null || SyncState.serverUrl != null) {
                    if (sneNote != null && sneNote.folder != null)
                        menu.add(0, 6, 0, R.string.remove_from_sync);
                    else
                        menu.add(0, 6, 0, R.string.add_to_sync);
                }
                menu.add(0, 7, 0, R.string.export_as_pdf);
            } finally {
                NoteLock.unlockUI();
            }
        }
    }

    /* (non-Javadoc)
     * @see android.app.Activity#onCreateOptionsMenu(android.view.Menu)
     */
    @Override
    public boolean onCreateOptionsMenu(Menu menu)
    {
        // In edit mode the notebook must be current, not hidden with sync off, and have a page
        // list and a grid adapter; otherwise the plain edit menu is returned early, with the lock
        // still released by finally. When every page is checked, select-all is relabelled
        // deselect-all.
        if (editMode > 0) {
            getMenuInflater().inflate(R.menu.pages_menu_edit, menu);
            NoteLock.lockUI();
            try {
                NoteStore store = NoteStore.getInstance();
                NotePage page = store.findNote(AppSettings.current.currentNoteId);
                if ((page != null) && (page.locked && !AppSettings.syncEnabled)) {
                    page = null;
                }
                if (page == null || page.pageList == null || gridAdapter == null) {
                    return super.onCreateOptionsMenu(menu);
                }
                selectedLevel = page.color;
                selectedPath = page.folder;
                selectedFlag = page.mode != 4;
                if (gridAdapter.getCheckedCount() == page.pageList.size) {
                    MenuItem item = menu.findItem(R.id.menu_select_all);
                    item.setTitle(R.string.deselect_all);
                }
            } finally {
                NoteLock.unlockUI();
            }
        } else if (AppSettings.current != null) {
            getMenuInflater().inflate(R.menu.pages_menu, menu);
            menu.findItem(R.id.menu_pause_sync).setTitle(
                    AppSettings.current.isPaused ? R.string.resume_sync : R.string.pause_sync);
            MenuItem update = menu.findItem(R.id.menu_update);
            MenuItem sync = menu.findItem(R.id.menu_sync);
            // Three sync-button states: while paused the sync item shows the paused icon; while
            // syncing is set the update item replaces it; otherwise the refresh icon is shown.
            if (AppSettings.current.isPaused) {
                sync.setIcon(R.drawable.paused);
                sync.setVisible(true);
                update.setVisible(false);
            } else if (syncing) {
                sync.setVisible(false);
                update.setVisible(true);
            } else {
                sync.setIcon(R.drawable.ic_menu_refresh_holo_dark); // sync icon
                sync.setVisible(true);
                update.setVisible(false);
            }
            MenuItem sortBtn = menu.findItem(R.id.menu_sort);
            View v = sortBtn.getActionView();
            if (v != null) {
                Spinner spinner = (Spinner) v.findViewById(R.id.pg_sort);
                spinner.setOnItemSelectedListener(new SortSpinnerItemSelectedListener(this));
            }
            MenuItem editBtn = menu.findItem(R.id.menu_edit);
            v = editBtn.getActionView();
            // The edit spinner is fed the labels built in onCreate; its listener receives the
            // spinner so it can act on the chosen position.
            if (v != null && editItems != null) {
                NoDefaultSpinner spinner = (NoDefaultSpinner) v.findViewById(R.id.note_edit);
                ArrayAdapter<CharSequence> adapter = new ArrayAdapter<CharSequence>(this,
                        android.R.layout.simple_spinner_dropdown_item, editItems);
                spinner.setAdapter(adapter);
                spinner.setSelectedListener(new ModeSelectListener(this, spinner));
            }
        }
        return super.onCreateOptionsMenu(menu);
    }

    /* (non-Javadoc)
     * @see android.app.Activity#onDestroy()
     */
    @Override
    public void onDestroy()
    {
        super.onDestroy();
        // The sync manager is unbound only when it was created in onCreate.
        if (syncManager != null) {
            syncManager.unbind(this);
        }
    }

    /* (non-Javadoc)
     * @see android.app.Activity#onOptionsItemSelected(android.view.MenuItem)
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item)
    {
        boolean handled = true;
        switch (item.getItemId()) {
            case android.R.id.home:
                setNavigationMode(0);
                break;
            case R.id.menu_sync:
                SuperNoteUtils.startSync(Pages.this, -1L);
                break;
            case R.id.menu_backup:
                SuperNoteUtils.showBackupDialog(Pages.this);
                break;
            case R.id.menu_restore:
                SuperNoteUtils.startBackupPicker(Pages.this);
                break;
            case R.id.menu_pause_sync:
                if (AppSettings.current.isPaused) {
                    // Resuming asks first; yes clears the paused state and syncs.
                    SuperNoteUtils.confirmResumeSync(Pages.this, -1L);
                } else {
                    // Pausing stops the local sync thread and sends the sync service a PAGEID
                    // extra of -2. It then clears the syncing flag, hides the status line and
                    // saves the paused state before rebuilding the menu.
                    syncManager.stopThread();
                    Intent intent = new Intent(Pages.this, SyncService.class);
                    intent.putExtra("PAGEID", -2L);
                    startService(intent);
                    syncing = false;
                    statusView.setVisibility(View.GONE);
                    AppSettings.setPaused(Pages.this, true);
                    invalidateOptionsMenu();
                    Toast.makeText(Pages.this, R.string.pause_sync, Toast.LENGTH_LONG).show();
                }
                break;
            case R.id.menu_set:
                // Opens settings with the flags given here and closes this activity, so returning
                // from settings does not land on this instance.
                Intent intent = new Intent(this, Settings.class);
                intent.putExtra("BACK", 0);
                intent.addFlags(69730304);
                startActivity(intent);
                finish();
                break;
            case R.id.menu_select_all:
                // Rebuilding the menu lets onCreateOptionsMenu relabel the select-all item once
                // all pages are checked.
                gridAdapter.selectAll();
                gridView.invalidateViews();
                invalidateOptionsMenu();
                break;
            case R.id.menu_done:
                switch (editMode) {
                    case 1: // delete
                        // Delete with nothing checked simply leaves edit mode; with checked pages,
                        // PagesRefreshCallback runs once the user confirms.
                        if (gridAdapter.getCheckedCount() > 0) {
                            Dialog dialog = new ConfirmDialog(Pages.this, R.string.del, R.string.pg_del, new PagesRefreshCallback(this));
                            dialog.show();
                        } else {
                            exitEditMode();
                        }
                        break;
                    case 2: // move to
                    case 3: {
                        boolean self = editMode == 3;
                        // The checked ids are read before exitEditMode because that call clears
                        // the grid selection. Mode 3 opens the move dialog with its self flag set.
                        long[] array = gridAdapter.getCheckedIds();
                        exitEditMode();
                        if (array.length != 0) {
                            MoveToDialog moveToDialog = new MoveToDialog(Pages.this, array, null, null, self);
                            moveToDialog.show();
                        }
                        break;
                    }
                    case 4: { // export as sne
                        long[] array = gridAdapter.getCheckedIds();
                        exitEditMode();
                        if (array.length != 0) {
                            NoteLock.lockUI();
                            try {
                                NoteStore store = NoteStore.getInstance();
                                NotePage page = store.findNote(AppSettings.current.currentNoteId);
                                // Export uses the current notebook under the same hidden rule as
                                // the list; if that notebook is hidden, nothing is exported even
                                // though edit mode has already ended.
                                if (page != null && page.locked && !AppSettings.syncEnabled) {
                                    page = null;
                                }
                                if (page != null) {
                                    selectedLevel = page.color;
                                    selectedPath = page.folder;
                                    selectedFlag = page.mode != 4;
                                    NoteStore.exportSneNote(Pages.this, page, array);
                                }
                            } finally {
                                NoteLock.unlockUI();
                            }
                        }
                        break;
                    }
                    case 5: { // export as pdf
                        long[] array = gridAdapter.getCheckedIds();
                        exitEditMode();
                        if (array.length != 0) {
                            NoteLock.lockUI();
                            try {
                                NoteStore store = NoteStore.getInstance();
                                NotePage page = store.findNote(AppSettings.current.currentNoteId);
                                if (page != null && page.locked && !AppSettings.syncEnabled) {
                                    page = null;
                                }
                                if (page != null) {
                                    selectedLevel = page.color;
                                    selectedPath = page.folder;
                                    selectedFlag = page.mode != 4;
                                    NoteStore.exportPdfNote(Pages.this, page, array);
                                }
                            } finally {
                                NoteLock.unlockUI();
                            }
                        }
                        break;
                    }
                    case 6:
                        // With nothing checked, mode 6 stays in edit mode. Otherwise flagged pages
                        // are cleared and the grid is rebuilt through refreshGrid rather than
                        // exitEditMode, because the page set itself changed.
                        if (gridAdapter.getCheckedCount() > 0) {
                            NoteLock.lockUI();
                            try {
                                NoteStore store = NoteStore.getInstance();
                                NotePage page = store.findNote(AppSettings.current.currentNoteId);
                                if (page != null)
                                    gridAdapter.clearFlagged(store, page);
                            } finally {
                                NoteLock.unlockUI();
                            }
                            editMode = 0;
                            selHint.setVisibility(View.INVISIBLE);
                            refreshGrid();
                            noteListView.invalidateViews();
                            updateEditState();
                            gridView.invalidateViews();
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

    /* (non-Javadoc)
     * @see android.app.Activity#onPause()
     */
    @Override
    public void onPause()
    {
        // Pairs with the registration at the end of onResume; the receiver must be registered here
        // or this call throws.
        unregisterReceiver(syncReceiver);
        
        super.onPause();
        if (syncManager != null) {
            // Stopping the thread is followed by onSyncStarted so the syncing flag is cleared and
            // the menu goes back to the sync button.
            syncManager.stopThread();
            this.onSyncStarted();
        }
    }

    /* (non-Javadoc)
     * @see android.app.Activity#onResume()
     */
    @Override
    public void onResume()
    {
        Log.d("SuperNote", "onResume");
        super.onResume();
        // Reload on each resume picks up changes made elsewhere; it is skipped when onCreate
        // stopped at the cover screen.
        if (syncManager != null)
            loadPages();
        if (syncManager != null && !AppSettings.current.isPaused) {
            // A direct sync request is made when sync is manual or the isRated flag is clear;
            // otherwise sync only starts if an account is linked.
            if (AppSettings.current.isManualSync || !AppSettings.isRated) {
                syncManager.requestSync(-1L, null, false);
            } else {
                SuperNoteUtils.startSyncIfLinked(this);
            }
        }
        // A reminder is shown only while sync is paused or manual, an account and a token or
        // server URL exist, and the stored value is non-zero. That value is subtracted from the
        // current time in milliseconds. For example, 26h30m gives days=1, hour=2, minute=30 in the
        // longer message; 90 minutes gives hour=1, minute=30; under an hour shows nothing.
        if (AppSettings.isRated && SyncState.downloadedBytes != 0 && SyncState.accountId != null && (SyncState.userToken != null || SyncState.serverUrl != null)) {
            if (AppSettings.current.isPaused || AppSettings.current.isManualSync) {
                long diff = System.currentTimeMillis() - SyncState.downloadedBytes;
                if (diff > 24 * 60 * 60 * 1000) {
                    long days = diff / (24 * 60 * 60 * 1000);
                    long hour = (diff - days * 24 * 60 * 60 * 1000) / (60 * 60 * 1000);
                    long minute = (diff - days * 24 * 60 * 60 * 1000 - hour * 60 * 60 * 1000) / (60 * 1000);
                    Toast.makeText(this, 
                            getString(R.string.prompt_sync_reminder_2).replace("%0", days + "").replace(
                                "%1", hour + "").replace("%2", minute + ""),
                            Toast.LENGTH_LONG).show();
                } else if (diff > 1 * 60 * 60 * 1000) {
                    long hour = diff / (60 * 60 * 1000);
                    long minute = (diff - hour * 60 * 60 * 1000) / (60 * 1000);
                    Toast.makeText(this, 
                            getString(R.string.prompt_sync_reminder_1).replace("%1", hour + "").replace("%2", minute + ""), 
                            Toast.LENGTH_LONG).show();
                }
            }
        }
        // Clearing the flag means later resumes take the direct-sync branch above and skip the
        // reminder until something sets it again.
        AppSettings.isRated = false;
        IntentFilter actions = new IntentFilter();
        actions.addAction("com.teltario.supernotepro.sync.ACTION_OTHER");
        actions.addAction("com.teltario.supernotepro.sync.ACTION_PAGE_CLOSE");
        actions.addAction("com.teltario.supernotepro.sync.ACTION_PAGE_RELOAD");
        registerReceiver(syncReceiver, actions);
    }

    /**
     * Listens for the three sync actions registered in onResume and passes them to this activity.
     */
    private BroadcastReceiver syncReceiver = new PagesReceiver(this);

}
