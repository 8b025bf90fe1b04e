/*
 * Gathers device and app facts: build fields, OS version, screen size, telephony and Wi-Fi
 * identifiers, the Android id, and the version of the package named by AppConfig.buddyPackageName.
 * Most methods are independent static reads of Build, Locale or a system service obtained from the
 * passed Context. getUniqueId chains getMacAddress2 and getAndroidId, trying each source in turn
 * and falling back to a random UUID, so when both sources come up empty its result differs from
 * call to call.
 */
package com.ralbevex.util;

import android.content.Context;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.os.Build;
import android.provider.Settings;
import android.telephony.TelephonyManager;
import android.text.TextUtils;
import android.util.DisplayMetrics;
import android.view.WindowManager;

import com.ralbevex.config.AppConfig;

import java.sql.Date;
import java.text.SimpleDateFormat;
import java.util.Locale;
import java.util.UUID;

public class DeviceInfo {
    public static String currentTimestamp() {
        // Fields run from year down to second, separated by dashes, so the text has no spaces or
        // colons and its fixed-width fields sort in time order.
        return new SimpleDateFormat("yyyy-MM-dd-HH-mm-ss").format(new Date(System.currentTimeMillis()));
    }

    /**
     * Reads the versionName of AppConfig.buddyPackageName, not of the calling package. An empty or
     * null name returns the empty string, and any exception, such as the package not being
     * installed, is printed and also leaves the empty string.
     */
    public static String getAppVersionName(Context context) {
        String versionName = "";
        try {
            versionName = context.getPackageManager().getPackageInfo(AppConfig.buddyPackageName, 0).versionName;
            if (TextUtils.isEmpty(versionName)) {
                return "";
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        return versionName;
    }

    /**
     * These three fields are read from Build once, when the class loads.
     */
    public static String model = Build.MODEL;
    public static String osRelease = Build.VERSION.RELEASE;
    public static String sdkVersion = Build.VERSION.SDK;

    public static String getCpuAbi() {
        return Build.CPU_ABI;
    }

    /**
     * Returns null instead of throwing if the context cannot answer.
     */
    public static String getPackageName(Context context) {
        try {
            return context.getPackageName();
        } catch (Exception e) {
            return null;
        }
    }

    /**
     * Joins API level and release with a comma, for example "23,6.0".
     */
    public static String getOsVersion() {
        return Build.VERSION.SDK_INT + "," + Build.VERSION.RELEASE;
    }

    public static String getDeviceIdPrimary(Context context) {
        return ((TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE)).getDeviceId();
    }

    public static String getBrandAndModel() {
        return Build.BRAND + "," + Build.MODEL;
    }

    /**
     * Makes the same TelephonyManager.getDeviceId call as getDeviceIdPrimary and
     * getDeviceIdBackup.
     */
    public static String getDeviceIdSecondary(Context context) {
        return ((TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE)).getDeviceId();
    }

    public static String getBuildDetails() {
        // The text begins with ", MANUFACTURER: " because the first piece is an empty string
        // followed by a separator; Build.TIME is appended as its raw millisecond count.
        return ((((((("" + ", MANUFACTURER: " + Build.MANUFACTURER) + ", MODEL: " + Build.MODEL) + ", PRODUCT: " + Build.PRODUCT) + ", RADIO: " + Build.RADIO) + ", RADITAGSO: " + Build.TAGS) + ", TIME: " + Build.TIME) + ", TYPE: " + Build.TYPE) + ", USER: " + Build.USER;
    }

    public static String getSubscriberId2(Context context) {
        return ((TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE)).getSubscriberId();
    }

    public static String getLanguage2() {
        return Locale.getDefault().getLanguage();
    }

    public static String getDeviceIdBackup(Context context) {
        return ((TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE)).getDeviceId();
    }

    /**
     * Approximate diagonal in inches: the pixel diagonal divided by densityDpi. For example, 1080
     * x 1920 at 480 dpi gives sqrt(1166400 + 3686400) ≈ 2203, and 2203 / 480 ≈ 4.59.
     */
    public static double getScreenDiagonal(Context context) {
        DisplayMetrics displayMetrics = context.getResources().getDisplayMetrics();
        int i = displayMetrics.widthPixels;
        int i2 = displayMetrics.heightPixels;
        return Math.sqrt(Math.pow((double) i, 2.0d) + Math.pow((double) i2, 2.0d)) / ((double) displayMetrics.densityDpi);
    }

    /**
     * Reads the default display's metrics through WindowManager, not the resource metrics that
     * getScreenDiagonal uses.
     */
    public static int getScreenWidth(Context context) {
        WindowManager windowManager = (WindowManager) context.getSystemService(Context.WINDOW_SERVICE);
        DisplayMetrics displayMetrics = new DisplayMetrics();
        windowManager.getDefaultDisplay().getMetrics(displayMetrics);
        return displayMetrics.widthPixels;
    }

    public static String getMacAddress2(Context context) {
        WifiInfo wifiInfo = null;
        WifiManager wifiManager = (WifiManager) context.getSystemService(Context.WIFI_SERVICE);
        if (wifiManager != null) {
            wifiInfo = wifiManager.getConnectionInfo();
        }
        // Returns the address with its colons; getUniqueId strips them.
        return wifiInfo.getMacAddress();
    }

    public static String getPhoneNumber(Context context) {
        return ((TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE)).getLine1Number();
    }

    public static String getAndroidId(Context context) {
        return Settings.Secure.getString(context.getContentResolver(), "android_id");
    }

    // MAC address, else the Android id, else a random id
    public static String getUniqueId(Context context) {
        String imei = "";
        if (imei == "") {
            try {
                // Any exception here is printed and leaves imei empty, so the Android id is tried
                // next. On success the colons are removed, leaving only hex digits.
                imei = getMacAddress2(context).replace(":", "");
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
        if (imei == null || "".equals(imei)) {
            try {
                imei = getAndroidId(context);
                // This one Android id value is treated as missing, so it falls through to the
                // random id.
                if ("9774d56d682e549c".equals(imei)) {
                    imei = "";
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
        // Reached with null or empty when neither source produced an id. Removing the dashes from
        // the UUID leaves 32 hex characters.
        if (imei == null || "".equals(imei) || imei == null || "".equals(imei)) {
            return UUID.randomUUID().toString().replace("-", "");
        }
        return imei;
    }
}
