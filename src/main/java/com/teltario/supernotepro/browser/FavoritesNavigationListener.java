/*
 * Forwards action-bar navigation choices to the Favorites activity as its view mode, using the
 * selected position, and always reports the event as handled.
 */
package com.teltario.supernotepro.browser;

import android.app.ActionBar;

final class FavoritesNavigationListener implements ActionBar.OnNavigationListener {
  final Favorites activity;

  FavoritesNavigationListener(Favorites act) {
    activity = act;
  }

  @Override
  public final boolean onNavigationItemSelected(int itemPosition, long itemId) {
    activity.setViewMode(itemPosition);
    return true;
  }

}
