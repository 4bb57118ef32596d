/*
 * Any broadcast this receiver gets is reported to AllPages as a failed sync, whatever the intent
 * contains.
 */
package com.teltario.supernotepro.browser;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

final class SyncReceiver extends BroadcastReceiver {

    final AllPages pages;

    SyncReceiver(AllPages p) {
        pages = p;
    }

    @Override
    public final void onReceive(Context context, Intent intent) {
        pages.onSyncFailed();
    }
}
