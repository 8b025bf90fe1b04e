/*
 * Connects the app to its object-storage servers and reports network state. prepareOss is the
 * entry point: it reloads the two URL fields from shared preferences, classifies the link with
 * getNetworkType (which asks getWifiStatus whether Wi-Fi is the printer's access point) and, when
 * online, creates the OSS client and loads remote paths through loadRemoteConfig.
 * findFastestEndpoint times downloadObject against five regions, and the upload methods put files
 * under AppConfig.buddyLogDir. They share mutable static state in AppConfig, mainly docCacheDir,
 * the bucket every request uses, so endpoint probing changes where later uploads go. fetchPublicIp
 * and fetchNetworkDate make plain HTTP requests to the configured URLs.
 */
package com.ralbevex.network;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.os.Build;
import android.util.Log;
import android.widget.Toast;

import com.alibaba.sdk.android.oss.ClientException;
import com.alibaba.sdk.android.oss.OSS;
import com.alibaba.sdk.android.oss.ServiceException;
import com.alibaba.sdk.android.oss.model.GetObjectRequest;
import com.alibaba.sdk.android.oss.model.GetObjectResult;
import com.alibaba.sdk.android.oss.model.PutObjectRequest;
import com.alibaba.sdk.android.oss.model.PutObjectResult;
import com.ralbevex.config.AppConfig;
import com.ralbevex.diag.DawApp;
import com.ralbevex.diag.util.DateUtil;
import com.ralbevex.settings2.SettingsStore;
import com.ralbevex.util.DeviceInfo;
import com.prilelor.AppInitializer;
import com.novacore.network.NetWorkGet;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLConnection;
import java.util.Date;

import javax.net.ssl.HostnameVerifier;
import javax.net.ssl.HttpsURLConnection;
import javax.net.ssl.SSLSession;

import org.json.JSONObject;

public class NetworkUtils {

	/**
	 * Gates the Toast messages in getNetworkType; while false that method shows nothing.
	 */
	private static boolean debugMode = false;

	/**
	 * Returns 1 for a connected mobile network and 2 for a connected Wi-Fi network that is not the
	 * stored printer's access point. Returns 0 when nothing is connected or when the Wi-Fi link
	 * matches the printer. Only the first connected mobile or Wi-Fi entry decides the result.
	 */
	// fixed URLs, replaced by the settings "PublicIpUrl" and "NetDateUrl" in prepareOss
	public static String publicIpUrl = "http://pv.sohu.com/cityjson?ie=utf-8";
	public static String netDateUrl = "http://www.baidu.com";

	/**
	 * Entries of other types, such as a connected Ethernet link, are skipped and the loop goes on;
	 * a null ConnectivityManager or an empty list also yields 0.
	 */
	public static int getNetworkType(Context context) {

		int NetType = 0;
		ConnectivityManager connectivity = (ConnectivityManager) context
				.getSystemService(Context.CONNECTIVITY_SERVICE);
		if (connectivity == null)
		{
			if(debugMode) {
				Toast.makeText(context, "当前没有可用网络！", Toast.LENGTH_LONG).show();
			}
		}
		else
		{
			NetworkInfo[] allNetworkInfo = connectivity.getAllNetworkInfo();
			if (allNetworkInfo != null&& allNetworkInfo.length > 0)
			{
				for (int i = 0; i < allNetworkInfo.length; i++)
				{
					if(allNetworkInfo[i].getState()==NetworkInfo.State.CONNECTED)
					{
						if(debugMode) {
							Toast.makeText(context, "当前有可用网络！", Toast.LENGTH_LONG).show();
						}
						if (allNetworkInfo[i].getType() == ConnectivityManager.TYPE_MOBILE)
						{
							NetType = 1;
							break;
						}
						else if (allNetworkInfo[i].getType() == ConnectivityManager.TYPE_WIFI)
						{
							// Any non-positive status from getWifiStatus (Wi-Fi disabled, no
							// printer stored, or a different access point) counts as ordinary
							// Wi-Fi; only a match with the stored printer turns the link into 0,
							// which makes prepareOss skip server work.
							int wifiStatus = getWifiStatus(context);
							if(wifiStatus > 0) {
								NetType = 0;
							}else {
								NetType =2;
							}
							break;
						}
					}
				}
			}
		}
		return NetType;
	}

