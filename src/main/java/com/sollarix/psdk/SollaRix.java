/*
 * Singleton facade between the game and a channel plug-in. initApplication should run first to
 * keep the Application and read the channel parameters from assets. init then keeps the main
 * activity and listener and creates the FunImpl channel; every later call is forwarded to that
 * channel, so calling them before init fails on a null channel. Login has two steps: the channel's
 * result is posted to the fusion server for verification, and the returned ftoken is stored before
 * the game is told through onLogin.
 */
package com.sollarix.psdk;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.util.ArrayMap;

import com.sollarix.psdk.adapter.ActivityAdapter;
import com.sollarix.psdk.bean.Payment;
import com.sollarix.psdk.bean.RoleInfo;
import com.sollarix.psdk.plugin.FunImpl;
import com.sollarix.psdk.plugin.IAdtPlugin;
import com.sollarix.psdk.plugin.IChannel;
import com.sollarix.psdk.task.ApiListener;
import com.sollarix.psdk.task.ApiTask;
import com.sollarix.utils.SDKLogger;

import java.io.InputStream;
import java.nio.charset.StandardCharsets;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * The fusion layer the game calls: it forwards each call to the channel plug-in.
 */
public class SollaRix {

    private static final String TAG = SollaRix.class.getSimpleName();

    private static SollaRix instance;

    private Application application;
    private Activity mainActivity;
    private SollaRixListener listener;
    /**
     * Starts empty, so if the asset is missing or malformed every opt lookup falls back to its
     * default, for example 0 for gameId and channelId.
     */
    private JSONObject channelParams = new JSONObject();
    private int channelId;
    private String token;
    private IChannel channel;
    private ActivityAdapter activityAdapter;
    private IAdtPlugin adtPlugin;

    /**
     * Synchronized so that concurrent first calls create only one instance.
     */
    public static synchronized SollaRix getInstance() {
        if (instance == null) {
            instance = new SollaRix();
        }
        return instance;
    }

    /**
     * Keeps the application and loads assets/channel_params.json (gameId, channelId, ffpSDKId, apiHost).
     */
    public void initApplication(Application application) {
        this.application = application;
        // try-with-resources closes the asset stream. Any read or parse failure is only logged,
        // and channelParams keeps its previous value.
        try (InputStream in = application.getAssets().open("channel_params.json")) {
            channelParams = new JSONObject(new String(in.readAllBytes(), StandardCharsets.UTF_8));
        } catch (Exception e) {
            SDKLogger.e(TAG, "load channel_params.json error: " + e);
        }
        // Copied into a field so setChannelId can later override it; gameId, by contrast, is read
        // from channelParams on every call.
        channelId = channelParams.optInt("channelId");
    }

    public void init(Activity activity, SollaRixListener listener) {
        this.mainActivity = activity;
        this.listener = listener;
        // Each init call replaces the channel with a new FunImpl instance.
        channel = new FunImpl();
        channel.init();
    }

    public void login() {
        channel.login(new IChannel.LoginCallBack() {
            @Override
            public void doLoginVerify(String result) {
                verifyLogin(result);
            }
        });
    }

    /**
     * The channel's login result is verified by the fusion server, which gives the ftoken.
     */
    private void verifyLogin(String result) {
        // A missing uid or token is sent as an empty string, because optString returns "" for
        // absent keys; only a result that is not JSON at all fails here with 1001.
        ArrayMap<String, Object> paraMap = new ArrayMap<>();
        try {
            JSONObject user = new JSONObject(result);
            paraMap.put("uid", user.optString("uid"));
            paraMap.put("token", user.optString("token"));
        } catch (JSONException e) {
            listener.onLogin(1001, "login result error");
            return;
        }
        ApiTask.post(mainActivity, "/fuser/login/verify", paraMap, null, new ApiListener() {
            @Override
            public void onResponse(JSONObject data) throws JSONException {
                // getString throws JSONException when ftoken is absent, and onLogin(1000) is then
                // not reached.
                token = data.getString("ftoken");
                listener.onLogin(1000, data.toString());
            }

            @Override
            public void onFailed(int code, String msg, JSONObject data) {
                listener.onLogin(1001, msg);
            }
        });
    }

    public void logout() {
        channel.logout();
    }

    public void switchLogin() {
        channel.switchLogin();
    }

    public void queryAntiAddiction() {
        channel.queryAntiAddiction();
    }

    public void showAccountCenter(String url) {
        channel.showAccountCenter(url);
    }

    public void pay(RoleInfo roleInfo, Payment payment) {
        channel.pay(roleInfo, payment);
    }

    public void submitExtraData(RoleInfo roleInfo) {
        channel.submitExtraData(roleInfo);
    }

    public void behaviorReport(Object... params) {
        channel.behaviorReport(params);
    }

    public void violationReport(Object... params) {
        channel.violationReport(params);
    }

    public void exit() {
        // A channel with its own exit screen handles exit itself; otherwise the game is told at
        // once through onExit.
        if (channel.hasExitUI()) {
            channel.exit();
        } else {
            listener.onExit();
        }
    }

    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Results are dropped until an adapter is registered through setActivity.
        if (activityAdapter != null) {
            activityAdapter.onActivityResult(requestCode, resultCode, data);
        }
    }

    public Application getApplication() {
        return application;
    }

    public Activity getMainActivity() {
        return mainActivity;
    }

    public SollaRixListener getListener() {
        return listener;
    }

    public String getToken() {
        return token;
    }

    public int getGameId() {
        return channelParams.optInt("gameId");
    }

    public int getChannelId() {
        return channelId;
    }

    /**
     * Overrides the value read from channel_params.json; removeUpdateResidue uses it to name the
     * apk it looks for.
     */
    public void setChannelId(int channelId) {
        this.channelId = channelId;
    }

    public JSONObject getChannelParams() {
        return channelParams;
    }

    public void setActivity(ActivityAdapter activityAdapter) {
        this.activityAdapter = activityAdapter;
    }

    public IAdtPlugin getAdtPlugin() {
        return adtPlugin;
    }

    public void setAdtPlugin(IAdtPlugin adtPlugin) {
        this.adtPlugin = adtPlugin;
    }
}
