/*
 * Activity that opens a Bluetooth LE link for the screen that launched it, then sends the user
 * back to that screen. onCreate reads the return screen from the intent extras and gets the
 * adapter. onStart either asks the user to turn Bluetooth on or calls checkPermissions; once
 * location permission is granted and GPS is on, setupChat configures BleManager and starts
 * BluetoothBLEChatService. The service reports through mHandler, which fills the shared
 * dialogText, shows dialogs through CreatDialog and hands the service over through
 * AppConfig.bleChatService. AppConfig.diagRetryCount keeps failed attempts across launches, and
 * reaching exactly 3 shows the connector dialog instead of returning.
 */
package com.ralbevex.bluetooth.ble;

import android.Manifest;
import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothManager;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.location.LocationManager;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.provider.Settings;
import android.support.annotation.NonNull;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;
import android.support.v4.content.LocalBroadcastManager;
import android.view.Gravity;
import android.view.KeyEvent;
import android.widget.Toast;

import com.clj.fastble.BleManager;
import com.clj.fastble.data.BleDevice;
import com.ralbevex.base.BaseActivity;
import com.ralbevex.config.AppConfig;
import com.ralbevex.diag.util.ExitDialogs;
import com.ralbevex.scanbox.ReadConnectorInforActivity;
import com.ralbevex.scanbox.ResetConnectorActivity;
import com.ralbevex.scanbox.UpdateConnectorActivity;
import com.ralbevex.scanbox.UpdateDownloadActivity;
import com.jalbenor.buddy2.LoginMainActivity;
import com.jalbenor.buddy2.MainActivity;
import com.jalbenor.buddy2.R;
import com.prilelor.AppInitializer;
import com.prilelor.log.Logger;

import java.util.ArrayList;
import java.util.List;
import java.util.UUID;

// 蓝牙主页面
@SuppressLint({ "HandlerLeak" })
public class BluetoothBLEMainActivity extends BaseActivity {
	// bluetooth
	private final String TAG = "BluetoothChat";
	// Gates all Logger calls in this class; it is read once, when the activity is constructed.
	private boolean debug = AppConfig.logVerbose;
	public final String BluetoothData = "fullscreen";
	private final UUID MY_UUID = UUID.fromString("00001101-0000-1000-8000-00805F9B34FB");
	private final int REQUEST_CONNECT_DEVICE = 1;
	private final int REQUEST_ENABLE_BT = 2;
	private final int RESULT_BACKTOMAIN = 11;
	private final int RESULT_NOPAIREDBT = 3;
	private Bundle bundle;
	private Context contexts;
	public final static String DEVICE_NAME = "device_name";
	public final static String TOAST = "toast";
	// Stays null unless the extras carry Action "OpenBT" and one of the six known ReturnActivity
	// names.
	private Class<?> returnActivity;
	// Values of msg.what that mHandler switches on; MESSAGE_READ and MESSAGE_WRITE are dropped
	// there.
	public static final int MESSAGE_STATE_CHANGE = 1;
	public static final int MESSAGE_READ = 2;
	public static final int MESSAGE_WRITE = 3;
	public static final int MESSAGE_DEVICE_NAME = 4;
	public static final int MESSAGE_TOAST = 5;
	// Static, so the instance from the most recent onCreate stays reachable by other classes.
	public static LocalBroadcastManager bluetoothLBM;
	// Request code for the location settings screen; onActivityResult checks GPS again when it
	// returns.
	private final int REQUEST_ENABLE_GPS = 20;
	// 定位权限请求码
	private final int REQUEST_CODE_PERMISSION_LOCATION = 30;

	private int sum = 1;
	private ProgressDialog progressDialog;
	// 蓝牙信息显示对话框
	private AlertDialog alertDialog;

	// Filled from the MESSAGE_DEVICE_NAME bundle and also copied to
	// AppConfig.bluetoothPairingCode.
	private String mConnectedDeviceName = null;
	private BluetoothAdapter mBluetoothAdapter = null;
	private StringBuffer mOutStringBuffer;
	// 表示dialog是否已被创建
	private boolean dialogs;
	// 对话框标题、内容
	private String dialogTitle = "", dialogText = "";
	String mmsg = "", mmsg2 = "", strConnect = "connect", chatServiceState = "";
	private BleDevice mChatDevice = null;
	// 蓝牙连接服务
	private BluetoothBLEChatService mChatService = null;

