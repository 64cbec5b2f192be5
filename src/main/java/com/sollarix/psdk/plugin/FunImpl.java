/*
 * Connects the SDK's channel-adapter calls to FunSDK and the SDK's own order API. The constructor
 * sets the channel id and routes activity results to FunSDK. init registers one SDKListener that
 * turns FunSDK callbacks into SollaRix listener calls with codes 1000 or 1001. login hands the
 * callback to super.login before starting FunSDK's login, and a successful onLogin later uses the
 * inherited loginCallBack. pay creates a server order through ApiTask and opens a WebDialog. The
 * RoleBean stored by submitExtraData is read back by behaviorReport and violationReport.
 */
package com.sollarix.psdk.plugin;

import android.content.Context;
import android.content.Intent;
import android.text.TextUtils;
import android.util.ArrayMap;
import android.view.View;

import com.sollarix.csdk.FunSDK;
import com.sollarix.csdk.SDKListener;
import com.sollarix.csdk.bean.RoleBean;
import com.sollarix.csdk.contro.ApiClient;
import com.sollarix.csdk.contro.Floating;
import com.sollarix.csdk.ui.AntiTipsDialog;
import com.sollarix.csdk.ui.BaseDialog;
import com.sollarix.csdk.ui.NormalDialog;
import com.sollarix.csdk.ui.ToastUtil;
import com.sollarix.psdk.SollaRix;
import com.sollarix.psdk.adapter.ActivityAdapter;
import com.sollarix.psdk.adapter.ChannelAdapter;
import com.sollarix.psdk.bean.Payment;
import com.sollarix.psdk.bean.RoleInfo;
import com.sollarix.psdk.task.ApiListener;
import com.sollarix.psdk.task.ApiTask;
import com.sollarix.psdk.ui.WebDialog;
import com.sollarix.utils.ResourceHelper;
import com.sollarix.utils.SDKLogger;
import com.sollarix.utils.SignUtils;

import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

public class FunImpl extends ChannelAdapter {

    private static final String TAG = FunImpl.class.getSimpleName();


    /**
     * The signing-derived channel id must parse as an int. A non-numeric value or any other
     * failure is caught and only logged, and the previous channel id stays in place. An empty
     * value is skipped.
     */
    public FunImpl() {
        try{
            String signChannelId = SignUtils.getSignatureInfo(SollaRix.getInstance().getApplication());
            SDKLogger.d(TAG, "signChannelId is " + signChannelId);
            if (!TextUtils.isEmpty(signChannelId)) {
                SollaRix.getInstance().setChannelId(Integer.parseInt(signChannelId));
            }
        } catch (Exception e) {
            SDKLogger.e(TAG, "get signChannelId error: " + e.getLocalizedMessage());
        }
        // Without this adapter, results from activities started by FunSDK would never reach
        // FunSDK.
        SollaRix.getInstance().setActivity(new ActivityAdapter() {

            @Override
            public void onActivityResult(int requestCode, int resultCode, Intent data) {
                FunSDK.getInstance().onActivityResult(requestCode, resultCode, data);
            }

        });
    }

    @Override
    public void init() {
        // FunSDK is initialised with the main activity, so that activity must already be set on
        // SollaRix.
        FunSDK.getInstance().init(SollaRix.getInstance().getMainActivity(), new SDKListener() {

            @Override
            public void onInit(int resultCode, String result) {
                // Any code other than 1000 is reported as a failure and its result text is
                // dropped. For example, 1002 becomes onInit(1001).
                if (resultCode == 1000) {
                    SollaRix.getInstance().getListener().onInit(1000);
                } else {
                    SollaRix.getInstance().getListener().onInit(1001);
                }
            }

            @Override
            public void onLogin(int resultCode, String result) {
                if (resultCode == 1000) {
                    // On success the raw FunSDK result goes to the loginCallBack stored by login.
                    // On failure, the result text goes to the game listener with code 1001.
                    loginCallBack.doLoginVerify(result);
                } else {
                    SollaRix.getInstance().getListener().onLogin(1001, result);
                }
            }

            @Override
            public void onLogout() {
                SollaRix.getInstance().getListener().onLogout();
            }

            @Override
            public void onExit() {
                SollaRix.getInstance().getListener().onExit();
            }

            // The reported age is ignored here. queryAntiAddiction reads it from FunSDK on demand
            // instead.
            @Override
            public void onRealName(int age) {
            }
        });
    }

