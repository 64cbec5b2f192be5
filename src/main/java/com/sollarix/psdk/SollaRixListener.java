/*
 * Callbacks through which SollaRix and its dialogs report init, login, logout, exit, age and pay
 * results to the game.
 */
package com.sollarix.psdk;

/**
 * The game's callbacks. Codes: 1000 success, 1001 failure.
 */
public interface SollaRixListener {

    void onInit(int code);

    void onLogin(int code, String result);

    void onLogout();

    void onExit();

    void onAntiAddiction(int age);

    void onPay(int code, String result);
}
