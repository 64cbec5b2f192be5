/*
 * Owns the account-centre side panel and the contact dialog as shared objects, both tied to
 * FunSDK's main activity. openFloatByUrl fills the panel's arguments from the logged-in user and
 * the saved customer URL, then shows the panel with the given url as its fragment tag.
 * destroyFloat closes and forgets the panel, so the next open builds a new one. The contact dialog
 * is built on first need, and activity results are routed to it so its file chooser gets an
 * answer.
 */
package com.sollarix.csdk.contro;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;

import com.sollarix.csdk.FunSDK;
import com.sollarix.csdk.bean.UserBean;
import com.sollarix.csdk.ui.ContactDialog;
import com.sollarix.csdk.ui.SideFragment;
import com.sollarix.csdk.ui.ToastUtil;
import com.sollarix.psdk.task.ApiListener;
import com.sollarix.utils.ResourceHelper;
import com.sollarix.utils.SDKUtils;

import org.json.JSONObject;

/** The account centre side panel, the contact dialog and the award query. */
public class Floating {

    private static Floating instance;

    private SideFragment sideFragment;
    private ContactDialog contactDialog;

    public static synchronized Floating getInstance() {
        if (instance == null) {
            instance = new Floating();
        }
        return instance;
    }

    public void openFloatByUrl(String url) {
        Activity act = FunSDK.getInstance().getMainAct();
        UserBean user = LoginController.getInstance().getCurrUser();
        if (sideFragment == null) {
            sideFragment = new SideFragment();
        }
        Bundle args = new Bundle();
        // With no logged-in user, the panel gets an empty string as its account URL instead of
        // null.
        args.putString("accountUrl", user == null ? "" : user.getAccountUrl());
        args.putString("customerUrl", SDKUtils.getSP(act, "customerURL", ""));
        sideFragment.setArguments(args);
        // The url is passed as the fragment tag, not loaded here.
        sideFragment.show(act.getFragmentManager(), url);
    }

    public void destroyFloat() {
        if (sideFragment != null && sideFragment.isShow()) {
            sideFragment.dismissAllowingStateLoss();
        }
        // The field is cleared even when the panel was not showing, so the next openFloatByUrl
        // always creates a fresh fragment.
        sideFragment = null;
    }

    public ContactDialog getContactDialog() {
        if (contactDialog == null) {
            // Created once with the main activity current at the first call, and reused after
            // that.
            contactDialog = new ContactDialog(FunSDK.getInstance().getMainAct());
        }
        return contactDialog;
    }

    public void queryAward() {
        UserBean user = LoginController.getInstance().getCurrUser();
        if (user == null) {
            // With no logged-in user there is no token, so no request is sent.
            return;
        }
        final Activity act = FunSDK.getInstance().getMainAct();
        ApiClient.queryAward(act, user.getToken(), new ApiListener() {
            @Override
            public void onResponse(JSONObject data) {
                // optInt gives 0 for a missing awardNum, so no toast is shown then.
                if (data.optInt("awardNum") > 0) {
                    ToastUtil.showToast(act, ResourceHelper.getStringById(act, "ffunc_award_tips"), false, true);
                }
            }
        });
    }

    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        getContactDialog().onActivityResult(requestCode, resultCode, data);
    }
}
