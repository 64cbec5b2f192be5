/*
 * Builds a closable dialog that loads one URL into the ffunc_dialog_web layout with JavaScript and
 * DOM storage enabled, leaving the title empty and showing only the close button. The page starts
 * loading in the constructor, before show is called. LoginController opens one after each login
 * while a popup URL is configured.
 */
package com.sollarix.csdk.ui;

import android.annotation.SuppressLint;
import android.content.Context;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import com.sollarix.utils.ResourceHelper;
import com.sollarix.utils.SDKLogger;

/**
 * A web page (e.g. the popup after login) with a close button.
 */
@SuppressLint("SetJavaScriptEnabled")
public class FirstWebDialog extends BaseDialog {

    private static final String TAG = FirstWebDialog.class.getSimpleName();

    public FirstWebDialog(Context context, String url) {
        super(context);
        setContentView(ResourceHelper.getIdByName(mContext, "layout", "ffunc_dialog_web"));
        setView("", false, true);

        WebView webView = findViewById(ResourceHelper.getIdByName(mContext, "id", "wv_web"));
        WebSettings settings = webView.getSettings();
        settings.setJavaScriptEnabled(true);
        settings.setDomStorageEnabled(true);
        webView.setWebViewClient(new WebViewClient());
        SDKLogger.d(TAG, "loadUrl: " + url);
        webView.loadUrl(url);
    }
}
