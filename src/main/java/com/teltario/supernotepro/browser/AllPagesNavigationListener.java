/*
 * Passes each action-bar navigation choice to AllPages as a view mode, using the item position and
 * ignoring the id; the event is always reported as handled.
 */
package com.teltario.supernotepro.browser;

import android.app.ActionBar;

final class AllPagesNavigationListener implements ActionBar.OnNavigationListener {

    private final AllPages allPages;

    AllPagesNavigationListener(final AllPages t) {
        allPages = t;
    }

    @Override
    public final boolean onNavigationItemSelected(final int itemPosition, final long itemId) {
        allPages.setViewMode(itemPosition);
        return true;
    }

}
