/*
 * Runs the classic Bluetooth connection screen: it gets the Bluetooth adapter, asks for Bluetooth
 * to be turned on if needed, then creates a BluetoothClassicChatService wired to mHandler and
 * opens AutoLinkBTActivity to pick a device. The address that comes back is passed to the chat
 * service's connect, and the service reports progress through mHandler messages. On
 * STATE_CONNECTED, returnToActivity publishes the service in AppConfig, starts a single
 * ClassicBTConnectAsyncTask reader, and returns to the activity chosen from the launching intent
 * with OpenBTCommPort 1. Failed or cancelled attempts return with OpenBTCommPort 0, and
 * AppConfig.diagRetryCount counts them, so the third in a row shows the connector dialog instead.
 */
package com.ralbevex.bluetooth.classic;

import android.app.Activity;
import android.app.AlertDialog;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.v4.content.LocalBroadcastManager;
import android.view.Gravity;
import android.view.KeyEvent;
import android.widget.Toast;

import com.ralbevex.config.AppConfig;
import com.ralbevex.base.BaseActivity;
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

import java.io.UnsupportedEncodingException;
import java.util.UUID;

public class BluetoothClassicMainActivity extends BaseActivity {
	private final String TAG = "BluetoothChat";
	private boolean debugEnabled = AppConfig.logVerbose;

	public final String BluetoothData = "fullscreen";

	/**
	 * Assigned in onCreate, so BluetoothSendBoardcast may only be called after some instance of
	 * this activity has passed that point.
	 */
	public static LocalBroadcastManager bluetoothLBM;
	private Context contexts;

	public static void BluetoothSendBoardcast(Intent intent) {
		bluetoothLBM.sendBroadcast(intent);
	}
	private final UUID MY_UUID = UUID
			.fromString("00001101-0000-1000-8000-00805F9B34FB");
	private final int REQUEST_CONNECT_DEVICE = 1;
	private final int REQUEST_ENABLE_BT = 2;
	/**
	 * Custom result codes that onActivityResult accepts, besides RESULT_OK, for the
	 * REQUEST_CONNECT_DEVICE request.
	 */
	private final int RESULT_BACKTOMAIN = 11;
	private final int RESULT_NOPAIREDBT = 3;

	private int sum = 1;

	/**
	 * Values of msg.what that mHandler switches on; setupChat hands mHandler to
	 * BluetoothClassicChatService.
	 */
	public static final int MESSAGE_STATE_CHANGE = 1;
	public static final int MESSAGE_READ = 2;
	public static final int MESSAGE_WRITE = 3;
	public static final int MESSAGE_DEVICE_NAME = 4;
	public static final int MESSAGE_TOAST = 5;
	public static final String DEVICE_NAME = "device_name";
	public static final String TOAST = "toast";

	private String mConnectedDeviceName = null;

	private BluetoothAdapter mBluetoothAdapter = null;
	private BluetoothClassicChatService mChatService = null;
	private BluetoothDevice mChatDevice = null;
	private String dialogTitle = "";
	/**
	 * Shared text that the handler cases build and CreatDialog and the connected toast display, so
	 * each shows whatever the last message set.
	 */
	private String dialogText = "";
	String mmsg = "";
	String mmsg2 = "";
	/**
	 * Toggled between "connect" and "disconnect" by onConnectButtonClicked, and also set to
	 * "disconnect" when DeviceListActivity is opened.
	 */
	String strConnect = "connect";

	private AlertDialog alertDialog;

	String chatServiceState = "";
	private Bundle bundle;
	/**
	 * Chosen by GetIntentData, and stays null when the extras are missing or name no known screen.
	 */
	private Class<?> returnActivity;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		
		super.onCreate(savedInstanceState);
		
		if (debugEnabled)
			Logger.debug(TAG, "onCreate");

