/*
 * Acts as a process-wide singleton that holds SDK state and drives init, login, logout, exit, role
 * reporting and red-state polling. init must come first, because it stores the activity and
 * listener that every later call relies on. The init response is saved to shared preferences and
 * passed to LoginController. Status only reaches Initialized when neither the emulator check nor
 * the forced-update check fires. Reaching Logined depends on setStatus being called from outside.
 * A role report with data type 2 starts the red-state query chain when a RedStateListener is
 * registered, and otherwise runs the award and popup queries.
 */
package com.sollarix.csdk;

import android.app.Activity;
import android.content.Intent;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.text.TextUtils;
import android.util.ArrayMap;
import android.view.View;

import com.sollarix.csdk.bean.RoleBean;
import com.sollarix.csdk.contro.ApiClient;
import com.sollarix.csdk.contro.DBHelper;
import com.sollarix.csdk.contro.Floating;
import com.sollarix.csdk.contro.LoginController;
import com.sollarix.csdk.contro.RedStateThread;
import com.sollarix.csdk.ui.FirstWebDialog;
import com.sollarix.csdk.ui.NormalDialog;
import com.sollarix.csdk.ui.ToastUtil;
import com.sollarix.csdk.ui.UpdateDialog;
import com.sollarix.psdk.task.ApiListener;
import com.sollarix.utils.ResourceHelper;
import com.sollarix.utils.SDKUtils;
import com.sollarix.utils.SignUtils;

