/*
 * Robolectric end-to-end tests that drive SollaRix's public calls (pay, submitExtraData,
 * behaviorReport, violationReport) and FunSDK's red-state listener against a fresh GameFixture for
 * each test. Results are observed in three ways: dialogs through ShadowDialog, callback strings
 * that the fixture records and the tests poll for, and what the fixture's server stored. Every
 * check waits with await instead of asserting at once, because the results arrive after the
 * calling method has returned.
 */
package com.sollarix.psdk.plugin;

import static com.sollarix.GameFixture.await;
import static com.sollarix.GameFixture.view;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.os.Looper;
import android.webkit.WebView;

import com.sollarix.GameFixture;
import com.sollarix.csdk.FunSDK;
import com.sollarix.csdk.RedStateListener;
import com.sollarix.csdk.contro.LoginController;
import com.sollarix.csdk.contro.RedStateThread;
import com.sollarix.csdk.ui.AntiTipsDialog;
import com.sollarix.csdk.ui.ContactDialog;
import com.sollarix.csdk.ui.FirstWebDialog;
import com.sollarix.csdk.ui.NormalDialog;
import com.sollarix.psdk.SollaRix;
import com.sollarix.psdk.bean.Payment;
import com.sollarix.psdk.bean.RoleInfo;
import com.sollarix.psdk.ui.WebDialog;
import com.sollarix.utils.ResourceHelper;
import com.sollarix.utils.SDKUtils;

