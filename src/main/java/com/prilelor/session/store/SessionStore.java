/*
 * Keeps a value in memory and mirrors it to shared preferences once init has given a context. A
 * setValue before init changes only memory, and a later init replaces that value with the saved
 * one.
 */
package com.prilelor.session.store;

import android.content.Context;
import android.content.SharedPreferences;

/**
 * One stored session value (a token), "" until set.
 */
public class SessionStore {
    private final String key;
    private SharedPreferences prefs;
    private String value = "";

    SessionStore(String key) {
        this.key = key;
    }

    void init(Context context) {
        prefs = context.getSharedPreferences("NebulaSessionPrefs", Context.MODE_PRIVATE);
        value = prefs.getString(key, "");
    }

    public Object getValue() {
        return value;
    }

    public void setValue(String value) {
        this.value = value;
        if (prefs != null) prefs.edit().putString(key, value).commit();
    }
}
