// Example: the game's part. A game activity that sets up SollaRix and logs every callback it gets.
package com.sollarix.example;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;

import com.sollarix.psdk.SollaRix;
import com.sollarix.psdk.SollaRixListener;

import org.json.JSONException;

/**
 * Registers itself as the SollaRix listener and turns each callback into one log line, which the
 * runner polls through lastLine.
 */
public class GameActivity extends Activity implements SollaRixListener {

    /** The stand-in server's address; the runner sets it before the activity starts. */
    public static String apiHost;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        log("GameActivity started");
        SollaRix.getInstance().initApplication(getApplication());
        try {
            // org.json putOpt ignores a null value, so if the runner never set apiHost, the
            // channel params keep whatever apiHost they already had.
            SollaRix.getInstance().getChannelParams().putOpt("apiHost", apiHost);
        } catch (JSONException ignored) {
        }
        // Each ad-tracking event becomes a log line starting with "ad-tracking", which the runner
        // waits for.
        SollaRix.getInstance().setAdtPlugin(params -> log("ad-tracking event " + params));
        SollaRix.getInstance().init(this, this);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Results are forwarded to the SDK because its pages start activities for result from this
        // activity; the contact page's file chooser, for one, starts from getMainActivity().
        SollaRix.getInstance().onActivityResult(requestCode, resultCode, data);
    }

    /** The last line logged, for the runner to wait on. */
    static volatile String lastLine = "";

    /**
     * lastLine is volatile, so a line written on a callback thread is seen by whichever thread
     * polls it.
     */
    static void log(String line) {
        lastLine = line;
        System.out.println("[game] " + line);
    }

    @Override
    public void onInit(int code) {
        log("onInit(" + code + ")");
    }

    @Override
    public void onLogin(int code, String result) {
        log("onLogin(" + code + ", " + result + ")");
    }

    @Override
    public void onLogout() {
        log("onLogout()");
    }

    @Override
    public void onExit() {
        log("onExit()");
    }

    @Override
    public void onAntiAddiction(int age) {
        log("onAntiAddiction(" + age + ")");
    }

    @Override
    public void onPay(int code, String result) {
        log("onPay(" + code + ", " + result + ")");
    }
}
