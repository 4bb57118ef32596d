/*
 * Shows the store's selected pages in a grid. Pages can be handled one at a time through a
 * long-press context menu, or in bulk through an edit mode chosen from the action-bar spinner.
 * editMode drives the screen: EditSpinnerListener sets it, onCreateOptionsMenu shows the edit menu
 * whenever it is above 0, and menu_done acts on it and usually resets it to 0. selectedPageId is
 * read by the context-menu handlers and by DeletePageCallback. Store reads and writes happen
 * between NoteLock.lockUI and an unlock.
 */
package com.teltario.supernotepro.browser;

import android.app.ActionBar;
import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.ContextMenu;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.AbsListView;
import android.widget.ArrayAdapter;
import android.widget.GridView;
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
import com.teltario.supernotepro.note.NoteActivity;
import com.teltario.supernotepro.ui.ConfirmDialog;
import com.teltario.supernotepro.ui.NoDefaultSpinner;
import com.teltario.supernotepro.util.SuperNoteUtils;

/**
 * Grid of selected pages with an edit mode picked from the spinner. 0 means browsing, 1 remove, 2
 * copy, 3 move, 4 exportSneSelection, 5 exportPdfSelection, 6 clearSyncFlags.
 */
public class JumpPages extends Activity {

    GridView gridView;
    PageItemAdapter adapter;
    /**
     * Above 0, the adapter shows check icons and Done applies the chosen action. Back and Done
     * return it to 0.
     */
    int editMode = 0;
    TextView hintView;
    /**
     * Seven spinner labels. Their positions are the selectedIndex values that EditSpinnerListener
     * maps to modes; for example, position 3 is the PDF entry and gives mode 5.
     */
    private String[] menuItems;
    /**
     * The page the context menu acts on. A value of 0 or below hides the context items and makes
     * their handlers do nothing.
     */
    long selectedPageId;

