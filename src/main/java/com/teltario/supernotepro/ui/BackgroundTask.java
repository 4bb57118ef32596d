/*
 * Runs the dialog's ActiveToggle check off the UI thread, then hands the Boolean result back to
 * that same toggle and dismisses the dialog. ProgressTaskDialog.show starts it.
 */
package com.teltario.supernotepro.ui;

import android.os.AsyncTask;

final class BackgroundTask extends AsyncTask {
    final ProgressTaskDialog dialog;

    BackgroundTask(ProgressTaskDialog dialog) {
        super();
        this.dialog = dialog;
    }

    /**
     * Any Throwable from isActive is logged and turned into false, so a failure reaches
     * onPostExecute as false.
     */
    private Boolean runTask() {
        try {
            return this.dialog.callback.isActive();
        } catch (Throwable e) {
            e.printStackTrace();
            return false;
        }
    }

    @Override
    protected Object doInBackground(Object... args) {
        return this.runTask();
    }

    @Override
    protected final void onCancelled() {
        // Dismiss errors are swallowed, because the task may end after the dialog's window is
        // gone.
        super.onCancelled();
        try {
            this.dialog.dismiss();
        } catch (Throwable e) {
            ;
        }
    }

    @Override
    protected final void onPostExecute(Object ret) {
        // The result is always runTask's Boolean, so this cast matches.
        final Boolean r = (Boolean) ret;
        try {
            this.dialog.callback.setActive(r);
            this.dialog.dismiss();
        } catch (Throwable e) {
            ;
        }
    }

}
