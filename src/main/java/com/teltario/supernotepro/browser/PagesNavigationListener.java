/*
 * Passes each action-bar navigation choice to Pages.setNavigationMode using the item position and
 * ignoring the id. It always returns true, marking the event handled.
 */
package com.teltario.supernotepro.browser;

import android.app.ActionBar;

final class PagesNavigationListener implements ActionBar.OnNavigationListener {

    @SuppressWarnings("hiding")
    private final Pages pages;

    PagesNavigationListener(final Pages p) {
        pages = p;
    }

    @Override
    public final boolean onNavigationItemSelected(final int itemPosition, final long itemId) {
        pages.setNavigationMode(itemPosition);
        return true;
    }

}
