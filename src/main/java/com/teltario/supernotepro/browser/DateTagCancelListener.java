/*
 * Starts a sync on the DateTagPages activity when the dialog it is attached to is cancelled, then
 * shows the prompt_change_as_cloud message as a long toast.
 */
package com.teltario.supernotepro.browser;

import android.content.DialogInterface;
import android.widget.Toast;

import com.teltario.supernotepro.R;

final class DateTagCancelListener implements DialogInterface.OnCancelListener {
    final DateTagPages pages;

    DateTagCancelListener(DateTagPages activity) {
        pages = activity;
    }

    @Override
    public void onCancel(DialogInterface dialog) {
        // syncNow runs first, so the message appears while the sync is already under way.
        pages.syncNow();
        Toast.makeText(pages, R.string.prompt_change_as_cloud, Toast.LENGTH_LONG).show();
    }
}
