/*
 * Process-wide holder of the SessionStore under key user-token; init loads its saved value from
 * preferences.
 */
package com.prilelor.session.store;

import android.content.Context;

public class SessionHolder {
    private static final SessionHolder instance = new SessionHolder();
    private final SessionStore store = new SessionStore("user-token");

    public static SessionHolder getInstance() {
        return instance;
    }

    public void init(Context context) {
        store.init(context);
    }

    public SessionStore getStore() {
        return store;
    }
}
