/*
 * Checks the app update flow that init triggers when the server config carries appUpdateInfo. The
 * flow is a forced UpdateDialog with the release notes, a download of a signed APK served by
 * GameServer, and an install intent for the downloaded file. setUp serves that APK and adds the
 * update info before any init. network switches the shadowed active connection between none, Wi-Fi
 * and mobile. awaitInstall waits for the started install activity and checks that it carries the
 * APK MIME type.
 */
package com.sollarix.csdk.ui;

import static com.sollarix.GameFixture.await;
import static com.sollarix.GameFixture.view;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Environment;
import android.widget.TextView;

import com.sollarix.GameFixture;
import com.sollarix.stub.GameServer;
import com.sollarix.utils.ResourceHelper;
import com.sollarix.utils.SignUtils;
import com.sollarix.utils.SignUtilsTest;

import java.io.File;
import java.nio.file.Files;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowNetworkInfo;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class UpdateDialogTest {

    private GameFixture game;
    private String downloadUrl;

    @Before
    public void setUp() throws Exception {
        game = new GameFixture();
        game.server.setDownload(SignUtilsTest.signedApk(true));
        downloadUrl = game.server.url() + GameServer.DOWNLOAD_PATH;
        game.server.initConfig().put("appUpdateInfo", new JSONObject().put("downloadUrl", downloadUrl).put("releaseNotes", "new maps"));
    }

    @After
    public void tearDown() {
        game.stop();
    }

    private void network(Integer type) {
        ConnectivityManager cm = (ConnectivityManager) game.activity.getSystemService(Context.CONNECTIVITY_SERVICE);
        // Null clears the active network, so the SDK sees no connection.
        shadowOf(cm).setActiveNetworkInfo(type == null ? null
                : ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED, type, 0, true, NetworkInfo.State.CONNECTED));
    }

    private String string(String name) {
        return ResourceHelper.getStringById(game.activity, name);
    }

    private Intent awaitInstall() {
        await(() -> shadowOf(game.activity).peekNextStartedActivity() != null);
        Intent install = shadowOf(game.activity).getNextStartedActivity();
        assertEquals("application/vnd.android.package-archive", install.getType());
        return install;
    }

    @Test
    public void forcedUpdateDownloadsOnWifiWritesTheChannelIntoTheApkAndInstallsIt() throws Exception {
        network(ConnectivityManager.TYPE_WIFI);
        game.init();
        // With an update pending, init reports 1001 and shows the update dialog.
        assertEquals("onInit(1001)", game.last("onInit("));
        Dialog update = ShadowDialog.getLatestDialog();
        assertTrue(update instanceof UpdateDialog);
        assertEquals("new maps", ((TextView) view(update, "tv_update_msg")).getText().toString());

        DownloadButton button = (DownloadButton) view(update, "btn_update");
        button.performClick();
        File apk = new File(awaitInstall().getData().getPath());
        assertEquals("1.apk", apk.getName());
        assertEquals(string("ffunc_btn_downloaded"), button.getText().toString());
        // Pointing sourceDir at the downloaded file makes getSignatureInfo read that APK, whose
        // written channel comes back as "1".
        game.activity.getApplicationInfo().sourceDir = apk.getAbsolutePath();
        assertEquals("1", SignUtils.getSignatureInfo(game.activity));
    }

    @Test
    public void withoutNetworkItToastsAndOnAMobileNetworkItAsksBeforeDownloading() throws Exception {
        game.init();
        Dialog update = ShadowDialog.getLatestDialog();
        network(null);
        // Without a network the button only shows a toast and starts no download.
        view(update, "btn_update").performClick();
        assertEquals(string("ffunc_tips_no_network"), ShadowToast.getTextOfLatestToast());

        network(ConnectivityManager.TYPE_MOBILE);
        view(update, "btn_update").performClick();
        Dialog ask = ShadowDialog.getLatestDialog();
        assertEquals(string("ffunc_tips_mobile_net"), ((TextView) view(ask, "tv_msg")).getText().toString());
        // The right button of the mobile-network prompt agrees, and the download runs through to
        // the install.
        view(ask, "btn_right").performClick();
        awaitInstall();
    }

    @Test
    public void aFinishedApkInstallsOnClickAndTheNextInitRemovesItWhenItIsNotNewer() throws Exception {
        // A complete APK already in the downloads directory makes the dialog show the downloaded
        // label and install on click without fetching.
        File apk = new File(game.activity.getExternalFilesDir(Environment.DIRECTORY_DOWNLOADS), "1.apk");
        Files.write(apk.toPath(), SignUtilsTest.signedApk(true));
        UpdateDialog update = new UpdateDialog(game.activity, "new maps", downloadUrl);
        update.show();
        assertEquals(string("ffunc_btn_downloaded"), ((TextView) view(update, "btn_update")).getText().toString());
        view(update, "btn_update").performClick();
        assertEquals(apk.getAbsolutePath(), awaitInstall().getData().getPath());

        // After this init the stored APK has been deleted.
        game.init();
        assertFalse(apk.exists());
    }
}
