/*
 * Posts one feedback entry over HTTP off the UI thread and reports the outcome to the feedback
 * dialog's handler, unless the dialog was cancelled in the meantime. The request body is
 * form-style, and both the text and the user name pass through the dialog's URL-safe Base64
 * encoding.
 */
package com.teltario.supernotepro.setting;

import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;

final class SendThread extends Thread {
    final SendClickListener clickListener;
    private final String feedbackText;
    private final String userName;
    
    SendThread(final SendClickListener clickListener, final String feedbackText, final String userName) {
        this.clickListener = clickListener;
        this.feedbackText = feedbackText;
        this.userName = userName;
    }

    @Override
    public final void run() {
        try {
            OutputStream output = null;
            try {
                final FeedbackDialog dialog = clickListener.dialog;
                final HttpURLConnection connection = (HttpURLConnection)(new URL("http://feedback.example/apps/supernotepro.php")).openConnection();
                // Connect and read each time out after 30 seconds; a timeout throws and is
                // reported as a failure.
                connection.setConnectTimeout(30000);
                connection.setReadTimeout(30000);
                connection.setDoInput(true);
                connection.setDoOutput(true);
                connection.setUseCaches(false);
                connection.setRequestMethod("POST");
                
                output = connection.getOutputStream();
                // Any encoding or write error jumps to the outer catch and is reported as a
                // failure.
                output.write(("usesfeedbacks=" + FeedbackDialog.urlSafeBase64(feedbackText) + "&useraccount=" + FeedbackDialog.urlSafeBase64(userName)).getBytes("UTF-8"));
                // Any status other than 200 becomes an exception, so the outer catch reports a
                // failure.
                if (200 != connection.getResponseCode())
                    throw new Exception();
            } finally {
                // The stream is closed whether or not the post succeeded. An error from close is
                // swallowed, so it cannot turn a success into a failure.
                if (null != output)
                    try {
                        output.close();
                    } catch (Exception e) {
                    }
            }
            // Code 2 means success and code 3 means failure, matching the handler's switch.
            if (!clickListener.dialog.cancelled)
                clickListener.dialog.handler.sendMessage(clickListener.dialog.handler.obtainMessage(2));
        } catch (Exception e) {
            if (!clickListener.dialog.cancelled)
                clickListener.dialog.handler.sendMessage(clickListener.dialog.handler.obtainMessage(3));
        }
    }
}
