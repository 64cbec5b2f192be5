// Example: the runner that Robolectric starts from the README's start command. It plays the player's part
// (answers the splash, types the login) and prints what the game receives from the SDK.
package com.sollarix.example;

import static com.sollarix.GameFixture.await;
import static com.sollarix.GameFixture.view;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Looper;
import android.widget.EditText;

import com.sollarix.channel.SplashActivity;
import com.sollarix.csdk.ui.LoginDialog;
import com.sollarix.psdk.SollaRix;
import com.sollarix.psdk.bean.Payment;
import com.sollarix.psdk.bean.RoleInfo;
import com.sollarix.psdk.ui.WebDialog;
import com.sollarix.stub.GameServer;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;

/**
 * Runs under Robolectric, so the splash, the game activity, the dialogs and the main looper all
 * run on the test thread. Each step below either idles the looper or waits with await on a
 * condition before it reads what the SDK showed.
 */
@RunWith(RobolectricTestRunner.class)
public class ExampleRun {

    @Test
    public void run() throws Exception {
        // The stub server starts first, and its url goes into GameActivity.apiHost before
        // GameActivity is built, because onCreate copies apiHost into the channel params.
        GameServer server = GameServer.start("com.sollarix");
        GameActivity.apiHost = server.url();

        SplashActivity splash = Robolectric.buildActivity(SplashActivity.class).setup().get();
        // Idling runs the splash's queued work, so the consent dialog exists before
        // getLatestAlertDialog reads it.
        shadowOf(Looper.getMainLooper()).idle();
        GameActivity.log("splash asks privacy consent; the player agrees");
        ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        // Robolectric records started activities instead of launching them, so the splash's intent
        // is taken here and given to buildActivity, which keeps its component and extras.
        Intent next = shadowOf(splash).getNextStartedActivity();
        GameActivity.log("splash hands over to " + next.getComponent().getClassName());

        GameActivity game = Robolectric.buildActivity(GameActivity.class, next).setup().get();
        // lastLine holds only the newest log line, so each wait matches the prefix of the callback
        // expected next.
        await(() -> GameActivity.lastLine.startsWith("onInit("));

        SollaRix.getInstance().login();
        // Waiting on the type of the latest dialog makes sure the login dialog is read, not an
        // earlier one.
        await(() -> ShadowDialog.getLatestDialog() instanceof LoginDialog);
        Dialog login = ShadowDialog.getLatestDialog();
        GameActivity.log("login dialog shown; the player types adult / 123456");
        ((EditText) view(login, "et_account")).setText("adult");
        ((EditText) view(login, "et_password")).setText("123456");
        // Clicking btn_login sends the typed account through ApiClient.loginByAccount; a success
        // reaches onLogin by way of LoginController.onLoginSuccess.
        view(login, "btn_login").performClick();
        await(() -> GameActivity.lastLine.startsWith("onLogin("));

        SollaRix.getInstance().queryAntiAddiction();

        RoleInfo role = new RoleInfo();
        role.setDataType(2);
        role.setServerId("s1");
        role.setServerName("Server 1");
        role.setRoleId("r1");
        role.setRoleName("Hero");
        role.setRoleLevel("1");
        SollaRix.getInstance().submitExtraData(role);
        SollaRix.getInstance().behaviorReport(3, 1, "level up");
        await(() -> GameActivity.lastLine.startsWith("ad-tracking"));
        SollaRix.getInstance().violationReport(1, "s1", "r2", "spam", "ads");
        // The stub server collects violation reports, and waiting on its count confirms that the
        // request arrived.
        await(() -> server.violations().size() == 1);
        GameActivity.log("server recorded violation report " + server.violations().get(0).optString("targetRoleId"));

        Payment payment = new Payment();
        payment.setOrderId("game-1");
        payment.setProductId("gems60");
        payment.setProductName("60 gems");
        payment.setProductPrice(600);
        SollaRix.getInstance().pay(role, payment);
        await(() -> ShadowDialog.getLatestDialog() instanceof WebDialog);
        GameActivity.log("pay page shown for order " + payment.getOrderId() + "; the player pays and closes it");
        // The order is marked paid on the stub server before the pay page is closed, as it would
        // be for a player who paid and then closed the page.
        server.markPaid(payment.getOrderId());
        ShadowDialog.getLatestDialog().dismiss();
        await(() -> GameActivity.lastLine.startsWith("onPay("));

        SollaRix.getInstance().showAccountCenter(server.url() + "/page/centre");
        shadowOf(Looper.getMainLooper()).idle();
        GameActivity.log("account centre open: " + (game.getFragmentManager().findFragmentByTag("SideFragment") != null));

        SollaRix.getInstance().logout();
        SollaRix.getInstance().exit();
        // exit() leaves a dialog on top, and clicking its btn_right answers it.
        view(ShadowDialog.getLatestDialog(), "btn_right").performClick();
        server.stop();
    }
}
