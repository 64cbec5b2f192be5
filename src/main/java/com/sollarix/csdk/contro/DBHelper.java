/*
 * Keeps every user who has logged in in a local SQLite table, so that the most recent one can log
 * in again by token. A single lazily created instance is opened with the application held by
 * SollaRix, so that application must be set before the first getInstance call. LoginController
 * calls saveUser on each login success and calls getLastUser to decide whether a token login is
 * possible.
 */
package com.sollarix.csdk.contro;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import com.sollarix.csdk.bean.UserBean;
import com.sollarix.psdk.SollaRix;
import com.sollarix.utils.SDKLogger;

public class DBHelper extends SQLiteOpenHelper {
    private static final String TAG = DBHelper.class.getSimpleName();

    private static final String DB_NAME = "ffunc_sdk.db";
    private static final int DB_VERSION = 1;
    private static final String TABLE_USER = "user";

    private static DBHelper instance;

    /**
     * Synchronized, so two threads making the first call cannot create two helpers for the same
     * database file.
     */
    public static synchronized DBHelper getInstance() {
        if (instance == null) {
            instance = new DBHelper(SollaRix.getInstance().getApplication());
        }
        return instance;
    }

    private DBHelper(Context appContext) {
        super(appContext, DB_NAME, null, DB_VERSION);
    }

    /** Opens the database (creating it on first run); the helper holds the application context. */
    public void init(Context context) {
        getWritableDatabase();
    }

    /**
     * After close, a later getWritableDatabase or getReadableDatabase on this same helper opens
     * the database again.
     */
    public void destroy() {
        close();
    }

    @Override
    public void onCreate(SQLiteDatabase db) {
        // uid is the primary key, so the table holds one row per user.
        db.execSQL("CREATE TABLE " + TABLE_USER + " (uid TEXT PRIMARY KEY, token TEXT, nick_name TEXT,"
                + " tel TEXT, age INTEGER, account_url TEXT)");
    }

    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
    }

    /** REPLACE deletes the old row and inserts a new one, so the last saved user has the highest rowid. */
    public void saveUser(UserBean user) {
        ContentValues values = new ContentValues();
        values.put("uid", user.getUid());
        values.put("token", user.getToken());
        values.put("nick_name", user.getNickName());
        values.put("tel", user.getTel());
        values.put("age", user.getAge());
        values.put("account_url", user.getAccountUrl());
        getWritableDatabase().insertWithOnConflict(TABLE_USER, null, values, SQLiteDatabase.CONFLICT_REPLACE);
        SDKLogger.d(TAG, "saved user " + user.getUid());
    }

    public UserBean getLastUser() {
        // Rows are sorted by rowid descending with a limit of 1. If users A, B and then A again
        // are saved, A's replaced row has the highest rowid and A is returned. try-with-resources
        // closes the cursor on every path.
        try (Cursor cursor = getReadableDatabase().query(TABLE_USER, null, null, null, null, null, "rowid DESC", "1")) {
            if (!cursor.moveToFirst()) {
                // An empty table gives null, which LoginController treats as having no saved user.
                return null;
            }
            UserBean user = new UserBean();
            user.setUid(cursor.getString(cursor.getColumnIndexOrThrow("uid")));
            user.setToken(cursor.getString(cursor.getColumnIndexOrThrow("token")));
            user.setNickName(cursor.getString(cursor.getColumnIndexOrThrow("nick_name")));
            user.setTel(cursor.getString(cursor.getColumnIndexOrThrow("tel")));
            user.setAge(cursor.getInt(cursor.getColumnIndexOrThrow("age")));
            user.setAccountUrl(cursor.getString(cursor.getColumnIndexOrThrow("account_url")));
            return user;
        }
    }
}
