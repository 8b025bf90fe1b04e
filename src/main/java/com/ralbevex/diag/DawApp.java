package com.ralbevex.diag;

import android.app.Application;
import android.content.SharedPreferences;

import com.alibaba.sdk.android.oss.ClientConfiguration;
import com.alibaba.sdk.android.oss.OSS;
import com.alibaba.sdk.android.oss.OSSClient;
import com.alibaba.sdk.android.oss.common.auth.OSSPlainTextAKSKCredentialProvider;
import com.prilelor.UpdateHelper;
import com.prilelor.data.DiagDataManager;
import com.ralbevex.config.AppConfig;
import com.ralbevex.record.DbPathContextWrapper;

/**
 * Application: holds the object-store client and the state shared by the screens.
 */
public class DawApp extends Application
{
	// object store client; bucket = AppConfig.docCacheDir, host = AppConfig.serverHost
	public OSS ossClient = null;

	public int networkType = 0;
	public boolean offline = false;
	public int commMode = 0;
	public boolean autoCheckUpdate = true;
	public int serverVersionCode = 0;
	public int appVersionCode = 0;
	public int remoteVersionCode = 0;
	public String remoteVersionName = null;
	public boolean updating = false;
	public boolean updateSyncDisabled = false;
	public boolean sdcardCautionEnabled = false;
	public String printerSsid = null;
	public String printerMacAddress = null;

	@Override
	public void onCreate()
	{
		super.onCreate();
		// the record stores open their databases in the record folder
		DiagDataManager.init(new DbPathContextWrapper(this));
		UpdateHelper.init(new DbPathContextWrapper(this));
	}

	// start-up hook, runs on the home screen's worker after AppInitializer.initApp
	public void init()
	{
		initOss();
	}

	// creates the client on the current host (AppConfig.serverHost)
	public void initOss()
	{
		setEndpoint(AppConfig.serverHost);
	}

	// switches the client to another host; the "OssEndpoint" setting, when set, replaces it
	public void setEndpoint(String host)
	{
		SharedPreferences sp = getSharedPreferences("JalbenorSettingsInfo", MODE_PRIVATE);
		String endpoint = sp.getString("OssEndpoint", "");
		ClientConfiguration conf = new ClientConfiguration();
		if (endpoint.length() > 0)
		{
			conf.setPathStyleAccessEnable(true);
		}
		else
		{
			endpoint = host;
		}
		OSSPlainTextAKSKCredentialProvider credentials = new OSSPlainTextAKSKCredentialProvider(
				sp.getString("OssAccessKeyId", "buddy2"), sp.getString("OssAccessKeySecret", "buddy2"));
		ossClient = new OSSClient(this, endpoint, credentials, conf);
	}
}
