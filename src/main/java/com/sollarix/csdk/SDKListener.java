/*
 * Callbacks from the channel SDK for init, login, logout, exit and real-name age.
 */
package com.sollarix.csdk;

public interface SDKListener {

    void onInit(int code, String msg);

    void onLogin(int code, String result);

    void onLogout();

    void onExit();

    void onRealName(int age);
}
