/*
 * For every broadcast it is given, calls the Favorites activity's onSyncFailed without reading the
 * intent.
 */
package com.teltario.supernotepro.browser;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

final class FavoritesReceiver extends BroadcastReceiver {
  final Favorites activity;

  FavoritesReceiver(Favorites act) {
    activity = act;
  }

  @Override
  public final void onReceive(Context context, Intent intent) {
    activity.onSyncFailed();
  }
}