import java.util.Map;
import java.util.Objects;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class FunSDK {
    private Status status = Status.Default;
    private SDKListener mListener;
    private Activity mActivity;
    private RoleBean roleBean;
    private long lastLoginTime;
    private RedStateThread redStateThread;
    private RedStateListener redListener;
    /**
     * The emulator-exit and exit handlers set this to null, so the next getInstance builds a fresh
     * instance with Default status.
     */
    private volatile static FunSDK mCenter = null;

    /**
     * Synchronizing makes concurrent first callers share a single instance.
     */
    public static synchronized FunSDK getInstance() {
        if (mCenter == null) {
            mCenter = new FunSDK();
        }
        return mCenter;
    }

    public Status getStatus() {
        return status;
    }

    public void setStatus(Status status) {
        this.status = status;
    }

    public SDKListener getListener() {
        return mListener;
    }

    public RoleBean getRoleBean() {
        return roleBean;
    }

    /**
     * The listener must not be null, because the response callbacks call mListener without
     * checking it.
     */
    public void init(final Activity activity, SDKListener listener) {
        mActivity = activity;
        mListener = listener;
        DBHelper.getInstance().init(mActivity);
        ApiClient.init(activity, new ApiListener() {
            @Override
            public void onResponse(JSONObject response) {
                // optString returns "" for absent keys, so fields missing from the response are
                // saved as empty strings.
                Map<String, String> map = new ArrayMap<>();
                map.put("customerQQ", response.optString("customerQQ"));
                map.put("customerURL", response.optString("customerURL"));
                map.put("customerTEL", response.optString("customerTEL"));
                map.put("wxOfficeNo", response.optString("wxOfficeNo"));
                // the phone auth key is stored only when the package signature matches
                if (Objects.equals("c469544b845962c3fe042452fcf58077", SignUtils.getPackageSign(mActivity))) {
                    map.put("aliPhoneAuthKey", response.optString("aliPhoneAuthKey"));
                }
                map.put("wxAppId", response.optString("wxAppId"));
                JSONArray array = response.optJSONArray("areaCode");
                map.put("areas", array == null ? "" : array.toString());
                map.put("activeTime", response.optString("activeTime"));
                SDKUtils.saveSP(mActivity, map);
                // Each tourist flag is true only when the server sends exactly 1; a missing or any
                // other value becomes false.
                LoginController.getInstance().config(response.optInt("tourist") == 1, response.optInt("touristAutoLogin") == 1, response.optInt("touristProtocol") == 1, response.optString("popupUrl"), response.optString("protocolUrl"), response.optJSONObject("idCardCertReward"));
                // The emulator check runs before the update check. Each reports onInit 1001 itself
                // and returns early, so status stays Default and no success is reported.
                if (isEmulator(response.optString("errorCode"), response.optString("popupMsg"), response.optString("customerURL"))) {
                    return;
                } else if (hasUpdate(response.optJSONObject("appUpdateInfo"))) {
                    return;
                }
                status = Status.Initialized;
                mListener.onInit(1000, "init success!");
                ApiClient.report(activity, 1, 1, "SDK初始化成功");
            }

            @Override
            public void onFailed(int code, String error, JSONObject response) {
                // Failure leaves status unchanged, so login keeps refusing until a later init
                // succeeds.
                ToastUtil.showToast(mActivity, error, false, true);
                mListener.onInit(1001, error);
                ApiClient.report(activity, 1, 0, error);
            }
        });
    }

    /**
     * Returns false when errorCode is empty, meaning no problem. Otherwise it reports the failure
     * and shows a dialog with two buttons. One button destroys the database helper, clears the
     * singleton and finishes the activity. The other opens the contact dialog with customerURL and
     * leaves this dialog in place.
     */
    private boolean isEmulator(String errorCode, String popupMsg, final String contactUrl) {
        if (TextUtils.isEmpty(errorCode)) {
            return false;
        }
        mListener.onInit(1001, errorCode);
        ApiClient.report(mActivity, 1, 0, "模拟器环境启动");
        NormalDialog dialog = new NormalDialog(mActivity, popupMsg,
                ResourceHelper.getStringById(mActivity, "ffunc_exit_yes"),
                new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        DBHelper.getInstance().destroy();
                        mListener = null;
                        mCenter = null;
                        mActivity.finish();
                    }
                }, ResourceHelper.getStringById(mActivity, "ffunc_not_bind"),
                new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        Floating.getInstance().getContactDialog().show(contactUrl);
                    }
                });
        // setCancelable(false) blocks closing the dialog with Back or an outside touch.
        dialog.setCancelable(false);
        dialog.setCanDismiss(false);
        dialog.show();
        return true;
    }

    /**
     * Update residue is removed on every init, even when there is no update. A forced update only
     * happens when appUpdateInfo has a non-empty downloadUrl.
     */
    private boolean hasUpdate(JSONObject info) {
        SDKUtils.removeUpdateResidue(mActivity);
        if (info == null) {
            return false;
        }
        final String downloadUrl = info.optString("downloadUrl");
        if (TextUtils.isEmpty(downloadUrl)) {
            return false;
        }
        mListener.onInit(1001, "App强更");
        ApiClient.report(mActivity, 1, 0, "App强更");
        new UpdateDialog(mActivity, info.optString("releaseNotes"), downloadUrl).show();
        return true;
    }

    public void login() {
        // Default is the only status below Initialized, so only an uninitialized SDK is blocked
        // here. Logouted passes, which allows logging in again after a logout.
        if (status.ordinal() < Status.Initialized.ordinal()) {
            if (mListener != null) {
                mListener.onLogin(1001, "not init success!");
            }
            return;
        } else if (status == Status.Logined) {
            if (mListener != null) {
                mListener.onLogin(1001, "sdk is already logged in!");
            }
            return;
        }
        // at most one login call every 3 seconds
        if (System.currentTimeMillis() / 1000 - lastLoginTime < 3) {
            if (mListener != null) {
                mListener.onLogin(1001, "frequently call login!");
            }
            return;
        }
        lastLoginTime = System.currentTimeMillis() / 1000;
        // Clearing the role drops the role left over from the previous session.
        roleBean = null;
        ApiClient.report(mActivity, 2, 1, "success");
        LoginController.getInstance().login(mActivity);
    }

    public int getUserAge() {
        if (status != Status.Logined) {
            return 0;
        }
        // Reaching this line assumes the controller holds a current user whenever status is
        // Logined.
        return LoginController.getInstance().getCurrUser().getAge();
    }

    /**
     * The bean must not be null. Data types 1 and 2 mark a role as created, type 2 also starts the
     * follow-up queries, and type 4 stops any polling thread.
     */
    public void setRoleBean(RoleBean bean) {
        roleBean = bean;
        if (bean.getDataType() == 1) {
            SDKUtils.saveSP(getMainAct(), "isCreatedRole", true);
        } else if (bean.getDataType() == 2) {
            SDKUtils.saveSP(getMainAct(), "isCreatedRole", true);
            if (redListener != null) {
                queryRedState();
            } else {
                // The award query runs even without a current user, but the popup request needs
                // the user's token.
                Floating.getInstance().queryAward();
                if (LoginController.getInstance().getCurrUser() == null) {
                    return;
                }
                ApiClient.getPopupInfo(getMainAct(), LoginController.getInstance().getCurrUser().getToken(), bean.getServerId(), bean.getRoleId(), new ApiListener() {
                    @Override
                    public void onResponse(JSONObject response) throws JSONException {
                        // Unlike optString, getString throws JSONException when popupUrl is
                        // absent, and onResponse declares that throw.
                        final String popupUrl = response.getString("popupUrl");
                        if (!TextUtils.isEmpty(popupUrl)) {
                            // Posting to the main looper shows the dialog on the UI thread 3000 ms
                            // after the response arrives.
                            new Handler(Looper.getMainLooper()).postDelayed(new Runnable() {
                                @Override
                                public void run() {
                                    new FirstWebDialog(getMainAct(), popupUrl).show();
                                }
                            }, 3000);
                        }
                    }
                });
            }
        } else if (bean.getDataType() == 4 && redStateThread != null) {
            redStateThread.interrupt();
            redStateThread = null;
        }
    }

    public void logout() {
        // Only a logged-in status proceeds, so a second logout does nothing.
        if (status != Status.Logined) {
            return;
        }
        // The login controller and floating view are torn down before the status changes and the
        // listener is told.
        LoginController.getInstance().destroy();
        Floating.getInstance().destroyFloat();
        status = Status.Logouted;
        if (mListener != null) {
            mListener.onLogout();
        }
    }

    /**
     * The "no" button has a null listener. The "yes" button tears down login, the floating view
     * and the database helper, then calls onExit and clears the singleton. The activity itself is
     * not finished here.
     */
    public void exit() {
        if (mActivity == null) {
            return;
        }
        NormalDialog dialog = new NormalDialog(mActivity,
                ResourceHelper.getStringById(mActivity, "ffunc_exit_tips"),
                ResourceHelper.getStringById(mActivity, "ffunc_exit_no"),
                null, ResourceHelper.getStringById(mActivity, "ffunc_exit_yes"), new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                LoginController.getInstance().destroy();
                Floating.getInstance().destroyFloat();
                DBHelper.getInstance().destroy();
                if (mListener != null) {
                    mListener.onExit();
                }
                mListener = null;
                mCenter = null;
            }
        });
        dialog.show();
    }

    /**
     * Falls back to the current activity when init has not stored one.
     */
    public Activity getMainAct() {
        if (mActivity != null) {
            return mActivity;
        }
        return SDKUtils.getCurActivity();
    }

    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        Floating.getInstance().onActivityResult(requestCode, resultCode, data);
    }

    /**
     * Registering a listener switches type-2 role handling from the award and popup path to the
     * red-state path.
     */
    public void registerRedStateListener(RedStateListener listener) {
        this.redListener = listener;
    }

    /**
     * Relies on roleBean, which setRoleBean assigns just before calling this method.
     */
    private void queryRedState() {
        if (LoginController.getInstance().getCurrUser() == null) {
            return;
        }
        ApiClient.getRedState(getMainAct(), LoginController.getInstance().getCurrUser().getToken(), roleBean.getServerId(), roleBean.getRoleId(), new ApiListener() {
            @Override
            public void onResponse(JSONObject response) {
                // Only a participation value of 1 notifies the listener and starts polling.
                if (response.optInt("participation") == 1) {
                    if (redListener != null) {
                        redListener.onRedState(LoginController.getInstance().getCurrUser().getToken());
                    }
                    queryRedAvailable();
                }
            }
        });
    }

    private void queryRedAvailable() {
        // Keeps at most one polling thread by interrupting a live one before replacing it.
        if (redStateThread != null && redStateThread.isAlive()) {
            redStateThread.interrupt();
            redStateThread = null;
        }
        // The handler runs on the main looper, so onRedAvailable is called on the UI thread.
        // msg.obj is parsed as a JSON string, and any parse error is ignored.
        redStateThread = new RedStateThread(new Handler(Looper.getMainLooper()) {
            @Override
            public void handleMessage(Message msg) {
                try {
                    JSONObject resp = new JSONObject((String) msg.obj);
                    if (redListener != null) {
                        redListener.onRedAvailable(resp.optInt("available"));
                    }
                } catch (Exception e) {
                }
            }
        });
        redStateThread.start();
    }

    /**
     * The declaration order matters, because login compares ordinals against Initialized.
     */
    public enum Status {
        Default, Initialized, Logined, Logouted
    }
}
