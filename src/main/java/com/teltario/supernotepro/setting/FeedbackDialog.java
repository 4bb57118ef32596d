/*
 * Collects free-text feedback and the name to send it under, then the OK button hands the send to
 * a background thread. The dialog owns the state that its listeners, handler and thread share: the
 * progress dialog, the cancelled flag and the list of names to choose from. Cancelling either this
 * dialog or the progress dialog cancels the other and sets the cancelled flag. The send thread
 * checks that flag before it reports a result.
 */
package com.teltario.supernotepro.setting;

import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.os.Handler;
import android.util.Base64;
import android.view.Window;
import android.widget.ArrayAdapter;
import android.widget.Spinner;

import com.teltario.supernotepro.R;
import com.teltario.supernotepro.sync.SyncState;

import java.io.UnsupportedEncodingException;

public final class FeedbackDialog extends Dialog {
    /**
     * Set to null by the cancel listeners once either dialog has been cancelled.
     */
    ProgressDialog progressDialog;

    /**
     * Created on the thread that builds the dialog, so the send thread's result messages are
     * handled on that thread's looper.
     */
    final Handler handler;
    /**
     * Index 0 is the anonymous label and index 1, present only when an account is linked, is the
     * account id; the spinner position indexes this array directly.
     */
    String[] userNames;
    protected boolean cancelled;
    
    public FeedbackDialog(final Context context) {
        super(context, android.R.style.Theme_Holo_Dialog);
        handler = new FeedbackHandler(this);
        setCancelable(true);
        setCanceledOnTouchOutside(true);
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        setContentView(R.layout.feedback);
        progressDialog = new ProgressDialog(context);
        progressDialog.setTitle(R.string.prompt_sending);
        progressDialog.setProgressStyle(ProgressDialog.STYLE_HORIZONTAL);
        progressDialog.setIndeterminate(true);
        progressDialog.setCancelable(true);
        progressDialog.setOnCancelListener(new FeedbackCancelListener(this));
        
        // An account counts as linked when either a user token or a server URL is set.
        if (null == SyncState.userToken && null == SyncState.serverUrl) {
            userNames = new String[1];
        } else {
            userNames = new String[2];
            userNames[1] = SyncState.accountId;
        }
        userNames[0] = context.getString(R.string.anonymous);
        ((Spinner)findViewById(R.id.user)).setAdapter(new ArrayAdapter<String>(context, android.R.layout.simple_spinner_item, userNames));
        
        setOnCancelListener(new ProgressCancelListener(this));
        findViewById(R.id.okBtn).setOnClickListener(new SendClickListener(this, context));
        findViewById(R.id.cancelBtn).setOnClickListener(new CancelClickListener(this));
    }

    /**
     * Example: "hi?" encodes to "aGk/" and becomes "aGk_", and "a" encodes to "YQ==" and becomes
     * "YQ..". With Base64.DEFAULT the output also carries the encoder's line breaks, and these
     * replacements leave them in place.
     */
    static String urlSafeBase64(final String text) throws UnsupportedEncodingException {
        final byte[] binary = text.getBytes("UTF-8");
        return Base64.encodeToString(binary, 0, binary.length, Base64.DEFAULT).replace('+', '-').replace('/', '_').replace('=', '.');
    }
    
}
