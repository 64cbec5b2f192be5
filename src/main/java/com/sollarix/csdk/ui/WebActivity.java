/*
 * Hosts a full-screen in-app browser for the URL in the launching intent's "url" extra. onCreate
 * makes the status bar transparent. initView builds the WebView in code and wires the back and
 * close buttons. initWebView sets up the settings, a JavaScript bridge, URL routing, title and
 * progress updates, and file uploads. A pending upload callback is held in mFilePathCallback from
 * onShowFileChooser until onActivityResult answers it. onDestroy tears down the WebView and nulls
 * mWeb.
 */
package com.sollarix.csdk.ui;

import android.annotation.SuppressLint;
import android.annotation.TargetApi;
import android.app.Activity;
import android.content.ClipData;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.net.Uri;
import android.net.http.SslError;
import android.os.Build;
import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.webkit.CookieManager;
import android.webkit.CookieSyncManager;
import android.webkit.JavascriptInterface;
import android.webkit.SslErrorHandler;
import android.webkit.ValueCallback;
import android.webkit.WebChromeClient;
import android.webkit.WebResourceRequest;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.sollarix.csdk.FunSDK;
import com.sollarix.utils.ResourceHelper;
import com.sollarix.utils.SDKLogger;

/**
 * 内嵌网页页面
 */
@SuppressLint({"SetJavaScriptEnabled", "AddJavascriptInterface"})
public class WebActivity extends Activity {

    // Request code that ties the chooser result back to the pending WebView file callback in
    // onActivityResult.
    private static final int RC_OPEN_FILE_SYSTEM = 10101;

    private WebView mWeb;

