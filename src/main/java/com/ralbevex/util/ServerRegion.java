/*
 * Maps server-region choices to a host and a cache directory name, and stores the choices.
 * SettingsStore keeps two integers under keys 9 and 10, and mapServerIndex turns a setting index
 * from 0 to 7 into a server index from 0 to 5. applyServer and applyStoredServer share one
 * index-to-server table and write the shared AppConfig.docCacheDir and AppConfig.serverHost.
 * applyServer also passes the host to the application through setEndpoint, while applyStoredServer
 * only updates AppConfig from the value stored under key 10.
 */
package com.ralbevex.util;

import android.content.Context;

import com.ralbevex.config.AppConfig;
import com.ralbevex.diag.DawApp;
import com.ralbevex.settings2.SettingsStore;
import com.jalbenor.buddy2.R;

public class ServerRegion {
    private static final String placeholder = null;
    private static boolean enabled = true;

    /**
     * 3 and 4 share server 3, 6 and 7 share server 4, and any value outside 0 to 7 maps to 1. For
     * example, 7 gives 4 and -1 gives 1.
     */
    public static int mapServerIndex(int settingIndex) {
        if (settingIndex == 0) {
            return 0;
        }
        if (settingIndex == 1) {
            return 1;
        }
        if (settingIndex == 2) {
            return 2;
        }
        if (settingIndex == 3 || settingIndex == 4) {
            return 3;
        }
        if (settingIndex == 7 || settingIndex == 6) {
            return 4;
        }
        return settingIndex == 5 ? 5 : 1;
    }

    public static int loadServerIndex(Context context) {
        // The stored value is cast to Integer and unboxed, so the setting under key 9 must hold an
        // Integer.
        return (Integer) SettingsStore.getSettingValue(context, 9);
    }

    public static int applyServer(DawApp application, int selectedIndex) {
        String server;
        // 0, 1 and any value outside 0 to 5 select the hk pair. Every path ends by returning 1.
        if (selectedIndex == 0 || selectedIndex == 1) {
            AppConfig.docCacheDir = AppConfig.hkServerName;
            server = AppConfig.hkServerHost;
        } else if (selectedIndex == 2) {
            AppConfig.docCacheDir = AppConfig.frankfurtServerName;
            server = AppConfig.frankfurtServerHost;
        } else if (selectedIndex == 3) {
            AppConfig.docCacheDir = AppConfig.usaServerName;
            server = AppConfig.usaServerHost;
        } else if (selectedIndex == 4) {
            AppConfig.docCacheDir = AppConfig.dubaiServerName;
            server = AppConfig.dubaiServerHost;
        } else if (selectedIndex == 5) {
            AppConfig.docCacheDir = AppConfig.sydneyServerName;
            server = AppConfig.sydneyServerHost;
        } else {
            AppConfig.docCacheDir = AppConfig.hkServerName;
            server = AppConfig.hkServerHost;
        }
        // serverHost holds the chosen host; applyStoredServer sets it the same way.
        AppConfig.serverHost = server;
        // The endpoint is set from AppConfig.serverHost after it is assigned, so the application
        // and AppConfig hold the same host.
        application.setEndpoint(AppConfig.serverHost);
        return 1;
    }

    public static void saveServerIndex(Context context, int settingIndex) {
        SettingsStore.putSettingValue(context, 9, Integer.valueOf(settingIndex));
    }

    public static int loadSecondaryIndex(Context context) {
        // Key 10 is a separate setting from key 9, which saveServerIndex and loadServerIndex use.
        return (Integer) SettingsStore.getSettingValue(context, 10);
    }

    public static void saveSecondaryIndex(Context context, int secondaryIndex) {
        SettingsStore.putSettingValue(context, 10, Integer.valueOf(secondaryIndex));
    }

    public static String[] getServerNames(Context context) {
        // Builds a new array of eight localized labels on each call.
        return new String[]{context.getString(R.string.server_item_Auto), context.getString(R.string.server_item_asia), context.getString(R.string.server_item_europe), context.getString(R.string.server_item_noramer), context.getString(R.string.server_item_souamer), context.getString(R.string.server_item_oceania), context.getString(R.string.server_item_africa), context.getString(R.string.server_item_me)};
    }

    public static int applyStoredServer(Context context) {
        String server;
        // Reads key 10 and applies the same table as applyServer, but without setEndpoint. It
        // returns the stored index unchanged even when the index fell back to the hk pair, so a
        // stored 9 returns 9.
        int index = loadSecondaryIndex(context);
        if (index == 0 || index == 1) {
            AppConfig.docCacheDir = AppConfig.hkServerName;
            server = AppConfig.hkServerHost;
        } else if (index == 2) {
            AppConfig.docCacheDir = AppConfig.frankfurtServerName;
            server = AppConfig.frankfurtServerHost;
        } else if (index == 3) {
            AppConfig.docCacheDir = AppConfig.usaServerName;
            server = AppConfig.usaServerHost;
        } else if (index == 4) {
            AppConfig.docCacheDir = AppConfig.dubaiServerName;
            server = AppConfig.dubaiServerHost;
        } else if (index == 5) {
            AppConfig.docCacheDir = AppConfig.sydneyServerName;
            server = AppConfig.sydneyServerHost;
        } else {
            AppConfig.docCacheDir = AppConfig.hkServerName;
            server = AppConfig.hkServerHost;
        }
        AppConfig.serverHost = server;
        return index;
    }
}
