/*
 * Turns the action-bar spinner choice into JumpPages.editMode and updates the hint line. It then
 * redraws the grid and menu so the check icons and the edit menu appear. A negative index means no
 * selection and is ignored.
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

final class EditSpinnerListener implements ColorIndexListener {
    final JumpPages activity;
    private final NoDefaultSpinner spinner;

    EditSpinnerListener(JumpPages ap, NoDefaultSpinner sp) {
        activity = ap;
        spinner = sp;
    }

    @Override
    public final void onColorIndexChanged(int selectedIndex) {
        if (selectedIndex >= 0) {
            if (selectedIndex == 0) {
                activity.editMode = 1;
                activity.hintView.setText(R.string.prompt_pg_del);
                activity.hintView.setVisibility(View.VISIBLE);
            } else if (selectedIndex == 1) {
                // Copy needs remaining quota. Without it, the spinner is reset to no selection and
                // the mode is left unchanged.
                if (!AppSettings.hasRemainingQuota()) {
                    Toast.makeText(activity, R.string.prompt_usage_limit, Toast.LENGTH_LONG).show();
                    spinner.setSelection(-1);
                    return;
                }

                activity.editMode = 2;
                activity.hintView.setText(R.string.prompt_pg_copy);
                activity.hintView.setVisibility(View.VISIBLE);
            } else if (selectedIndex == 2) {
                activity.editMode = 3;
                activity.hintView.setText(R.string.prompt_pg_move);
                activity.hintView.setVisibility(View.VISIBLE);
            } else if (selectedIndex == 3) {
                // Index 3 sets mode 5 (PDF export) and creates the export folder, but leaves the
                // hint text and its visibility as they were.
                activity.editMode = 5;
                (new File(Environment.getExternalStorageDirectory() + "/supernotepro_export/")).mkdirs();
            } else if (selectedIndex == 4) {
                activity.editMode = 4;
                (new File(Environment.getExternalStorageDirectory() + "/supernotepro_export/")).mkdirs();
                // The folder path replaces the %s placeholder in the export hint.
                activity.hintView.setText(activity.getString(R.string.prompt_pg_export).replace("%s", Environment.getExternalStorageDirectory() + "/supernotepro_export/"));
                activity.hintView.setVisibility(View.VISIBLE);
            } else {
                // Index 5 opens the export picker and returns without entering a mode. Any index
                // above 5 enters mode 6.
                if (selectedIndex == 5) {
                    SuperNoteUtils.startExportPicker(activity);
                    return;
                }

                activity.editMode = 6;
                activity.hintView.setText(R.string.prompt_pg_remove_conflict);
                activity.hintView.setVisibility(View.VISIBLE);
            }

            activity.gridView.invalidateViews();
            activity.invalidateOptionsMenu();
        }
    }
}