    @Override
    public void login(IChannel.LoginCallBack loginCallBack) {
        super.login(loginCallBack);
        FunSDK.getInstance().login();
    }

    /**
     * Only a FunSDK logout happens here. The game learns of it through the onLogout callback
     * registered in init.
     */
    @Override
    public void switchLogin() {
        FunSDK.getInstance().logout();
    }

    @Override
    public void logout() {
        FunSDK.getInstance().logout();
    }

    @Override
    public void queryAntiAddiction() {
        // The age is read synchronously and passed straight to the game listener.
        SollaRix.getInstance().getListener().onAntiAddiction(FunSDK.getInstance().getUserAge());
    }

    @Override
    public void showAccountCenter(String channelInfo) {
        // channelInfo is used as the URL of the floating window.
        Floating.getInstance().openFloatByUrl(channelInfo);
    }

    @Override
    public void pay(final RoleInfo roleInfo, final Payment payment) {
        // ftoken comes from the SollaRix token, so a login must have set it first. A null
        // channelInfo is sent as "". "extra" is added only when non-empty, and otherwise
        // assembleParams fills it with "".
        ArrayMap<String, Object> paraMap = new ArrayMap<>();
        paraMap.put("ftoken", SollaRix.getInstance().getToken());
        paraMap.put("serverId", roleInfo.getServerId());
        paraMap.put("serverName", roleInfo.getServerName());
        paraMap.put("roleId", roleInfo.getRoleId());
        paraMap.put("roleName", roleInfo.getRoleName());
        paraMap.put("orderId", payment.getOrderId());
        paraMap.put("productId", payment.getProductId());
        paraMap.put("productName", payment.getProductName());
        paraMap.put("amount", payment.getProductPrice());
        paraMap.put("channelInfo", payment.getChannelInfo() == null ? "" : payment.getChannelInfo());
        if(!TextUtils.isEmpty(payment.getExt())) {
            paraMap.put("extra", payment.getExt());
        }

        // ApiTask shows the BaseDialog before the request and dismisses it in each completion
        // path.
        ApiTask.post(SollaRix.getInstance().getMainActivity(), "/forder/sdk/create", paraMap, new BaseDialog(SollaRix.getInstance().getMainActivity(), false), new ApiListener() {
            @Override
            public void onResponse(JSONObject data) throws JSONException {
                // If orderNo is missing, getString throws. ApiTask catches that and calls
                // onFailed(-2, ...) below, which leads to onPay(1001).
                if(TextUtils.isEmpty(data.getString("orderNo"))) {
                    SollaRix.getInstance().getListener().onPay(1001, "fusion orderNo is empty");
                } else {
                    // The order id is replaced by the server's orderNo before the WebDialog
                    // receives the payment. No onPay is sent from this method when the page opens.
                    payment.setOrderId(data.getString("orderNo"));
                    // optString returns "" for a missing orderUrl, so an absent URL and an empty
                    // one both report failure.
                    if(!TextUtils.isEmpty(data.optString("orderUrl"))) {
                        new WebDialog(SollaRix.getInstance().getMainActivity(), payment, data.optString("orderUrl")).show();
                    } else {
                        SollaRix.getInstance().getListener().onPay(1001, "fusion orderUrl is empty");
                    }
                }
            }

            @Override
            public void onFailed(int status, String msg, JSONObject data) {
                // Status 1 or 2 shows the anti-addiction tip. Every other status goes to
                // showOrderFailedTips, including the -1 and -2 that ApiTask produces itself. For
                // those, data is null, so the tip becomes a toast.
                if(status == 1 || status == 2) {
                    // 未成年
                    new AntiTipsDialog(SollaRix.getInstance().getMainActivity(), msg).show();
                } else {
                    showOrderFailedTips(SollaRix.getInstance().getMainActivity(), msg,
                            data == null ? "" : data.optString("popupMsg"),
                            data == null ? "" : data.optString("customerURL"));
                }
                // Every failure branch ends with onPay(1001, msg), whichever tip was shown.
                SollaRix.getInstance().getListener().onPay(1001, msg);
            }
        });
    }

