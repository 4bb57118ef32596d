/*
 * Records the chosen action-bar list position in AppSettings.lastOpened and starts the pages
 * activity for it, but only when the position differs from the one already recorded.
 */
package com.teltario.supernotepro.browser;

import android.app.ActionBar;
import android.app.Activity;

import com.teltario.supernotepro.common.AppSettings;
import com.teltario.supernotepro.util.SuperNoteUtils;

final class DateTagNavigationListener implements ActionBar.OnNavigationListener {
    final DateTagPages pages;

    DateTagNavigationListener(DateTagPages activity) {
        pages = activity;
    }

    @Override
    public boolean onNavigationItemSelected(int position, long itemId) {
        // Selecting the position already stored starts no activity; the event is still reported as
        // handled.
        if (AppSettings.lastOpened != position) {
            AppSettings.lastOpened = position;
            SuperNoteUtils.startPagesActivity((Activity) pages);
        }
        return true;
    }
}
