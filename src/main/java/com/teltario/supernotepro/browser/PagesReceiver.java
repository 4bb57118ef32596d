/*
 * Broadcast receiver that reloads the pages of its Pages activity for every broadcast it gets,
 * ignoring the intent's action and extras.
 */
package com.teltario.supernotepro.browser;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

final class PagesReceiver extends BroadcastReceiver {

    @SuppressWarnings("hiding")
    final Pages pages;

    PagesReceiver(final Pages p) {
        pages = p;
    }

    @Override
    public final void onReceive(final Context context, final Intent intent) {
        pages.loadPages();
    }

}
