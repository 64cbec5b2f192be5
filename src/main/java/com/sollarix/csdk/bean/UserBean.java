/*
 * Holds a logged-in user in three forms: the server's login JSON read by fromJson, the database
 * row that DBHelper saves and reads, and the JSON string handed to onLogin by toJson. The same six
 * fields appear in all three forms. Adding a field therefore means updating fromJson, toJson, and
 * DBHelper's table, its save and its read.
 */
package com.sollarix.csdk.bean;

import org.json.JSONException;
import org.json.JSONObject;

public class UserBean {
    private String uid;
    private String token;
    private String nickName;
    private String tel;
    private int age;
    private String accountUrl;

    /** Reads the user the server returns on login. */
    public static UserBean fromJson(JSONObject json) {
        UserBean user = new UserBean();
        // optString and optInt never throw on a missing key; they fall back to defaults, and a
        // missing age reads as 0.
        user.setUid(json.optString("uid"));
        user.setToken(json.optString("token"));
        user.setNickName(json.optString("nickName"));
        user.setTel(json.optString("tel"));
        user.setAge(json.optInt("age"));
        user.setAccountUrl(json.optString("accountUrl"));
        return user;
    }

    /** The login result handed to SDKListener.onLogin(1000, ...). */
    public JSONObject toJson() throws JSONException {
        JSONObject json = new JSONObject();
        // Android's JSONObject.put removes the key when the value is null, so fields that were
        // never set are left out of the result instead of appearing as null.
        json.put("uid", uid);
        json.put("token", token);
        json.put("nickName", nickName);
        json.put("tel", tel);
        json.put("age", age);
        json.put("accountUrl", accountUrl);
        return json;
    }

    public String getUid() {
        return uid;
    }

    public void setUid(String uid) {
        this.uid = uid;
    }

    public String getToken() {
        return token;
    }

    public void setToken(String token) {
        this.token = token;
    }

    public String getNickName() {
        return nickName;
    }

    public void setNickName(String nickName) {
        this.nickName = nickName;
    }

    public String getTel() {
        return tel;
    }

    public void setTel(String tel) {
        this.tel = tel;
    }

    public int getAge() {
        return age;
    }

    public void setAge(int age) {
        this.age = age;
    }

    public String getAccountUrl() {
        return accountUrl;
    }

    public void setAccountUrl(String accountUrl) {
        this.accountUrl = accountUrl;
    }
}
