/*
 * Turns a choice in the Favorites edit spinner into an edit mode on the activity and shows the
 * matching hint. It then refreshes the page grid and the options menu so they reflect the new
 * mode. The export choices first make sure the export folder exists on external storage. Index 5
 * starts the export picker instead and leaves the mode, the hint and the grid untouched.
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

final class FavoritesSpinnerListener implements ColorIndexListener {
  final Favorites activity;
  private final NoDefaultSpinner spinner;

  FavoritesSpinnerListener(Favorites act, NoDefaultSpinner ns) {
    this.activity = act;
    this.spinner = ns;
  }

  @Override
  public final void onColorIndexChanged(int newIndex)
  {
    // A negative index means nothing is selected, for example after the spinner is reset to -1, so
    // nothing changes.
    if (newIndex < 0) {
      return;
    }
    if (newIndex == 0)
    {
      this.activity.editMode = 1;
      this.activity.hintView.setText(R.string.prompt_pg_del);
      this.activity.hintView.setVisibility(View.VISIBLE);
    }
    else if (newIndex == 1)
    {
      // Copy is refused when no quota remains: a toast is shown, the spinner selection is reset to
      // -1, and the edit mode is left as it was.
      if (!AppSettings.hasRemainingQuota())
      {
        Toast.makeText(this.activity, R.string.prompt_usage_limit, Toast.LENGTH_LONG).show();
        this.spinner.setSelection(-1);
        return;
      }

      this.activity.editMode = 2;
      this.activity.hintView.setText(R.string.prompt_pg_copy);
      this.activity.hintView.setVisibility(View.VISIBLE);
    }
    else if (newIndex == 2)
    {
      this.activity.editMode = 3;
      this.activity.hintView.setText(R.string.prompt_pg_move);
      this.activity.hintView.setVisibility(View.VISIBLE);
    }
    else if (newIndex == 3)
    {
      // Mode 5 only creates the export folder; unlike the other modes it sets no hint text.
      this.activity.editMode = 5;
      File path = new File(Environment.getExternalStorageDirectory() + "/supernotepro_export/");
      path.mkdirs();
    }
    else if (newIndex == 4)
    {
      this.activity.editMode = 4;

      File path = new File(Environment.getExternalStorageDirectory() + "/supernotepro_export/");
      path.mkdirs();

      // The prompt's %s placeholder is replaced with the export folder path.
      String msg = this.activity.getString(R.string.prompt_pg_export).replace("%s", Environment.getExternalStorageDirectory() + "/supernotepro_export/");
      this.activity.hintView.setText(msg);
      this.activity.hintView.setVisibility(View.VISIBLE);
    }
    else if (newIndex == 5)
    {
      SuperNoteUtils.startExportPicker(this.activity);
      return;
    }
    else
    {
      // Any index above 5 selects mode 6.
      this.activity.editMode = 6;
      this.activity.hintView.setText(R.string.prompt_pg_remove_conflict);
      this.activity.hintView.setVisibility(View.VISIBLE);
    }
    // Grid rows are redrawn so each can reflect the new edit mode.
    this.activity.pageGrid.invalidateViews();
    this.activity.invalidateOptionsMenu();
  }
}