    // Non-null only while a chooser opened for the page is showing. It must be answered once and
    // then cleared, or later upload requests are refused.
    private ValueCallback<Uri[]> mFilePathCallback;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(ResourceHelper.getIdByName(this, "layout", "ffunc_web_act"));
        setStatusBar();
        initView();
    }

    protected void setStatusBar() {
        View decorView = getWindow().getDecorView();
        // Translucent flags are cleared so that setStatusBarColor takes effect, and
        // layout-fullscreen lets content draw under the transparent bar.
        getWindow().clearFlags(WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS | WindowManager.LayoutParams.FLAG_TRANSLUCENT_NAVIGATION);
        decorView.setSystemUiVisibility(
                View.SYSTEM_UI_FLAG_LAYOUT_STABLE
                        | View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN);
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS);
        getWindow().setStatusBarColor(Color.TRANSPARENT);

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            // This call replaces the earlier visibility flags instead of adding to them, so on API
            // 23+ LAYOUT_STABLE is dropped and dark status icons are requested.
            getWindow().getDecorView().setSystemUiVisibility(View.SYSTEM_UI_FLAG_LIGHT_STATUS_BAR
                    | View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN);
        }
    }

    private void initView() {
        LinearLayout container = findViewById(ResourceHelper.getIdByName(this, "id", "web_act_container"));
        LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);

        // Built in code with the application context instead of being inflated, then added to fill
        // the layout container.
        mWeb = new WebView(getApplicationContext());
        mWeb.setLayoutParams(params);
        container.addView(mWeb);

        LineProgressBar lpbProgress = findViewById(ResourceHelper.getIdByName(this, "id", "web_act_lpb"));
        lpbProgress.setColor(ResourceHelper.getColorById(this, "ffunc_main_color"));
        // Starts empty; onProgressChanged fills it as each page loads.
        lpbProgress.setProgress(0);

        TextView title = findViewById(ResourceHelper.getIdByName(this, "id", "web_act_title"));

        initWebView(mWeb, title, lpbProgress);

        findViewById(ResourceHelper.getIdByName(this, "id", "web_act_back")).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Walks back through page history first and closes the activity only when there is
                // nothing left. onBackPressed follows the same rule.
                if (mWeb.canGoBack()) {
                    mWeb.goBack();
                } else {
                    finish();
                }
            }
        });

        findViewById(ResourceHelper.getIdByName(this, "id", "web_act_close")).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });
    }

    private void initWebView(final WebView mWeb, final TextView title, final LineProgressBar lpbProgress) {

        // Page script can call window.android.logout(); ObjectJS exposes only that method.
        mWeb.addJavascriptInterface(new ObjectJS(), "android");

        WebSettings webSettings = mWeb.getSettings();
        webSettings.setJavaScriptEnabled(true);

        //设置编码
        webSettings.setDefaultTextEncodingName("UTF-8");
        //提高渲染优先级
        webSettings.setRenderPriority(WebSettings.RenderPriority.HIGH);
        //自动加载图片
        webSettings.setLoadsImagesAutomatically(true);
        //打开DOM storage功能
        webSettings.setDomStorageEnabled(true);
        // 不支持缩放
        webSettings.setSupportZoom(false);
        // 关闭内置缩放控件
        webSettings.setBuiltInZoomControls(false);
        // 不显示缩放工具栏
        webSettings.setDisplayZoomControls(false);
        //支持自动或适配大小进行适配
        webSettings.setUseWideViewPort(true);
        // With the wide viewport, pages are laid out at their viewport width and zoomed out to fit
        // the screen.
        webSettings.setLoadWithOverviewMode(true);
        //单列显示, 防止出现横向滚动条
        webSettings.setLayoutAlgorithm(WebSettings.LayoutAlgorithm.SINGLE_COLUMN);

        mWeb.setVerticalScrollBarEnabled(false);

        //设置 APP 缓存
        webSettings.setAppCacheEnabled(true);
        webSettings.setDatabaseEnabled(true);
        webSettings.setCacheMode(WebSettings.LOAD_DEFAULT);
        // 1024 * 1024 * 200 = 209,715,200 bytes, or 200 MB of app cache, kept in the private
        // "appcache" directory.
        webSettings.setAppCacheMaxSize(1024 * 1024 * 200);
        webSettings.setAppCachePath(getDir("appcache", MODE_PRIVATE).getPath());

        // HTTPS pages are not allowed to load HTTP subresources.
        webSettings.setMixedContentMode(WebSettings.MIXED_CONTENT_NEVER_ALLOW);

        webSettings.setAllowFileAccessFromFileURLs(true);

        mWeb.setLayerType(View.LAYER_TYPE_SOFTWARE, null);
        mWeb.setOverScrollMode(View.OVER_SCROLL_NEVER);

        mWeb.setWebViewClient(new WebViewClient() {

            @Override
            public boolean shouldOverrideUrlLoading(WebView view, String url) {
                if (url.startsWith("http") || url.startsWith("file://")) {
                    return super.shouldOverrideUrlLoading(view, url);
                } else {
                    try {
                        Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
                        startActivity(intent);
                    } catch (Exception e) {
                        e.printStackTrace();
                        ToastUtil.showToast(WebActivity.this, "未安装跳转目标程序", false, true);
                    }
                    // Returns true in both branches, so the WebView never tries to load a non-web
                    // URL itself, even when no app can handle it.
                    return true;
                }
            }

            @TargetApi(Build.VERSION_CODES.LOLLIPOP)
            @Override
            public boolean shouldOverrideUrlLoading(WebView view, WebResourceRequest request) {
                String url = request.getUrl().toString();
                if (url.startsWith("http") || url.startsWith("file://")) {
                    return super.shouldOverrideUrlLoading(view, request);
                } else {
                    try {
                        Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
                        startActivity(intent);
                    } catch (Exception e) {
                        e.printStackTrace();
                        ToastUtil.showToast(WebActivity.this, "未安装跳转目标程序", false, true);
                    }
                    return true;
                }
            }

            // Every certificate error cancels the load, and no path proceeds, so such pages never
            // show.
            @Override
            public void onReceivedSslError(WebView view, SslErrorHandler handler, SslError error) {
                // 证书校验失败时拒绝加载
                handler.cancel();
            }

            @Override
            public void onPageStarted(WebView view, String url, Bitmap favicon) {
                lpbProgress.setColor(ResourceHelper.getColorById(view.getContext(), "ffunc_main_color"));
                super.onPageStarted(view, url, favicon);
            }

            @Override
            public void onPageFinished(WebView view, String url) {
                // The bar keeps its last progress but turns transparent to hide it; onPageStarted
                // restores the theme colour on the next load.
                lpbProgress.setColor(Color.TRANSPARENT);
                super.onPageFinished(view, url);
            }
        });

        mWeb.setWebChromeClient(new WebChromeClient() {
            @Override
            public void onReceivedTitle(WebView view, String pageTitle) {
                title.setText(pageTitle);
            }

            @Override
            public void onProgressChanged(WebView view, int newProgress) {
                lpbProgress.setProgress(newProgress);
                super.onProgressChanged(view, newProgress);
            }

            @Override
            public boolean onShowFileChooser(WebView webView, ValueCallback<Uri[]> filePathCallback, FileChooserParams fileChooserParams) {
                super.onShowFileChooser(webView, filePathCallback, fileChooserParams);
                // Only one chooser runs at a time. While a callback is pending, returning false
                // tells the WebView that this request was not handled.
                if (mFilePathCallback != null) return false;
                mFilePathCallback = filePathCallback;
                // The page's accepted types and its multiple-selection flag come through
                // createIntent, and the result returns to onActivityResult.
                startActivityForResult(Intent.createChooser(fileChooserParams.createIntent(), ""), RC_OPEN_FILE_SYSTEM);
                return true;
            }
        });

        SDKLogger.d("webAct", "loadUrl: " + getIntent().getStringExtra("url"));
        mWeb.loadUrl(getIntent().getStringExtra("url"));
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        if (requestCode == RC_OPEN_FILE_SYSTEM && mFilePathCallback != null) {
            Uri[] results = null;
            // On cancel or missing data, results stays null, which tells the page nothing was
            // chosen. The callback is still answered so later choosers work.
            if (resultCode == Activity.RESULT_OK && data != null) {
                String dataString = data.getDataString();
                ClipData clipData = data.getClipData();
                if (clipData != null) {
                    results = new Uri[clipData.getItemCount()];
                    for (int i = 0; i < clipData.getItemCount(); i++) {
                        ClipData.Item item = clipData.getItemAt(i);
                        results[i] = item.getUri();
                    }
                }
                // A data string wins over the clip list: if both are present, only that single URI
                // is returned.
                if (dataString != null) {
                    results = new Uri[]{Uri.parse(dataString)};
                }
            }
            mFilePathCallback.onReceiveValue(results);
            // Cleared so that onShowFileChooser accepts the next request.
            mFilePathCallback = null;
        }
    }

    private void syncCookie(String url, String info) {

        // Before API 21, CookieSyncManager has to be created before CookieManager is used.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.LOLLIPOP) {
            CookieSyncManager.createInstance(this);
        }

        CookieManager cookieManager = CookieManager.getInstance();
        cookieManager.setCookie(url, info);
    }

    // Bridge object exposed to page script as "android". JavascriptInterface methods run on a
    // WebView background thread, so logout is posted to the UI thread.
    class ObjectJS {
        @JavascriptInterface
        public void logout() {
            WebActivity.this.runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    FunSDK.getInstance().logout();
                }
            });
        }
    }

    @Override
    public void onBackPressed() {
        if (mWeb.canGoBack()) {
            mWeb.goBack();
        } else {
            finish();
        }
    }

    @Override
    protected void onDestroy() {
        if (mWeb != null) {
            // The blank page and stopLoading halt any running load or script first. The clients
            // are then detached so callbacks cannot reach this finishing activity.
            mWeb.loadUrl("about:blank");
            mWeb.stopLoading();
            mWeb.setWebChromeClient(null);
            mWeb.setWebViewClient(null);
            mWeb.removeAllViews();

            // Removed from its parent before destroy(), since a WebView should be out of the view
            // hierarchy when destroyed.
            if (mWeb.getParent() != null) {
                ((ViewGroup) mWeb.getParent()).removeView(mWeb);
            }
            mWeb.setTag(null);
            mWeb.clearHistory();
            mWeb.clearFormData();
            mWeb.clearCache(true);
            mWeb.destroy();
            // Nulled so the guard above skips teardown if this runs again.
            mWeb = null;
        }
        super.onDestroy();
    }
}
