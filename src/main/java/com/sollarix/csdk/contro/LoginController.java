/*
 * Decides how a login happens and finishes every successful one. login tries three ways in order:
 * a token login for the last saved user (only while FunSDK's status is Initialized), then an
 * automatic tourist login if both tourist flags are set, and otherwise, or after either of these
 * fails, it shows the LoginDialog. onLoginSuccess, which LoginDialog also calls, records and saves
 * the user, sets the status to Logined, reports code 1000 to the SDK listener and may open a popup
 * page. config must run before login, because the flags and URLs it sets decide which path login
 * takes.
 */
package com.sollarix.csdk.contro;

import android.app.Activity;
import android.text.TextUtils;

import com.sollarix.csdk.FunSDK;
import com.sollarix.csdk.bean.UserBean;
import com.sollarix.csdk.ui.FirstWebDialog;
import com.sollarix.csdk.ui.LoginDialog;
import com.sollarix.csdk.ui.ToastUtil;
import com.sollarix.psdk.task.ApiListener;
import com.sollarix.utils.SDKLogger;

import org.json.JSONException;
import org.json.JSONObject;

public class LoginController {
    private static final String TAG = LoginController.class.getSimpleName();

    private static LoginController instance;

    private boolean tourist;
    private boolean touristAutoLogin;
    private boolean touristProtocol;
    private String popupUrl;
    private String protocolUrl;
    private JSONObject idCardCertReward;

    private UserBean currUser;
    private LoginDialog loginDialog;

    public static synchronized LoginController getInstance() {
        if (instance == null) {
            instance = new LoginController();
        }
        return instance;
    }

    public void config(boolean tourist, boolean touristAutoLogin, boolean touristProtocol, String popupUrl,
                       String protocolUrl, JSONObject idCardCertReward) {
        this.tourist = tourist;
        this.touristAutoLogin = touristAutoLogin;
        this.touristProtocol = touristProtocol;
        this.popupUrl = popupUrl;
        this.protocolUrl = protocolUrl;
        this.idCardCertReward = idCardCertReward;
    }

    /**
     * A saved user logs in again with its token, but only straight after init: after a logout the
     * status is Logouted and the dialog is shown.
     */
    public void login(final Activity act) {
        UserBean lastUser = DBHelper.getInstance().getLastUser();
        // When the user table is empty, getLastUser gives null, and control falls through to the
        // tourist check even straight after init.
        if (FunSDK.getInstance().getStatus() == FunSDK.Status.Initialized && lastUser != null) {
            ApiClient.loginByToken(act, lastUser.getToken(), new ApiListener() {
                @Override
                public void onResponse(JSONObject data) throws JSONException {
                    UserBean user = UserBean.fromJson(data);
                    // The toast shows the user just returned by the server, not the saved copy.
                    ToastUtil.showAutoLoginToast(act, user.getNickName(), user.getTel());
                    onLoginSuccess(act, user);
                }

                @Override
                public void onFailed(int code, String msg, JSONObject data) {
                    SDKLogger.d(TAG, "token login failed: " + msg);
                    // The stale row stays in the table; the player's next successful login saves a
                    // row with a higher rowid, which becomes the last user.
                    showLoginDialog(act);
                }
            });
        } else if (tourist && touristAutoLogin) {
            // The automatic tourist login passes no dialog, unlike the tourist button in
            // LoginDialog.
            ApiClient.loginByTourist(act, null, new ApiListener() {
                @Override
                public void onResponse(JSONObject data) throws JSONException {
                    onLoginSuccess(act, UserBean.fromJson(data));
                }

                @Override
                public void onFailed(int code, String msg, JSONObject data) {
                    SDKLogger.d(TAG, "tourist login failed: " + msg);
                    showLoginDialog(act);
                }
            });
        } else {
            showLoginDialog(act);
        }
    }

    private void showLoginDialog(Activity act) {
        // A new dialog is made each time; the field keeps only the latest one, which is the one
        // destroy closes.
        loginDialog = new LoginDialog(act, tourist, touristProtocol, protocolUrl);
        loginDialog.show();
    }

    /** Every login way ends here. */
    public void onLoginSuccess(Activity act, UserBean user) throws JSONException {
        // currUser and the status are set before onLogin is called, so code running inside that
        // callback already sees the user through getCurrUser.
        currUser = user;
        // Saving the user here is what lets the next start, straight after init, log in with this
        // user's token.
        DBHelper.getInstance().saveUser(user);
        FunSDK.getInstance().setStatus(FunSDK.Status.Logined);
        // 1000 is the code every successful login reports; LoginDialog reports 1001 with a cancel
        // message.
        FunSDK.getInstance().getListener().onLogin(1000, user.toJson().toString());
        if (!TextUtils.isEmpty(popupUrl)) {
            // The popup opens after every successful login while popupUrl is set.
            new FirstWebDialog(act, popupUrl).show();
        }
    }

    public UserBean getCurrUser() {
        return currUser;
    }

    public void destroy() {
        // The FunSDK status is not changed here.
        currUser = null;
        if (loginDialog != null && loginDialog.isShowing()) {
            loginDialog.dismiss();
        }
    }
}