	/**
	 * Captured once when the class loads, so allowAllHosts keeps using this verifier even if the
	 * default is replaced later.
	 */
	private static final HostnameVerifier platformHostnameVerifier = HttpsURLConnection.getDefaultHostnameVerifier();

	/**
	 * Passes every check to platformHostnameVerifier, so it accepts exactly the host names that
	 * verifier accepts.
	 */
	final public static HostnameVerifier allowAllHosts = new HostnameVerifier() {
		@Override
		public boolean verify(String paramString, SSLSession paramSSLSession) {
			return platformHostnameVerifier.verify(paramString, paramSSLSession);
		}
	};
	
	/**
	 * Returns 1 at once when diagApkJsonUrl is already set, so the remote config is fetched only
	 * while that field is null. Otherwise it reads the JSON file named by buddyUpdateUrlFile from
	 * the bucket in docCacheDir and fills six AppConfig paths. Any failure returns -1.
	 */
	public static int loadRemoteConfig(OSS client) {
		if (AppConfig.diagApkJsonUrl != null) {
			return 1;
		}
		JSONObject oJson = new JSONObject();
		NetWorkGet netWorkGet = new NetWorkGet();
		try {
			String strFile = AppConfig.buddyUpdateUrlFile;
			oJson = netWorkGet.getJsonFileByOSS(client, AppConfig.docCacheDir, strFile);
			// verCode must be present and parse as an integer, otherwise the exception path
			// returns -1, although the parsed number is not stored.
			Integer iVersion = Integer.parseInt(oJson.getString("verCode"));
			// Fields are set in this order, so if a later key is missing the ones before it keep
			// their new values while diagApkJsonUrl is cleared below.
			AppConfig.diagApkJsonUrl = oJson.getString("DiagApkJsonUrl");
			AppConfig.downloadBinJsonUrl = oJson.getString("DownloadBinJsonUrl");
			AppConfig.bootBinJsonUrl = oJson.getString("BootBinJsonUrl");
			AppConfig.vehiclesListJsonUrl = oJson.getString("VehiclesListJsonUrl");
			AppConfig.vehiclesVersionJsonUrlHead = oJson.getString("VehiclesVersionJsonUrlHead");
			AppConfig.vehiclesLibsJsonUrl = oJson.getString("VehiclesLibsJsonUrl");
		}
		catch (Exception e) {
			e.printStackTrace();
			// Clearing this field makes the early-return check fail next time, so a later call
			// fetches the file again.
			AppConfig.diagApkJsonUrl = null;
			return -1;
		}
		return 1;
	}

