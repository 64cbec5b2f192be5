/*
 * Shows a web page in a dialog that rises from the bottom in portrait or sits on the left edge in
 * landscape, with a tips panel offering reload, a QQ contact and a WeChat account when loading
 * fails. show records the start URL and its host; onCreateView then sizes the window, inflates the
 * matching layout and builds the views, and initWebView loads that URL. Links that leave the start
 * host or use a non-http scheme go to an external activity, while same-host pages update tempUrl,
 * the page that reload and the contact dialog return to. Page script calls the ObjectJS methods,
 * which run their work on the UI thread. isShow blocks a second show until onDismiss clears it.
 */
package com.sollarix.csdk.ui;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.DialogFragment;
import android.app.FragmentManager;
import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.Outline;
import android.net.Uri;
import android.os.Bundle;
import android.text.TextUtils;
import android.util.DisplayMetrics;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewOutlineProvider;
import android.view.Window;
import android.view.WindowManager;
import android.view.inputmethod.InputMethodManager;
import android.webkit.WebResourceError;
import android.webkit.WebResourceRequest;
import android.webkit.WebResourceResponse;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;

import org.json.JSONObject;

import com.sollarix.csdk.contro.Floating;
import com.sollarix.utils.ResourceHelper;
import com.sollarix.utils.SDKLogger;
import com.sollarix.utils.SDKUtils;

public class SideFragment extends DialogFragment {
	private static final String TAG = SideFragment.class.getSimpleName();

	/**
	 * True from a successful show until onDismiss, and guards against showing the fragment twice.
	 */
	private boolean isShow;

	private LinearLayout ll_tips;
	private RelativeLayout rl_web;
	private WebView webView;
	private ProgressBar pb_loading;

	private DialogInterface.OnDismissListener dismissListener;
	private String accountUrl;
	private String customerUrl;
	/**
	 * The current page in the WebView: set by show, replaced by each same-host navigation, and
	 * loaded again by the reload button.
	 */
	private String tempUrl;
	/**
	 * Host of the URL passed to show; every later navigation is compared against it to decide
	 * whether it stays in the WebView.
	 */
	private String trustedHost;
	private String wxOfficeNo;
	protected Activity mActivity;

	@Override
	public void onAttach(Context context) {
		super.onAttach(context);
		// Either overload may be the one that runs, so both store the activity. The cast assumes
		// the fragment is attached to an Activity.
		this.mActivity = (Activity) context;
	}

	@Override
	public void onAttach(Activity activity) {
		super.onAttach(activity);
		this.mActivity = activity;
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setStyle(DialogFragment.STYLE_NO_TITLE,
				ResourceHelper.getIdByName(mActivity, "style", "ffunc_dialog_frag"));
		// Requires arguments to be set on the fragment; a missing key leaves the matching field
		// null.
		accountUrl = getArguments().getString("accountUrl");
		customerUrl = getArguments().getString("customerUrl");
		// The default literal is also the token that focusWXOffice replaces in the tip strings.
		wxOfficeNo = SDKUtils.getSP(mActivity, "wxOfficeNo", "示例号");
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		Window window = getDialog().getWindow();
		// Padding is removed so the inflated layout reaches the window edges.
		window.getDecorView().setPadding(0, 0, 0, 0);
		WindowManager.LayoutParams layoutParams = window.getAttributes();
		View view;
		if (mActivity.getResources().getConfiguration().orientation == Configuration.ORIENTATION_PORTRAIT) {
			layoutParams.gravity = Gravity.BOTTOM;
			layoutParams.width = WindowManager.LayoutParams.MATCH_PARENT;
			// The portrait panel takes 85 percent of the full display height including system
			// bars; for example, 2400 pixels gives 2040.
			layoutParams.height = getRealScreenHeight() * 85 / 100;
			layoutParams.windowAnimations = ResourceHelper.getIdByName(mActivity, "style", "ffunc_bottom_fade");
			view = inflater.inflate(ResourceHelper.getIdByName(mActivity, "layout", "ffunc_pop_ver"), container);
		} else {
			// The landscape panel is pinned to the top-left, full height, and as wide as its
			// content.
			layoutParams.gravity = Gravity.START | Gravity.TOP;
			layoutParams.width = WindowManager.LayoutParams.WRAP_CONTENT;
			layoutParams.height = WindowManager.LayoutParams.MATCH_PARENT;
			layoutParams.windowAnimations = ResourceHelper.getIdByName(mActivity, "style", "ffunc_left_fade");
			view = inflater.inflate(ResourceHelper.getIdByName(mActivity, "layout", "ffunc_pop_hor"), container);
		}
		window.setAttributes(layoutParams);
		window.setFlags(WindowManager.LayoutParams.FLAG_HARDWARE_ACCELERATED, WindowManager.LayoutParams.FLAG_HARDWARE_ACCELERATED);
		initView(view);
		return view;
	}

