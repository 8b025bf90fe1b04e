/*
 * Looks for a Wi-Fi network whose SSID contains a fixed prefix and connects to it, starting as
 * soon as the screen is created. scanAndConnect shows a progress dialog that cannot be cancelled,
 * then a worker thread turns Wi-Fi on, scans, and searches saved networks before it searches scan
 * results. The worker reports back through the main-thread handler, which closes the dialog and
 * then either shows the not-found alert or runs scanAndConnect again. onCreate creates wifiHelper
 * before the first scan starts, because the worker uses it right away.
 */
package com.ralbevex.toolbox;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.net.wifi.ScanResult;
import android.net.wifi.WifiConfiguration;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.Log;
import android.view.KeyEvent;

import com.ralbevex.base.BaseActivity;
import com.ralbevex.config.AppConfig;
import com.jalbenor.buddy2.R;
import com.prilelor.log.Logger;
import com.ralbevex.network.WifiConnector;

import java.util.List;

public class EO100Activity extends BaseActivity {

	private final String logTag = "EO100Activity";
	/**
	 * Lifecycle logging is on only if the shared config flag is set when the activity is
	 * constructed.
	 */
	private boolean debugEnabled = AppConfig.logTimestamps;
	private ProgressDialog progressDialog;
	private List<ScanResult> scanResults;
	private List<WifiConfiguration> configuredNetworks;
	/**
	 * Handler message codes; any other code, such as the 0 sent after a direct connect or an
	 * error, only closes the progress dialog.
	 */
	private final int msgNotFound = 1;
	private final int msgConnect = 2;
	private WifiConnector wifiHelper;

	private String targetSsid = null;
	/**
	 * Written by the worker thread; targetNetworkId is set only when the match comes from a saved
	 * configuration.
	 */
	private int targetNetworkId = 0;

	// SSID 头部名称
	private String ssidPrefix = "SYZZ_";

	/**
	 * Shown by the handler on the main thread; OK only closes the alert, and back or outside taps
	 * cannot dismiss it.
	 */
	private void showNotFoundDialog() {
		AlertDialog.Builder builder = new AlertDialog.Builder(this);
		builder.setIcon(R.drawable.icon);
		builder.setTitle(getString(R.string.eo100_title));
		builder.setMessage(getString(R.string.eo100_notfind));
		builder.setPositiveButton(getString(R.string.bt_ok_Text),
				new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
					}

				});
		AlertDialog dialog = builder.show();
		dialog.setCancelable(false);
		dialog.setCanceledOnTouchOutside(false);
	}

	/**
	 * The handler can call this again after a new network config is added, so each pass creates a
	 * fresh progress dialog and stores it in the field.
	 */
	private void scanAndConnect(final Context mContext) {
		progressDialog = ProgressDialog
				.show(mContext,
						mContext.getString(R.string.notice_readdata_title),
						mContext.getString(R.string.notice_readdata_text));
		progressDialog.setCanceledOnTouchOutside(false);
		progressDialog.setCancelable(false);

		new Thread(new Runnable() {
			@Override
			public void run() {
				try {
					Message msg = new Message();
					int i;
					// These calls run off the main thread; any exception ends the pass with
					// message 0, which only hides the dialog.
					wifiHelper.enableWifi();
					wifiHelper.scanWifi();
					configuredNetworks = wifiHelper.getConfiguredNetworks();
					scanResults = wifiHelper.getScanResults();

					for (i = 0; i < configuredNetworks.size(); i++) {
						if (configuredNetworks.get(i).SSID
								.contains(ssidPrefix)) {
							targetSsid = configuredNetworks.get(i).SSID;
							targetNetworkId = configuredNetworks.get(i).networkId;
							break;
						}
					}
					// 没有在已连接过网络列表找到
					if (i == configuredNetworks.size()) {
						// 从搜索到的设备中查找设备
						for (i = 0; i < scanResults.size(); i++) {
							if (scanResults.get(i).SSID.contains(ssidPrefix)) {
								targetSsid = scanResults.get(i).SSID;
								break;
							}
						}
						// 没有从搜索到的设备中 找到设备
						if (i == scanResults.size()) {
							msg.arg1 = msgNotFound;
							msg = handler.obtainMessage(msgNotFound);
							handler.sendMessage(msg);
						} else {
							// After the config is added and three seconds pass, msgConnect makes
							// the handler start a whole new pass, which searches the saved
							// networks again.
							wifiHelper.addNetworkConfig(scanResults, targetSsid,
									"12345678");
							Thread.sleep(3000);
							msg.arg1 = 1;
							msg = handler.obtainMessage(msgConnect);
							handler.sendMessage(msg);
						}
					} else {
						// A saved match connects directly by its network id, with no retry or
						// wait.
						wifiHelper.connectNetwork(targetNetworkId);
						handler.sendEmptyMessage(0);
					}
				} catch (Exception e) {
					e.printStackTrace();
					Log.e(logTag, "error : ", e);
					handler.sendEmptyMessage(0);
				}
			}
		}).start();

	}

	/**
	 * Created with the activity on the main thread, so handleMessage runs there and can touch
	 * dialogs; it always closes a showing progress dialog first.
	 */
	private Handler handler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			if (progressDialog != null && progressDialog.isShowing()) {
				progressDialog.dismiss();
			}
			switch (msg.what) {
			case msgNotFound:
				showNotFoundDialog();
				break;
			case msgConnect:
				scanAndConnect(EO100Activity.this);
				break;
			}
		};
	};

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
        if (debugEnabled) Logger.log(logTag, "onCreate");

		wifiHelper = new WifiConnector(this);
		scanAndConnect(this);
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
        if (debugEnabled) Logger.log(logTag, "onDestroy");
	}

	@Override
	protected void onStart()
	{
		super.onStart();
        if (debugEnabled) Logger.log(logTag, "onStart");
	}
	
	/**
	 * Back and menu are consumed, so the back key cannot close this screen.
	 */
	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		//判断是否为返回键 
		if (keyCode == KeyEvent.KEYCODE_BACK) {
			//重写处理事件
			return true;//不做任何处理
		} else if (keyCode == KeyEvent.KEYCODE_MENU) {
			//重写处理事件
			return true;//不做任何处理
		} 
		
		return super.onKeyDown(keyCode, event);
	}
}
