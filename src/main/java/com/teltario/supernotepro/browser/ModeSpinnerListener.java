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

/**
 * Turns a choice in the page-mode spinner into an editMode value on AllPages and a matching hint
 * line, then redraws the list and menu so check marks and menu items follow the new mode. Position
 * 1 is refused when AppSettings reports no remaining quota, and position 5 only opens the export
 * picker.
 */
final class ModeSpinnerListener implements ColorIndexListener {
    final AllPages pages;
    private final NoDefaultSpinner spinner;

    ModeSpinnerListener(AllPages activity, NoDefaultSpinner spinner) {
        this.pages = activity;
        this.spinner = spinner;
    }

    @Override
    public void onColorIndexChanged(int pos) {
        // A negative position means nothing is chosen and is ignored.
        if (pos >= 0) {
            if (pos == 0)
            {
                pages.editMode = 1;
                pages.hintView.setText(R.string.prompt_pg_del);
                pages.hintView.setVisibility(View.VISIBLE);
            }
            else if (pos == 1)
            {
                // Without remaining quota the spinner is reset to no selection, and the method
                // returns before editMode or any view changes.
                if (!AppSettings.hasRemainingQuota()) {
                    Toast.makeText(pages, R.string.prompt_usage_limit, Toast.LENGTH_LONG).show();
                    spinner.setSelection(-1);
                    return;
                }
                pages.editMode = 2;
                pages.hintView.setText(R.string.prompt_pg_copy);
                pages.hintView.setVisibility(View.VISIBLE);
            }
            else if (pos == 2)
            {
                pages.editMode = 3;
                pages.hintView.setText(R.string.prompt_pg_move);
                pages.hintView.setVisibility(View.VISIBLE);
            }
            else if (pos == 3)
            {
                // Position 3 sets mode 5 and makes sure the export folder exists but leaves the
                // hint as it was; mkdirs does nothing when the folder is already there.
                pages.editMode = 5;
                File folder = new File(Environment.getExternalStorageDirectory() + "/supernotepro_export/");
                folder.mkdirs();
            }
            else if (pos == 4)
            {
                pages.editMode = 4;
                File folder = new File(Environment.getExternalStorageDirectory() + "/supernotepro_export/");
                folder.mkdirs();
                // The %s placeholder in prompt_pg_export is replaced with the export folder path
                // under external storage.
                pages.hintView.setText(pages.getString(R.string.prompt_pg_export).replace("%s", Environment.getExternalStorageDirectory() + "/supernotepro_export/"));
                pages.hintView.setVisibility(View.VISIBLE);
            }
            else if (pos == 5)
            {
                // Hands off to the export picker without changing editMode, so the list and menu
                // are not redrawn.
                SuperNoteUtils.startExportPicker(pages);
                return;
            }
            else
            {
                // Any position above 5 falls through to mode 6.
                pages.editMode = 6;
                pages.hintView.setText(R.string.prompt_pg_remove_conflict);
                pages.hintView.setVisibility(View.VISIBLE);
            }

            // Redrawing rebinds each cell, and bindPageCell shows check marks only while editMode
            // is above 0.
            pages.list.invalidateViews();
            pages.invalidateOptionsMenu();
        }
    }
}