	// Returns the 1-based index of the endpoint with the shortest download time, or a negative error code.
	public static int findFastestEndpoint(DawApp oApp) {
		long latencyHk;
		long latencyFrankfurt;
		long latencyUsa;
		long latencyDubai;
		long latencySydney;
		// Holds the five timings in probe order: Hong Kong, Frankfurt, USA, Dubai, Sydney; index i
		// maps to return value i + 1.
		long[] pids = new long[5];

		String szLogDir = AppConfig.autodiagBackupDir + AppConfig.tempDir;
		String szLogFile = "netspeed.bin";
		String mTestObj = AppConfig.netSpeedTestFile;

		// Each probe sets docCacheDir (the bucket downloadObject reads) and serverHost (the
		// endpoint) before timing. Both fields stay on the last region probed, not on the fastest
		// one.
		AppConfig.docCacheDir = AppConfig.hkServerName;
		AppConfig.serverHost = AppConfig.hkServerHost;
		oApp.setEndpoint(AppConfig.serverHost);
		pids[0] = latencyHk = downloadObject(mTestObj, oApp.ossClient, szLogDir, szLogFile);
		// A failed probe ends the search at once with -1 to -5 by region, and the regions after it
		// are not timed.
		if (latencyHk < 0) {
			return -1;
		}

		AppConfig.docCacheDir = AppConfig.frankfurtServerName;
		AppConfig.serverHost = AppConfig.frankfurtServerHost;
		oApp.setEndpoint(AppConfig.serverHost);
		pids[1] = latencyFrankfurt = downloadObject(mTestObj, oApp.ossClient, szLogDir, szLogFile);
		if (latencyFrankfurt < 0) {
			return -2;
		}

		AppConfig.docCacheDir = AppConfig.usaServerName;
		AppConfig.serverHost = AppConfig.usaServerHost;
		oApp.setEndpoint(AppConfig.serverHost);
		pids[2] = latencyUsa = downloadObject(mTestObj, oApp.ossClient, szLogDir, szLogFile);
		if (latencyUsa < 0) {
			return -3;
		}

		AppConfig.docCacheDir = AppConfig.dubaiServerName;
		AppConfig.serverHost = AppConfig.dubaiServerHost;
		oApp.setEndpoint(AppConfig.serverHost);
		pids[3] = latencyDubai = downloadObject(mTestObj, oApp.ossClient, szLogDir, szLogFile);
		if (latencyDubai < 0) {
			return -4;
		}

		AppConfig.docCacheDir = AppConfig.sydneyServerName;
		AppConfig.serverHost = AppConfig.sydneyServerHost;
		oApp.setEndpoint(AppConfig.serverHost);
		pids[4] = latencySydney = downloadObject(mTestObj, oApp.ossClient, szLogDir, szLogFile);
		if (latencySydney < 0) {
			return -5;
		}
		// Strict less-than keeps the earlier region on a tie: timings {300, 120, 120, 400, 500}
		// give 2, not 3.
		long pidMin = pids[0];
		int position = 1;
		for (int i = 1; i < pids.length; i++) {
			if (pids[i] < pidMin) {
				pidMin = pids[i];
				position = i + 1;
			}
		}
		return position;
	}

	public static int prepareOss(DawApp oApp,Context context) {
		// Each call rereads both URLs; a missing key keeps the current value, so the initial
		// values apply until a setting is saved.
		publicIpUrl = context.getSharedPreferences("JalbenorSettingsInfo", Context.MODE_PRIVATE).getString("PublicIpUrl", publicIpUrl);
		netDateUrl = context.getSharedPreferences("JalbenorSettingsInfo", Context.MODE_PRIVATE).getString("NetDateUrl", netDateUrl);
		oApp.networkType = getNetworkType(context);
		// Returns 0 without contacting the server when there is no usable link (including a Wi-Fi
		// link to the printer) or the app is offline; -1 means the remote config could not be
		// loaded.
		if (oApp.networkType > 0 && oApp.offline == false) {
			// The client is created lazily here and in each upload method, so any of them can be
			// the first call.
			if (oApp.ossClient == null) {
				oApp.initOss();
			}
			if (loadRemoteConfig(oApp.ossClient) < 0) {
				return -1;
			}
			return 1;
		} else {
			return 0;
		}
	}

