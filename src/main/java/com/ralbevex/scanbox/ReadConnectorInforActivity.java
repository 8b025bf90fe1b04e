/*
 * Reads identity and version data from a connected device and shows the result in a dialog.
 * onCreate reads only when AppConfig.bluetoothState is 3. In that case it shows a spinner,
 * processes the launch extras and starts a worker thread. The thread reads the serial number, the
 * hardware bytes, the device code and the product key through DeviceInfo, then posts msgDone or
 * msgError to the handler. The handler runs on the main thread, dismisses the spinner and shows
 * either the result or a read-error dialog. Either dialog's OK button forwards the launch extras
 * to ScanboxInforActivity. In any other Bluetooth state, only the intent action is processed, and
 * it may send the user to BluetoothActivity.
 */
package com.ralbevex.scanbox;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.Log;
import android.view.KeyEvent;

import com.ralbevex.base.BaseActivity;
import com.ralbevex.bluetooth.BluetoothActivity;
import com.ralbevex.config.AppConfig;
import com.ralbevex.diag.activity.ActivityState;
import com.jalbenor.buddy2.R;
import com.prilelor.services.codes.ProductCatalog;

public class ReadConnectorInforActivity extends BaseActivity {

	private ProgressDialog progressDialog = null;
	AlertDialog alertDialog;
	private Bundle intentExtras;

	/**
	 * Filled as unsigned values 0–255 from the first four hardware bytes; only infoValue2 and
	 * infoValue3 appear in the result message.
	 */
	private int infoValue0 = 0;
	private int infoValue1 = 0;
	private int infoValue2 = 0;
	private int infoValue3 = 0;

	private String connectorId = null;

	private String dialogTitle = "";
	private String dialogMessage = "";
	/**
	 * The read helpers return this on a null read and 1 on success.
	 */
	private int errorCode = -1;

	/**
	 * Message codes the worker thread posts and the handler switches on.
	 */
	private final int msgError = 7;
	private final int msgDone = 22;

	private String rawConnectorInfo = null;
	private String connectorInfo = null;

	/**
	 * Reads the launch extras into intentExtras, which showResultDialog later forwards. "ReadVCI"
	 * opens Bluetooth when the state is not 3. "CommWay" with "BT" and a port of 0 or less returns
	 * to the main screen.
	 */
	private void handleIntentAction() {
		intentExtras = getIntent().getExtras();
		if (intentExtras == null) {
			return;
		}
		String action = intentExtras.getString("Action");
		if (action == null) {
			return;
		}
		if (action.equals("ReadVCI")) {
			if (AppConfig.bluetoothState != 3) {
				openBluetooth();
			}
		} else if (action.equals("CommWay")) {
			String wayName = intentExtras.getString("CommWay");
			if (wayName.equals("USB")) {
				int usbCommPort = intentExtras.getInt("OpenUsbCommPort");
			} else if (wayName.equals("BT")) {
				int btCommPort = intentExtras.getInt("OpenBTCommPort");
				if (btCommPort <= 0) {
					backToMain();
				}
			}
		}
	}

	private void openBluetooth() {
		Intent startIntent = new Intent(this, BluetoothActivity.class);
		Bundle bundle = new Bundle();
		bundle.putString("Action", "OpenBT");
		bundle.putString("ReturnActivity", "ReadConnectorInforActivity");
		startIntent.putExtras(bundle);
		startActivity(startIntent);
		// The screen finishes after starting the next one, so BluetoothActivity gets the return
		// screen by name in "ReturnActivity".
		finish();
		overridePendingTransition(android.R.anim.fade_in,
				android.R.anim.fade_out);
	}

