/*
 * Robolectric tests for the in-SDK web screen. WebActivity is built for a logged-in game with a
 * "url" extra, and the test checks its WebView's first load, its mixed-content setting, the title
 * callback, the "android" JavaScript bridge and the back button. A second test measures
 * RoundWebView's corner clipping by capturing the path it clips to.
 */
package com.sollarix.csdk.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Canvas;
import android.graphics.Path;
import android.graphics.Region;
import android.net.Uri;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.sollarix.GameFixture;
import com.sollarix.utils.ResourceHelper;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

@RunWith(RobolectricTestRunner.class)
public class WebActivityTest {

    /**
     * Resolves the id from its name through ResourceHelper instead of R. T is inferred from the
     * caller's cast, so a wrong view type shows up as a ClassCastException at the call site.
     */
    private static <T extends android.view.View> T find(Activity activity, String id) {
        return activity.findViewById(ResourceHelper.getIdByName(activity, "id", id));
    }

    @Test
    public void webPageLoadsItsUrlFollowsTheTitleLogsOutFromJsAndBackCloses() throws Exception {
        GameFixture game = new GameFixture().init();
        game.login("adult", "123456");
        WebActivity page = Robolectric.buildActivity(WebActivity.class,
                new Intent().putExtra("url", game.server.url() + "/page/news")).setup().get();
        WebView web = (WebView) ((LinearLayout) find(page, "web_act_container")).getChildAt(0);
        assertEquals(game.server.url() + "/page/news", shadowOf(web).getLastLoadedUrl());
        assertEquals(WebSettings.MIXED_CONTENT_NEVER_ALLOW, web.getSettings().getMixedContentMode());
        // Robolectric loads no page, so the title callback is fired by hand on the client the
        // activity registered.
        shadowOf(web).getWebChromeClient().onReceivedTitle(web, "News");
        assertEquals("News", ((TextView) find(page, "web_act_title")).getText().toString());

        ((WebActivity.ObjectJS) shadowOf(web).getJavascriptInterface("android")).logout();
        assertEquals("onLogout()", game.last("onLogout"));

        ((TextView) find(page, "web_act_back")).performClick();
        assertTrue(page.isFinishing());
        game.stop();
    }

    @Test
    @GraphicsMode(GraphicsMode.Mode.NATIVE)
    public void roundWebViewClipsToItsRoundedCorners() {
        RoundWebView web = new RoundWebView(Robolectric.buildActivity(Activity.class).setup().get());
        // Setting right and bottom gives a 200 by 100 view without a layout pass, since left and
        // top stay 0.
        web.setRight(200);
        web.setBottom(100);
        web.setRoundRadius(12);
        Region clip = new Region();
        // The canvas turns the path handed to clipPath into a region bounded by the view, so the
        // test sees exactly the shape onDraw asks for.
        web.onDraw(new Canvas() {
            @Override
            public boolean clipPath(Path path) {
                clip.setPath(path, new Region(0, 0, 200, 100));
                return true;
            }
        });
        // With radius 12 the top-left arc is centred at (12,12). (1,1) is about 15.6 from that
        // centre, and (198,98) is about 14.1 from (188,88), so both fall outside, while points on
        // the straight edges stay inside.
        assertFalse(clip.contains(1, 1));
        assertFalse(clip.contains(198, 98));
        assertTrue(clip.contains(100, 1));
        assertTrue(clip.contains(199, 50));
    }
}
