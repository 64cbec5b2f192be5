/*
 * Sends encrypted JSON POST requests on a background task and maps the replies to ApiListener
 * callbacks. post makes a single request, optionally behind a progress dialog. poll repeats one
 * prepared request until the status is 0 or the attempts run out. Both copy the caller's params,
 * add device and app fields via assembleParams, RSA-encrypt the JSON into a {"content": ...} body
 * and decrypt the reply's content. A code of 0 gives onResponse(data), any other code gives
 * onFailed(code, msg, data), and onCompleted follows either one. The static extJson carries the
 * "extra" object of the last post reply into the extMap field of later requests.
 */
package com.sollarix.psdk.task;

import android.app.Dialog;
import android.content.Context;
import android.util.ArrayMap;

import com.sollarix.psdk.SollaRix;
import com.sollarix.utils.ResourceHelper;
import com.sollarix.utils.RsaUtil;
import com.sollarix.utils.SDKLogger;
import com.sollarix.utils.SDKUtils;
import com.sollarix.utils.SecTool;
import com.sollarix.utils.async.Task;
import com.sollarix.utils.async.TaskScheduler;
import com.sollarix.utils.oaid.DeviceIdentifier;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.util.Map;
import java.util.Objects;

import org.json.JSONException;
import org.json.JSONObject;

public class ApiTask {

    private static final String TAG = ApiTask.class.getSimpleName();

    /**
     * Keys of the decrypted reply envelope. A code equal to RESPONSE_STATUS_OK (0) means success.
     */
    private static final String RESPONSE_STATUS = "code";
    private static final String RESPONSE_MSG = "msg";
    private static final String RESPONSE_DATA = "data";
    private static final int RESPONSE_STATUS_OK = 0;

    /**
     * Written only by post's background work on each parsed reply, and read by assembleParams. A
     * reply without an "extra" object resets it to null, and extMap is then sent as "".
     */
    private static JSONObject extJson;

    /**
     * The dialog is shown on the calling thread before scheduling. The params are copied so that
     * assembleParams does not add fields to the caller's map.
     */
    public static void post(final Context context, final String url, final Map<String, Object> params, final Dialog dialog, final ApiListener listener) {
        if(dialog != null) {
            dialog.show();
        }

        final Map<String, Object> paraMap = new ArrayMap<>();
        if(params != null) {
            paraMap.putAll(params);
        }

        TaskScheduler.execute(new Task<JSONObject>() {

            @Override
            public JSONObject doInBackground() throws InterruptedException {
                // 请求链接
                String link = url;
                // Relative paths are joined to the channel's apiHost, or to the built-in default
                // host. For example, "/forder/sdk/create" becomes apiHost + "/forder/sdk/create".
                if(!link.startsWith("http")) {
                    link = SollaRix.getInstance().getChannelParams().optString("apiHost", "https://fs.api.example") + url;
                }
                // For the report path, the first "fs" in the full link is replaced by "sbj".
                if(Objects.equals("/report/c/r", url)) {
                    link = link.replaceFirst("fs","sbj");
                }
                SDKLogger.d(TAG, "URL: " + link);

                // 拼接参数
                assembleParams(context, paraMap);

                // 请求正文
                String jsonParams = map2jsonStr(paraMap);
                SDKLogger.d(TAG, "Request: " + jsonParams);

                try {
                    // The whole JSON is encrypted. Any exception from here on is caught and
                    // returns null, which onSuccess reports as onFailed(-1, ffunc_http_error).
                    jsonParams = RsaUtil.rsaEncrypt(jsonParams);

                    String body;

                    // Only the report path with sdk id 1002 (the default) adds a "sec" field
                    // computed by SecTool over the ciphertext. The body is built by string
                    // concatenation, so the ciphertext is inserted as is.
                    if ((Objects.equals("/report/c/r", url)) && SollaRix.getInstance().getChannelParams().optInt("ffpSDKId", 1002) == 1002) {
                        String safeCode = new SecTool().enCode(context, jsonParams);
                        body = "{\"content\":\"" + jsonParams + "\", \"sec\":\"" + safeCode + "\"}";
                    } else {
                        body = "{\"content\":\"" + jsonParams + "\"}";
                    }

                    String response = SDKUtils.httpConnect(link, "POST", "application/json", body);
                    if(response == null) {
                        return null;
                    } else {
                        // Report-path replies are parsed as plain JSON. All other replies have
                        // their "content" field decrypted first.
                        if(!Objects.equals("/report/c/r", url)) {
                            JSONObject resJson = new JSONObject(response);
                            response = resJson.getString("content");
                            response = RsaUtil.rsaDecrypt(response);
                        }
                        SDKLogger.d(TAG, "Response: " + response);
                    }
                    // extJson is overwritten on every reply that parses, before any status check.
                    JSONObject resJson = new JSONObject(response);
                    extJson = resJson.optJSONObject("extra");
                    return resJson;
                } catch (Exception e) {
                    SDKLogger.d(TAG, "Exception: " + e.getLocalizedMessage());
                    e.printStackTrace();
                }
                return null;
            }

            @Override
            public void onSuccess(JSONObject result) {
                // A null result covers a null HTTP reply and any exception in the background work.
                if(dialog != null && dialog.isShowing()) {
                    dialog.dismiss();
                }
                if(listener == null) {
                    return;
                }
                if(result != null) {
                    try {
                        // A missing code or msg key throws JSONException, and so does a
                        // JSONException raised inside listener.onResponse. Both become
                        // onFailed(-2, ...), after which onCompleted still runs.
                        int status = result.getInt(RESPONSE_STATUS);
                        if(status == RESPONSE_STATUS_OK) {
                            listener.onResponse(result.optJSONObject(RESPONSE_DATA));
                        } else {
                            listener.onFailed(status, result.getString(RESPONSE_MSG), result.optJSONObject(RESPONSE_DATA));
                        }
                    } catch (JSONException e) {
                        SDKLogger.d(TAG, "Http response body wasn't json format!");
                        // http返回结果不是json格式
                        listener.onFailed(-2, ResourceHelper.getStringById(context, "ffunc_http_error"), null);
                        e.printStackTrace();
                    }
                } else {
                    SDKLogger.d(TAG, "Http connect exception or http code wasn't 200!");
                    // Distinguishes a cancelled task from a failed connection. Both report -1,
                    // with different messages.
                    if(isCanceled()) {
                        listener.onFailed(-1, "Api task was cancelled!", null);
                    } else {
                        // http无返回或抛异常
                        listener.onFailed(-1, ResourceHelper.getStringById(context, "ffunc_http_error"), null);
                    }
                }

                // finally
                listener.onCompleted();
            }

            @Override
            public void onFail(Throwable t) {
                if(dialog != null && dialog.isShowing()) {
                    dialog.dismiss();
                }
                SDKLogger.d(TAG, "api task failed: " + t.getLocalizedMessage());
                if(listener == null) {
                    return;
                }
                // Unlike onSuccess, onFail and onCancel never call onCompleted.
                listener.onFailed(-1,  "Api task was failed!", null);
            }

            @Override
            public void onCancel() {
                if(dialog != null && dialog.isShowing()) {
                    dialog.dismiss();
                }
                if(listener == null) {
                    return;
                }
                listener.onFailed(-1, "Api task was cancelled!", null);
            }

        });
    }

