/*
 * Reacts to a choice in the Pages mode spinner. Row 0 only returns to sort order 0 and shows a
 * move hint. Other rows set an editMode value and its hint, or start the export picker. Once an
 * edit mode is set, the note list, menu and edit state are refreshed. The grid is then rebuilt in
 * sort order 0, or only redrawn if it already uses that order.
 */
package com.teltario.supernotepro.browser;

import android.os.Environment;
import android.view.View;
import android.widget.Toast;

import com.teltario.supernotepro.R;
import com.teltario.supernotepro.common.AppSettings;
import com.teltario.supernotepro.ui.ColorIndexListener;
import com.teltario.supernotepro.ui.NoDefaultSpinner;
import com.teltario.supernotepro.util.SuperNoteUtils;

import java.io.File;

final class ModeSelectListener implements ColorIndexListener {

    @SuppressWarnings("hiding")
    final Pages pages;

    private final NoDefaultSpinner spinner;

    ModeSelectListener(final Pages p, final NoDefaultSpinner s) {
        pages = p;
        spinner = s;
    }

    @Override
    public final void onColorIndexChanged(final int position) {
        // A negative position, such as a cleared selection, changes nothing.
        if (position < 0)
            return;
        if (position == 0) {
            if (pages.sortOrder != 0) {
                pages.sortOrder = 0;
                pages.invalidateOptionsMenu();
                pages.refreshGrid();
            }
            Toast.makeText(pages, R.string.prompt_move_pages, Toast.LENGTH_LONG).show();
            return;
        }
        // Subtracting one maps rows to cases. Rows 1 to 3 give editMode 1 to 3, row 4 gives
        // editMode 5, and row 5 gives editMode 4. Row 6 opens the picker, and any row from 7 up
        // falls to the default and gives editMode 6.
        switch (position - 1) {
            case 0: // delete mode
                pages.editMode = 1;
                pages.selHint.setText(R.string.prompt_pg_del);
                pages.selHint.setVisibility(View.VISIBLE);
                break;
            case 1: // copy mode
                // Without remaining quota, copy mode is refused. The spinner selection is cleared
                // and the method returns before the refresh steps.
                if (!AppSettings.hasRemainingQuota()) {
                    Toast.makeText(pages, R.string.prompt_usage_limit, Toast.LENGTH_LONG).show();
                    spinner.setSelection(-1);
                    return;
                }
                pages.editMode = 2;
                pages.selHint.setText(R.string.prompt_pg_copy);
                pages.selHint.setVisibility(View.VISIBLE);
                break;
            case 2: // move mode
                pages.editMode = 3;
                pages.selHint.setText(R.string.prompt_pg_move);
                pages.selHint.setVisibility(View.VISIBLE);
                break;
            case 3:
                // Sets editMode 5 and creates the export folder if needed, but unlike the other
                // modes it sets no hint text.
                pages.editMode = 5;
                new File(Environment.getExternalStorageDirectory() + "/supernotepro_export/")
                        .mkdirs();
                break;
            case 4: // export mode
                pages.editMode = 4;
                new File(Environment.getExternalStorageDirectory() + "/supernotepro_export/")
                        .mkdirs();
                pages.selHint.setText(pages.getString(R.string.prompt_pg_export).replace(
                        "%s", Environment.getExternalStorageDirectory() + "/supernotepro_export/"));
                pages.selHint.setVisibility(View.VISIBLE);
                break;
            case 5:
                // Returns before the refresh steps, so editMode and the grid stay as they were.
                SuperNoteUtils.startExportPicker(pages);
                return;
            default: // conflict removal mode
                pages.editMode = 6;
                pages.selHint.setText(R.string.prompt_pg_remove_conflict);
                pages.selHint.setVisibility(View.VISIBLE);
                break;
        }
        pages.noteListView.invalidateViews();
        pages.invalidateOptionsMenu();
        pages.updateEditState();
        // Every edit mode forces sort order 0. A different order is reset and the grid rebuilt;
        // otherwise the grid is only redrawn, so the check marks appear.
        if (pages.sortOrder != 0) {
            pages.sortOrder = 0;
            pages.refreshGrid();
        } else {
            pages.gridView.invalidateViews();
        }
    }

}