    /**
     * Opens NoteActivity only when a current note is set, with flags that clear the activities
     * above it. A failed start is ignored, and this activity finishes in every case.
     */
    private void exitToNote() {
        if (AppSettings.current.currentNoteId != 0L) {
            Intent intent = new Intent(this, NoteActivity.class);
            intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_RESET_TASK_IF_NEEDED
                    | Intent.FLAG_ACTIVITY_CLEAR_WHEN_TASK_RESET);
            try {
                startActivity(intent);
            } catch (Exception ignored) {
            }
        }
        finish();
    }

    /**
     * Replaces the adapter instead of updating it, so the old adapter's checks are dropped. Every
     * caller shown holds NoteLock during this call.
     */
    public final void loadPages(NoteStore store) {
        TimeRange[] pages = store.getSelectedPages();
        adapter = new PageItemAdapter(this, this, pages);
        gridView.setAdapter(adapter);
        gridView.invalidateViews();
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Only request code 16 with RESULT_OK (-1) is handled. A missing path, or any Throwable
        // thrown by the import, is dropped silently.
        if (16 == requestCode && resultCode == -1) {
            if (data != null)
                try {
                    String selectedPath = data.getStringExtra("RESULT_PATH");
                    if (selectedPath != null) {
                        SuperNoteUtils.importFile(this, selectedPath);
                    }
                } catch (Throwable ignored) {
                }
        }
    }

    @Override
    public void onBackPressed() {
        // In edit mode, Back first clears the checks and the hint and restores the browse menu.
        // Only Back in browse mode leaves the screen.
        if (editMode > 0) {
            editMode = 0;
            hintView.setVisibility(View.INVISIBLE);
            adapter.clearSelection();
            gridView.invalidateViews();
            invalidateOptionsMenu();
        } else
            exitToNote();
    }

    @Override
    public boolean onContextItemSelected(MenuItem item) {
        boolean rc;
        switch (item.getItemId()) {
            // Duplicate copies the record within its NotePage, saves the index (ignoring a save
            // failure) and reloads the grid. The early returns still unlock through finally but
            // skip invalidateOptionsMenu.
            case 6:
                if (selectedPageId <= 0L) {
                    rc = true;
                } else {
                    NoteLock.lockUI();
                    try {
                        NoteStore store = NoteStore.getInstance();
                        NotePage page = store.cache.get(selectedPageId);
                        if (page == null) {
                            return true;
                        }
                        PageRecord record = page.findPage(selectedPageId);
                        if (record == null) {
                            return true;
                        }
                        page.duplicatePage(store, record);
                        try {
                            page.saveIndex();
                        } catch (Exception ignored) {
                        }

                        loadPages(store);
                    } finally {
                        NoteLock.unlockUI();
                    }
                    invalidateOptionsMenu();
                    rc = true;
                }
                break;
            // Removal waits for confirmation. DeletePageCallback then acts on selectedPageId.
            case 7:
                if (selectedPageId <= 0L) {
                    rc = true;
                } else {
                    new ConfirmDialog(this, R.string.prompt, R.string.remove_from_list2,
                            new DeletePageCallback(this)).show();
                    rc = true;
                }
                break;
            default:
                rc = super.onContextItemSelected(item);
        }
        return rc;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // When no settings are loaded and loadPageLimit fails, only the cover is shown. gridView,
        // hintView, adapter and menuItems stay null in that case.
        if (AppSettings.current == null && !AppSettings.loadPageLimit(this)) {
            setContentView(R.layout.cover);
        } else {
            setContentView(R.layout.jump_pages);
            String[] all = getResources().getStringArray(R.array.edit_all_array);
            // With a five-entry array this gives seven slots. The PDF export and conflict labels
            // go in at 3 and 6, which moves the array's fourth and fifth entries to 4 and 5;
            // EditSpinnerListener's index checks depend on this layout.
            menuItems = new String[all.length + 2];
            menuItems[0] = all[0];
            menuItems[1] = all[1];
            menuItems[2] = all[2];
            menuItems[3] = getString(R.string.export_as_pdf);
            menuItems[4] = all[3];
            menuItems[5] = all[4];
            menuItems[6] = getString(R.string.menu_conflict);
            AppSettings.updateScreenSize(getWindowManager().getDefaultDisplay());
            gridView = (GridView) findViewById(R.id.pg_gridview);
            gridView.setChoiceMode(AbsListView.CHOICE_MODE_SINGLE);
            registerForContextMenu(gridView);
            hintView = (TextView) findViewById(R.id.selHint);

            // The first cleanup and load run under the UI lock. finally releases it with
            // forceUnlockUI even if either step throws.
            NoteLock.lockUI();
            try {
                NoteStore store = NoteStore.getInstance();
                NoteStore.getInstance().cleanupPreferences(this);
                loadPages(store);
            } finally {
                NoteLock.forceUnlockUI();
            }
            ActionBar bar = getActionBar();
            bar.setDisplayHomeAsUpEnabled(true);
            bar.setDisplayUseLogoEnabled(true);
            bar.setDisplayShowTitleEnabled(true);
            bar.setTitle(R.string.jump_page);
            bar.setNavigationMode(ActionBar.NAVIGATION_MODE_STANDARD);
        }
    }

    @Override
    public void onCreateContextMenu(ContextMenu menu, View view, ContextMenu.ContextMenuInfo menuInfo) {
        super.onCreateContextMenu(menu, view, menuInfo);
        // Items are added only when a page id is recorded. Ids 7 and 6 are the cases
        // onContextItemSelected handles.
        if (selectedPageId > 0L) {
            menu.add(0, 7, 0, R.string.remove_from_list);
            menu.add(0, 6, 0, R.string.duplicate);
        }
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // In edit mode, "Select all" becomes "Deselect all" once every item is checked, for
        // example 4 of 4.
        if (editMode > 0) {
            getMenuInflater().inflate(R.menu.pages_menu_edit, menu);
            if (adapter.countChecked() == adapter.totalCount()) {
                menu.findItem(R.id.menu_select_all).setTitle(R.string.deselect_all);
            }
        } else {
            getMenuInflater().inflate(R.menu.pages_jump_menu, menu);
            MenuItem menuItem = menu.findItem(R.id.menu_edit);
            View actionView = menuItem.getActionView();
            // menuItems is null when onCreate showed the cover. Label 0 and the listener are set
            // again on every menu rebuild.
            if (actionView != null && menuItems != null) {
                NoDefaultSpinner spinner = (NoDefaultSpinner) actionView.findViewById(R.id.note_edit);
                menuItems[0] = getString(R.string.remove_from_list);
                spinner.setAdapter(new ArrayAdapter<>(this, android.R.layout.simple_spinner_dropdown_item, menuItems));
                spinner.setSelectedListener(new EditSpinnerListener(this, spinner));
            }
        }
        return super.onCreateOptionsMenu(menu);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean rc;
        switch (item.getItemId()) {
            case android.R.id.home:
                exitToNote();
                rc = true;
                break;
            case R.id.menu_back:
                exitToNote();
                rc = true;
                break;
            case R.id.menu_select_all:
                adapter.selectAll();
                gridView.invalidateViews();
                invalidateOptionsMenu();
                rc = true;
                break;
            case R.id.menu_done:
                switch (editMode) {
                    case 0:
                    default:
                        break;
                    // With nothing checked, Remove just leaves edit mode. Otherwise
                    // JumpPagesRefresher runs after confirmation, and the mode stays set until
                    // then.
                    case 1:
                        if (adapter.countChecked() > 0) {
                            new ConfirmDialog(this, R.string.prompt, R.string.remove_from_list2,
                                    new JumpPagesRefresher(this)).show();
                        } else {
                            editMode = 0;
                            hintView.setVisibility(View.INVISIBLE);
                            adapter.clearSelection();
                            gridView.invalidateViews();
                            invalidateOptionsMenu();
                        }
                        break;
                    // A null array from getCheckedItems shows a toast and keeps edit mode so the
                    // user can change the choice. Otherwise the items are captured before the
                    // selection is cleared, and MoveToDialog opens only if at least one page was
                    // checked.
                    case 2:
                    case 3:
                        TimeRange[] items = adapter.getCheckedItems();
                        if (items == null) {
                            Toast.makeText(this, R.string.mt_toast_hyb, Toast.LENGTH_LONG).show();
                        } else {
                            // This must be read before editMode is reset to 0, or a move would be
                            // sent as a copy.
                            boolean isMove = editMode == 3;
                            editMode = 0;
                            hintView.setVisibility(View.INVISIBLE);
                            adapter.clearSelection();
                            gridView.invalidateViews();
                            invalidateOptionsMenu();
                            if (items.length != 0) {
                                new MoveToDialog(this, null, null, items, isMove).show();
                            }
                        }
                        break;
                    // The export modes read the checked items before clearSelection and reset the
                    // screen before exporting. An empty selection just leaves edit mode.
                    case 4:
                        items = adapter.getCheckedItems();
                        editMode = 0;
                        hintView.setVisibility(View.INVISIBLE);
                        adapter.clearSelection();
                        gridView.invalidateViews();
                        invalidateOptionsMenu();
                        if (items.length != 0) {
                            NoteStore.exportSneSelection(this, items);
                        }
                        break;
                    case 5:
                        items = adapter.getCheckedItems();
                        editMode = 0;
                        hintView.setVisibility(View.INVISIBLE);
                        adapter.clearSelection();
                        gridView.invalidateViews();
                        invalidateOptionsMenu();
                        if (items.length != 0) {
                            NoteStore.exportPdfSelection(this, items);
                        }
                        break;
                    // With no checks, nothing happens and edit mode stays on. Otherwise the flags
                    // are cleared and the grid is reloaded under the lock, which also drops the
                    // old checks.
                    case 6:
                        if (adapter.countChecked() > 0) {
                            NoteLock.lockUI();
                            try {
                                NoteStore store = NoteStore.getInstance();
                                adapter.clearSyncFlags(store);
                                editMode = 0;
                                hintView.setVisibility(View.INVISIBLE);
                                loadPages(store);
                            } finally {
                                NoteLock.unlockUI();
                            }
                            invalidateOptionsMenu();
                        }
                        break;
                }
                rc = true;
                break;
            default:
                rc = super.onOptionsItemSelected(item);
        }
        return rc;
    }

}
