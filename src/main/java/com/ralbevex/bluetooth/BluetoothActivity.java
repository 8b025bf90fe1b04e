/*
 * Entry activity for Bluetooth. onCreate stores the app-wide LocalBroadcastManager used by the
 * static BluetoothSendBoardcast, sets AppConfig.connectionMode from the record file name, and then
 * reads the intent extras. For Action "OpenBT" it passes Action and ReturnActivity to the classic
 * or BLE main screen, according to that mode, and finishes itself. The BLE chat service calls
 * BluetoothSendBoardcast to announce a lost connection, so onCreate must have run before then.
 */
package com.ralbevex.bluetooth;

import android.app.AlertDialog;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.support.v4.content.LocalBroadcastManager;
import android.view.KeyEvent;
import android.widget.Toast;

import com.ralbevex.base.BaseActivity;
import com.ralbevex.bluetooth.ble.BluetoothBLEMainActivity;
import com.ralbevex.bluetooth.classic.BluetoothClassicMainActivity;
import com.ralbevex.config.AppConfig;
import com.jalbenor.buddy2.R;
import com.prilelor.log.Logger;

import java.util.UUID;

public class BluetoothActivity extends BaseActivity
{
	private final String TAG = "BluetoothChat";

	/**
	 * Copied from AppConfig.logVerbose when the instance is created, so later changes to that
	 * setting do not affect this activity.
	 */
	private boolean debugEnabled = AppConfig.logVerbose;

	// Message types sent from the BluetoothChatService Handler
	public static final int MESSAGE_STATE_CHANGE = 1;

	/**
	 * Static so BluetoothSendBoardcast can reach it without an instance; it is set only in
	 * onCreate.
	 */
	public static LocalBroadcastManager bluetoothLBM;

	private AlertDialog alertDialog;

	// Message types sent from the BluetoothChatService Handler
	public static final int MESSAGE_READ = 2;
	public static final int MESSAGE_WRITE = 3;
	public static final int MESSAGE_DEVICE_NAME = 4;
	/**
	 * MESSAGE_TOAST messages carry their text in the data Bundle under the TOAST key, and
	 * MESSAGE_STATE_CHANGE carries the new state in arg1, as the BLE service sends them.
	 */
	public static final int MESSAGE_TOAST = 5;

	public final String BluetoothData = "fullscreen";

	public static final String DEVICE_NAME = "device_name";
	public static final String TOAST = "toast";

	private final UUID MY_UUID = UUID.fromString("00001101-0000-1000-8000-00805F9B34FB");

	// Intent REQUESTコード
	private final int REQUEST_CONNECT_DEVICE = 1; // devicerequest

	private final int REQUEST_ENABLE_BT = 2; // BluetoothON request

	private final int RESULT_BACKTOMAIN = 11; // 主画面回显

	private int sum = 1;

	private Bundle bundle;

	private final int RESULT_NOPAIREDBT = 3; // no paired device

	// Name of the connected device
	private String mConnectedDeviceName = null;

	private BluetoothAdapter mBluetoothAdapter = null;

	private BluetoothChatService mChatService = null;

	private BluetoothDevice mChatDevice = null;

	private boolean dialogs;

	private StringBuffer mOutStringBuffer;

	private Class<?> returnActivity;

	private String dialogTitle = "";

	private String dialogText = "";

	String pendingMessage = "";

	private Context contexts;

	String pendingMessage2 = "";

	String strConnect = "connect";

	String chatServiceState = "";