	/**
	 * Built during construction on the main thread, so handleMessage runs there and can touch
	 * dialogs posted from the worker thread.
	 */
	private final Handler handler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			if (progressDialog != null && progressDialog.isShowing()) {
				progressDialog.dismiss();
			}
			switch (msg.what) {
			case msgDone:
				showReadResult();
				break;
			case msgError:
				dialogTitle = getString(R.string.scanbox_readinfo_title);
				dialogMessage = getString(R.string.scanbox_readinfoerror);
				showResultDialog(dialogTitle, dialogMessage);
				break;
			default:
				break;
			}
		}
	};

	private void startReadThread() {
		// progressDialog must already exist, so showProgressDialog has to run before this.
		progressDialog.show();
		new Thread(new Runnable() {
			@Override
			public void run() {
				// A failed id or version read requests the read-error dialog instead of the result.
				boolean readOk = readConnectorId() == 1;
				// The read comes before the && so it always runs, even after a failed id read.
				readOk = readVersionBytes() == 1 && readOk;
				// Its return value is not checked, so a failed device-code read still leads to the
				// result dialog.
				readConnectorInfo();
				// Runs on the worker thread and writes the product key into the shared
				// AppConfig.recordBuffer.
				storeConnectorInfo();
				Message msgDone = handler.obtainMessage(
						readOk ? ReadConnectorInforActivity.this.msgDone
								: ReadConnectorInforActivity.this.msgError
				);
				handler.sendMessage(msgDone);
			}
		}).start();
	}

	private int readConnectorId() {
		connectorId = DeviceInfo.readSerialNumber();
		if (connectorId == null) {
			return errorCode;
		}
		return 1;
	}

	private int readVersionBytes() {
		byte[] versionBytes = DeviceInfo.readHardwareInfo(); 
		if (versionBytes == null) {
			return errorCode;
		}
		// Masking turns the signed byte into 0–255; for example, byte -1 becomes 255.
		infoValue0 = (versionBytes[0] & 0xff);
		infoValue1 = (versionBytes[1] & 0xff);
		infoValue2 = (versionBytes[2] & 0xff);
		infoValue3 = (versionBytes[3] & 0xff);

		return 1;
	}

	private int readConnectorInfo() {
		rawConnectorInfo = DeviceInfo.readDeviceCode();
		if (rawConnectorInfo == null) {
			return errorCode;
		}
		// When the catalog has no name for the code, the raw code is shown instead.
		connectorInfo = ProductCatalog.getProductName(rawConnectorInfo);

		if(connectorInfo == null) {
			connectorInfo = rawConnectorInfo;
		}
		
		return 1;
	}

	private void showProgressDialog() {
		String title = getString(R.string.scanbox_readinfo_title);
		String message = getString(R.string.scanbox_readinginfo);

		progressDialog = new ProgressDialog(this);
		progressDialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
		progressDialog.setTitle(title);
		progressDialog.setMessage(message);
		progressDialog.setIndeterminate(false);
		progressDialog.setCancelable(false);
		progressDialog.show();
		progressDialog.setCanceledOnTouchOutside(false);
	}

	private void backToMain() {
		Intent startIntent = new Intent(this, ScanboxMainActivity.class);
		Bundle bundle = new Bundle();
		bundle.putString("Action", "BackToMain");
		startIntent.putExtras(bundle);
		startActivity(startIntent);
		finish();
		overridePendingTransition(android.R.anim.fade_in,
				android.R.anim.fade_out);
	}

	public void storeConnectorInfo() {
		AppConfig.recordBuffer = DeviceInfo.readProductKey();
	}

	public void showResultDialog(String title, String message) {

		AlertDialog.Builder dialog = new AlertDialog.Builder(this);		
		dialog.setTitle(title);
		dialog.setMessage(message);
		dialog.setPositiveButton(getString(R.string.bt_ok_Text),
				new DialogInterface.OnClickListener() {			
					@Override
					public void onClick(DialogInterface dialog, int which) {
						alertDialog.dismiss();
						
						Intent startIntent = new Intent(ReadConnectorInforActivity.this, ScanboxInforActivity.class);
						// Overwrites "Action" in the incoming extras and forwards all other extras
						// unchanged.
						intentExtras.putString("Action", "StartUpdateConnector");
						startIntent.putExtras(intentExtras);
						startActivity(startIntent);
						finish();
						overridePendingTransition(android.R.anim.fade_in,
								android.R.anim.fade_out);
					}
				});
	   alertDialog = dialog.show();
	   alertDialog.setCanceledOnTouchOutside(false);

	}

	public void showReadResult() {
		if (progressDialog != null && progressDialog.isShowing()) {
			progressDialog.dismiss();
		}

		String title = getString(R.string.scanbox_readinfo_title);
		String message = getString(R.string.scanbox_readinfo);
		// The format string takes the third and fourth hardware bytes; for example, bytes 2 and 10
		// fill its two number slots with 2 and 10.
		String temString1 = String.format(message, infoValue2, infoValue3);
		// The serial number leads, followed by a comma, so a failed id read shows the text "null"
		// here.
		String temString2 = connectorId + "," + temString1;
		showResultDialog(title, temString2);
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {

		super.onCreate(savedInstanceState);

		// State 3 is the only case where reading starts; otherwise handleIntentAction may route
		// the user to Bluetooth setup.
		if (AppConfig.bluetoothState == 3) {
			showProgressDialog();
			handleIntentAction();
			// backToMain has finished the screen: nothing is read and the spinner goes with it.
			if (isFinishing()) {
				progressDialog.dismiss();
			} else {
				startReadThread();
			}
		} else {
			handleIntentAction();
		}
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		// Back and menu are consumed, so the screen is left only through the dialog buttons.
		if (keyCode == KeyEvent.KEYCODE_BACK) {
			return true;
		}
		if (keyCode == KeyEvent.KEYCODE_MENU) {
			return true;
		}
		return super.onKeyDown(keyCode, event);
	}

	@Override
	protected void onStart() {
		super.onStart();
		ActivityState
				.setCurrentActivity(ActivityState.ActivityId.ReadConnectorInforActivity);
		Log.e("UpdateConnectorActivity", "start onStart~~~");
	}

}