	public static int uploadFeedback(DawApp oApp,String szLogType, String szLogFile) {
		if (oApp.ossClient == null) {
			oApp.initOss();
		}
		// The key is buddyLogDir + "feedback/" + szLogType, so type "a.zip" lands at
		// <buddyLogDir>feedback/a.zip in the docCacheDir bucket, taken from the local file
		// szLogFile.
		String szObjectKey = AppConfig.buddyLogDir + "feedback/" + szLogType;
		PutObjectRequest put = new PutObjectRequest(AppConfig.docCacheDir, szObjectKey, szLogFile);
		try {
			PutObjectResult putResult = oApp.ossClient.putObject(put);
			Log.d("PutObject", "UploadSuccess");
			Log.d("ETag", putResult.getETag());
			Log.d("RequestId", putResult.getRequestId());
		} catch (ClientException e) {
			e.printStackTrace();
			return -1;
		} catch (ServiceException e) {
			Log.e("RequestId", e.getRequestId());
			Log.e("ErrorCode", e.getErrorCode());
			Log.e("HostId", e.getHostId());
			Log.e("RawMessage", e.getRawMessage());
			return -1;
		}
		return 1;
	}

	public static int uploadFeedbackWithDevice(DawApp oApp,String szLogType, String szLogFile, String szFeedbackTime) {
		if (oApp.ossClient == null) {
			oApp.initOss();
		}
		String szObjectKey;
		// vehicleName is built once and cached in AppConfig, so later calls reuse it even if the
		// user changes: user name plus "_" when a user exists, then MANUFACTURER, "_", MODEL and
		// the primary device id with no separator.
		if (AppConfig.vehicleName == null) {
			if (AppInitializer.userService.getUser() != null) {
				AppConfig.vehicleName = AppInitializer.userService.getUser().getName() + "_";
			} else {
				AppConfig.vehicleName = "";
			}
			AppConfig.vehicleName += Build.MANUFACTURER;
			AppConfig.vehicleName += "_";
			AppConfig.vehicleName += Build.MODEL;
			AppConfig.vehicleName += DeviceInfo.getDeviceIdPrimary(oApp);
		}
		// Example: vehicleName "u_M_X123", time "t1" and type "log.zip" give
		// <buddyLogDir>feedback/u_M_X123/SP/t1/log.zip.
		szObjectKey = AppConfig.buddyLogDir + "feedback/" + AppConfig.vehicleName + "/SP/" + szFeedbackTime + "/" + szLogType;
		PutObjectRequest put = new PutObjectRequest(AppConfig.docCacheDir, szObjectKey, szLogFile);
		try {
			PutObjectResult putResult = oApp.ossClient.putObject(put);
			Log.d("PutObject", "UploadSuccess");
			Log.d("ETag", putResult.getETag());
			Log.d("RequestId", putResult.getRequestId());
		} catch (ClientException e) {
			e.printStackTrace();
			return -1;
		} catch (ServiceException e) {
			Log.e("RequestId", e.getRequestId());
			Log.e("ErrorCode", e.getErrorCode());
			Log.e("HostId", e.getHostId());
			Log.e("RawMessage", e.getRawMessage());
			return -1;
		}
		return 1;
	}

	// Downloads the object to a temporary file, deletes it and returns the elapsed time in milliseconds.
	public static long downloadObject(String object, OSS client, String szLogDir, String szLogFile) {
		// The bucket comes from AppConfig.docCacheDir at call time, which is why
		// findFastestEndpoint sets that field before each probe.
		GetObjectRequest get = new GetObjectRequest(AppConfig.docCacheDir, object);
		long timeSpent;
		try {
			// The clock starts before the request, so the result covers the request and reading
			// the whole body, not just the first byte.
			long timeStart = System.currentTimeMillis();
			GetObjectResult res = client.getObject(get);
			long length = res.getContentLength();
			InputStream inputStream = res.getObjectContent();
			if (inputStream != null) {
				File localFile = new File(szLogDir, szLogFile);
				FileOutputStream fos = null;
				try {
					fos = new FileOutputStream(localFile);
					// The body is copied in 1 KB chunks until read returns -1, so the full object
					// crosses the network before the time is taken.
					byte[] buf = new byte[1024];
					int ch = 0;
					while ((ch = inputStream.read(buf)) != -1) {
						fos.write(buf, 0, ch);
					}
					localFile.delete();
					fos.flush();
				} finally {
					try {
						if (fos != null) {
							fos.close();
						}
					} finally {
						inputStream.close();
					}
				}
				long timeEnd = System.currentTimeMillis();
				timeSpent = timeEnd - timeStart;
				return timeSpent;
			} else {
				// Error codes: -1 no content stream, -3 client error, -4 server error, -5 I/O
				// error; findFastestEndpoint treats any negative value as a failed probe.
				return -1;
			}
		} catch (ClientException e) {
			return -3;
		} catch (ServiceException e) {
			return -4;
		} catch (IOException e) {
			return -5;
		}
	}

