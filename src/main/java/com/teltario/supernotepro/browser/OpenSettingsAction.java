/*
 * A callback that opens Settings with a BACK extra of 0, using the same flags as the editor
 * launches, and then finishes the browser.
 */
package com.teltario.supernotepro.browser;

import android.content.Intent;

import com.teltario.supernotepro.setting.Settings;
import com.teltario.supernotepro.ui.ActionCallback;

final class OpenSettingsAction implements ActionCallback {
    final Pages pages;

    OpenSettingsAction(Pages pages) {
        this.pages = pages;
    }

    @Override
	public void onChanged() {
        Intent intent = new Intent(this.pages, Settings.class);
        intent.putExtra("BACK", 0);
        intent.addFlags(69730304);
        this.pages.startActivity(intent);
        this.pages.finish();
    }
}
