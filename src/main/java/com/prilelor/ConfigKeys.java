/*
 * Gives access to the singleton ConfigStore and names each stored setting by a ConfigKey constant
 * that carries its string key. Storage is a public wrapper whose remove goes to that same store.
 */
package com.prilelor;

/**
 * Entry to the config store (ConfigStore), keyed by ConfigKey.
 */
public class ConfigKeys {

    public enum ConfigKey {
        USER_TOKEN_KEY("user-token"),
        APP_ID_NAME("application-id"),
        SECRET_KEY_NAME("secret-key"),
        APP_TYPE_NAME("application-type"),
        API_VERSION("api-version");

        private final String key;

        ConfigKey(String key) {
            this.key = key;
        }

        public String getKey() {
            return key;
        }
    }

    public static void init() {
        ConfigStore.getInstance();
    }

    public static ConfigStore getStorage() {
        return ConfigStore.getInstance();
    }

    /**
     * Returns a new wrapper on each call; every wrapper acts on the one ConfigStore instance.
     */
    public static Storage getInstance() {
        return new Storage();
    }

    // public view of the package-private store
    public static class Storage {
        public void remove(ConfigKey key) {
            ConfigStore.getInstance().remove(key);
        }
    }
}
