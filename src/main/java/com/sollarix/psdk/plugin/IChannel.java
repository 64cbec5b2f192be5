/*
 * The contract each channel plug-in implements. SollaRix forwards the game's calls to it, and
 * through LoginCallBack it receives the channel's raw login result for server verification.
 * hasExitUI decides whether exit goes to the channel or straight to the game.
 */
package com.sollarix.psdk.plugin;

import com.sollarix.psdk.bean.Payment;
import com.sollarix.psdk.bean.RoleInfo;

/**
 * The operations a channel plug-in offers to the fusion layer.
 */
public interface IChannel {

    void init();

    void login(LoginCallBack loginCallBack);

    void switchLogin();

    void logout();

    void queryAntiAddiction();

    void showAccountCenter(String channelInfo);

    void pay(RoleInfo roleInfo, Payment payment);

    void payByChannel(RoleInfo roleInfo, Payment payment);

    void submitExtraData(RoleInfo roleInfo);

    void behaviorReport(Object... params);

    void violationReport(Object... params);

    void exit();

    boolean hasExitUI();

    interface LoginCallBack {
        void doLoginVerify(String result);
    }
}
