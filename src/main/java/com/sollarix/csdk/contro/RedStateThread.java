/*
 * Polls the server's red-available count on its own thread, roughly once a minute, while both a
 * user and a role are set. Each response goes as a JSON string in a Message to the given handler,
 * and it is read on that handler's thread. The user and role are read afresh each round, so a
 * logout or a new role takes effect at the next poll. Interrupting the thread ends the loop.
 */
package com.sollarix.csdk.contro;

import android.os.Handler;
import android.os.Message;

import com.sollarix.csdk.FunSDK;
import com.sollarix.csdk.bean.RoleBean;
import com.sollarix.csdk.bean.UserBean;
import com.sollarix.psdk.task.ApiListener;
import com.sollarix.utils.SDKLogger;

import org.json.JSONObject;

/** Asks the server for the red-dot count once a minute and hands each answer (data JSON string) to the handler. */
public class RedStateThread extends Thread {
    private static final String TAG = RedStateThread.class.getSimpleName();

    private final Handler handler;

    public RedStateThread(Handler handler) {
        this.handler = handler;
    }

    @Override
    public void run() {
        // isInterrupted covers an interrupt that arrives between rounds. An interrupt during sleep
        // clears the flag and is caught below, which is why that path returns.
        while (!isInterrupted()) {
            UserBean user = LoginController.getInstance().getCurrUser();
            RoleBean role = FunSDK.getInstance().getRoleBean();
            // after a logout or a new login there is no user or role to ask for
            if (user != null && role != null) {
                ApiClient.getRedAvailable(FunSDK.getInstance().getMainAct(), user.getToken(), role.getServerId(),
                        role.getRoleId(), new ApiListener() {
                            @Override
                            public void onResponse(JSONObject data) {
                                // obtainMessage takes a pooled Message that is already targeted at
                                // this handler.
                                Message msg = handler.obtainMessage();
                                msg.obj = data.toString();
                                handler.sendMessage(msg);
                            }
                        });
            }
            try {
                // The full 60 seconds pass even after a skipped round, so a newly submitted role
                // is first polled up to a minute later.
                Thread.sleep(60_000);
            } catch (InterruptedException e) {
                SDKLogger.d(TAG, "red state polling stopped");
                return;
            }
        }
    }
}
