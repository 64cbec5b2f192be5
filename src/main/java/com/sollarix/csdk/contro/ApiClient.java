/*
 * Builds the parameters for each server call and hands them to ApiTask.post, together with the
 * path, an optional dialog and the caller's listener, which receives the outcome. The class keeps
 * no state. The three role-bound calls share roleParams, while queryAward reads the current role
 * from FunSDK itself. Only account and tourist login pass a dialog through; every other call
 * passes null.
 */
package com.sollarix.csdk.contro;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.util.ArrayMap;

import com.sollarix.csdk.FunSDK;
import com.sollarix.csdk.bean.RoleBean;
import com.sollarix.psdk.task.ApiListener;
import com.sollarix.psdk.task.ApiTask;

public class ApiClient {

    public static void init(Activity act, ApiListener listener) {
        // Init posts with no parameters of its own and no dialog.
        ApiTask.post(act, "/fsdk/init", new ArrayMap<String, Object>(), null, listener);
    }

    public static void report(Context ctx, int type, int status, String msg) {
        // The short form posts the same report with no listener.
        report(ctx, type, status, msg, null);
    }

    public static void report(Context ctx, int type, int status, String msg, ApiListener listener) {
        ArrayMap<String, Object> params = new ArrayMap<>();
        params.put("type", type);
        params.put("status", status);
        params.put("msg", msg);
        ApiTask.post(ctx, "/report/c/r", params, null, listener);
    }

    public static void getPopupInfo(Context ctx, String token, String serverId, String roleId, ApiListener listener) {
        ApiTask.post(ctx, "/fuser/popup/info", roleParams(token, serverId, roleId), null, listener);
    }

    public static void getRedState(Context ctx, String token, String serverId, String roleId, ApiListener listener) {
        ApiTask.post(ctx, "/fuser/red/state", roleParams(token, serverId, roleId), null, listener);
    }

    public static void getRedAvailable(Context ctx, String token, String serverId, String roleId, ApiListener listener) {
        ApiTask.post(ctx, "/fuser/red/available", roleParams(token, serverId, roleId), null, listener);
    }

    /** serverId and roleId are sent only once a role has been submitted. */
    public static void queryAward(Context ctx, String token, ApiListener listener) {
        ArrayMap<String, Object> params = new ArrayMap<>();
        params.put("token", token);
        // The role is read at call time, so a role submitted later is picked up by the next query.
        RoleBean role = FunSDK.getInstance().getRoleBean();
        if (role != null) {
            params.put("serverId", role.getServerId());
            params.put("roleId", role.getRoleId());
        }
        ApiTask.post(ctx, "/fuser/award/query", params, null, listener);
    }

    public static void loginByAccount(Context ctx, String account, String password, Dialog dialog, ApiListener listener) {
        ArrayMap<String, Object> params = new ArrayMap<>();
        params.put("account", account);
        params.put("password", password);
        ApiTask.post(ctx, "/fuser/login/account", params, dialog, listener);
    }

    /** The server keys tourists by the "idfa" that ApiTask adds. */
    public static void loginByTourist(Context ctx, Dialog dialog, ApiListener listener) {
        // The map is empty, so the request carries only what ApiTask adds.
        ApiTask.post(ctx, "/fuser/login/tourist", new ArrayMap<String, Object>(), dialog, listener);
    }

    public static void loginByToken(Context ctx, String token, ApiListener listener) {
        ArrayMap<String, Object> params = new ArrayMap<>();
        params.put("token", token);
        ApiTask.post(ctx, "/fuser/login/token", params, null, listener);
    }

    /**
     * A fresh map is made per call, so requests never share or alter each other's parameters; null
     * values are put as given.
     */
    private static ArrayMap<String, Object> roleParams(String token, String serverId, String roleId) {
        ArrayMap<String, Object> params = new ArrayMap<>();
        params.put("token", token);
        params.put("serverId", serverId);
        params.put("roleId", roleId);
        return params;
    }
}