	private void initView(View view) {
		pb_loading = view.findViewById(ResourceHelper.getIdByName(mActivity, "id", "pb_loading"));
		View bt_reload = view.findViewById(ResourceHelper.getIdByName(mActivity, "id", "bt_reload"));
		// The listener reads ll_tips, rl_web and webView, which are assigned further down; that
		// works because it only runs on a click. Reload hides the tips, shows the web area and
		// spinner, and clears the cache before loading the last same-host page again.
		bt_reload.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				ll_tips.setVisibility(View.GONE);
				rl_web.setVisibility(View.VISIBLE);
				pb_loading.setVisibility(View.VISIBLE);
				SDKLogger.d(TAG, "webUrl: " + tempUrl);
				webView.clearCache(true);
				webView.loadUrl(tempUrl);
			}
		});
		rl_web = view.findViewById(ResourceHelper.getIdByName(mActivity, "id", "rl_web"));
		webView = view.findViewById(ResourceHelper.getIdByName(mActivity, "id", "wv_float"));

		webView.setBackgroundColor(Color.TRANSPARENT);
		// Rounds the WebView's corners by 8 dp through its outline; setClipToOutline below makes
		// that clip take effect.
		webView.setOutlineProvider(new ViewOutlineProvider() {
			@Override
			public void getOutline(View view, Outline outline) {
				float radius = TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 8, view.getResources().getDisplayMetrics());
				outline.setRoundRect(0, 0, view.getWidth(), view.getHeight(), radius);
			}
		});
		webView.setClipToOutline(true);

		// Starts loading tempUrl, so show must have run before the view is created.
		initWebView();
		ll_tips = view.findViewById(ResourceHelper.getIdByName(mActivity, "id", "ll_tips"));
		TextView tv_qq = view.findViewById(ResourceHelper.getIdByName(mActivity, "id", "tv_qq"));
		final String qq = SDKUtils.getSP(mActivity, "customerQQ", "123456789");
		tv_qq.setText(qq);
		tv_qq.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				SDKUtils.qqChat(mActivity, qq);
			}
		});
		TextView tv_wx = view.findViewById(ResourceHelper.getIdByName(mActivity, "id", "tv_wx"));
		tv_wx.setText(wxOfficeNo);
		tv_wx.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				focusWXOffice();
			}
		});
		view.findViewById(ResourceHelper.getIdByName(mActivity, "id", "rl_float_close")).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// Allowing state loss lets the close work even after the activity has saved its
				// state.
				dismissAllowingStateLoss();
			}
		});
	}

	@Override
	public void show(FragmentManager manager, String url) {
		// A second call while shown is ignored, so tempUrl and trustedHost keep the first page's
		// values.
		if (isShow) {
			return;
		}
		tempUrl = url;
		trustedHost = Uri.parse(url).getHost();
		// The tag is fixed, so the second argument serves only as the start URL.
		super.show(manager, "SideFragment");
		isShow = true;
	}

	public void setOnDismissListener(DialogInterface.OnDismissListener listener) {
		dismissListener = listener;
	}

	@Override
	public void onDismiss(DialogInterface dialog) {
		// Hides the keyboard and sets the activity window to keep it hidden before the base
		// dismissal runs.
		hideSoftInput();
		super.onDismiss(dialog);
		// Cleared only after the base dismissal; the caller's listener, if one is set, is told
		// last.
		isShow = false;
		if (dismissListener != null) {
			dismissListener.onDismiss(dialog);
		}
	}

	public boolean isShow() {
		return isShow;
	}

	@Override
	public void onDestroy() {
		super.onDestroy();
		if (webView != null) {
			// Teardown order: load a blank page and stop loading, detach the clients so no
			// callbacks touch released views, remove the view from its parent, clear data, then
			// destroy. destroy runs only once the view is detached.
			webView.loadUrl("about:blank");
			webView.stopLoading();
			webView.setWebChromeClient(null);
			webView.setWebViewClient(null);
			webView.removeAllViews();
			if (webView.getParent() != null) {
				((ViewGroup) webView.getParent()).removeView(webView);
			}
			webView.setTag(null);
			webView.clearHistory();
			webView.clearFormData();
			webView.clearCache(true);
			webView.destroy();
			webView = null;
		}
	}

	@SuppressLint("SetJavaScriptEnabled")
	private void initWebView() {
		// Page script reaches ObjectJS under the name android and can call showItem, shareWx,
		// openUrl and close.
		webView.addJavascriptInterface(new ObjectJS(), "android");
		WebSettings settings = webView.getSettings();
		//允许JS执行
		settings.setJavaScriptEnabled(true);
		//设置UTF-8编码
		settings.setDefaultTextEncodingName("UTF-8");
		//设置加载优先级
		settings.setRenderPriority(WebSettings.RenderPriority.HIGH);
		//加载图片
		settings.setLoadsImagesAutomatically(true);
		//开启DOM Storage
		settings.setDomStorageEnabled(true);
		//禁用缩放
		settings.setSupportZoom(false);
		settings.setBuiltInZoomControls(false);
		settings.setDisplayZoomControls(false);
		//设置支持Viewport
		settings.setUseWideViewPort(true);
		//设置视图缩放至屏幕宽
		settings.setLoadWithOverviewMode(true);
		//设置列单
		settings.setLayoutAlgorithm(WebSettings.LayoutAlgorithm.SINGLE_COLUMN);
		//设置无垂直滚动条
		webView.setVerticalScrollBarEnabled(false);
		//启用Application Caches
		settings.setAppCacheEnabled(true);
		settings.setDatabaseEnabled(true);
		settings.setCacheMode(WebSettings.LOAD_DEFAULT);
		settings.setAppCacheMaxSize(200 * 1024 * 1024);//设置缓存的上限
		// The cache lives in the app-private appcache directory, which getDir creates if it is
		// absent. The limit above is 200 × 1024 × 1024 = 209,715,200 bytes.
		settings.setAppCachePath(mActivity.getDir("appcache", Context.MODE_PRIVATE).getPath());
		//支持图文混合
		settings.setMixedContentMode(WebSettings.MIXED_CONTENT_COMPATIBILITY_MODE);
		//禁用webView文件访问
		settings.setAllowFileAccess(false);
		settings.setAllowFileAccessFromFileURLs(false);
		settings.setAllowUniversalAccessFromFileURLs(false);
		//禁止自动缩放
		settings.setTextZoom(100);
		webView.setOverScrollMode(View.OVER_SCROLL_NEVER);
		webView.setWebViewClient(new WebViewClient() {
			@Override
			@SuppressWarnings("deprecation")
			public boolean shouldOverrideUrlLoading(WebView view, String url) {
				// Two checks: the URL must start with http, which also covers https, and its host
				// must equal trustedHost exactly. For example, a subdomain of the start host
				// counts as another host and opens externally.
				if (!url.startsWith("http") || !TextUtils.equals(Uri.parse(url).getHost(), trustedHost)) {
					// Hand non-http schemes and other hosts' pages to an external app, away from the bridge
					try {
						Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
						intent.addCategory(Intent.CATEGORY_BROWSABLE);
						// Clearing the component and selector keeps the intent implicit, so only
						// activities that declare themselves BROWSABLE can take it.
						intent.setComponent(null);
						intent.setSelector(null);
						// When no app can handle the intent, startActivity throws and the catch
						// shows a toast instead. Either way, returning true keeps the WebView from
						// loading the URL.
						startActivity(intent);
					} catch (Exception e) {
						e.printStackTrace();
						ToastUtil.showToast(mActivity, "未安装跳转目标程序", false, true);
					}
					return true;
				}
				// Only pages kept in this view become the page to reload or to come back to
				tempUrl = url;
				return super.shouldOverrideUrlLoading(view, url);
			}

			@Override
			public boolean shouldOverrideUrlLoading(WebView view, WebResourceRequest request) {
				String url = request.getUrl().toString();
				if (!url.startsWith("http") || !TextUtils.equals(Uri.parse(url).getHost(), trustedHost)) {
					// Hand non-http schemes and other hosts' pages to an external app, away from the bridge
					try {
						Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
						intent.addCategory(Intent.CATEGORY_BROWSABLE);
						intent.setComponent(null);
						intent.setSelector(null);
						startActivity(intent);
					} catch (Exception e) {
						e.printStackTrace();
						ToastUtil.showToast(mActivity, "未安装跳转目标程序", false, true);
					}
					return true;
				}
				tempUrl = request.getUrl().toString();
				return super.shouldOverrideUrlLoading(view, request);
			}

			@Override
			public void onReceivedError(WebView view, WebResourceRequest request, WebResourceError error) {
				// Only a failed main document switches to the tips panel; failed images or scripts
				// are left to the page.
				if (request.isForMainFrame()) {
					view.loadUrl("about:blank");
					rl_web.setVisibility(View.GONE);
					ll_tips.setVisibility(View.VISIBLE);
				}
				super.onReceivedError(view, request, error);
			}

			@Override
			public void onReceivedHttpError(WebView view, WebResourceRequest request,
					WebResourceResponse errorResponse) {
				// A missing favicon on a sub-request is passed through and never shows the tips
				// panel.
				if (!request.isForMainFrame() && request.getUrl().getPath().endsWith("/favicon.ico")) {
					super.onReceivedHttpError(view, request, errorResponse);
					return;
				}
				int statusCode = errorResponse.getStatusCode();
				// Any other request, main frame or not, that returns 404 or 500 replaces the page
				// with a blank one and shows the tips. Other status codes change nothing here.
				if (404 == statusCode || 500 == statusCode) {
					SDKLogger.d(TAG, "web request error code: " + statusCode);
					view.loadUrl("about:blank");
					rl_web.setVisibility(View.GONE);
					ll_tips.setVisibility(View.VISIBLE);
				}
				super.onReceivedHttpError(view, request, errorResponse);
			}

			@Override
			public void onPageStarted(WebView view, String url, Bitmap favicon) {
				// The spinner shows at each page start and hides at each finish, including the
				// blank page loaded after an error.
				pb_loading.setVisibility(View.VISIBLE);
				super.onPageStarted(view, url, favicon);
			}

			@Override
			public void onPageFinished(WebView view, String url) {
				super.onPageFinished(view, url);
				pb_loading.setVisibility(View.GONE);
			}
		});
		webView.loadUrl(tempUrl);
	}

	private void focusWXOffice() {
		String tips;
		try {
			// The tip text gets the account name in place of the default literal. If copying the
			// name to the clipboard throws, the other tip string is used instead.
			tips = ResourceHelper.getStringById(mActivity, "ffunc_start_wx_tips2").replace("示例号", wxOfficeNo);
			ClipboardManager cm = (ClipboardManager) mActivity.getSystemService(Context.CLIPBOARD_SERVICE);
			cm.setPrimaryClip(ClipData.newPlainText(null, wxOfficeNo));
		} catch (Exception e) {
			tips = ResourceHelper.getStringById(mActivity, "ffunc_start_wx_tips1").replace("示例号", wxOfficeNo);
		}
		// The confirm button starts the WeChat client through SDKUtils.
		new NormalDialog(mActivity, tips,
				ResourceHelper.getStringById(mActivity, "ffunc_cancel"), null,
				ResourceHelper.getStringById(mActivity, "ffunc_open"), new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				SDKUtils.startWXClient(mActivity);
			}
		}).show();
	}

	private void hideSoftInput() {
		InputMethodManager inputManager = (InputMethodManager) mActivity.getSystemService(Context.INPUT_METHOD_SERVICE);
		if (inputManager != null) {
			inputManager.hideSoftInputFromWindow(mActivity.getWindow().getDecorView().getWindowToken(), InputMethodManager.HIDE_NOT_ALWAYS);
		}
		mActivity.getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_HIDDEN);
	}

	/**
	 * Methods marked JavascriptInterface are called on a WebView background thread, so each one
	 * posts its work to the UI thread.
	 */
	class ObjectJS {
		@SuppressLint("JavascriptInterface")
		@android.webkit.JavascriptInterface
		public void showItem(final int type) {
			mActivity.runOnUiThread(new Runnable() {
				@Override
				public void run() {
					switch (type) {
						case 0:
							sendClipItem();
							break;
						case 1:
							dismissAllowingStateLoss();
							Floating.getInstance().getContactDialog().show(tempUrl, accountUrl);
							break;
						case 2:
							dismissAllowingStateLoss();
							new SettingDialog(mActivity).show();
							break;
						case 3:
							focusWXOffice();
							break;
						case 4:
							dismissAllowingStateLoss();
							Floating.getInstance().getContactDialog().show(tempUrl, customerUrl);
							break;
						case 5:
							ToastUtil.showToast(mActivity, "功能暂未开放", false, true);
							break;
					}
				}
			});
		}

		@SuppressLint("JavascriptInterface")
		@android.webkit.JavascriptInterface
		public void shareWx(final String url) {
			mActivity.runOnUiThread(new Runnable() {
				@Override
				public void run() {
					SDKUtils.startWXClient(mActivity);
				}
			});
		}

		@SuppressLint("JavascriptInterface")
		@android.webkit.JavascriptInterface
		public void openUrl(final String url) {
			mActivity.runOnUiThread(new Runnable() {
				@Override
				public void run() {
					try {
						// A failure to launch the browser is only logged.
						SDKUtils.openBrowser(mActivity, url);
					} catch (Exception e) {
						e.printStackTrace();
					}
				}
			});
		}

		@SuppressLint("JavascriptInterface")
		@android.webkit.JavascriptInterface
		public void close() {
			mActivity.runOnUiThread(new Runnable() {
				@Override
				public void run() {
					dismissAllowingStateLoss();
				}
			});
		}
	}

	/**
	 * Answers showItem(0): reads the first clipboard item as text and passes it to the page's
	 * icCallBack function. An empty string is sent when the clipboard is empty or holds no text.
	 */
	private void sendClipItem() {
		ClipboardManager cmb = (ClipboardManager) mActivity.getSystemService(Context.CLIPBOARD_SERVICE);
		ClipData clipData;
		String clipItem = "";
		if (cmb != null && (clipData = cmb.getPrimaryClip()) != null && clipData.getItemCount() > 0) {
			ClipData.Item item = clipData.getItemAt(0);
			if (item != null && item.getText() != null) {
				clipItem = item.getText().toString();
			}
		}
		// Quote the clipboard text as a JS string literal so it cannot break out of the call
		webView.loadUrl("javascript:icCallBack(" + JSONObject.quote(clipItem) + ")");
	}

	/**
	 * Full physical display height in pixels, including system bars, rather than the app window
	 * height.
	 */
	private int getRealScreenHeight() {
		DisplayMetrics metrics = new DisplayMetrics();
		mActivity.getWindowManager().getDefaultDisplay().getRealMetrics(metrics);
		return metrics.heightPixels;
	}
}
