/*
 * Opens the system Settings screen from the given activity using the android.settings.SETTINGS
 * intent action.
 */
package com.ralbevex.util;

import android.app.Activity;
import android.content.Intent;

public class SettingsLauncher {
    public static void openSettings(Activity settingsActivity) {
        Intent settingsIntent = new Intent("android.settings.SETTINGS");
        settingsActivity.startActivity(settingsIntent);
    }
}
