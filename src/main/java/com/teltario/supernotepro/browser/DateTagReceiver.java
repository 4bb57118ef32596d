/*
 * Reloads the DateTagPages list through reloadPages2 on any broadcast it receives; the intent's
 * action and extras are not read.
 */
package com.teltario.supernotepro.browser;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

final class DateTagReceiver extends BroadcastReceiver {
    final DateTagPages pages;

    DateTagReceiver(DateTagPages activity) {
        pages = activity;
    }

    @Override
    public void onReceive(Context context, Intent intent) {
        pages.reloadPages2();
    }
}
