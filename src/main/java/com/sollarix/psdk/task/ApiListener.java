/*
 * Callbacks for an ApiTask request. onResponse must be implemented, while onFailed and onCompleted
 * do nothing by default, so a listener overrides only the cases it needs.
 */
package com.sollarix.psdk.task;

import org.json.JSONException;
import org.json.JSONObject;

public abstract class ApiListener {

    /**
     * Code 0: the response's "data".
     */
    public abstract void onResponse(JSONObject data) throws JSONException;

    public void onFailed(int code, String msg, JSONObject data) {
    }

    public void onCompleted() {
    }
}
