/*
 * Shows a cancelable, untitled dialog whose web view displays the page at the path held in a
 * string resource. Scripts, plugins, network loads, file access and saved passwords or form data
 * are all turned off. Both the OK and Cancel buttons simply cancel the dialog, so neither choice
 * is recorded.
 */
package com.teltario.supernotepro.setting;

import android.app.Dialog;
import android.content.Context;
import android.view.View;
import android.view.Window;
import android.webkit.WebSettings;
import android.webkit.WebView;

import com.teltario.supernotepro.R;

public final class AgreementDialog extends Dialog implements View.OnClickListener {
    
    public AgreementDialog(final Context context) {
        super(context, android.R.style.Theme_Holo_Light_Dialog);
        setCancelable(true);
        setCanceledOnTouchOutside(true);
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        setContentView(R.layout.agreement);
        
        WebView agreement = (WebView)findViewById(R.id.agreement);
        WebSettings settings = agreement.getSettings();
        settings.setSavePassword(false);
        settings.setSaveFormData(false);
        settings.setJavaScriptEnabled(false);
        settings.setSupportZoom(true);
        // Pinch zoom is enabled just below, while its on-screen buttons stay hidden.
        settings.setDisplayZoomControls(false);
        settings.setBuiltInZoomControls(true);
        settings.setAppCacheEnabled(false);
        settings.setPluginState(WebSettings.PluginState.OFF);
        settings.setBlockNetworkLoads(true);
        settings.setAllowFileAccess(false);
        agreement.setBackgroundColor(0xffffffff);
        agreement.loadUrl(context.getString(R.string.agree_path));
        
        // The dialog itself handles both buttons, and onClick ignores which view was tapped.
        findViewById(R.id.okBtn).setOnClickListener(this);
        findViewById(R.id.cancelBtn).setOnClickListener(this);
    }

    @Override
    public final void onClick(final View v) {
        cancel();
    }
    
}
