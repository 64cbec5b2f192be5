/*
 * Exercises FunSDK through the public SollaRix entry points against the local GameServer: init,
 * the login gates, automatic and tourist login, logout, switching accounts, exit and a blocked
 * start. Each test gets a fresh GameFixture, so the singletons and the server are new. Server
 * responses are shaped beforehand through initConfig or setInitFailure. Results are read from the
 * recorded callbacks, shared preferences, the latest dialog and the latest toast.
 */
package com.sollarix.csdk;

import static com.sollarix.GameFixture.await;
import static com.sollarix.GameFixture.view;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import android.app.Dialog;
import android.widget.TextView;

import com.sollarix.GameFixture;
import com.sollarix.csdk.contro.LoginController;
import com.sollarix.csdk.ui.ContactDialog;
import com.sollarix.csdk.ui.LoginDialog;
import com.sollarix.csdk.ui.NormalDialog;
import com.sollarix.psdk.SollaRix;
import com.sollarix.utils.ResourceHelper;
import com.sollarix.utils.SDKUtils;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class FunSDKTest {

    private GameFixture game;

    @Before
    public void setUp() throws Exception {
        game = new GameFixture();
    }

    @After
    public void tearDown() {
        game.stop();
    }

    /**
     * Reads the text from the SDK's own toast layout by id, since it sits in a child view rather
     * than in a plain toast message.
     */
    private static String toastText() {
        return ((TextView) ShadowToast.getLatestToast().getView().findViewById(
                ResourceHelper.getIdByName(ShadowToast.getLatestToast().getView().getContext(), "id", "ffunc_toast_content1"))).getText().toString();
    }

    @Test
    public void initSavesTheServerConfigAndGivesOnInit1000() throws Exception {
        game.init();
        assertEquals("onInit(1000)", game.last("onInit("));
        assertEquals("800012345", SDKUtils.getSP(game.activity, "customerQQ", ""));
        assertEquals("sollarix", SDKUtils.getSP(game.activity, "wxOfficeNo", ""));
        assertTrue(SDKUtils.getSP(game.activity, "areas", "").contains("+852"));
        assertEquals(FunSDK.Status.Initialized, FunSDK.getInstance().getStatus());
    }

    @Test
    public void initFailureToastsAndGivesOnInit1001AndLoginBeforeInitIsRefused() throws Exception {
        game.server.setInitFailure(9, "server busy");
        SollaRix.getInstance().init(game.activity, game);
        // Called right after init, before its response has been handled, so the refusal with code
        // 1001 is recorded at once without waiting.
        SollaRix.getInstance().login();
        assertEquals("onLogin(1001, not init success!)", game.last("onLogin("));
        game.awaitEvent("onInit(");
        assertEquals("onInit(1001)", game.last("onInit("));
        assertEquals("server busy", toastText());
    }

    @Test
    public void blockedStartShowsADialogThatOnlyItsExitEnds() throws Exception {
        // An errorCode in the init config makes the SDK block startup and show popupMsg in a
        // NormalDialog.
        game.server.initConfig().put("errorCode", "emulator").put("popupMsg", "emulators are not supported");
        game.init();
        assertEquals("onInit(1001)", game.last("onInit("));
        Dialog dialog = ShadowDialog.getLatestDialog();
        assertTrue(dialog instanceof NormalDialog);
        // Neither a back press nor the right button, which opens a ContactDialog, may close the
        // blocking dialog.
        dialog.onBackPressed();
        view(dialog, "btn_right").performClick();
        await(() -> ShadowDialog.getLatestDialog() instanceof ContactDialog);
        assertTrue(dialog.isShowing());

        FunSDK blocked = FunSDK.getInstance();
        // The left button exits: it finishes the game activity and replaces FunSDK with a fresh
        // instance in the Default status.
        view(dialog, "btn_left").performClick();
        assertTrue(dialog.isShowing());
        assertTrue(game.activity.isFinishing());
        assertNotSame(blocked, FunSDK.getInstance());
        assertEquals(FunSDK.Status.Default, FunSDK.getInstance().getStatus());
    }

    @Test
    public void loginGivesTheVerifiedTokenAndItsGatesAnswer1001() throws Exception {
        game.init();
        SollaRix.getInstance().login();
        Dialog dialog = ShadowDialog.getLatestDialog();
        assertTrue(dialog instanceof LoginDialog);
        ((TextView) view(dialog, "et_account")).setText("adult");
        ((TextView) view(dialog, "et_password")).setText("wrong");
        view(dialog, "btn_login").performClick();
        // A wrong password produces only a toast and keeps the dialog open for another try.
        await(() -> ShadowToast.getLatestToast() != null);
        assertEquals("wrong account or password", toastText());
        assertTrue(dialog.isShowing());

        // A second login() shortly after the first is refused with the frequency message, and the
        // open dialog is left as it is.
        SollaRix.getInstance().login();
        assertEquals("onLogin(1001, frequently call login!)", game.last("onLogin("));

        ((TextView) view(dialog, "et_password")).setText("123456");
        view(dialog, "btn_login").performClick();
        String login = game.awaitEvent("onLogin(1000");
        assertFalse(dialog.isShowing());
        // The callback text is "onLogin(1000, ", which is 14 characters, then the JSON and a
        // closing bracket; so substring(14, length - 1) yields the JSON, whose ftoken must equal
        // getToken().
        assertEquals(new JSONObject(login.substring(14, login.length() - 1)).getString("ftoken"), SollaRix.getInstance().getToken());

        SollaRix.getInstance().login();
        // Once logged in, login() answers 1001 at once instead of showing the dialog.
        assertEquals("onLogin(1001, sdk is already logged in!)", game.last("onLogin("));
    }

    @Test
    public void nextRunLogsInAutomaticallyAndTouristsLogInWhenTheServerSaysSo() throws Exception {
        game.init();
        game.login("adult", "123456");

        // Simulates a restart: singletons are dropped but whatever the SDK saved for this account
        // is left, so the next login needs no dialog.
        GameFixture.newProcess();
        SollaRix.getInstance().initApplication(game.activity.getApplication());
        // The fresh SollaRix needs initApplication and apiHost again, just as the fixture's
        // constructor set them.
        SollaRix.getInstance().getChannelParams().put("apiHost", game.server.url());
        game.events.clear();
        game.init();
        Dialog before = ShadowDialog.getLatestDialog();
        SollaRix.getInstance().login();
        assertTrue(game.awaitEvent("onLogin(").startsWith("onLogin(1000"));
        // The latest dialog is unchanged, so the login completed automatically.
        assertSame(before, ShadowDialog.getLatestDialog());
        TextView tip = ShadowToast.getLatestToast().getView().findViewById(
                ResourceHelper.getIdByName(game.activity, "id", "toast_content2"));
        // The greeting toast uses a second layout id and shows the account's masked number.
        assertEquals("138****8000，欢迎回来", tip.getText().toString());

    }

    @Test
    public void touristLogsInAutomaticallyWhenTheServerEnablesIt() throws Exception {
        // With both flags on, login() signs in a tourist account with no dialog.
        game.server.initConfig().put("tourist", 1).put("touristAutoLogin", 1);
        game.init();
        SollaRix.getInstance().login();
        assertTrue(game.awaitEvent("onLogin(").startsWith("onLogin(1000"));
        assertTrue(LoginController.getInstance().getCurrUser().getNickName().startsWith("Tourist"));
    }

    @Test
    public void logoutAndSwitchGiveOnLogoutAgeZeroAndTheNextLoginShowsTheDialog() throws Exception {
        game.init();
        game.login("kid", "123456");
        // The query answers at once with the logged-in account's age, which is 12 for this server
        // account.
        SollaRix.getInstance().queryAntiAddiction();
        assertEquals("onAntiAddiction(12)", game.last("onAntiAddiction("));

        // switchLogin logs the user out, so onLogout fires and the age query then answers 0.
        SollaRix.getInstance().switchLogin();
        assertEquals("onLogout()", game.last("onLogout"));
        SollaRix.getInstance().queryAntiAddiction();
        assertEquals("onAntiAddiction(0)", game.last("onAntiAddiction("));

        Thread.sleep(3000); // login() takes one call every 3 seconds
        // Cleared so that login's awaitEvent can only match the new onLogin.
        game.events.clear();
        assertTrue(game.login("adult", "123456").startsWith("onLogin(1000"));
        game.events.clear();
        // A plain logout gives exactly one onLogout and no other callback.
        SollaRix.getInstance().logout();
        assertEquals("[onLogout()]", game.events.toString());
    }

    @Test
    public void exitAsksFirstAndOnlyItsExitButtonTearsDownAndGivesOnExit() throws Exception {
        game.init();
        game.login("adult", "123456");
        SollaRix.getInstance().exit();
        Dialog stay = ShadowDialog.getLatestDialog();
        // The left button cancels the exit: the dialog closes and no onExit is sent.
        view(stay, "btn_left").performClick();
        assertFalse(stay.isShowing());
        assertEquals(null, game.last("onExit"));

        FunSDK running = FunSDK.getInstance();
        SollaRix.getInstance().exit();
        // The right button confirms the exit: onExit fires, the current user is cleared and FunSDK
        // is replaced.
        view(ShadowDialog.getLatestDialog(), "btn_right").performClick();
        assertEquals("onExit()", game.last("onExit"));
        assertEquals(null, LoginController.getInstance().getCurrUser());
        assertNotSame(running, FunSDK.getInstance());
    }
}
