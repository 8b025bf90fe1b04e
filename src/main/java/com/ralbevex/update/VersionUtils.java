/*
 * Reads version information: the installed version code and name of the package in
 * AppConfig.buddyPackageName, and a server version code parsed from a JSON file fetched through
 * the app's OSS client. Each method catches its own failures and returns a fallback value instead
 * of throwing.
 */
package com.ralbevex.update;

import android.content.Context;
import android.content.pm.PackageManager;
import android.util.Log;

import com.ralbevex.config.AppConfig;
import com.ralbevex.diag.DawApp;
import com.novacore.network.NetWorkGet;

public class VersionUtils {

	private static boolean logErrors = true;

	private static final String nullTag = null;

	public static int getAppVersionCode(Context context) {
		// Returns -1 when the package is not installed, which differs from the server method's
		// fallback of 0.
		int versioncode = -1;
		try {
			versioncode = context.getPackageManager().getPackageInfo(AppConfig.buddyPackageName, 0).versionCode;
		} catch (PackageManager.NameNotFoundException e) {

			if (logErrors)
				Log.e("版本号获取异常", e.getMessage());

		}
		return versioncode;
	}

	public static int getServerVersionCode(DawApp app, Context context) {

		// Stays 0 if the fetch, the "VerCode" lookup or the integer parse fails, since every
		// exception is caught.
		int verCode = 0;
		NetWorkGet netWorkGet = new NetWorkGet();
		try {
			org.json.JSONObject jObject = netWorkGet.getJsonFileByOSS(app.ossClient, AppConfig.docCacheDir,
					AppConfig.diagApkJsonUrl);

			// The value is read as a string and then parsed, so "215" becomes 215.
			verCode = Integer.parseInt(jObject.getString("VerCode"));

		} catch (Exception e) {
			e.printStackTrace();
		}

		return verCode;
	}

	/**
	 * 获取版本号名称
	 */
	public static String getAppVersionName(Context context) {
		// Stays an empty string when the package lookup fails.
		String versionname = "";
		try {
			versionname = context.getPackageManager().getPackageInfo(AppConfig.buddyPackageName, 0).versionName;
		} catch (PackageManager.NameNotFoundException e) {

			if (logErrors)
				Log.e("版本名称获取异常", e.getMessage());

		}
		return versionname;
	}

}
