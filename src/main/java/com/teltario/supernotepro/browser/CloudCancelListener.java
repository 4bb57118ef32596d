/*
 * When the cloud prompt dialog is cancelled, this backs up the pages through the Pages activity
 * and then shows a long toast. The toast uses that activity as its context.
 */
package com.teltario.supernotepro.browser;

import android.content.DialogInterface;
import android.widget.Toast;

import com.teltario.supernotepro.R;

final class CloudCancelListener implements DialogInterface.OnCancelListener {

    @SuppressWarnings("hiding")
    private final Pages pages;

    CloudCancelListener(final Pages p) {
        pages = p;
    }

    @Override
    public final void onCancel(DialogInterface dialog) {
        pages.backupPages();
        Toast.makeText(pages, R.string.prompt_change_as_cloud,
                Toast.LENGTH_LONG).show();
    }

}
