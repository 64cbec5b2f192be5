/*
 * Shows a payment page in a WebView inside a dialog. However the dialog is dismissed, it then
 * polls the order status on the server and reports the outcome through the game's onPay callback.
 * The order id is read from the Payment when the dialog closes, not when it opens, so that object
 * must still hold the order number then.
 */
package com.sollarix.psdk.ui;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.DialogInterface;
import android.util.ArrayMap;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import com.sollarix.csdk.ui.BaseDialog;
import com.sollarix.psdk.SollaRix;
import com.sollarix.psdk.bean.Payment;
import com.sollarix.psdk.task.ApiListener;
import com.sollarix.psdk.task.ApiTask;
import com.sollarix.utils.ResourceHelper;
import com.sollarix.utils.SDKLogger;

import java.util.Map;

import org.json.JSONObject;

/**
 * The pay page. When it is closed the order is polled and the result goes to the game.
 */
@SuppressLint("SetJavaScriptEnabled")
public class WebDialog extends BaseDialog {

    private static final String TAG = WebDialog.class.getSimpleName();

    public WebDialog(Activity activity, final Payment payment, String url) {
        super(activity);
        setContentView(ResourceHelper.getIdByName(mContext, "layout", "ffunc_dialog_web"));
        setView(ResourceHelper.getStringById(mContext, "ffunc_title_pay"), false, true);

        WebView webView = findViewById(ResourceHelper.getIdByName(mContext, "id", "wv_web"));
        WebSettings settings = webView.getSettings();
        // JavaScript and DOM storage are enabled for the pay page.
        settings.setJavaScriptEnabled(true);
        settings.setDomStorageEnabled(true);
        // Setting a plain WebViewClient keeps link navigation inside this WebView instead of
        // handing it to another app.
        webView.setWebViewClient(new WebViewClient());
        SDKLogger.d(TAG, "loadUrl: " + url);
        webView.loadUrl(url);

        // Runs on every dismissal, including when the user closes the page before paying; a failed
        // poll is then reported as onPay(1001) with the server's message.
        setOnDismissListener(new DialogInterface.OnDismissListener() {
            @Override
            public void onDismiss(DialogInterface dialog) {
                Map<String, Object> params = new ArrayMap<>();
                params.put("orderNo", payment.getOrderId());
                ApiTask.poll(mContext, "/forder/sdk/query", params, new ApiListener() {
                    @Override
                    public void onResponse(JSONObject data) {
                        // Success reports the order id to the game, not the response data.
                        SollaRix.getInstance().getListener().onPay(1000, payment.getOrderId());
                    }

                    @Override
                    public void onFailed(int code, String msg, JSONObject data) {
                        SollaRix.getInstance().getListener().onPay(1001, msg);
                    }
                }, 3, 2, 0);
            }
        });
    }
}
