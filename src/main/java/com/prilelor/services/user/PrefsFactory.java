/*
 * Returns a fresh UserPrefs on each call and ignores the isCobrand flag.
 */
package com.prilelor.services.user;

public class PrefsFactory {
    public static UserPrefs create(boolean isCobrand) {
        return new UserPrefs();
    }
}
