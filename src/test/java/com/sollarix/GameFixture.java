/*
 * Drives the SDK from the game's side in Robolectric tests. The constructor resets the SDK
 * singletons, starts a local GameServer and points SollaRix's apiHost at it; init and login then
 * go through the public SollaRix calls. Background requests post their results to the main looper,
 * so await keeps idling that looper until a condition holds. awaitEvent builds on await to wait
 * for a recorded callback, and tests read outcomes from the strings the listener methods below add
 * to events.
 */
package com.sollarix;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.os.Looper;
import android.view.View;
import android.widget.EditText;

import com.sollarix.csdk.FunSDK;
import com.sollarix.csdk.contro.DBHelper;
import com.sollarix.csdk.contro.Floating;
import com.sollarix.csdk.contro.LoginController;
import com.sollarix.csdk.ui.LoginDialog;
import com.sollarix.psdk.SollaRix;
import com.sollarix.psdk.SollaRixListener;
import com.sollarix.stub.GameServer;
import com.sollarix.utils.ResourceHelper;

import java.lang.reflect.Field;
import java.lang.reflect.Modifier;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.function.BooleanSupplier;

import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowDialog;

/**
 * The game's side in tests: a game activity, the stand-in server and a listener that records
 * every callback as text, e.g. "onInit(1000)".
 */
public class GameFixture implements SollaRixListener {

    /**
     * Kept in arrival order; last scans it from the end, so the newest matching callback wins.
     */
    public final List<String> events = new CopyOnWriteArrayList<>();
    public final GameServer server;
    public final Activity activity;

    /** Fresh SDK singletons, a running server and SollaRix pointed at it, not yet initialised. */
    public GameFixture() throws Exception {
        // Runs before the server and SollaRix are set up, so they attach to fresh singletons
        // rather than ones left over from an earlier test.
        newProcess();
        server = GameServer.start("com.sollarix");
        activity = Robolectric.buildActivity(Activity.class).setup().get();
        SollaRix.getInstance().initApplication(activity.getApplication());
        // Set after initApplication, so the SDK's requests go to the local server's URL.
        SollaRix.getInstance().getChannelParams().put("apiHost", server.url());
    }

    /** Drops the SDK singletons, as a restart of the game's process would. */
    public static void newProcess() throws Exception {
        // The helper is destroyed first, while getInstance still returns it; once the loop below
        // clears its field, that instance can no longer be reached.
        DBHelper.getInstance().destroy();
        for (Class<?> singleton : new Class<?>[]{SollaRix.class, FunSDK.class, LoginController.class, Floating.class, DBHelper.class}) {
            for (Field field : singleton.getDeclaredFields()) {
                // Only static fields whose type is exactly the class itself are cleared, which is
                // the singleton instance field; other statics keep their values.
                if (Modifier.isStatic(field.getModifiers()) && field.getType() == singleton) {
                    field.setAccessible(true);
                    field.set(null, null);
                }
            }
        }
    }

    public GameFixture init() throws Exception {
        SollaRix.getInstance().init(activity, this);
        // Returns on any onInit, whether success or failure; callers check the code themselves.
        awaitEvent("onInit(");
        return this;
    }

    /** Logs in through the login dialog and waits for the game's onLogin. */
    public String login(String account, String password) {
        Dialog before = ShadowDialog.getLatestDialog();
        SollaRix.getInstance().login();
        // The new dialog is compared against the one shown before, so a LoginDialog left over from
        // an earlier login is not mistaken for this one.
        await(() -> ShadowDialog.getLatestDialog() != before && ShadowDialog.getLatestDialog() instanceof LoginDialog);
        Dialog dialog = ShadowDialog.getLatestDialog();
        ((EditText) view(dialog, "et_account")).setText(account);
        ((EditText) view(dialog, "et_password")).setText(password);
        view(dialog, "btn_login").performClick();
        // Returns the newest onLogin text, which may carry a failure code.
        return awaitEvent("onLogin(");
    }

    public static View view(Dialog dialog, String id) {
        // Ids are looked up by name at runtime through ResourceHelper rather than through
        // generated R fields.
        return dialog.findViewById(ResourceHelper.getIdByName(dialog.getContext(), "id", id));
    }

    /** Runs the main looper until the condition holds (background requests post their results there). */
    public static void await(BooleanSupplier condition) {
        // Gives up with a failed assertion after 15 seconds of wall time.
        long end = System.currentTimeMillis() + 15000;
        while (true) {
            // Runs queued main-looper tasks on each pass, because posted results only execute when
            // the test idles the looper.
            shadowOf(Looper.getMainLooper()).idle();
            if (condition.getAsBoolean()) {
                return;
            }
            assertTrue("timed out", System.currentTimeMillis() < end);
            try {
                Thread.sleep(5);
            } catch (InterruptedException e) {
                throw new AssertionError(e);
            }
        }
    }

    /** Waits for a callback starting with the prefix and returns it (the latest such). */
    public String awaitEvent(String prefix) {
        await(() -> last(prefix) != null);
        return last(prefix);
    }

    public String last(String prefix) {
        // Scans from the newest entry; e.g. with onInit(1001) recorded before onInit(1000),
        // last("onInit(") returns onInit(1000).
        for (int i = events.size() - 1; i >= 0; i--) {
            if (events.get(i).startsWith(prefix)) {
                return events.get(i);
            }
        }
        return null;
    }

    public void stop() {
        server.stop();
    }

    @Override
    public void onInit(int code) {
        events.add("onInit(" + code + ")");
    }

    @Override
    public void onLogin(int code, String result) {
        events.add("onLogin(" + code + ", " + result + ")");
    }

    @Override
    public void onLogout() {
        events.add("onLogout()");
    }

    @Override
    public void onExit() {
        events.add("onExit()");
    }

    @Override
    public void onAntiAddiction(int age) {
        events.add("onAntiAddiction(" + age + ")");
    }

    @Override
    public void onPay(int code, String result) {
        events.add("onPay(" + code + ", " + result + ")");
    }
}