	// OnCreate
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		if (debug)	Logger.log(TAG, "onCreate");

		setContentView(R.layout.bt_main);

		// 取得Intent中的請求訊息
		GetIntentData();

		// Get local Bluetooth adapter
		// 取得蓝牙适配器失败时会抛出RuntimeException
		try
		{
			// 获取蓝牙适配器mBluetoothAdapter
			BluetoothManager bluetoothManager = (BluetoothManager) getSystemService(BLUETOOTH_SERVICE);
			// A missing Bluetooth service makes the cast result null, and the call then throws a
			// NullPointerException; the catch below handles it like any other RuntimeException.
			mBluetoothAdapter = bluetoothManager.getAdapter();
			// If the adapter is null, then Bluetooth is not supported
			if (mBluetoothAdapter == null) {
				Toast.makeText(this, R.string.not_connected, Toast.LENGTH_LONG).show();
				finish();
				return;
			}
			// 取得Context
			contexts = this;
			// 广播接收器
			bluetoothLBM = LocalBroadcastManager.getInstance(contexts);
		}
		catch (RuntimeException e)
		{
			// Any RuntimeException here leads to the bt_no_permission toast and a jump to
			// AppConfig.appClass, so onStart is never reached with a null adapter on this path.
			e.printStackTrace();
			Toast.makeText(this, getResources().getString(R.string.bt_no_permission), Toast.LENGTH_LONG).show();
			jumpToMainActivity();
			return;
		}

	}
	// 解析Intent
	private void GetIntentData() {
		// 如果是由程式Dialog所Intent而来,Getintent中的包裹这不等于空
		bundle = getIntent().getExtras();

		// 若是由其他Activity产生此BluetoothActivity 
		if (bundle != null) {
			// 取得Action
			boolean b = bundle.getString("Action").equals("OpenBT");

			// Only the "OpenBT" action sets returnActivity; other actions leave it null.
			if (b) {
				//取得Return Activity
				String actName = bundle.getString("ReturnActivity");

				//如果是由MainActivity开启                                         
				if (actName.equals("MainActivity")) {
					// Exact, case-sensitive name matches; an unknown name also leaves
					// returnActivity null.
					returnActivity = MainActivity.class;
				}
				//如果是由UpdateDownloadActivity开启                                  
				else if (actName.equals("UpdateDownloadActivity")) {
					//UpdateDownloadActivity
					returnActivity = UpdateDownloadActivity.class;
				}
				//如果是由UpdateConnectorActivity开启
				else if (actName.equals("UpdateConnectorActivity")) {
					//UpdateConnectorActivity
					returnActivity = UpdateConnectorActivity.class;
				}
				//如果是由ReadConnectorInforActivity开启                                   
				else if (actName.equals("ReadConnectorInforActivity")) {
					//ReadConnectorInforActivity
					returnActivity = ReadConnectorInforActivity.class;
				}
				//如果是由ResetConnectorActivity开启                                  
				else if (actName.equals("ResetConnectorActivity")) {
					//ResetConnectorActivity
					returnActivity = ResetConnectorActivity.class;
				}
				//如果是由LoginMainActivity开启 
				else if (actName.equals("LoginMainActivity")) {
					//LoginMainActivity
					returnActivity = LoginMainActivity.class;
				}
			}
		}
	}

	private boolean checkGPSIsOpen() {
		boolean isOpen;
		// A missing location service counts as GPS off.
		LocationManager locationManager = (LocationManager) getSystemService(Context.LOCATION_SERVICE);
		if (locationManager == null)
			return false;
		isOpen = locationManager.isProviderEnabled(android.location.LocationManager.GPS_PROVIDER);
		return isOpen;
	}

	private void checkPermissions() {
		// Android M Permission Check
		if (!BluetoothAdapter.getDefaultAdapter().isEnabled()) {
			Toast.makeText(this, getString(R.string.please_open_blue), Toast.LENGTH_LONG).show();
			return;
		}

		String[] permissions = { Manifest.permission.ACCESS_FINE_LOCATION };
		List<String> mPermissionList = new ArrayList<>();

		for (String perm : permissions) {
			// 0 is PackageManager.PERMISSION_GRANTED, so a permission that is already held goes
			// straight on to onPermissionGranted.
			if (ContextCompat.checkSelfPermission(this, perm) == 0)
				onPermissionGranted(perm);
			else
				mPermissionList.add(perm);
		}

		// Only permissions still missing are requested; the answer comes back in
		// onRequestPermissionsResult with REQUEST_CODE_PERMISSION_LOCATION.
		if (!mPermissionList.isEmpty()) {// 未全部获得权限
			String[] mPermissions = new String[mPermissionList.size()];
			ActivityCompat.requestPermissions(this, mPermissionList.toArray(mPermissions), REQUEST_CODE_PERMISSION_LOCATION);
		}
	}

	@Override
	public final void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions,
			@NonNull int[] grantResults) {
		super.onRequestPermissionsResult(requestCode, permissions, grantResults);
		switch (requestCode) {
		case REQUEST_CODE_PERMISSION_LOCATION:
			// An empty result array, as when the request is interrupted, changes nothing. Each
			// grant goes to onPermissionGranted, and any denial shows a toast and finishes the
			// activity.
			if (grantResults.length > 0)
				for (int i = 0; i < grantResults.length; i++) {
					if (grantResults[i] == PackageManager.PERMISSION_GRANTED) {
						onPermissionGranted(permissions[i]);
					} else {
						Toast.makeText(this, getResources().getString(R.string.bt_no_permission), Toast.LENGTH_LONG).show();
						finish();
					}
				}
			break;
		}
	}

	private void onPermissionGranted(String permission) {
		switch (permission) {
		case Manifest.permission.ACCESS_FINE_LOCATION:
			// On API 23 and up, BLE scanning here also needs GPS. If it is off, a dialog that
			// cannot be cancelled offers to finish or to open location settings, and setupChat
			// then runs from onActivityResult once GPS is on.
			if (Build.VERSION.SDK_INT >= 23 && !checkGPSIsOpen()) {
				new AlertDialog.Builder(this).setTitle(R.string.btcomm_title).setMessage(R.string.gpsNotifyMsg)
						.setNegativeButton(R.string.bt_cancel_Text, new DialogInterface.OnClickListener() {
							@Override
							public void onClick(DialogInterface dialog, int which) {
								finish();
							}
						}).setPositiveButton(R.string.gotosetting, new DialogInterface.OnClickListener() {
							@Override
							public void onClick(DialogInterface dialog, int which) {
								Intent intent = new Intent(Settings.ACTION_LOCATION_SOURCE_SETTINGS);
								startActivityForResult(intent, REQUEST_ENABLE_GPS);
							}
						}).setCancelable(false).show();
			} else {
				setupChat();
			}
			break;
		default:
			break;
		}
	}

	// onStart
	@Override
	public void onStart() {
		super.onStart();

		if (debug)	Logger.log(TAG, "onStart");

		// If BT is not on, request that it be enabled.
		// checkPermissions() will then be called during onActivityResult
		if (!mBluetoothAdapter.isEnabled()) {
			Intent enableIntent = new Intent(BluetoothAdapter.ACTION_REQUEST_ENABLE);
			startActivityForResult(enableIntent, REQUEST_ENABLE_BT);
			// Otherwise, setup the chat session
		}
		else {
			// Setup is only started again when no service exists or the service is in STATE_NONE,
			// so coming back to this screen while connecting or connected does not restart it.
			if (mChatService == null) {
				checkPermissions();
			}
			else{
				// 0: 未连接
				if (mChatService.getState() == BluetoothBLEChatService.STATE_NONE) {
					checkPermissions();
				}
			}
		}
	}

	// onResume
	@Override
	public synchronized void onResume() {
		super.onResume();

		if (debug)	Logger.log(TAG, "onResume");
	}

	private void setupChat() {
		if (debug)	Logger.log(TAG, "setupChat()");

		// 取得BluetoothChatService並宣告傳訊使用的Handler物件
		mChatService = new BluetoothBLEChatService(this, mHandler);

		BleManager.getInstance().init(getApplication());
		// FastBle settings: one reconnect after 5000 ms, a 20000 ms connect timeout and a 5000 ms
		// operation timeout.
		BleManager.getInstance().enableLog(true).setReConnectCount(1, 5000L).setConnectOverTime(20000L).setOperateTimeout(5000);

		// BleManager is initialized and configured before start(). Each setupChat call builds a
		// new service.
		mChatService.start();
	}

	// onPause
	@Override
	public synchronized void onPause() {
		super.onPause();

		if (debug)	Logger.log(TAG, "onPause");
	}

	// onStop
	@Override
	public void onStop() {
		super.onStop();

		if (debug)	Logger.log(TAG, "onStopP");
	}

	// onDestroy
	@Override
	public void onDestroy() {
		super.onDestroy();

		// Dismisses any dialog still showing so that it does not outlive the window.
		if (debug)	Logger.log(TAG, "onDestroy");
		
		// 清除对话框
		ExitDialog();
	}

	// Handler - 接收訊息
	private final Handler mHandler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			switch (msg.what) {
				case MESSAGE_STATE_CHANGE:
					if (debug)	Logger.log(TAG, "MESSAGE_STATE_CHANGE: " + msg.arg1);

					// For MESSAGE_STATE_CHANGE, arg1 carries the new BluetoothBLEChatService
					// state.
					switch (msg.arg1) {
						// 已连接
						case BluetoothBLEChatService.STATE_CONNECTED:
							// Shows whatever dialogText currently holds, for example "connected
							// to" plus the name if MESSAGE_DEVICE_NAME came first, and then leaves
							// for returnActivity.
							Toast toast = Toast.makeText(BluetoothBLEMainActivity.this, dialogText, Toast.LENGTH_SHORT);
							toast.setGravity(Gravity.CENTER, 0, 0);
							toast.show();
							returnToActivity();
							break;
						// 正在连接
						case BluetoothBLEChatService.STATE_CONNECTING:
							//若log紀錄，就在一開始mark下來是開啟藍芽的
							if (AppConfig.logStdout)
							{
								AppInitializer.crashLogService.logWriteString("BT Connecting", AppConfig.recordFileName);
							}

							// The name put into the bt_connecting format is
							// AppConfig.recordFileName; when it is null, a single space is used
							// instead.
							String device = AppConfig.recordFileName;
	
							dialogText = getResources().getString(R.string.bt_connecting);
							
							if (device == null)
								dialogText = String.format(dialogText, " ");
							else
								dialogText = String.format(dialogText, device);
							
							// 產生正在連線的對話框
							CreatDialog(2);
							break;
						// 未连接
						case BluetoothBLEChatService.STATE_LISTEN:
						// Listening and idle states only update the text; no dialog is shown.
						case BluetoothBLEChatService.STATE_NONE:
							dialogText = getResources().getString(R.string.bt_not_connected);
							break;
					}
					break;
				case MESSAGE_WRITE:
				case MESSAGE_READ:
					// Data messages are ignored on this screen; return skips the rest of
					// handleMessage.
					byte[] readBuf = (byte[]) msg.obj;
					return;
				case MESSAGE_DEVICE_NAME:
					// 存取連線對象裝置的名稱
					mConnectedDeviceName = msg.getData().getString(DEVICE_NAME);

					// Publishes the connected device name through AppConfig for other screens.
					AppConfig.bluetoothPairingCode = mConnectedDeviceName;
					
					if (AppConfig.logStdout)
					{
						AppInitializer.crashLogService.logWriteString("BT Connected", mConnectedDeviceName);
					}
					
					// ChatService連線成功提示訊息
					ExitDialogs.ignore(getApplicationContext(), "已连接 " + mConnectedDeviceName);

					dialogText = getResources().getString(R.string.bt_connected_to) + mConnectedDeviceName;
					break;
				// The disconnect text plus bt_breakoff becomes the message of dialog type 1, which
				// has OK and Cancel buttons.
				case MESSAGE_TOAST:
					// 显示断开连接提示
					ExitDialogs.ignore(getApplicationContext(), msg.getData().getString(TOAST));
					dialogText = msg.getData().getString(TOAST) + getString(R.string.bt_breakoff);
					// 产生确认断线对话框
					CreatDialog(1);
					break;
			}
		}
	};

	// Connected: the retry count is reset, the service is published through
	// AppConfig.bleChatService, and OpenBTCommPort is 1. Otherwise the count is raised. At exactly
	// 3 the connector dialog is shown and nothing is started; any other value returns with
	// OpenBTCommPort 0. For example, a count of 1 becomes 2 and the activity returns, while 2
	// becomes 3 and the dialog is shown. A count already at 3 becomes 4 and returns again.
	private void returnToActivity() {
		Intent intent;
		//如果已連線
		if (mChatService.getState() == BluetoothBLEChatService.STATE_CONNECTED) {
			//狀態歸零
			AppConfig.diagRetryCount = 0;
			AppConfig.bleChatService = mChatService;

			//返回本來的Activity,透過Chat Service傳輸資料
			intent = new Intent(this, returnActivity);
			Bundle bundle = new Bundle();
			bundle.putString("Action", "CommWay");
			bundle.putString("CommWay", "BT");
			bundle.putInt("OpenBTCommPort", 1); // 0:USB 1:BT
			intent.putExtras(bundle);
		}
		//如果有嘗試3次還沒連線成功
		else {
			AppConfig.diagRetryCount++;

			if (AppConfig.diagRetryCount == 3) {
				ExitDialogs.showConnectorDialog(this);
				return;
			} else {
				//返回本來的Activity,透過USB傳輸資料
				intent = new Intent(this, returnActivity);
				Bundle bundle = new Bundle();
				bundle.putString("Action", "CommWay");
				bundle.putString("CommWay", "BT");
				bundle.putInt("OpenBTCommPort", 0); // 0:USB 1:BT 
				intent.putExtras(bundle);
			}
		}
		startActivity(intent);
		BluetoothBLEMainActivity.this.finish();
		// Applied right after finish so that the switch to the return screen fades instead of
		// using the default animation.
		overridePendingTransition(android.R.anim.fade_in, android.R.anim.fade_out);
	}

	// onActivityResult
	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		
		if (debug)	Logger.log(TAG, "onActivityResult " + resultCode);
		
		switch (requestCode) {
		// Declining or failing to enable Bluetooth shows the message twice, as a toast and through
		// ExitDialogs.ignore, and then finishes.
		case REQUEST_ENABLE_BT:
			// When the request to enable Bluetooth returns
			if (resultCode == Activity.RESULT_OK) {
				checkPermissions();
			} else {
				// User did not enable Bluetooth or an error occurred
				if (debug)	Logger.log(TAG, "BT not enabled");
				Toast.makeText(this, R.string.bt_not_enabled_leaving, Toast.LENGTH_SHORT).show();
				ExitDialogs.ignore(this, getResources().getString(R.string.bt_not_enabled_leaving));
				finish();
			}
			break;
		case REQUEST_ENABLE_GPS:
			// Setup only starts if the user actually turned GPS on in settings; otherwise nothing
			// happens here.
			if (checkGPSIsOpen()) {
				setupChat();
			}
			break;
		}
	}

	private void ExitDialog() {
		if (alertDialog != null && alertDialog.isShowing()){
			alertDialog.dismiss();
		}
	}

	// 当onKeyDown按键时被执行
	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		switch (keyCode) {
		// Returning true consumes Back and Menu, so this screen can only be left through the
		// handler, the dialogs or the error paths.
		case KeyEvent.KEYCODE_BACK:
			return true;
		case KeyEvent.KEYCODE_MENU:
			return true;
		}
		return super.onKeyDown(keyCode, event);
	}

	private void jumpToMainActivity() {
		// The fallback used when the adapter cannot be obtained; the main screen gets Action
		// "ReturnToMain".
		Intent intent = new Intent(BluetoothBLEMainActivity.this, AppConfig.appClass);
		Bundle bundle = new Bundle();
		
		bundle.putString("Action", "ReturnToMain");
		intent.putExtras(bundle);
		startActivity(intent);
		BluetoothBLEMainActivity.this.finish();
		overridePendingTransition(android.R.anim.fade_in, android.R.anim.fade_out);
	}

	/**
	 * 创建对话框
	 * 
	 * @param type
	 *         1-确定对话框 2-正在连接对话框
	 */
	public void CreatDialog(int type) {
		// Any earlier dialog is dismissed first, so at most one alertDialog is shown at a time.
		if (alertDialog != null && alertDialog.isShowing()){
			alertDialog.dismiss();
		}

		AlertDialog.Builder builder = new AlertDialog.Builder(this);

		switch (type) {
			//1-確定對話框
			case 1:
				builder.setIcon(R.drawable.icon);
				builder.setTitle(getString(R.string.btcomm_title));
				builder.setMessage(dialogText);
				
				// OK works the same way as returnToActivity: port 1 and a published service when
				// connected; otherwise the retry count rules apply.
				builder.setPositiveButton(getString(R.string.bt_ok_Text),new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int whichButton) {

						Intent intent;

						//如果已連線
						if (mChatService.getState() == BluetoothBLEChatService.STATE_CONNECTED) {
							//狀態歸零
							AppConfig.diagRetryCount = 0;
							AppConfig.bleChatService = mChatService;

							//返回本來的Activity,透過Chat Service傳輸資料
							intent = new Intent(BluetoothBLEMainActivity.this, returnActivity);
							Bundle bundle = new Bundle();
							bundle.putString("Action", "CommWay");
							bundle.putString("CommWay", "BT");
							bundle.putInt("OpenBTCommPort", 1); // 0:USB 1:BT
							intent.putExtras(bundle);
						}
						//如果有嘗試3次還沒連線成功
						else {
							AppConfig.diagRetryCount++;

							if (AppConfig.diagRetryCount == 3) {
								ExitDialogs.showConnectorDialog(BluetoothBLEMainActivity.this);
								return;
							} else {
								//返回本來的Activity,透過USB傳輸資料
								intent = new Intent(BluetoothBLEMainActivity.this, returnActivity);
								Bundle bundle = new Bundle();
								bundle.putString("Action", "CommWay");
								bundle.putString("CommWay", "BT");
								bundle.putInt("OpenBTCommPort", 0); // 0:USB 1:BT
								intent.putExtras(bundle);
							}
						}
						startActivity(intent);
						BluetoothBLEMainActivity.this.finish();
						overridePendingTransition(android.R.anim.fade_in, android.R.anim.fade_out);
					}
				});
				// Cancel never passes OpenBTCommPort 1 and never publishes the service, even when
				// connected; in that case it only resets the count and returns with port 0. A
				// count that is raised to exactly 3 shows the connector dialog instead.
				builder.setNeutralButton(getString(R.string.bt_cancel_Text),
						new DialogInterface.OnClickListener() {
							@Override
							public void onClick(DialogInterface dialog, int whichButton) {
								Intent intent;

								//如果已連線
								if (mChatService.getState() == BluetoothBLEChatService.STATE_CONNECTED) {
									//狀態歸零
									AppConfig.diagRetryCount = 0;
								} else {
									AppConfig.diagRetryCount++;
								}

								if (AppConfig.diagRetryCount == 3){
									ExitDialogs.showConnectorDialog(BluetoothBLEMainActivity.this);
								}else {
									//返回本來的Activity,透過USB傳輸資料
									intent = new Intent(BluetoothBLEMainActivity.this, returnActivity);
									Bundle bundle = new Bundle();
									bundle.putString("Action", "CommWay");
									bundle.putString("CommWay", "BT");
									bundle.putInt("OpenBTCommPort", 0); // 0:USB 1:BT
									intent.putExtras(bundle);
									startActivity(intent);
									BluetoothBLEMainActivity.this.finish();
									overridePendingTransition(android.R.anim.fade_in, android.R.anim.fade_out);
								}
							}
						});
				break;
			//正在連線對話框
			case 2:
				builder.setIcon(R.drawable.icon);
				builder.setTitle(getString(R.string.btcomm_title));
				builder.setMessage(dialogText);
				break;
		}
		// Set after show() so that neither a touch outside nor Back can close the dialog; leaving
		// it depends on the buttons in type 1, and type 2 has none.
		alertDialog = builder.show();
		alertDialog.setCanceledOnTouchOutside(false);
		alertDialog.setCancelable(false);
	}
}