    @Override
    public void submitExtraData(RoleInfo roleInfo) {
        // The role is copied field by field into a RoleBean held by FunSDK. behaviorReport and
        // violationReport read it back for role and server ids.
        RoleBean roleBean = new RoleBean();
        roleBean.setDataType(roleInfo.getDataType());
        roleBean.setRoleId(roleInfo.getRoleId());
        roleBean.setRoleName(roleInfo.getRoleName());
        roleBean.setServerId(roleInfo.getServerId());
        roleBean.setServerName(roleInfo.getServerName());
        roleBean.setRoleLevel(roleInfo.getRoleLevel());
        FunSDK.getInstance().setRoleBean(roleBean);
    }

    /**
     * params must be (Integer, Integer, String) in that order. A wrong type throws
     * ClassCastException, and fewer than three values throws ArrayIndexOutOfBoundsException before
     * any request is made.
     */
    public void behaviorReport(final Object... params) {
        ApiClient.report(SollaRix.getInstance().getMainActivity(),(Integer) params[0], (Integer) params[1], (String) params[2], new ApiListener() {
            @Override
            public void onResponse(JSONObject data) {
                // A missing adtType defaults to 0, so no event is sent. With adtType 1 the custom
                // event carries dataType, dataName and, when a role is cached, roleId.
                if(data.optInt("adtType", 0) == 1) {
                    Map<String, Object> roleInfo = new ArrayMap<>();
                    roleInfo.put("dataType", params[0]);
                    roleInfo.put("dataName", params[2]);
                    if(FunSDK.getInstance().getRoleBean() != null) {
                        roleInfo.put("roleId", FunSDK.getInstance().getRoleBean().getRoleId());
                    }
                    if (SollaRix.getInstance().getAdtPlugin() != null) {
                        SollaRix.getInstance().getAdtPlugin().onCustomEvent(roleInfo);
                    }
                }
            }
        });
    }

    /**
     * Arguments are positional and optional. For example, ("2", "s1") gives reportType "2",
     * targetServerId "s1" and "" for the rest. With no arguments, reportType is 0.
     */
    public void violationReport(Object... params) {
        RoleBean roleBean = FunSDK.getInstance().getRoleBean();
        ArrayMap<String, Object> paraMap = new ArrayMap<>();
        paraMap.put("ftoken", SollaRix.getInstance().getToken());
        paraMap.put("reportType", params.length > 0 ? params[0] : 0);
        paraMap.put("reporterServerId", roleBean == null ? "" : roleBean.getServerId() );
        paraMap.put("reporterRoleId", roleBean == null ? "" : roleBean.getRoleId());
        paraMap.put("targetServerId", params.length > 1 ? params[1] : "");
        paraMap.put("targetRoleId", params.length > 2 ? params[2] : "");
        paraMap.put("content", params.length > 3 ? params[3] : "");
        paraMap.put("reason", params.length > 4 ? params[4] : "");
        // With no dialog and no listener, the request is fire-and-forget, because ApiTask returns
        // early from every callback when the listener is null.
        ApiTask.post(SollaRix.getInstance().getMainActivity(), "/fuser/role/violation/report", paraMap, null ,null);
    }

    @Override
    public void exit() {
        FunSDK.getInstance().exit();
    }

    /**
     * Returns true. exit delegates to FunSDK.exit, and the onExit callback from init forwards the
     * result to the game.
     */
    @Override
    public boolean hasExitUI() {
        return true;
    }

    @Override
    public void payByChannel(RoleInfo roleInfo, Payment payment) {
    }

    /**
     * An empty customerURL gives a toast of msg. Otherwise a NormalDialog shows popupMsg. Its
     * cancel button has no handler, and the other button opens the contact dialog at customerURL.
     */
    private static void showOrderFailedTips(Context context, String msg, String popupMsg, String customerURL) {
        if (TextUtils.isEmpty(customerURL)) {
            ToastUtil.showToast(context, msg, false, true);
        } else {
            new NormalDialog(context, popupMsg, ResourceHelper.getStringById(context, "ffunc_cancel"), null, ResourceHelper.getStringById(context, "ffunc_not_bind"), new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    Floating.getInstance().getContactDialog().show(customerURL);
                }
            }).show();
        }
    }

}
