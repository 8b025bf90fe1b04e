/*
 * Tries to join a Wi-Fi network whose SSID contains "IDSO_" and then launch the package named by
 * AppConfig.wo100PackageName. onCreate builds the WifiConnector and shows a prompt whose OK runs
 * searchAndConnect. On a worker thread, that method launches the app if the device is already on
 * such a network. Otherwise it picks a saved matching network to connect to, or a scanned one to
 * add, then waits and posts msgRetry so the whole attempt repeats. The loop ends on a matching
 * current SSID, when nothing matches (not-found dialog), or on cancel, which sets searchCancelled
 * so later messages are ignored.
 */
package com.ralbevex.toolbox.oscilloscope;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.wifi.ScanResult;
import android.net.wifi.WifiConfiguration;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.Log;
import android.view.KeyEvent;

import com.ralbevex.base.BaseActivity;
import com.ralbevex.config.AppConfig;
import com.ralbevex.network.WifiConnector;
import com.jalbenor.buddy2.R;
import com.prilelor.log.Logger;

import java.util.List;

public class WO100ApkOpenActivity extends BaseActivity
{
	private final String tag = "WO100MainActivity";
	private ProgressDialog progressDialog = null;
	private boolean debug = AppConfig.logTimestamps;
	/**
	 * Set only when the progress dialog is cancelled and never reset. Once true, later handler
	 * messages neither retry nor show the not-found dialog.
	 */
	private boolean searchCancelled = false;
	
    /**
     * Handler what codes. The error path also sends msgNotFound, and what 0 only dismisses the
     * progress dialog.
     */
    private final int msgNotFound = 1;
    private final int msgRetry = 2;
	
	private WifiConnector wifiHelper;
	private List<WifiConfiguration> configurations;
	private List<ScanResult> scanResults;
	/**
	 * Overwritten on each search pass. networkId only carries meaning when the match came from the
	 * saved configurations.
	 */
	private String ssid = null;
    private int networkId = 0;
    private String ssidPrefix = "IDSO_";
    
