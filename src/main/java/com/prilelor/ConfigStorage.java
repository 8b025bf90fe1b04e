package com.prilelor;

/**
 * Backendless specific config storage
 */
interface ConfigStorage {
    void remove(ConfigKeys.ConfigKey key);
    void put(ConfigKeys.ConfigKey key, String value);
    void clear();
}
