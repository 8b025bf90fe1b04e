/*
 * Process-wide holder of one SessionStore under key lifecycle-token; call init with a context
 * before the value can be loaded from or saved to preferences.
 */
package com.prilelor.session.store;

import android.content.Context;

public class LifecycleHandler {
    private static final LifecycleHandler instance = new LifecycleHandler();
    private final SessionStore store = new SessionStore("lifecycle-token");

    public static LifecycleHandler getInstance() {
        return instance;
    }

    public void init(Context context) {
        store.init(context);
    }

    public SessionStore getStore() {
        return store;
    }
}
