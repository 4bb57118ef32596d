package com.teltario.supernotepro.ui;

import android.app.ProgressDialog;
import android.content.Context;

/**
 * Non-cancelable progress dialog whose message is a string resource. A maxDelta of -1 gives an
 * indeterminate spinner; any other value gives a horizontal bar with that maximum.
 */
public final class ProgressTaskDialog extends ProgressDialog {
    ActiveToggle callback;

    public ProgressTaskDialog(Context context, int msg, int maxDelta, ActiveToggle callback) {
        super(context);
        setMessage(context.getString(msg));
        setCancelable(false);

        if (maxDelta == -1) {
            setIndeterminate(true);
            setProgressStyle(ProgressDialog.STYLE_SPINNER);
        } else {
            setProgressStyle(ProgressDialog.STYLE_HORIZONTAL);
            setMax(maxDelta);
        }
        this.callback = callback;
    }

    /**
     * Must be set before show for the background task to start.
     */
    public final void setCallback(ActiveToggle callback) {
        this.callback = callback;
    }

    @Override
    public final void show() {
        super.show();
        // With a callback, a BackgroundTask runs it and then dismisses this dialog; without one,
        // the dialog stays until dismissed elsewhere.
        if (callback != null) {
            new BackgroundTask(this).execute(new Boolean[0]);
        }
    }
}