	public static String refreshPublicIp() {
		// Stores the result in AppConfig.pidCurrentValue as well as returning it; a failed lookup
		// stores the empty string.
		return AppConfig.pidCurrentValue = fetchPublicIp();
	}

	private static int getWifiStatus(Context context) {
		DawApp oApv = (DawApp)context.getApplicationContext();
		WifiManager wifiManager = (WifiManager) context.getSystemService(Context.WIFI_SERVICE);
		// Return codes: -1 Wi-Fi disabled, -2 no printer SSID or MAC saved, 1 current link matches
		// both, -4 any other case; getNetworkType only tests for a positive value.
		if(!wifiManager.isWifiEnabled()){
			return -1;
		}
		WifiInfo info = wifiManager.getConnectionInfo();
	    // getSSID wraps the name in double quotes, so they are stripped before comparing with the
	    // stored printer SSID.
	    String mSSID = info.getSSID().replaceAll("\"","");   
	    String mBSSID = info.getBSSID();
	    
	    String pSSID = SettingsStore.getPrinterSsid(context);
	    SettingsStore.getPrinterType(context);
	    String pBSSID = SettingsStore.getPrinterMacAddress(context);
	    if(pSSID==null || pBSSID==null){
	    	return -2;
	    }
	    // Both SSID and BSSID must match; the same SSID on a different access point gives -4.
	    if((mSSID.equals(pSSID) && mBSSID.equals(pBSSID))){
	    	if(mBSSID == null) {
	    		return -3;
	    	}
	    	return 1;
	    }
	    return -4; 
	}
	
	public static int uploadDiag(DawApp oApp,String szLogType, String fileName) {
		if (oApp.ossClient == null) {
			oApp.initOss();
		}
		try {
			// Each diag upload writes the same file twice, under diag/ and all/; if the first put
			// throws, the second is skipped and -1 is returned, and only the second put's result
			// is logged.
			String szObjectKey = AppConfig.buddyLogDir + "diag/" + szLogType;
			PutObjectRequest put = new PutObjectRequest(AppConfig.docCacheDir, szObjectKey, fileName);
			oApp.ossClient.putObject(put);
			szObjectKey = AppConfig.buddyLogDir + "all/" + szLogType;
			put = new PutObjectRequest(AppConfig.docCacheDir, szObjectKey, fileName);
			PutObjectResult putResult = oApp.ossClient.putObject(put);
			Log.d("PutObject", "UploadSuccess");
			Log.d("ETag", putResult.getETag());
			Log.d("RequestId", putResult.getRequestId());
		} catch (ClientException e) {
			e.printStackTrace();
			return -1;
		} catch (ServiceException e) {
			Log.e("RequestId", e.getRequestId());
			Log.e("ErrorCode", e.getErrorCode());
			Log.e("HostId", e.getHostId());
			Log.e("RawMessage", e.getRawMessage());
			return -1;
		}
		return 1;
	}
	
