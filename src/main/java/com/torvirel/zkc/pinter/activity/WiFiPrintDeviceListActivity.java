/*
 * Lists nearby Wi-Fi networks whose SSID contains "WiFiMV" as printers. When one is tapped, the
 * screen adds a network configuration for it and opens WiFiPrintSettingActivity. refreshDeviceList
 * enables Wi-Fi, starts a scan and reads the helper's results into the static deviceList. It then
 * binds the list through buildItemMaps and a SimpleAdapter. The back key and the title button both
 * ask for confirmation before closing the printer held by WiFiPrinterMainActivity. The result from
 * the settings screen decides whether this screen also finishes.
 */
package com.torvirel.zkc.pinter.activity;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.wifi.ScanResult;
import android.os.Bundle;
import android.os.StrictMode;
import android.view.View;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.SimpleAdapter;
import android.widget.TextView;

import com.ralbevex.base.BaseListActivity;
import com.ralbevex.diag.DawApp;
import com.jalbenor.buddy2.R;
import com.torvirel.zkc.sdk.device.PrinterDevice;
import com.torvirel.zkc.printer.wifi.net.WifiHelper;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class WiFiPrintDeviceListActivity extends BaseListActivity {
	Context context;
	private String btSettingTag = "BtSetting";
	private ArrayAdapter<String> emptyAdapter = null;
	private boolean isFirstLoad = true;  
	private Button scanButton, leftButton;
	private WifiHelper wifiHelper;
	private TextView statusView;
	private TextView titleView;

	private DawApp app;
	private LinearLayout scanLayout;
	public static ArrayAdapter<String> deviceAdapter;
	/**
	 * Public and static, so it outlives this activity; onCreate assigns a fresh empty list after
	 * the first refresh has already built the shown rows.
	 */
	public static List<PrinterDevice> deviceList  = new ArrayList<PrinterDevice> ();
	private List<ScanResult> scanResults;
	private String selectedDescription;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		this.app = (DawApp) getApplication();
		this.wifiHelper = new WifiHelper(this);

		setContentView(R.layout.zkc_activity_printdevicelist);
		// set title
		titleView = (TextView) findViewById(R.id.title_bar_title);
		titleView.setText(getResources().getString(R.string.menu_historyrecords));

		leftButton = (Button) findViewById(R.id.title_bar_btn_left);
		leftButton.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				showExitDialog();
			}
		});

		// Permits all main-thread operations, such as network or disk access, without StrictMode
		// reporting a violation.
		StrictMode.ThreadPolicy policy = new StrictMode.ThreadPolicy.Builder()
				.permitAll().build();
		StrictMode.setThreadPolicy(policy);
		this.context = this;
		emptyAdapter = new ArrayAdapter<String>(this, R.drawable.zkc_device_name);
		this.refreshDeviceList();
		scanLayout = (LinearLayout) findViewById(R.id.layoutscan);
		// 8 equals View.GONE, so the scan layout stays hidden until the scan button makes it
		// visible.
		scanLayout.setVisibility(8);
		deviceAdapter = new ArrayAdapter<String>(this, R.drawable.zkc_device_name);
		deviceList  = new ArrayList<PrinterDevice> ();


		scanButton = (Button) findViewById(R.id.bt_scan);
		scanButton.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				if(null!=deviceList){
					deviceList.clear();
				}
				scanLayout.setVisibility(View.VISIBLE);
				deviceAdapter.clear();
				refreshDeviceList();
			}
		});

		statusView = (TextView) findViewById(R.id.tv_status);

	}

	/**
	 * Builds one map per device, with "title" holding the name and "description" the address, to
	 * match the SimpleAdapter's keys; a null deviceList yields an empty list.
	 */
	private List<Map<String, String>> buildItemMaps(String type) {
		List<Map<String, String>> items = new ArrayList<Map<String, String>>();

		if (null != deviceList) {
			for (int i = 0; i < deviceList.size(); i++) {
				Map<String, String> item = new HashMap<String, String>();
				item.put("title", deviceList.get(i).name);
				item.put("description", deviceList.get(i).address);

				items.add(item);
			}
		}

		return items;
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		// Clears the shared static adapter only if this instance created it, leaving an adapter
		// from another instance untouched.
		if (deviceAdapter != null && deviceAdapter.getContext() == this) {
			deviceAdapter = null;
		}

	}

	protected void onListItemClick(ListView l, View v, int position, long id) {
		// Rows come from buildItemMaps, so "description" holds the device address, which is the
		// SSID.
		Map<String, String> item = (Map<String, String>) l.getItemAtPosition(position);
		selectedDescription = item.get("description").toString();
		String btaddress = selectedDescription;
		String name= "";
		// Passes the SSID as the first argument, an empty string as the second and the value 1 to
		// buildConfig, then adds the result.
		wifiHelper.addNetwork(wifiHelper.buildConfig(btaddress, name, 1));
		Intent intent = new Intent();
		intent.setClass(this, WiFiPrintSettingActivity.class);
		// Request code 0; the outcome is handled in onActivityResult.
		startActivityForResult(intent, 0);
		
	}
	
	private void showExitDialog(){
		 new AlertDialog.Builder(WiFiPrintDeviceListActivity.this) 
		 .setTitle(getResources().getString(R.string.str_exit))
		 .setIcon(android.R.drawable.ic_dialog_info)
	     .setPositiveButton("YES",
	         new android.content.DialogInterface.OnClickListener() {
	               public void onClick(DialogInterface dialog,int which) {// 确定按钮事件
	            	   // Stops WiFiPrinterMainActivity's refresh, returns code 10 with
	            	   // BACK_DATA_NAME set to 1, and closes the shared printer before finishing.
	            	   WiFiPrinterMainActivity.refreshEnabled = false;
	        	   		Intent intent = new Intent();
	       				intent.putExtra("BACK_DATA_NAME", 1);
	       				setResult(10, intent);
					WiFiPrinterMainActivity.printer.close();
					finish();
	               }
	            })
	            .setNegativeButton("NO", new android.content.DialogInterface.OnClickListener() {
	                public void onClick(DialogInterface dialog,int which) {// 取消按钮事件
	                }
	             }).show();
	}
	 @Override

		protected void onPause() {

			super.onPause();

	 }
	 
	 protected void onActivityResult(int requestCode, int resultCode, Intent data) {
			// Any non-zero result, for example RESULT_OK (-1), reports -1 back, closes the printer
			// and finishes. A zero result with printer state 3 keeps this screen open. Any other
			// zero result finishes it.
			if (resultCode != 0) {
				Intent intent = new Intent();
				intent.putExtra("BACK_DATA_NAME", 1);
				setResult(-1, intent);
				WiFiPrinterMainActivity.printer.close();
			}
			else if(WiFiPrinterMainActivity.printer.getState()==3){
				return;
			}
				
			finish();
	}
	
	 @Override
		public void onBackPressed() {
			showExitDialog();
		}

	private void refreshDeviceList(){
		this.wifiHelper.enableWifi();
		this.wifiHelper.scanWifi();

		if(null != this.scanResults)
			scanResults.clear();
		// Results are read right after scanWifi returns, so they are whatever the helper holds at
		// that moment.
		this.scanResults = this.wifiHelper.getScanResults();

		if(null != this.deviceList)
			deviceList.clear();
		
	
		for(int i=0;i<scanResults.size();i++){
			ScanResult scanResult = scanResults.get(i);
			// only networks whose SSID contains "WiFiMV" are listed as printers
			if(scanResult.SSID.contains("WiFiMV")){
				PrinterDevice bluetoothDevice = new PrinterDevice();
				bluetoothDevice.name = scanResult.SSID;
				// The SSID fills both name and address, so each row shows it twice and a click
				// receives it as "description".
				bluetoothDevice.address = scanResult.SSID;
				this.deviceList.add(bluetoothDevice);
			}
				
		}
		// Maps "title" to text1 and "description" to text2 of the two-line list item.
		SimpleAdapter deviecAdapter = new SimpleAdapter(this, buildItemMaps("simple-list-item-2"),android.R.layout.simple_list_item_2,
				new String[] { "title", "description" }, new int[] { android.R.id.text1, android.R.id.text2 });
		setListAdapter(deviecAdapter);
	}
}
