/*
 * Shows a Holo light dialog with an alert icon, a title, an optional message and two buttons.
 * Every constructor chains into the one that takes a title and a message String, which builds the
 * content. The others convert a message resource id (0 meaning no message) or relabel the buttons
 * afterwards. Pressing OK calls the callback's onChanged and dismisses the dialog; any other click
 * cancels it.
 */
package com.teltario.supernotepro.ui;

import android.app.Dialog;
import android.content.Context;
import android.view.View;
import android.view.Window;
import android.widget.Button;
import android.widget.TextView;

import com.teltario.supernotepro.R;

public final class ConfirmDialog extends Dialog implements View.OnClickListener {
    private final ActionCallback listener;

    public ConfirmDialog(Context context, int titleResId, int messageId, ActionCallback listener) {
        this(context, titleResId, messageId == 0 ? null : context.getString(messageId), listener);
    }

    /**
     * Uses the prompt title and relabels the buttons as yes and do-it-later. The relabelling has
     * to follow the chained constructor, which loads the layout.
     */
    public ConfirmDialog(Context context, String message, ActionCallback listener) {
        this(context, R.string.prompt, message, listener);
        ((Button) findViewById(R.id.okBtn)).setText(R.string.yes);
        ((Button) findViewById(R.id.cancelBtn)).setText(R.string.do_it_later);
    }

    public ConfirmDialog(Context context, int messageId, ActionCallback listener, int okResId, int cancelResId) {
        this(context, R.string.prompt, messageId == 0 ? null : context.getString(messageId), listener);
        ((Button) findViewById(R.id.okBtn)).setText(okResId);
        ((Button) findViewById(R.id.cancelBtn)).setText(cancelResId);
    }

    @Override
    public final void onClick(View view) {
        if (view.getId() == R.id.okBtn) {
            this.listener.onChanged();
            dismiss();
            return;
        }
        cancel();
    }

    public ConfirmDialog(Context context, int titleResId, String message, ActionCallback listener) {
        super(context, android.R.style.Theme_Holo_Light_Dialog);
        requestWindowFeature(Window.FEATURE_LEFT_ICON);
        setCancelable(true);
        setContentView(R.layout.alert);
        setTitle(titleResId);
        this.listener = listener;
        setFeatureDrawableResource(Window.FEATURE_LEFT_ICON, R.drawable.alert);
        // A null message hides the text view instead of showing an empty line.
        if (message == null) {
            findViewById(R.id.text_msg).setVisibility(View.GONE);
        } else {
            ((TextView) findViewById(R.id.text_msg)).setText(message);
        }
        ((Button) findViewById(R.id.okBtn)).setOnClickListener(this);
        ((Button) findViewById(R.id.cancelBtn)).setOnClickListener(this);
    }
}