	public static int uploadDiagWithPath(DawApp oApp,String szLogType, String deviceId, String fileName) {
		if (oApp.ossClient == null) {
			oApp.initOss();
		}
		try {
			// Same two-copy scheme as uploadDiag with deviceId as the last key segment, e.g.
			// diag/<type>/<deviceId> and all/<type>/<deviceId>.
			String szObjectKey = AppConfig.buddyLogDir + "diag/" + szLogType + "/" + deviceId;
			PutObjectRequest put = new PutObjectRequest(AppConfig.docCacheDir, szObjectKey, fileName);
			oApp.ossClient.putObject(put);
			szObjectKey = AppConfig.buddyLogDir + "all/" + szLogType + "/" + deviceId;
			put = new PutObjectRequest(AppConfig.docCacheDir, szObjectKey, fileName);
			PutObjectResult putResult = oApp.ossClient.putObject(put);
			Log.d("PutObject", "UploadSuccess");
			Log.d("ETag", putResult.getETag());
			Log.d("RequestId", putResult.getRequestId());
		} catch (ClientException e) {
			e.printStackTrace();
			return -1;
		} catch (ServiceException e) {
			Log.e("RequestId", e.getRequestId());
			Log.e("ErrorCode", e.getErrorCode());
			Log.e("HostId", e.getHostId());
			Log.e("RawMessage", e.getRawMessage());
			return -1;
		}
		return 1;
	}

	public static String fetchPublicIp() {
		URL infoUrl = null;
		InputStream inStream = null;
		String line = "";
		String ipString = "";
		String tipInfo="";
		HttpURLConnection httpConnection = null;
		try {
		               // Uses publicIpUrl as last set by prepareOss, or its initial value.
		               infoUrl = new URL(publicIpUrl);
		                URLConnection connection = infoUrl.openConnection();
		                httpConnection = (HttpURLConnection)connection;
		                httpConnection.setUseCaches(false);
		                // Any status other than 200 leaves ipString empty.
		                int responseCode = httpConnection.getResponseCode();
		                if(responseCode == HttpURLConnection.HTTP_OK)
		                {
		                        inStream = httpConnection.getInputStream();
		                        BufferedReader reader = new BufferedReader(new InputStreamReader(inStream));
		                        StringBuilder response = new StringBuilder();
	                        while ((line = reader.readLine()) != null)
	                            response.append(line + "\n");
	                        	// The JSON is parsed from the first "{" onward; start must be
	                        	// greater than 0, so a body with no brace (-1) or one that begins
	                        	// with a brace (0) yields no IP.
	                        	int start = response.indexOf("{");
	                        	if(start>0){
		                        	JSONObject jsonObject = new JSONObject(response.substring(start));
		                        	// With cip "X", cid "Y" and cname "Z" the result is "X(YZ)"; a
		                        	// missing key throws and the catch returns "".
		                        	ipString = jsonObject.getString("cip") + "("+jsonObject.getString("cid")+jsonObject.getString("cname")+")";
		                        	tipInfo="您的IP地址是："+ipString;
	                        	}else{
	                        		tipInfo="IP接口异常，无法获取IP地址！";
	                        	}
		                }
		                else
		                {
		                	tipInfo="网络连接异常，无法获取IP地址！";
		                }
		                Log.e("提示", tipInfo);
		}
		catch(Exception e)
		{
			Log.e("提示","获取IP地址时出现异常，异常信息是："+e.toString());
			ipString = "";
		}
		finally
		{
			// Closing the stream and disconnecting run on every path, including exceptions.
			if (inStream != null) {
				try {
					inStream.close();
				} catch (IOException e) {
					Log.e("提示", e.toString());
				}
			}
			if (httpConnection != null) {
				httpConnection.disconnect();
			}
		}
		return ipString;
	}