    /**
     * 短轮询
     */
    public static void poll(final Context context, final String url, final Map<String, Object> params, final ApiListener listener, final int frequency, final int interval, final int delay) {

        // poll shows no dialog and never updates extJson. delay and interval are in seconds, and
        // frequency is the number of attempts.
        final Map<String, Object> paraMap = new ArrayMap<>();
        if(params != null) {
            paraMap.putAll(params);
        }

        TaskScheduler.execute(new Task<JSONObject>() {

            @Override
            public JSONObject doInBackground() throws InterruptedException {
                // The delay applies only once, before the first request. For example, delay 3
                // sleeps 3000 ms.
                if(delay > 0) {
                    SDKLogger.d(TAG, "Delay: " + delay * 1000);
                    Thread.sleep(delay * 1000L);
                }
                // 请求链接
                String link = url;
                if(!link.startsWith("http")) {
                    link = SollaRix.getInstance().getChannelParams().optString("apiHost", "https://fs.api.example") + url;
                }
                SDKLogger.d(TAG, "URL: " + link);
                // 拼接参数
                assembleParams(context, paraMap);
                // 请求正文
                String jsonParams = map2jsonStr(paraMap);
                SDKLogger.d(TAG, "Request: " + jsonParams);
                // The body is built once and reused, so every attempt sends the same fields,
                // including session and extMap.
                String secretParams = RsaUtil.rsaEncrypt(jsonParams);
                String body = "{\"content\":\"" + secretParams + "\"}";

                JSONObject resJson = null;
                // 查询次数
                int requestCount = 0;
                // do-while sends at least one request even when frequency is 0 or less. With
                // frequency 3 and interval 2, requests go out at about 0, 2 and 4 seconds, with no
                // sleep after the third because 3 - 3 = 0.
                do {
                    SDKLogger.d(TAG, "RequestCount = " + requestCount);
                    try{
                        String response = SDKUtils.httpConnect(link, "POST", "application/json", body);
                        if(response != null) {
                            resJson = new JSONObject(response);
                            String content = resJson.getString("content");
                            content = RsaUtil.rsaDecrypt(content);
                            SDKLogger.d(TAG, "Response: " + content);
                            // resJson keeps the last parsed reply, so after the final attempt a
                            // non-zero code is returned and reported via onFailed. A later null or
                            // failing attempt leaves an earlier value in place. If "content" is
                            // missing, resJson may still hold the undecrypted envelope.
                            resJson = new JSONObject(content);
                            int status = resJson.getInt(RESPONSE_STATUS);
                            // A status of 0 stops polling at once, without the interval sleep.
                            if(status == RESPONSE_STATUS_OK) {
                                break;
                            }
                        }
                    } catch (Exception e) {
                        SDKLogger.d(TAG, "Exception: " + e.getLocalizedMessage());
                    }

                    requestCount++;
                    // 两次轮询之间间隔时间
                    if(frequency - requestCount > 0 && interval > 0) {
                        // An interrupt ends the polling: the scheduler hands it to onCancel.
                        SDKLogger.d(TAG, "Sleeping: " + interval * 1000);
                        Thread.sleep(interval * 1000L);
                    }
                } while (requestCount < frequency);
                return resJson;
            }

            @Override
            public void onSuccess(JSONObject result) {
                if(listener == null) {
                    return;
                }
                if(result != null) {
                    try {
                        // Maps the result exactly as post does, including -2 for a missing key and
                        // onCompleted at the end.
                        int status = result.getInt(RESPONSE_STATUS);
                        if(status == RESPONSE_STATUS_OK) {
                            listener.onResponse(result.optJSONObject(RESPONSE_DATA));
                        } else {
                            listener.onFailed(status, result.getString(RESPONSE_MSG), result.optJSONObject(RESPONSE_DATA));
                        }
                    } catch (JSONException e) {
                        SDKLogger.d(TAG, "Http response body wasn't json format!");
                        // http返回结果不是json格式
                        listener.onFailed(-2, ResourceHelper.getStringById(context, "ffunc_http_error"), null);
                        e.printStackTrace();
                    }
                } else {
                    SDKLogger.d(TAG, "Http connect exception or http code wasn't 200!");
                    if(isCanceled()) {
                        listener.onFailed(-1, "Api task was cancelled!", null);
                    } else {
                        // http无返回或抛异常
                        listener.onFailed(-1, ResourceHelper.getStringById(context, "ffunc_http_error"), null);
                    }
                }

                // finally
                listener.onCompleted();
            }

            @Override
            public void onFail(Throwable t) {
                SDKLogger.d(TAG, "api task failed: " + t.getLocalizedMessage());
                if(listener == null) {
                    return;
                }
                listener.onFailed(-1,  "Api task was failed!", null);
            }

            @Override
            public void onCancel() {
                if(listener == null) {
                    return;
                }
                listener.onFailed(-1, "Api task was cancelled!", null);
            }

        });
    }