    /**
     * Every message first closes the current progress dialog, so each retry's new dialog replaces
     * the old one instead of stacking.
     */
    private Handler handler = new Handler()
	{
		@Override
		public void handleMessage(Message msg)
		{
			// dismiss progressDialog is exist
			if (progressDialog != null && progressDialog.isShowing())
				progressDialog.dismiss();
			switch(msg.what){
			case msgNotFound:
				if (!searchCancelled)
					showNotFoundDialog();
				break;
			case msgRetry:
				if (!searchCancelled)
					searchAndConnect(WO100ApkOpenActivity.this);
				break;
				default:
					break;
			}
		}
	};
	
	
	/**
	 * Each call shows a new progress dialog and starts a new thread. Because retries come back
	 * through msgRetry, the attempt repeats until the current SSID contains the prefix, no
	 * candidate is found, or the user cancels.
	 */
	private void searchAndConnect(Context context){
		progressDialog = ProgressDialog.show(context, 
				context.getString(R.string.notice_readdata_title), 
				context.getString(R.string.notice_readdata_text));
		progressDialog.setCanceledOnTouchOutside(false);
		// Unlike the check screen's dialog, this one can be cancelled with back, which stops the
		// loop and returns to the main screen.
		progressDialog.setCancelable(true);
		progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
			@Override
			public void onCancel(DialogInterface dialog) {
				searchCancelled = true;
				returnToMain();
			}
		});

		new Thread(new Runnable() {
			@Override
			public void run() {
				try {
					Message msg = new Message();
					
					// Both branches scan and search the same way. Only the enabled branch first
					// checks the current network and then drops it so a device network can be
					// chosen.
					if (wifiHelper.isWifiEnabled()) {

                        String ssidTemp = wifiHelper.getCurrentSsid();
						// Already on a device network, so launch the app, close the progress
						// dialog and finish this screen.
						if (ssidTemp.contains(ssidPrefix)) {
							launchTargetApp();
							handler.sendEmptyMessage(0);
							// finish is posted so it runs on the main thread after the dismiss
							// message.
							handler.post(new Runnable() {
								@Override
								public void run() {
									finish();
								}
							});
							return;
						}

						int netIdTemp = wifiHelper.getCurrentNetworkId();
						wifiHelper.disconnectNetwork(netIdTemp);

						wifiHelper.enableWifi();
						wifiHelper.scanWifi();
						configurations = wifiHelper.getConfiguredNetworks();
						scanResults = wifiHelper.getScanResults();

						int i;
						// Saved configurations are searched first. i ends equal to size only when
						// none matched, and the next test relies on that. Example: with three
						// configs and a match at index 1, i stays 1, and the else branch connects
						// to that networkId.
						for (i = 0; i < configurations.size(); i++) {
							if (configurations.get(i).SSID.contains(ssidPrefix)) {
								 ssid = configurations.get(i).SSID;
								 networkId = configurations.get(i).networkId;
								break;
							}
						}

						if (i == configurations.size()) {
							// Falls back to scan results. A match here has no saved configuration
							// yet, so one is added before retrying.
							for (i = 0; i < scanResults.size(); i++) {
								if (scanResults.get(i).SSID.contains(ssidPrefix)) {
									ssid = scanResults.get(i).SSID;
									break;
								}
							}
							if (i == scanResults.size()) {
								msg.arg1 = 1; // not find
								msg = handler.obtainMessage(msgNotFound);
								handler.sendMessage(msg);
								return;
							}
							
							// Waits 3 s after adding a configuration, compared with 1 s after
							// connecting to a saved one, before the retry checks the current SSID
							// again.
							wifiHelper.addNetworkConfig(scanResults, ssid, "1234567890");
							Thread.sleep(3000);
							msg.arg1 = 1;
							msg = handler.obtainMessage(msgRetry);
							handler.sendMessage(msg);
						} else {
							wifiHelper.connectNetwork(networkId);
							Thread.sleep(1000);
							msg.arg1 = 1;
							msg = handler.obtainMessage(msgRetry);
							handler.sendMessage(msg);
						}
					} else {
						// With Wi-Fi off there is no current network to check or drop, so Wi-Fi is
						// enabled and the same search follows.
						wifiHelper.enableWifi();
						wifiHelper.scanWifi();
						configurations = wifiHelper.getConfiguredNetworks();
						scanResults = wifiHelper.getScanResults();

						int i;
						for (i = 0; i < configurations.size(); i++) {
							if (configurations.get(i).SSID.contains(ssidPrefix)) {
								 ssid = configurations.get(i).SSID;
								 networkId = configurations.get(i).networkId;
								break;
							}
						}

						if (i == configurations.size()) {
							for (i = 0; i < scanResults.size(); i++) {
								if (scanResults.get(i).SSID.contains(ssidPrefix)) {
								    ssid = scanResults.get(i).SSID;
								    break;
								}
							}
							if (i == scanResults.size()) {
								msg.arg1 = 1; // not find
								msg = handler.obtainMessage(msgNotFound);
								handler.sendMessage(msg);
								return;
							}
							
							wifiHelper.addNetworkConfig(scanResults, ssid, "1234567890");
							Thread.sleep(3000);
							msg.arg1 = 1;
							msg = handler.obtainMessage(msgRetry);
							handler.sendMessage(msg);

						} else {
							wifiHelper.connectNetwork(networkId);
							Thread.sleep(1000);
							msg.arg1 = 1;
							msg = handler.obtainMessage(msgRetry);
							handler.sendMessage(msg);
						}
					}						    
		        } catch (Exception e) {
		        	e.printStackTrace();
		        	Log.e(tag, "error : ", e);
		        	// Any exception ends the loop by showing the not-found dialog, unless the
		        	// search was cancelled.
		        	handler.sendEmptyMessage(msgNotFound);
		        }
			}
		}).start();
	}
	
	/**
	 * The dialog cannot be dismissed by back or outside taps, so OK is the only way out.
	 */
	private void showNotFoundDialog(){
		AlertDialog.Builder notFoundDialog = new AlertDialog.Builder(this);
		notFoundDialog.setIcon(R.drawable.icon);
		notFoundDialog.setTitle(getString(R.string.wo100_poweron));
		notFoundDialog.setMessage(getString(R.string.wo100_notfind));
		notFoundDialog.setPositiveButton(getString(R.string.bt_ok_Text),
				new DialogInterface.OnClickListener() {
					// OK returns to the main screen.
					public void onClick(DialogInterface dialog, int which) {
						returnToMain();
					}
				});
		
		AlertDialog alert= notFoundDialog.show();
		alert.setCancelable(false);
		alert.setCanceledOnTouchOutside(false);
	}
	
	/**
	 * Unlike the check screen's navigation, this sends only Action=ReturnToMain and no CommWay.
	 */
	private void returnToMain(){
		Intent intent = new Intent(this, WO100MainActivity.class);   
		Bundle bundle = new Bundle();
		bundle.putString("Action", "ReturnToMain");
		intent.putExtras(bundle);
		startActivity(intent);
		finish();
		this.overridePendingTransition(android.R.anim.fade_in,
				android.R.anim.fade_out);
	}
	
	/**
	 * Entry point of the flow, shown from onCreate. OK starts the first search attempt and Cancel
	 * goes back to the main screen.
	 */
	public void showPowerOnDialog()
	{
		String message = getString(R.string.wo100_poweron);
		String alertTitle = getString(R.string.wo100_title);
		AlertDialog.Builder builder = new AlertDialog.Builder(this);
		builder.setTitle(alertTitle);
		builder.setMessage(message);
		
		builder.setPositiveButton(getString(R.string.bt_ok_Text),
				new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int which) {
						searchAndConnect(WO100ApkOpenActivity.this);
					}
				});

		builder.setNegativeButton(getString(R.string.bt_cancel_Text), 
				new DialogInterface.OnClickListener() {

					public void onClick(DialogInterface dialog, int which) {
						returnToMain();
					}
			});
		
		AlertDialog alert = builder.show();
		alert.setCancelable(false);
		alert.setCanceledOnTouchOutside(false);
	}
	
	/**
	 * Called from the worker thread in searchAndConnect once the current SSID contains the prefix.
	 */
	public void launchTargetApp(){
		PackageManager packageManager = getPackageManager();
		Intent intent = new Intent();
		intent = packageManager.getLaunchIntentForPackage(AppConfig.wo100PackageName);
		startActivity(intent);
	}
	
	@Override
	public void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);

		if (debug)
			Logger.log(tag, "onCreate");

		// The connector must exist before the prompt's OK button can start searchAndConnect, which
		// uses it on every attempt.
		wifiHelper = new WifiConnector(this);
		showPowerOnDialog();
	}
	
	@Override
	protected void onDestroy()
	{
		super.onDestroy();
		if (debug)
			Logger.log(tag, "onDestroy");
	}
	
	/**
	 * Consuming both keys leaves the dialogs and progress cancel as the only ways off this screen.
	 */
	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		//屏蔽 (返回键)和Menu键
		if( keyCode==KeyEvent.KEYCODE_BACK ) { return true; }
		if( keyCode==KeyEvent.KEYCODE_MENU ) { return true; }
		return super.onKeyDown( keyCode, event );
	}
	
	@Override
	protected void onStart()
	{
		super.onStart();
		if (debug)
			Logger.log(tag, "onStart");
	}
}
