/*
 * Keeps string config values in a lazily created singleton table, keyed by each ConfigKey's string
 * and seeded with the app id, secret key, version, API version and default headers from
 * AppInitializer. All writes go through one lock, and clear restores the seeded defaults rather
 * than leaving the table empty.
 */
package com.prilelor;

import java.util.Hashtable;
import java.util.Map;

/**
 * Backendless specific config storage
 */
class ConfigStore implements ConfigStorage {
    private static volatile ConfigStore instance;
    protected final Object lock = new Object();
    protected final Hashtable<String, String> values = new Hashtable<String, String>();

    /**
     * The volatile field makes the double-checked creation publish a fully built store; the first
     * call must come after AppInitializer has an id and key, or the constructor throws.
     */
    static ConfigStore getInstance() {
        if (instance == null) {
            synchronized (ConfigStore.class) {
                if (instance == null) {
                    instance = new ConfigStore();
                }
            }
        }

        return instance;
    }

    ConfigStore() {
        if (AppInitializer.getApplicationId() == null || AppInitializer.getSecretKey() == null)
            throw new IllegalStateException("Backendless application was not initialized");

        loadDefaults();
    }

    private void loadDefaults() {
        put(ConfigKeys.ConfigKey.APP_ID_NAME, AppInitializer.getApplicationId());
        put(ConfigKeys.ConfigKey.SECRET_KEY_NAME, AppInitializer.getSecretKey());
        put(ConfigKeys.ConfigKey.APP_TYPE_NAME, AppInitializer.appVersion);
        put(ConfigKeys.ConfigKey.API_VERSION, "1.0");
        putAll(AppInitializer.getDefaultHeaders());

    }

    @Override
    public void remove(ConfigKeys.ConfigKey key) {
        synchronized (lock) {
            values.remove(key.getKey());
        }
    }

    @Override
    public void put(ConfigKeys.ConfigKey key, String value) {
        synchronized( lock ) {
            values.put(key.getKey(), value);
        }
    }

    public void putAll(Map<String, String> map) {
        if (map != null && !map.isEmpty()) {
            synchronized (lock) {
                values.putAll(map);
            }
        }
    }

    @Override
    public void clear() {
        synchronized( lock ) {
            values.clear();
            // Calling put again while this lock is held is allowed because Java monitors are
            // reentrant, so the table is refilled within the same locked section.
            loadDefaults();
        }
    }
}
