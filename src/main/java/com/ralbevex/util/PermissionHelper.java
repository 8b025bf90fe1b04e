/*
 * Asks an Activity for storage or location runtime permissions on API 23 and above, where runtime
 * prompts exist; below that nothing happens. Each method checks one permission of its pair and, if
 * it is not granted, requests both. The fixed request codes, 1 for storage and 2 for location, let
 * the activity's permission result callback tell the replies apart.
 */
package com.ralbevex.util;

import android.app.Activity;
import android.os.Build;
import android.support.v4.app.ActivityCompat;

public class PermissionHelper {
    private static String[] storagePermissions = new String[]{"android.permission.READ_EXTERNAL_STORAGE", "android.permission.WRITE_EXTERNAL_STORAGE"};
    private static String[] locationPermissions = new String[]{"android.permission.ACCESS_FINE_LOCATION", "android.permission.ACCESS_COARSE_LOCATION"};

    public static void requestStoragePermission(Activity activity) {
        if (Build.VERSION.SDK_INT >= 23) {
            try {
                // 0 is PackageManager.PERMISSION_GRANTED. Only WRITE_EXTERNAL_STORAGE is checked,
                // but both storage permissions are requested.
                if (ActivityCompat.checkSelfPermission(activity, "android.permission.WRITE_EXTERNAL_STORAGE") != 0) {
                    ActivityCompat.requestPermissions(activity, storagePermissions, 1);
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }

    public static void requestLocationPermission(Activity activity) {
        if (Build.VERSION.SDK_INT >= 23) {
            try {
                if (ActivityCompat.checkSelfPermission(activity, "android.permission.ACCESS_COARSE_LOCATION") != 0) {
                    ActivityCompat.requestPermissions(activity, locationPermissions, 2);
                }
            } catch (Exception e) {
                // Exceptions from the check or the request are printed, not rethrown.
                e.printStackTrace();
            }
        }
    }
}
