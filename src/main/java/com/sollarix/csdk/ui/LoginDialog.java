/*
 * Collects an account and password, or offers tourist login, and sends either one through
 * ApiClient with a non-cancelable spinner dialog. Both paths share loginListener. On success it
 * marks loggedIn, closes this dialog and hands the user to LoginController.onLoginSuccess. On
 * failure it only shows the server's message as a toast and leaves the dialog open for another
 * try. Closing the dialog without a login, by the close icon or the back key, reports code 1001 to
 * the SDK listener.
 */
package com.sollarix.csdk.ui;

import android.app.Activity;
import android.text.TextUtils;
import android.view.View;
import android.widget.EditText;

import com.sollarix.csdk.FunSDK;
import com.sollarix.csdk.bean.UserBean;
import com.sollarix.csdk.contro.ApiClient;
import com.sollarix.csdk.contro.LoginController;
import com.sollarix.psdk.task.ApiListener;
import com.sollarix.utils.ResourceHelper;
import com.sollarix.utils.SDKUtils;

import org.json.JSONException;
import org.json.JSONObject;

/** Account login, with a tourist button when the server allows it. Closing it without a login cancels the login. */
public class LoginDialog extends BaseDialog {

    private final Activity mActivity;
    private final boolean touristProtocol;
    private boolean loggedIn;
    private EditText etAccount;
    private EditText etPassword;

    public LoginDialog(Activity act, boolean tourist, boolean touristProtocol, final String protocolUrl) {
        super(act);
        mActivity = act;
        this.touristProtocol = touristProtocol;
        setContentView(ResourceHelper.getIdByName(act, "layout", "ffunc_dialog_login"));
        setView(ResourceHelper.getStringById(act, "ffunc_title_login"), false, true);
        // Taps outside the dialog do not close it, so a stray tap cannot cancel the login.
        setCanceledOnTouchOutside(false);

        etAccount = findViewById(id("et_account"));
        etPassword = findViewById(id("et_password"));
        // The fields are read when the button is clicked and sent as typed, empty ones included.
        findViewById(id("btn_login")).setOnClickListener(v -> accountLogin());

        View btnTourist = findViewById(id("btn_tourist"));
        // The tourist flag comes from LoginController.config.
        btnTourist.setVisibility(tourist ? View.VISIBLE : View.GONE);
        btnTourist.setOnClickListener(v -> onTouristClick());

        View tvProtocol = findViewById(id("tv_protocol"));
        // Without a protocol url, the protocol link is hidden.
        if (TextUtils.isEmpty(protocolUrl)) {
            tvProtocol.setVisibility(View.GONE);
        } else {
            tvProtocol.setOnClickListener(v -> SDKUtils.openBrowser(mActivity, protocolUrl));
        }

        setOnDismissListener(dialog -> {
            // The null check keeps a dismiss from throwing when no SDK listener is set.
            if (!loggedIn && FunSDK.getInstance().getListener() != null) {
                FunSDK.getInstance().getListener().onLogin(1001, ResourceHelper.getStringById(mActivity, "ffunc_login_cancel"));
            }
        });
    }

    private int id(String name) {
        return ResourceHelper.getIdByName(mActivity, "id", name);
    }

    private void accountLogin() {
        ApiClient.loginByAccount(mActivity, etAccount.getText().toString(), etPassword.getText().toString(),
                new BaseDialog(mActivity, false), loginListener);
    }

    private void onTouristClick() {
        // When touristProtocol is set, the player must confirm first: ok runs touristLogin, and
        // cancel does nothing.
        if (touristProtocol) {
            new NormalDialog(mActivity, ResourceHelper.getStringById(mActivity, "ffunc_tourist_protocol_tips"),
                    ResourceHelper.getStringById(mActivity, "ffunc_cancel"), null,
                    ResourceHelper.getStringById(mActivity, "ffunc_ok"), v -> touristLogin()).show();
        } else {
            touristLogin();
        }
    }

    private void touristLogin() {
        ApiClient.loginByTourist(mActivity, new BaseDialog(mActivity, false), loginListener);
    }

    /**
     * As a field initialiser this runs before the constructor body, so the listener exists before
     * any button can be clicked.
     */
    private final ApiListener loginListener = new ApiListener() {
        @Override
        public void onResponse(JSONObject data) throws JSONException {
            // set before dismiss, so the dismiss listener does not report a cancel
            loggedIn = true;
            dismiss();
            LoginController.getInstance().onLoginSuccess(mActivity, UserBean.fromJson(data));
        }

        @Override
        public void onFailed(int code, String msg, JSONObject data) {
            // A failure leaves loggedIn false and the dialog open, so closing it afterwards still
            // reports a cancel.
            ToastUtil.showToast(mActivity, msg, false, true);
        }
    };
}
