/*
 * Shows a white splash screen and, when it stops, opens the app's real launcher activity, with a
 * privacy prompt in front of it until the user agrees. Agreement is kept in shared preferences
 * under "isAgreedPrivacy", so the prompt only appears until it is accepted once. Declining
 * finishes this activity and kills the whole process.
 */
package com.sollarix.channel;

import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageManager;
import android.graphics.Color;
import android.os.Process;

import com.sollarix.utils.SDKUtils;
import com.quicksdk.BaseCallBack;
import com.quicksdk.QuickSdkSplashActivity;
import com.quicksdk.Sdk;

public class SplashActivity extends QuickSdkSplashActivity {
    @Override
    public int getBackgroundColor() {
        return Color.WHITE;
    }

    @Override
    public void onSplashStop() {
        // The default of false means a fresh install with no stored flag always sees the prompt.
        if (!SDKUtils.getSP(this, "isAgreedPrivacy", false)) {
            Sdk.getInstance().showPrivace(this, new BaseCallBack() {
                @Override
                public void onSuccess(Object... objects) {
                    // The flag is saved before navigating, so later launches skip the prompt and
                    // go straight to startMain.
                    SDKUtils.saveSP(SplashActivity.this, "isAgreedPrivacy", true);
                    startMain();
                }

                @Override
                public void onFailed(Object... objects) {
                    SplashActivity.this.finish();
                    Process.killProcess(Process.myPid());
                }
            });
            // Returning here means startMain runs only from the agreement callback, never while
            // the prompt is still open.
            return;
        }
        startMain();
    }

    /**
     * Any failure in the meta-data lookup or class loading, such as a missing "launcher_activity"
     * entry, is rethrown unchecked and crashes the splash screen.
     */
    private void startMain() {
        try {
            // the real launcher activity is named in this activity's meta-data
            ActivityInfo actInfo = getPackageManager().getActivityInfo(getComponentName(), PackageManager.GET_META_DATA);
            String launcher = actInfo.metaData.getString("launcher_activity");
            Intent intent = new Intent(getApplicationContext(), Class.forName(launcher));
            startActivity(intent);
            // Zero enter and exit animations make the handoff from splash to launcher look
            // seamless.
            overridePendingTransition(0, 0);
            // Finishing removes the splash from the back stack, so Back does not return to it.
            finish();
        } catch (Exception e) {
            throw new RuntimeException(e);
        }
    }
}
