/*
 * Checks the account centre side panel that SollaRix.showAccountCenter opens as a fragment tagged
 * SideFragment on the game activity. setUp logs in and waits until the fragment has a view; the
 * helpers then find its views by resource name. The tests cover the loaded page and contact rows,
 * and which links stay in the WebView. They also cover the JavaScript bridge registered as
 * "android", the hand-off between the panel and the ContactDialog, and the error tips after a
 * failed main-frame load. The last test follows a file chooser result routed through
 * SollaRix.onActivityResult back to the WebView callback.
 */
package com.sollarix.csdk.ui;

import static com.sollarix.GameFixture.await;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.view.View;
import android.webkit.ValueCallback;
import android.webkit.WebChromeClient;
import android.webkit.WebResourceError;
import android.webkit.WebResourceRequest;
import android.webkit.WebView;
import android.widget.TextView;

import com.sollarix.GameFixture;
import com.sollarix.csdk.contro.Floating;
import com.sollarix.psdk.SollaRix;
import com.sollarix.utils.ResourceHelper;

import java.util.Map;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class SideFragmentTest {

    private GameFixture game;
    private String accountUrl;

    @Before
    public void setUp() throws Exception {
        game = new GameFixture().init();
        game.login("adult", "123456");
        accountUrl = game.server.url() + "/page/centre";
        SollaRix.getInstance().showAccountCenter(accountUrl);
        // The fragment and its view arrive later, so both are awaited before any test reads them.
        await(() -> side() != null && side().getView() != null);
    }

    @After
    public void tearDown() {
        game.stop();
    }

    private SideFragment side() {
        // Returns null while the panel is closed, which tests use to detect that it went away.
        return (SideFragment) game.activity.getFragmentManager().findFragmentByTag("SideFragment");
    }

    private View find(String id) {
        return side().getView().findViewById(ResourceHelper.getIdByName(game.activity, "id", id));
    }

    private WebView web() {
        return (WebView) find("wv_float");
    }

    @Test
    public void accountCentreShowsThePageWithTheInitContactsAndItsBridgeActs() {
        assertEquals(accountUrl, shadowOf(web()).getLastLoadedUrl());
        assertEquals("800012345", ((TextView) find("tv_qq")).getText().toString());
        assertEquals("sollarix", ((TextView) find("tv_wx")).getText().toString());
        find("tv_qq").performClick();
        // Tapping the QQ row starts a chat intent whose uin is the QQ number from the init config.
        assertEquals(Uri.parse("mqqwpa://im/chat?chat_type=wpa&uin=800012345"), shadowOf(game.activity).getNextStartedActivity().getData());

        // Pages on the game server stay in the WebView (false), while other hosts are handed out
        // (true) through a started intent carrying that URL.
        assertFalse(shadowOf(web()).getWebViewClient().shouldOverrideUrlLoading(web(), game.server.url() + "/page/news"));
        assertTrue(shadowOf(web()).getWebViewClient().shouldOverrideUrlLoading(web(), "https://outside.example/x"));
        assertEquals(Uri.parse("https://outside.example/x"), shadowOf(game.activity).getNextStartedActivity().getData());
        // Reload loads the URL most recently allowed through shouldOverrideUrlLoading, /page/news
        // here, not the page first opened.
        find("bt_reload").performClick();
        assertEquals(game.server.url() + "/page/news", shadowOf(web()).getLastLoadedUrl());

        // The bridge object is taken from the shadow WebView and called directly, as page script
        // would call it.
        SideFragment.ObjectJS bridge = (SideFragment.ObjectJS) shadowOf(web()).getJavascriptInterface("android");
        bridge.openUrl(game.server.url() + "/page/news");
        Intent page = shadowOf(game.activity).getNextStartedActivity();
        assertEquals(WebActivity.class.getName(), page.getComponent().getClassName());
        assertEquals(game.server.url() + "/page/news", page.getStringExtra("url"));
        // Under Robolectric, shareWx ends in the ffunc_no_app toast.
        bridge.shareWx("");
        assertEquals(ResourceHelper.getStringById(game.activity, "ffunc_no_app"), ShadowToast.getTextOfLatestToast());

        // Item 2 opens the settings dialog for the logged-in user, and its logout button logs the
        // game out.
        bridge.showItem(2);
        await(() -> ShadowDialog.getLatestDialog() instanceof SettingDialog);
        assertEquals("Adult", ((TextView) GameFixture.view(ShadowDialog.getLatestDialog(), "tv_nick_name")).getText().toString());
        GameFixture.view(ShadowDialog.getLatestDialog(), "btn_logout").performClick();
        assertEquals("onLogout()", game.last("onLogout"));
    }

    @Test
    public void contactRowReopensThePanelWhenClosedAndBridgeCloseDismisses() {
        SideFragment.ObjectJS bridge = (SideFragment.ObjectJS) shadowOf(web()).getJavascriptInterface("android");
        // Item 4 closes the panel and shows the customer page in the ContactDialog.
        bridge.showItem(4);
        await(() -> ShadowDialog.getLatestDialog() instanceof ContactDialog && side() == null);
        ContactDialog contact = (ContactDialog) ShadowDialog.getLatestDialog();
        assertEquals(game.server.url() + "/page/customer", shadowOf((WebView) GameFixture.view(contact, "wv_web")).getLastLoadedUrl());
        // Dismissing the contact dialog reopens the panel on the account page.
        contact.dismiss();
        await(() -> side() != null && side().isShow() && side().getView() != null);
        assertEquals(accountUrl, shadowOf(web()).getLastLoadedUrl());

        // Fetched again from the reopened panel's WebView.
        bridge = (SideFragment.ObjectJS) shadowOf(web()).getJavascriptInterface("android");
        bridge.close();
        // close() both hides the contact dialog and removes the panel.
        await(() -> !Floating.getInstance().getContactDialog().isShowing() && side() == null);
    }

    @Test
    public void aMainFrameErrorShowsTheTipsAndReloadReturnsToThePage() {
        WebResourceRequest request = new WebResourceRequest() {
            public Uri getUrl() { return Uri.parse(accountUrl); }
            public boolean isForMainFrame() { return true; }
            public boolean isRedirect() { return false; }
            public boolean hasGesture() { return false; }
            public String getMethod() { return "GET"; }
            public Map<String, String> getRequestHeaders() { return null; }
        };
        WebResourceError error = new WebResourceError() {
            public int getErrorCode() { return -2; }
            public CharSequence getDescription() { return "host lookup"; }
        };
        // A main-frame failure swaps the web area for the tips view.
        shadowOf(web()).getWebViewClient().onReceivedError(web(), request, error);
        assertEquals(View.VISIBLE, find("ll_tips").getVisibility());
        assertEquals(View.GONE, find("rl_web").getVisibility());

        // Reload hides the tips and loads the account URL again.
        find("bt_reload").performClick();
        assertEquals(View.GONE, find("ll_tips").getVisibility());
        assertEquals(View.VISIBLE, find("rl_web").getVisibility());
        assertEquals(accountUrl, shadowOf(web()).getLastLoadedUrl());
    }

    @Test
    public void aFileChosenForTheContactPageComesBackThroughTheGamesActivityResult() {
        ContactDialog contact = Floating.getInstance().getContactDialog();
        // Shown directly, so the file chooser check does not depend on the panel.
        contact.show(game.server.url() + "/page/customer");
        WebView contactWeb = (WebView) GameFixture.view(contact, "wv_web");
        // A one-element array lets the lambda store the chosen URIs where the assertions can read
        // them.
        Uri[][] chosen = new Uri[1][];
        ValueCallback<Uri[]> callback = uris -> chosen[0] = uris;
        shadowOf(contactWeb).getWebChromeClient().onShowFileChooser(contactWeb, callback, new WebChromeClient.FileChooserParams() {
            public int getMode() { return MODE_OPEN; }
            public String[] getAcceptTypes() { return new String[]{"image/*"}; }
            public boolean isCaptureEnabled() { return false; }
            public CharSequence getTitle() { return null; }
            public String getFilenameHint() { return null; }
            public Intent createIntent() { return new Intent(Intent.ACTION_GET_CONTENT).setType("image/*"); }
        });
        // The chooser is started through the game activity for a result, and its request code is
        // what the game must pass back.
        int requestCode = shadowOf(game.activity).getNextStartedActivityForResult().requestCode;

        Uri photo = Uri.parse("content://media/photo/1");
        // The game forwards its activity result to SollaRix, which must route it to the pending
        // ValueCallback.
        SollaRix.getInstance().onActivityResult(requestCode, Activity.RESULT_OK, new Intent().setData(photo));
        assertTrue(chosen[0] != null && chosen[0].length == 1);
        assertEquals(photo, chosen[0][0]);
    }
}
