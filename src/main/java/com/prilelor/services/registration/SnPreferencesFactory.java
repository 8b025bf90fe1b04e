/*
 * Creates a new SnPreferences on each call; the secure argument is not read.
 */
package com.prilelor.services.registration;

public class SnPreferencesFactory {
    public static SnPreferences create(boolean secure) {
        return new SnPreferences();
    }
}