		setContentView(R.layout.bt_main);
		// Runs before any other step, because every return path later builds its intent from
		// returnActivity.
		GetIntentData();// 取intent,写有数据:1通讯方式。2返回Activity
		try {
			mBluetoothAdapter = BluetoothAdapter.getDefaultAdapter();
			// getDefaultAdapter returns null on a device without Bluetooth, so the activity ends
			// here before any lifecycle code uses the adapter.
			if (mBluetoothAdapter == null) {
				Toast.makeText(this, R.string.not_connected,
						Toast.LENGTH_LONG).show();
				finish();
				return;
			}
			contexts = this;
			bluetoothLBM = LocalBroadcastManager.getInstance(contexts);
		} catch (RuntimeException e) {
			// 没有蓝牙权限
			e.printStackTrace();
			Toast.makeText(this,
					getResources().getString(R.string.bt_no_permission),
					Toast.LENGTH_LONG).show();
			jumpToMainActivity();
		}
	}

	@Override
	public void onStart() {
		super.onStart();
		if (debugEnabled)
			Logger.debug(TAG, "onStart");

		// If BT is not on, request that it be enabled.
		// setupChat() will then be called during onActivityResult
		if (!mBluetoothAdapter.isEnabled()) {
			Intent enableIntent = new Intent(
					BluetoothAdapter.ACTION_REQUEST_ENABLE);
			startActivityForResult(enableIntent, REQUEST_ENABLE_BT);
		}
		// Otherwise, setup the session
		else {
			// A service is created only when none exists or the existing one is idle, so returning
			// to this screen does not replace a live connection.
			if (mChatService == null)
				setupChat();
			else if (mChatService.getState() == BluetoothClassicChatService.STATE_NONE)
				setupChat();
		}
	}

	@Override
	public synchronized void onResume() {
		super.onResume();
		if (debugEnabled)
			Logger.debug(TAG, "onResume");

		// Restarts the service only when it is idle, which is the STATE_NONE check below.
		if (mChatService != null) {
			// Only start the service if it is idle (state 0)

			if (mChatService.getState() == BluetoothClassicChatService.STATE_NONE) {
				// Start the Bluetooth services
				mChatService.start();
			}
		}
	}

	@Override
	public synchronized void onPause() {
		super.onPause();
		if (debugEnabled)
			Logger.debug(TAG, "onPause");
	}

	@Override
	public void onStop() {
		super.onStop();
		if (debugEnabled)
			Logger.debug(TAG, "onStopP");

	}

	@Override
	public void onDestroy() {
		super.onDestroy();
		if (debugEnabled)
			Logger.debug(TAG, "onDestroy");
		// Dismisses a showing dialog so it does not outlive the activity's window.
		ExitDialog();
	}

	private void ExitDialog() {
		if (alertDialog != null) {
			if (alertDialog.isShowing()) {
				alertDialog.dismiss();
			}
		}

		return;
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		// Back and Menu are consumed, so the screen can be left only through the dialog buttons or
		// the connection and result flows.
		switch (keyCode) {
		case KeyEvent.KEYCODE_BACK:
			return true;
		case KeyEvent.KEYCODE_MENU:
			return true;
		default:
			break;
		}
		return super.onKeyDown(keyCode, event);
	}

	private void returnToActivity() {
		Intent mIntent;
		if (mChatService.getState() == BluetoothClassicChatService.STATE_CONNECTED) {
			AppConfig.diagRetryCount = 0;
			AppConfig.classicChatService = mChatService;
			// Only one reader task is created, and it is kept in AppConfig, so later successful
			// connections reuse it rather than starting a second reader on the socket.
			if (null == AppConfig.classicConnectTask) {
				AppConfig.classicConnectTask = new ClassicBTConnectAsyncTask();
				AppConfig.classicConnectTask.execute();
			}
			mIntent = new Intent(BluetoothClassicMainActivity.this,
					returnActivity);
			Bundle b = new Bundle();
			b.putString("Action", "CommWay");
			b.putString("CommWay", "BT");
			b.putInt("OpenBTCommPort", 1);
			mIntent.putExtras(b);
		} else {
			// Consecutive failures are counted across visits: the first and second return with
			// port 0, and the third shows the connector dialog and stays here. Only a connected
			// return resets the count to 0.
			AppConfig.diagRetryCount++;
			if (AppConfig.diagRetryCount == 3) {
				ExitDialogs.showConnectorDialog(this);
				return;
			}
			mIntent = new Intent(BluetoothClassicMainActivity.this,
					returnActivity);
			Bundle b = new Bundle();
			b.putString("Action", "CommWay");
			b.putString("CommWay", "BT");
			b.putInt("OpenBTCommPort", 0);
			mIntent.putExtras(b);
		}
		startActivity(mIntent);

		finish();
		this.overridePendingTransition(android.R.anim.fade_in,
				android.R.anim.fade_out);
	}

	private final Handler mHandler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			switch (msg.what) {
			// The arg1 values are BluetoothClassicChatService states, and this screen shows
			// something only for connecting, while connected and on toast messages.
			case MESSAGE_STATE_CHANGE:
				if (BluetoothClassicMainActivity.this.debugEnabled){
					Logger.debug("BluetoothChat", "MESSAGE_STATE_CHANGE: "+msg.arg1);
				}
				switch (msg.arg1) {
				case BluetoothClassicChatService.STATE_CONNECTING:
					if (AppConfig.logStdout)
						AppInitializer.crashLogService.logWriteString("BT Connecting", AppConfig.recordFileName);
					String tempFileName = AppConfig.recordFileName;
					dialogText = getResources().getString(
							R.string.bt_connecting);
					// Fills the placeholder in bt_connecting with the record file name, or with a
					// single space when none is set.
					if (tempFileName == null) {
						dialogText = String.format(dialogText, " ");
					} else {
						dialogText = String.format(dialogText, tempFileName);
					}
					// Type 2 has no buttons and is not cancelable, so it stays until a later
					// CreatDialog call or onDestroy dismisses it.
					CreatDialog(2);
					break;
				case BluetoothClassicChatService.STATE_LISTEN:
				// Only updates the text; no dialog is shown for these states.
				case BluetoothClassicChatService.STATE_NONE:
					dialogText = getResources().getString(
							R.string.bt_not_connected);
					break;
				case BluetoothClassicChatService.STATE_CONNECTED:
					// The toast shows dialogText as last set, for example "connected to" plus the
					// name from MESSAGE_DEVICE_NAME.
					Toast toast1 = Toast.makeText(
							BluetoothClassicMainActivity.this, dialogText,
							Toast.LENGTH_SHORT);
					toast1.setGravity(Gravity.CENTER, 0, 0);
					toast1.show();
					returnToActivity();
					break;
				}
				break;

			case MESSAGE_WRITE:
				byte[] writeBuf = (byte[]) msg.obj;
				break;

			case MESSAGE_READ:
				byte[] readBuf = (byte[]) msg.obj;
				break;

			case MESSAGE_DEVICE_NAME:
				mConnectedDeviceName = msg.getData().getString(DEVICE_NAME);
				// The connected device name is stored globally as the pairing code.
				AppConfig.bluetoothPairingCode = mConnectedDeviceName;
				if (AppConfig.logStdout)
					AppInitializer.crashLogService.logWriteString("BT Connected",
							mConnectedDeviceName);
				ExitDialogs.ignore(getApplicationContext(), "已连接 "
						+ mConnectedDeviceName);
				dialogText = getResources()
						.getString(R.string.bt_connected_to)
						+ mConnectedDeviceName;
				break;
			case MESSAGE_TOAST:
				ExitDialogs.ignore(getApplicationContext(), msg.getData()
						.getString(TOAST));
				// The failure text gets a hint about settings appended, and it is shown in the
				// type 1 dialog with OK and Cancel.
				dialogText = msg.getData().getString(TOAST)
						+ getString(R.string.bt_goto_settings);
				CreatDialog(1);
				break;
			}
		}
	};

	/**
	 * Any showing dialog is dismissed first, so at most one is visible. Type 2 is title and
	 * message only, type 1 adds OK and Cancel, and any other value shows a dialog with no title,
	 * message or buttons. None of them can be closed by touching outside or pressing Back.
	 */
	public void CreatDialog(int i) {
		if (alertDialog != null) {
			if (alertDialog.isShowing()) {
				alertDialog.dismiss();
			}
		}

		AlertDialog.Builder builder = new AlertDialog.Builder(this);
		switch (i) {
		case 2: // bt_title
			builder.setIcon(R.drawable.icon);
			builder.setTitle(getString(R.string.btcomm_title));
			builder.setMessage(dialogText);
			break;
		case 1:
			builder.setIcon(R.drawable.icon);
			builder.setTitle(getString(R.string.btcomm_title));
			builder.setMessage(dialogText);

			builder.setPositiveButton(getString(R.string.bt_ok_Text),
					new DialogInterface.OnClickListener() {
						@Override
						public void onClick(DialogInterface dialog, int i) {
							// OK goes through returnToActivity, which checks the current service
							// state, so it can still succeed if the link came up meanwhile.
							returnToActivity();
						}
					});
			builder.setNeutralButton(getString(R.string.bt_cancel_Text),
					new DialogInterface.OnClickListener() {// 退出按钮
						@Override
						public void onClick(DialogInterface dialog, int i) {
							// Cancel uses the same counting as returnToActivity, but it always
							// returns with port 0 and does not start the reader task, even when
							// the link is connected.
							if (mChatService.getState() == BluetoothClassicChatService.STATE_CONNECTED) {
								AppConfig.diagRetryCount = 0;
							} else {
								AppConfig.diagRetryCount++;
							}
							if (AppConfig.diagRetryCount == 3) {
								ExitDialogs
										.showConnectorDialog(BluetoothClassicMainActivity.this);
								return;
							}
							Intent mIntent = new Intent(
									BluetoothClassicMainActivity.this,
									returnActivity);
							Bundle b = new Bundle();
							b.putString("Action", "CommWay");
							b.putString("CommWay", "BT");
							b.putInt("OpenBTCommPort", 0);
							mIntent.putExtras(b);
							startActivity(mIntent);
							finish();
							overridePendingTransition(android.R.anim.fade_in,
									android.R.anim.fade_out);
						}
					});

			break;

		default:
			break;

		}

		alertDialog = builder.show();
		alertDialog.setCanceledOnTouchOutside(false);
		alertDialog.setCancelable(false);
	}

	/**
	 * Encodes with the platform default charset and decodes with newCharset, and null input
	 * returns null. An unknown charset name throws UnsupportedEncodingException.
	 */
	public String changeCharset(String str, String newCharset)
			throws UnsupportedEncodingException {
		if (str != null) {
			// 用默认字符编码解码字符串。
			byte[] bs = str.getBytes();
			// 用新的字符编码生成字符串
			return new String(bs, newCharset);
		}
		return null;
	}

	public String toUTF_8(String str) throws UnsupportedEncodingException {
		return this.changeCharset(str, "UTF_8");
	}

	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		if (debugEnabled)
			Logger.debug(TAG, "onActivityResult " + resultCode);
		switch (requestCode) {
		case REQUEST_CONNECT_DEVICE:
			// When DeviceListActivity returns with a device to connect//先搜索，再配对，
			if (resultCode == Activity.RESULT_OK) {
				// On RESULT_OK the result intent is expected to carry the device address under
				// AutoLinkBTActivity.EXTRA_DEVICE_ADDRESS.
				String address = data.getExtras().getString(
						AutoLinkBTActivity.EXTRA_DEVICE_ADDRESS);
				// Get the BLuetoothDevice object
				mChatDevice = mBluetoothAdapter.getRemoteDevice(address);
				mChatService.connect(mChatDevice);// 搜索到配对后，用配对的设备去链接
			} else if (resultCode == RESULT_BACKTOMAIN) {
				Intent mIntent = new Intent(this, returnActivity);
				Bundle b = new Bundle();
				b.putString("Action", "CommWay");
				b.putString("CommWay", "BT");
				b.putInt("OpenBTCommPort", 0);
				mIntent.putExtras(b);
				startActivity(mIntent);
				finish();
				this.overridePendingTransition(android.R.anim.fade_in,
						android.R.anim.fade_out);
			} else if (resultCode == RESULT_NOPAIREDBT) {
				if (AppConfig.logStdout)
					AppInitializer.crashLogService.logWriteString("BT NOPAIREDBT", "");
				Intent serverIntent = new Intent(this, DeviceListActivity.class);
				startActivityForResult(serverIntent, REQUEST_CONNECT_DEVICE);
				strConnect = "disconnect";
			}

			break;
		case REQUEST_ENABLE_BT:
			// When the request to enable Bluetooth returns
			if (resultCode == Activity.RESULT_OK) {

				// Reached once the user has accepted the enable request that onStart issued.
				setupChat();
			} else {
				// User did not enable Bluetooth or an error occurred
				if (debugEnabled)
					Logger.debug(TAG, "BT not enabled");
				Toast.makeText(this, R.string.bt_not_enabled_leaving,
						Toast.LENGTH_SHORT).show();
				ExitDialogs.ignore(this, getResources().getString(
						R.string.bt_not_enabled_leaving));
				finish();
			}
		}
	}

	/**
	 * Creates a new service on every call and immediately starts device selection through
	 * onConnectButtonClicked.
	 */
	private void setupChat() {
		if (debugEnabled)
			Logger.debug(TAG, "setupChat()");

		// Initialize the BluetoothChatService to perform bluetooth connections
		mChatService = new BluetoothClassicChatService(this, mHandler);
		// Initialize the buffer for outgoing messages
		mOutStringBuffer = new StringBuffer("");
		// With strConnect still "connect", this opens the pairing page.
		onConnectButtonClicked();
	}

	private StringBuffer mOutStringBuffer;

	private void jumpToMainActivity() {
		// Returns to the configured main screen with Action "ReturnToMain", used when Bluetooth
		// access fails in onCreate.
		Intent intent = new Intent(this,AppConfig.appClass);
		Bundle bundle = new Bundle();
		bundle.putString("Action", "ReturnToMain");
		intent.putExtras(bundle);
		startActivity(intent);
		finish();
		this.overridePendingTransition(android.R.anim.fade_in,
				android.R.anim.fade_out);
	}

	/**
	 * Alternates between calls: the first opens AutoLinkBTActivity for a result, and the next
	 * stops the chat service, ignoring any exception from stop.
	 */
	public void onConnectButtonClicked() {// 点击看有没有配对的,有，静默链接下位机，无则设置页面
		if (strConnect.equals("connect")) {
			Intent serverIntent = new Intent(this, AutoLinkBTActivity.class);// 配对页面
			startActivityForResult(serverIntent, REQUEST_CONNECT_DEVICE);
			strConnect = "disconnect";
		} else {
			try {
				strConnect = "connect";
				mChatService.stop();
			} catch (Exception e) {
			}

		}
	}

	/**
	 * Extras, when present, must carry Action, and for "OpenBT" also ReturnActivity, because both
	 * are compared with equals. Only the six listed names set returnActivity.
	 */
	private void GetIntentData() {
		bundle = getIntent().getExtras();
		if (bundle == null)
			return;
		String action = bundle.getString("Action");
		if (action.equals("OpenBT")) {
			String returnActivityStr = bundle.getString("ReturnActivity");
			if (returnActivityStr.equals("MainActivity")) {
				returnActivity = MainActivity.class;
			} else if (returnActivityStr.equals("UpdateDownloadActivity")) {//控件在线更新
				returnActivity = UpdateDownloadActivity.class;
			} else if (returnActivityStr.equals("UpdateConnectorActivity")) {
				returnActivity = UpdateConnectorActivity.class;
			} else if (returnActivityStr.equals("ReadConnectorInforActivity")) {
				returnActivity = ReadConnectorInforActivity.class;
			} else if (returnActivityStr.equals("ResetConnectorActivity")) {
				returnActivity = ResetConnectorActivity.class;
			} else if (returnActivityStr.equals("LoginMainActivity")) {
				returnActivity = LoginMainActivity.class;
			} else
				return;
		} else
			return;
	}

}