	@Override
	public void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);

		if (debugEnabled)
		{
			Logger.log(TAG, "onCreate");
		}

		setContentView(R.layout.bt_main);
		try
		{
			contexts = this;
			bluetoothLBM = LocalBroadcastManager.getInstance(contexts);
		}
		catch (RuntimeException ex)
		{
			// If the broadcast manager cannot be obtained, mode selection and intent handling are
			// skipped entirely.
			ex.printStackTrace();
			Toast.makeText(this, getResources().getString(R.string.bt_no_permission), Toast.LENGTH_LONG).show();
			jumpToMainActivity();
			return;
		}

		// A name starting with "BD1601" selects mode 2, which BluetoothChatService routes to the
		// BLE service; any other name, or null, selects mode 1 (classic).
		if (AppConfig.recordFileName != null && AppConfig.recordFileName.startsWith("BD1601"))
		{
			AppConfig.connectionMode = 2;
		}
		else
		{
			AppConfig.connectionMode = 1;
		}

		// Must come after the mode is chosen, because the forwarding target depends on
		// AppConfig.connectionMode.
		GetIntentData();

	}

	@Override
	public void onStart()
	{
		super.onStart();
		if (debugEnabled)
		{
			Logger.log(TAG, "onStart");
		}
	}

	@Override
	public synchronized void onResume()
	{
		super.onResume();
		if (debugEnabled)
		{
			Logger.log(TAG, "onResume");
		}
	}

	@Override
	public synchronized void onPause()
	{
		super.onPause();
		if (debugEnabled)
		{
			Logger.log(TAG, "onPause");
		}
	}

	@Override
	public void onStop()
	{
		super.onStop();
		if (debugEnabled)
		{
			Logger.log(TAG, "onStopP");
		}
	}

	@Override
	public void onDestroy()
	{
		super.onDestroy();
		if (debugEnabled)
		{
			Logger.log(TAG, "onDestroy");
		}
		// Dismisses a dialog still showing so that it does not outlive its window.
		ExitDialog();
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event)
	{
		// Back and menu are consumed, so the default back handling never finishes this screen.
		if (keyCode == KeyEvent.KEYCODE_BACK)
		{
			return true;
		}
		if (keyCode == KeyEvent.KEYCODE_MENU)
		{
			return true;
		}
		return super.onKeyDown(keyCode, event);
	}

	private void ExitDialog()
	{
		if (alertDialog != null && alertDialog.isShowing())
		{
			alertDialog.dismiss();
		}
	}

	private void jumpToMainActivity()
	{
	}

	/**
	 * Intent取得
	 *
	 */
	private void GetIntentData()
	{

		// With no extras nothing is forwarded and this activity stays on the bt_main layout.
		bundle = getIntent().getExtras();
		if (bundle == null)
		{
			return;
		}

		String BluetoothStartAction = bundle.getString("Action");

		// Whenever extras are present, callers are expected to supply an "Action" string.
		if (BluetoothStartAction.equals("OpenBT"))
		{
			String strReturnActivity = bundle.getString("ReturnActivity");

			// Both branches forward the same two extras and differ only in the target activity.
			if (AppConfig.connectionMode == 1)
			{
				// BluetoothClassic main画面へ持ち運び
				Intent NewIntent = new Intent(this, BluetoothClassicMainActivity.class);

				Bundle newBundle = new Bundle();
				newBundle.putString("Action", BluetoothStartAction);
				newBundle.putString("ReturnActivity", strReturnActivity);

				NewIntent.putExtras(newBundle);

				// BluetoothClassic main画面へ他画面からの移動

				startActivity(NewIntent);

				// finish follows startActivity so this activity does not stay in the back stack.
				finish();

				// Called right after startActivity and finish, so the fade replaces the default
				// transition for this switch.
				this.overridePendingTransition(android.R.anim.fade_in, android.R.anim.fade_out);


			}
			else if (AppConfig.connectionMode == 2)
			{
				// Bluetoothble main画面へ持ち運び
				Intent NewIntent = new Intent(this, BluetoothBLEMainActivity.class);

				Bundle newBundle = new Bundle();
				newBundle.putString("Action", BluetoothStartAction);
				newBundle.putString("ReturnActivity", strReturnActivity);

				NewIntent.putExtras(newBundle);

				// Bluetoothble main画面へ他画面からの移動

				startActivity(NewIntent);

				finish();

				this.overridePendingTransition(android.R.anim.fade_in, android.R.anim.fade_out);
			}
		}
	}

	// event送信
	public static void BluetoothSendBoardcast(Intent temp)
	{

		bluetoothLBM.sendBroadcast(temp);
	}

	
}