	public static int uploadStatis(DawApp oApp,String szLogType, String deviceId, String fileName) {
		if (oApp.ossClient == null) {
			oApp.initOss();
		}
		try {
			// Same two-copy scheme as uploadDiag, under statis/ and all/.
			String szObjectKey = AppConfig.buddyLogDir + "statis/" + szLogType + "/" + deviceId;
			PutObjectRequest put = new PutObjectRequest(AppConfig.docCacheDir, szObjectKey, fileName);
			oApp.ossClient.putObject(put);
			szObjectKey = AppConfig.buddyLogDir + "all/" + szLogType + "/" + deviceId;
			put = new PutObjectRequest(AppConfig.docCacheDir, szObjectKey, fileName);
			PutObjectResult putResult = oApp.ossClient.putObject(put);
			Log.d("PutObject", "UploadSuccess");
			Log.d("ETag", putResult.getETag());
			Log.d("RequestId", putResult.getRequestId());
		} catch (ClientException e) {
			e.printStackTrace();
			return -1;
		} catch (ServiceException e) {
			Log.e("RequestId", e.getRequestId());
			Log.e("ErrorCode", e.getErrorCode());
			Log.e("HostId", e.getHostId());
			Log.e("RawMessage", e.getRawMessage());
			return -1;
		}
		return 1;
	}

	public static String fetchNetworkDate() {
		String date = null;
		URL url;
		try {
			url = new URL(netDateUrl);
			URLConnection uc;
			uc = url.openConnection();
			uc.connect();
			// getDate reads the response's Date header and returns 0 when it is absent, which
			// formats as the epoch day rather than null; only an exception gives null.
			long ld = uc.getDate();
			Date d = new Date(ld);
			// Formats in the device's default time zone as yyyy-MM-dd.
			date=new java.text.SimpleDateFormat("yyyy-MM-dd").format(d);
		} catch (Exception e) {
			e.printStackTrace();
			date = null;
		}
		return date;
	}
	
	public static int uploadCrash(DawApp oApp,String szLogType, String deviceId, String fileName) {
		if (oApp.ossClient == null) {
			oApp.initOss();
		}
		try {
			// Same two-copy scheme as uploadDiag, under crash/ and all/.
			String szObjectKey = AppConfig.buddyLogDir + "crash/" + szLogType + "/" + deviceId;
			PutObjectRequest put = new PutObjectRequest(AppConfig.docCacheDir, szObjectKey, fileName);
			oApp.ossClient.putObject(put);
			szObjectKey = AppConfig.buddyLogDir + "all/" + szLogType + "/" + deviceId;
			put = new PutObjectRequest(AppConfig.docCacheDir, szObjectKey, fileName);
			PutObjectResult putResult = oApp.ossClient.putObject(put);
			Log.d("PutObject", "UploadSuccess");
			Log.d("ETag", putResult.getETag());
			Log.d("RequestId", putResult.getRequestId());
		} catch (ClientException e) {
			e.printStackTrace();
			return -1;
		} catch (ServiceException e) {
			Log.e("RequestId", e.getRequestId());
			Log.e("ErrorCode", e.getErrorCode());
			Log.e("HostId", e.getHostId());
			Log.e("RawMessage", e.getRawMessage());
			return -1;
		}
		return 1;
	}
	
	public static int uploadError(DawApp oApp,String szLogType, String deviceId, String fileName) {
		if (oApp.ossClient == null) {
			oApp.initOss();
		}
		// Only one copy is written; the key groups files by DateUtil.currentDate() and joins type
		// and device id with an underscore, e.g. error/<date>/log_dev1.
		String szObjectKey = AppConfig.buddyLogDir + "error/" + DateUtil.currentDate() + "/" + szLogType + "_" + deviceId;
		PutObjectRequest put = new PutObjectRequest(AppConfig.docCacheDir, szObjectKey, fileName);
		try {
			PutObjectResult putResult = oApp.ossClient.putObject(put);
			Log.d("PutObject", "UploadSuccess");
			Log.d("ETag", putResult.getETag());
			Log.d("RequestId", putResult.getRequestId());
		} catch (ClientException e) {
			e.printStackTrace();
			return -1;
		} catch (ServiceException e) {
			Log.e("RequestId", e.getRequestId());
			Log.e("ErrorCode", e.getErrorCode());
			Log.e("HostId", e.getHostId());
			Log.e("RawMessage", e.getRawMessage());
			return -1;
		}
		return 1;
	}
}
