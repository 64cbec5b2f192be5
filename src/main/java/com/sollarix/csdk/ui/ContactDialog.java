/*
 * Shows a web page in a dialog with JavaScript and DOM storage enabled, and bridges the page's
 * file picker to an Android chooser. The chooser starts from SollaRix's main activity, so that
 * activity's result must reach onActivityResult here, which Floating.onActivityResult does. When
 * the dialog is opened with a back url, dismissing it reopens the side panel at that url, which is
 * how the panel and this page hand off to each other.
 */
package com.sollarix.csdk.ui;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.webkit.ValueCallback;
import android.webkit.WebChromeClient;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import com.sollarix.csdk.contro.Floating;
import com.sollarix.psdk.SollaRix;
import com.sollarix.utils.ResourceHelper;
import com.sollarix.utils.SDKLogger;

/**
 * The customer-service / account web page. Opened from the side panel with a back url, it
 * reopens the side panel at that url when it is closed.
 */
@SuppressLint("SetJavaScriptEnabled")
public class ContactDialog extends BaseDialog {

    private static final String TAG = ContactDialog.class.getSimpleName();

    /**
     * Any result carrying this code while a callback is pending is taken here, so the game's own
     * requests must use other codes.
     */
    public static final int REQUEST_CODE_FILE_CHOOSER = 10102;

    private final WebView mWeb;

    private String backUrl;

    /**
     * Set only between opening the chooser and receiving its result; null otherwise.
     */
    private ValueCallback<Uri[]> filePathCallback;

    public ContactDialog(Activity activity) {
        super(activity);
        setContentView(ResourceHelper.getIdByName(mContext, "layout", "ffunc_dialog_web"));
        setView(ResourceHelper.getStringById(mContext, "ffunc_title_contact"), false, true);

        mWeb = findViewById(ResourceHelper.getIdByName(mContext, "id", "wv_web"));
        WebSettings settings = mWeb.getSettings();
        settings.setJavaScriptEnabled(true);
        settings.setDomStorageEnabled(true);
        mWeb.setWebViewClient(new WebViewClient());
        mWeb.setWebChromeClient(new WebChromeClient() {
            @Override
            public boolean onShowFileChooser(WebView webView, ValueCallback<Uri[]> callback, FileChooserParams fileChooserParams) {
                // A callback still pending from an earlier chooser is replaced. Returning true
                // tells WebView that this code will answer the callback.
                filePathCallback = callback;
                SollaRix.getInstance().getMainActivity().startActivityForResult(
                        Intent.createChooser(fileChooserParams.createIntent(), ""), REQUEST_CODE_FILE_CHOOSER);
                return true;
            }
        });

        setOnDismissListener(new DialogInterface.OnDismissListener() {
            @Override
            public void onDismiss(DialogInterface dialog) {
                if (backUrl != null) {
                    String url = backUrl;
                    // backUrl is cleared before the panel reopens, so a later plain show(url) does
                    // not reopen the panel again.
                    backUrl = null;
                    Floating.getInstance().openFloatByUrl(url);
                }
            }
        });
    }

    public void show(String url) {
        SDKLogger.d(TAG, "loadUrl: " + url);
        mWeb.loadUrl(url);
        show();
    }

    /**
     * backUrl lives until the next dismiss, which consumes it.
     */
    public void show(String backUrl, String url) {
        this.backUrl = backUrl;
        show(url);
    }

    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        if (requestCode == REQUEST_CODE_FILE_CHOOSER && filePathCallback != null) {
            // A cancelled chooser or missing data gives null, meaning nothing was picked. The
            // callback is answered exactly once and then cleared.
            Uri uri = resultCode == Activity.RESULT_OK && data != null ? data.getData() : null;
            filePathCallback.onReceiveValue(uri == null ? null : new Uri[]{uri});
            filePathCallback = null;
        }
    }
}