import java.time.Duration;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;
import java.util.concurrent.CopyOnWriteArrayList;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class FunImplTest {

    private GameFixture game;

    @Before
    public void setUp() throws Exception {
        game = new GameFixture().init();
    }

    @After
    public void tearDown() {
        game.stop();
    }

    /**
     * The tests use dataType 1 where a created role must be remembered, 2 for entering the game,
     * and 4 where the red-state thread has to end.
     */
    private static RoleInfo role(int dataType) {
        RoleInfo role = new RoleInfo();
        role.setDataType(dataType);
        role.setServerId("s1");
        role.setServerName("Server 1");
        role.setRoleId("r1");
        role.setRoleName("Hero");
        role.setRoleLevel("10");
        return role;
    }

    /**
     * 600 stays under, and 6000 goes over, the amount limit of 5000 that GameServer.createOrder
     * applies to players under 18.
     */
    private static Payment payment(int price) {
        Payment payment = new Payment();
        payment.setOrderId("game-order");
        payment.setProductId("p1");
        payment.setProductName("60 gems");
        payment.setProductPrice(price);
        return payment;
    }

    /**
     * Waits until the newest dialog is both of the wanted type and showing; an older dialog, or
     * one of another type, does not count.
     */
    private Dialog awaitDialog(Class<? extends Dialog> type) {
        await(() -> type.isInstance(ShadowDialog.getLatestDialog()) && ShadowDialog.getLatestDialog().isShowing());
        return ShadowDialog.getLatestDialog();
    }

    @Test
    public void payShowsTheOrderPageAndClosingItPollsTheOrder() throws Exception {
        game.login("adult", "123456");
        Payment paid = payment(600);
        SollaRix.getInstance().pay(role(2), paid);
        Dialog page = awaitDialog(WebDialog.class);
        // Read after pay: the page URL carries the orderNo made by the server, so the assertion
        // expects pay to have written it into the Payment.
        String orderNo = paid.getOrderId();
        assertEquals(game.server.url() + "/page/order?orderNo=" + orderNo, shadowOf((WebView) view(page, "wv_web")).getLastLoadedUrl());
        // Marking the order paid before closing the page makes the order query answer code 0,
        // which must surface as onPay 1000 with that orderNo.
        game.server.markPaid(orderNo);
        page.dismiss();
        assertEquals("onPay(1000, " + orderNo + ")", game.awaitEvent("onPay("));

        // This order is never marked paid, so the query's code 1 and msg "unpaid" must come out as
        // onPay 1001.
        SollaRix.getInstance().pay(role(2), payment(600));
        awaitDialog(WebDialog.class).dismiss();
        await(() -> game.last("onPay(1001") != null);
        assertEquals("onPay(1001, unpaid)", game.last("onPay("));

        // With no cashier page the order's orderUrl is empty. No dialog is awaited, and the result
        // must still be a 1001 event whose text starts with fusion.
        game.server.setOrderPage(null);
        SollaRix.getInstance().pay(role(2), payment(600));
        await(() -> game.last("onPay(1001, fusion") != null);
    }

    @Test
    public void aMinorsOrderGetsTheAntiAddictionTipsAndAnotherFailureOffersTheContactPage() throws Exception {
        // Nothing is logged in here, so the order has no ftoken and GameServer answers code 3 with
        // popupMsg and customerURL. The tips dialog's right button must then open that customer
        // page.
        SollaRix.getInstance().pay(role(2), payment(600));
        Dialog tips = awaitDialog(NormalDialog.class);
        assertTrue(game.awaitEvent("onPay(").startsWith("onPay(1001"));
        view(tips, "btn_right").performClick();
        Dialog contact = awaitDialog(ContactDialog.class);
        assertEquals(game.server.url() + "/page/customer", shadowOf((WebView) view(contact, "wv_web")).getLastLoadedUrl());
        contact.dismiss();

        game.events.clear();
        // The kid account's age is 12, so a 6000 order hits the under-18 limit and must show the
        // anti-addiction tips instead.
        game.login("kid", "123456");
        SollaRix.getInstance().pay(role(2), payment(6000));
        awaitDialog(AntiTipsDialog.class);
        assertTrue(game.awaitEvent("onPay(").startsWith("onPay(1001"));
    }

    @Test
    public void enteringTheGameSavesTheRoleQueriesAwardsAndShowsThePopupThreeSecondsLater() throws Exception {
        game.login("adult", "123456");
        SollaRix.getInstance().submitExtraData(role(1));
        assertTrue(SDKUtils.getSP(game.activity, "isCreatedRole", false));

        game.server.setAwardNum(2);
        game.server.setPopupUrl(game.server.url() + "/page/popup");
        SollaRix.getInstance().submitExtraData(role(2));
        await(() -> ResourceHelper.getStringById(game.activity, "ffunc_award_tips").equals(ShadowToast.getTextOfLatestToast()));
        // The pause lets background requests post the popup's delayed show before idleFor moves
        // the paused main looper's clock on by 3 seconds. Idling first could move the clock past
        // before that task exists.
        Thread.sleep(300);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(3));
        Dialog popup = awaitDialog(FirstWebDialog.class);
        assertEquals(game.server.url() + "/page/popup", shadowOf((WebView) view(popup, "wv_web")).getLastLoadedUrl());
    }

    /**
     * Scans every live JVM thread for a RedStateThread, so the test sees the SDK's thread without
     * holding a reference to it.
     */
    private static boolean redThreadAlive() {
        return Thread.getAllStackTraces().keySet().stream().anyMatch(t -> t instanceof RedStateThread && t.isAlive());
    }

    @Test
    public void aRedStateListenerGetsTheTokenThenTheAvailableCountUntilTheRoleLeaves() throws Exception {
        game.login("adult", "123456");
        // A thread-safe list, since await reads it while SDK callbacks may add to it from other
        // threads.
        List<String> red = new CopyOnWriteArrayList<>();
        FunSDK.getInstance().registerRedStateListener(new RedStateListener() {
            @Override
            public void onRedState(String token) {
                red.add("token " + token);
            }

            @Override
            public void onRedAvailable(int available) {
                red.add("available " + available);
            }
        });
        game.server.setAvailable(4);
        SollaRix.getInstance().submitExtraData(role(2));
        // Exactly two calls are expected: the current user's token first, then the available count
        // of 4 set on the server.
        await(() -> red.size() == 2);
        assertEquals("token " + LoginController.getInstance().getCurrUser().getToken(), red.get(0));
        assertEquals("available 4", red.get(1));

        // Submitting a type-4 role must end the red-state thread; the test waits until none is
        // left alive.
        SollaRix.getInstance().submitExtraData(role(4));
        await(() -> !redThreadAlive());
    }

    @Test
    public void behaviourReportsReachTheAdPluginOnlyWhenTheServerSaysAdtTypeOne() throws Exception {
        List<Map<String, Object>> events = new CopyOnWriteArrayList<>();
        SollaRix.getInstance().setAdtPlugin(events::add);
        SollaRix.getInstance().submitExtraData(role(1));
        // GameServer's report answer carries adtType 1 only for types above 2. This type-1 report
        // is stored but must not reach the plugin; only the type-3 report below should.
        SollaRix.getInstance().behaviorReport(1, 1, "opened shop");
        // init reported itself first
        await(() -> game.server.reports().size() == 2);
        SollaRix.getInstance().behaviorReport(3, 1, "level up");
        await(() -> events.size() == 1);
        // A TreeMap sorts the keys, so the map prints in a fixed order.
        assertEquals("{dataName=level up, dataType=3, roleId=r1}", new TreeMap<>(events.get(0)).toString());
    }

    @Test
    public void violationReportsCarryTheReportersRole() throws Exception {
        game.login("adult", "123456");
        // The reporter's role must be the last submitted one, r1, while the target role and type
        // are the ones passed to violationReport.
        SollaRix.getInstance().submitExtraData(role(1));
        SollaRix.getInstance().violationReport(2, "s9", "r9", "spam", "ads");
        await(() -> game.server.violations().size() == 1);
        JSONObject report = game.server.violations().get(0);
        assertEquals("r1", report.getString("reporterRoleId"));
        assertEquals("r9", report.getString("targetRoleId"));
        assertEquals(2, report.getInt("reportType"));
        assertEquals(SollaRix.getInstance().getToken(), report.getString("ftoken"));
    }
}
