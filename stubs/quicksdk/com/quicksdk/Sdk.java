// Stand-in for the QuickSDK channel jar (an outside SDK that cannot be had here): its privacy consent question.
package com.quicksdk;

import android.app.Activity;
import android.app.AlertDialog;

public class Sdk {

    private static final Sdk INSTANCE = new Sdk();

    public static Sdk getInstance() {
        return INSTANCE;
    }

    /**
     * Asks the player to agree to the privacy policy: agree gives onSuccess, refuse gives onFailed.
     */
    public void showPrivace(Activity activity, BaseCallBack callBack) {
        new AlertDialog.Builder(activity)
                .setMessage("Please read and agree to the privacy policy before playing.")
                .setCancelable(false)
                .setPositiveButton("Agree", (dialog, which) -> callBack.onSuccess())
                .setNegativeButton("Refuse", (dialog, which) -> callBack.onFailed())
                .show();
    }
}