    /**
     * Mutates the given map and overwrites these keys, so caller values under the same names (such
     * as gameId) are replaced. "extra" is kept if present and otherwise set to "".
     */
    public static void assembleParams(Context context, Map<String, Object> params) {
        if(params == null) {
            params = new ArrayMap<>();
        }
        params.put("appVersion", SDKUtils.getVersionCode(context));
        params.put("gameId", SollaRix.getInstance().getGameId());
        params.put("sdkTypeId", SollaRix.getInstance().getChannelParams().optInt("ffpSDKId", 1002));
        params.put("subChannelId", SollaRix.getInstance().getChannelId());
        params.put("idfa", SDKUtils.getUUID(context));
        // imei 传空串
        params.put("imei", "");
        params.put("androidId", SDKUtils.getAndroidID(context));
        params.put("deviceId", DeviceIdentifier.getOAID());
        params.put("macAddress", "");
        params.put("model", SDKUtils.getModel());
        // release is "AND" plus the OS release, for example "AND12". On HarmonyOS, "+Harmony" and
        // its version are appended.
        if (SDKUtils.isHarmonyOs()) {
            params.put("release", "AND" + SDKUtils.getRelease() + "+Harmony"+SDKUtils.getHarmonyVersion());
        } else {
            params.put("release", "AND" + SDKUtils.getRelease());
        }
        params.put("version", "5.4.1");
        params.put("session", SDKUtils.getSession());

        // 附加字段
        params.put("extra", params.containsKey("extra")? params.get("extra") : "");
        params.put("extMap", extJson != null? extJson.toString() : "");
    }

    /**
     * Converts the map with JSONObject's map constructor. A null map gives "" rather than "{}".
     */
    public static String map2jsonStr(Map<String, Object> params) {
        if(params == null) {
            return "";
        }
        JSONObject json = new JSONObject(params);
        return json.toString();
    }

    /**
     * Keys are written unencoded and values URL-encoded in UTF-8, with null values sent as empty.
     * The trailing "&" is cut off. For example, {a: "x y", b: null} gives "a=x+y&b=", in the map's
     * iteration order.
     */
    public static String map2formStr(Map<String, Object> params) {
        String str = "";
        if(params == null || params.isEmpty()) {
            return str;
        }
        for (String key : params.keySet()) {
            String value = "";
            if(params.get(key) != null) {
                try {
                    value = URLEncoder.encode(String.valueOf(params.get(key)), "UTF-8");
                } catch (UnsupportedEncodingException ignored) {
                }
            }
            str += key + "=" + value + "&";
        }
        return str.substring(0, str.lastIndexOf("&"));
    }

}
