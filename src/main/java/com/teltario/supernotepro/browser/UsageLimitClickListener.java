/*
 * Click handler for creating a notebook. When AppSettings reports no remaining quota it shows the
 * usage-limit toast; otherwise it opens a NewNotebookDialog on the Pages activity. The quota is
 * checked again on every click.
 */
package com.teltario.supernotepro.browser;

import android.view.View;
import android.widget.Toast;

import com.teltario.supernotepro.R;
import com.teltario.supernotepro.browser.dialog.NewNotebookDialog;
import com.teltario.supernotepro.common.AppSettings;

final class UsageLimitClickListener implements View.OnClickListener {

    @SuppressWarnings("hiding")
    private final Pages pages;

    UsageLimitClickListener(final Pages t) {
        pages = t;
    }

    @Override
    public final void onClick(final View v) {
        if (!AppSettings.hasRemainingQuota()) {
            Toast.makeText(pages, R.string.prompt_usage_limit, Toast.LENGTH_LONG).show();
        } else {
            new NewNotebookDialog(pages).show();
        }
    }

}
