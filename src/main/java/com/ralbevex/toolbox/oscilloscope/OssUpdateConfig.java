package com.ralbevex.toolbox.oscilloscope;

import android.content.Context;

import com.alibaba.sdk.android.oss.OSS;
import com.ralbevex.config.AppConfig;
import com.ralbevex.diag.DawApp;
import com.ralbevex.network.NetworkUtils;
import com.novacore.network.NetWorkGet;

import org.json.JSONObject;

/**
 * Loads the update config json files from OSS and stores their values in AppConfig.
 *
 */

public class OssUpdateConfig {
	
	
	/**
	 * sync update config from oss server
	 * @return
	 */
	public static int syncUpdateConfig(DawApp app, Context context) {
		// A type of 0 or less means no network. Sync then returns 0 without contacting OSS.
		int netType = NetworkUtils.getNetworkType(context);
		app.networkType = netType;
		
		if (netType <= 0 || app.updateSyncDisabled) {//no network or update sync disabled
			return 0;
		}
		if (app.ossClient == null) {
			app.initOss();
		}
		// The other loaders read URLs that this main config sets, so its failure returns -1 before
		// they run.
		if (loadApkConfig(app.ossClient) < 0) {
			
			return -1;
		}
		// Results of these three are ignored; 1 is returned even if they fail.
		loadManualConfig(app.ossClient);
		loadApkDetails(app.ossClient);
		loadZipConfig(app.ossClient);
		
		return 1;
	}
	

    /**
     * get the main config json from OSS server. if it fails, stop init updated config
     * this json holds the urls of the apk, doc and zip config json files
     * @param ossClient
     * @return
     */	
	public static int loadApkConfig(OSS ossClient){
		int result=1;
		
		// Each loader returns early once its field is set, so a successful load is not repeated. A
		// failed load before that field is set is tried again on the next sync.
		if(AppConfig.wo100ApkJsonUrl!=null)
				return result;
		JSONObject jsonObject = new JSONObject();
		NetWorkGet netWorkGet = new NetWorkGet();
		try {
			jsonObject = netWorkGet.getJsonFileByOSS(ossClient, AppConfig.docCacheDir, AppConfig.wo100UpdateUrlFile);//download config json from OSS server
			// A missing or non-numeric verCode fails the load before any field is set.
			int verCode = Integer.parseInt(jsonObject.getString("verCode"));
			AppConfig.wo100ApkJsonUrl = jsonObject.getString("ApkJsonUrl");
			AppConfig.wo100DocJsonUrl = jsonObject.getString("DocJsonUrl");
			AppConfig.wo100ZipJsonUrl = jsonObject.getString("ZipJsonUrl");
  
		} catch(Exception e) {
			e.printStackTrace();
			result=-1;
		}
		return result;
	}
	
	/**
	 * 获取apk对应的版本信息以及下载地址
	 * @param ossClient
	 * @return
	 */
	public static int loadApkDetails(OSS ossClient){
		int result=1;
		
		// A VerCode of 0 is never treated as loaded, so it is fetched again each sync.
		if(AppConfig.wo100VerCode!=0)
				return result;
		JSONObject jsonObject = new JSONObject();
		NetWorkGet netWorkGet = new NetWorkGet();
		try {
			// Uses the apk json URL stored by loadApkConfig.
			jsonObject = netWorkGet.getJsonFileByOSS(ossClient, AppConfig.docCacheDir, AppConfig.wo100ApkJsonUrl);
			AppConfig.wo100VerCode = jsonObject.getInt("VerCode");
			AppConfig.wo100VerName = jsonObject.getString("VerName");
			AppConfig.wo100ApkName = jsonObject.getString("ApkName");
			AppConfig.wo100ApkUrl = jsonObject.getString("ApkUrl");
			//load apkjson done!
		} catch(Exception e) {
			e.printStackTrace();
			result=-1;
		}
		return result;
	}
	
	
	/**
	 * 获取manual对应的版本信息以及下载地址
	 * @param ossClient
	 * @return
	 */
	public static int loadManualConfig(OSS ossClient){
		int result=1;
		
		if(AppConfig.wo100ManualUrl!=null)
				return result;
		JSONObject jsonObject = new JSONObject();
		NetWorkGet netWorkGet = new NetWorkGet();
		try {
			// Uses the doc json URL stored by loadApkConfig.
			jsonObject = netWorkGet.getJsonFileByOSS(ossClient, AppConfig.docCacheDir, AppConfig.wo100DocJsonUrl);
			AppConfig.wo100ManualVerUrl = jsonObject.getString("ManualVerUrl");
			AppConfig.wo100ManualUrl = jsonObject.getString("ManualUrl");
		} catch(Exception e) {
			e.printStackTrace();
			result=-1;
		}
		return result;
	}

	/**
	 * 获取zip下载地址
	 * @param ossClient
	 * @return
	 */
	public static int loadZipConfig(OSS ossClient){
		int result=1;
		
		if(AppConfig.wo100ZipUrl!=null)
				return result;
		JSONObject jsonObject = new JSONObject();
		NetWorkGet netWorkGet = new NetWorkGet();
		try {
			// Uses the zip json URL stored by loadApkConfig.
			jsonObject = netWorkGet.getJsonFileByOSS(ossClient, AppConfig.docCacheDir, AppConfig.wo100ZipJsonUrl);
			AppConfig.wo100ZipUrl = jsonObject.getString("ZipUrl");
			//load done   
		} catch(Exception e) {
			e.printStackTrace();
			result=-1;
		}
		return result;
	}
	
	
	
	
	
}
