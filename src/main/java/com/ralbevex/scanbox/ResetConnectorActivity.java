/*
 * Runs a check-and-confirm flow before a device update and switches the device into its
 * bootloader. With AppConfig.bluetoothState 3, onCreate shows a spinner and starts a thread. The
 * thread parses version.ini in the update directory, reads the serial number and hardware bytes,
 * then posts msgConfirm or msgReadError. After confirmation, a second thread checks the
 * bootloader. On success, it stops the shared chat service and connect task, clears them, and
 * posts msgDownloadDone. The handler maps each code to a dialog. The reboot dialog leads to
 * UpdateConnectorActivity. The error dialogs and the cancel button lead back to AppConfig.appClass
 * with different "Action" values. In any other Bluetooth state, the screen goes straight to
 * BluetoothActivity.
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
import com.ralbevex.diag.util.ExitDialogs;
import com.ralbevex.diag.util.IniConfig;
import com.jalbenor.buddy2.R;

import java.io.IOException;

public class ResetConnectorActivity extends BaseActivity {

	private static boolean logEnabled = ActivityState.active;

	private ProgressDialog progressDialog = null;
	private Bundle extras;

	private int pendingStatus = 0;
	private int retryCount = 5;

	/**
	 * Unsigned values from the first four hardware bytes; the confirm text shows infoValue2 and
	 * infoValue3.
	 */
	private int infoValue0 = 0;
	private int infoValue1 = 0;
	private int infoValue2 = 0;
	private int infoValue3 = 0;

	/**
	 * Parsed from version.ini by checkVersionFile; the confirm text shows only the software pair.
	 */
	private int swMajor = 0;
	private int swMinor = 0;
	private int hwMajor = 0;
	private int hwMinor = 0;
	private int spareA = 0;
	private int spareB = 0;
	private int spareC = 0;
	private int spareD = 0;

	private String connectorId = null;
	private byte[] sendBuffer = new byte[30];
	private String tempString = null;
	private byte[] buffer20 = new byte[20];

	AlertDialog confirmDialog;
	AlertDialog powerCycleDialog;
	AlertDialog downloadDialog;

	private String dialogTitle = "";
	private String dialogMessage = "";
	private int errorCode = -1;

	/**
	 * Message codes the worker threads post; the boot error and the read error both end in the
	 * download dialog.
	 */
	private final int msgBootError = 1;
	private final int msgReadError = 7;
	private final int msgConfirm = 21;
	private final int msgDownloadDone = 22;

	/**
	 * showConfirmDialog adds the icon, text and buttons only when this is 2; no code in this class
	 * assigns it after this line.
	 */
	private int dialogType = 2;

	/**
	 * Reuses the launch extras with "Action" set to "UpdateDownloadOK", so extras must have been
	 * filled by handleCommWay.
	 */
	private void openUpdateDownload(int updateType) {
		Intent startIntent = new Intent(this, AppConfig.appClass);
		extras.putString("Action", "UpdateDownloadOK");
		startIntent.putExtras(extras);
		startActivity(startIntent);
		finish();
		overridePendingTransition(android.R.anim.fade_in,
				android.R.anim.fade_out);
	}

	/**
	 * Stores the launch extras in extras, which every later navigation step reuses and edits.
	 */
	private void handleCommWay() {
		extras = getIntent().getExtras();
		if (extras == null) {
			return;
		}
		String action = extras.getString("Action");
		if (action == null) {
			return;
		}
		if (action.equals("CommWay")) {
			String wayName = extras.getString("CommWay");
			if (wayName.equals("USB")) {
				int usbCommPort = extras.getInt("OpenUsbCommPort");
			} else if (wayName.equals("BT")) {
				int btCommPort = extras.getInt("OpenBTCommPort");
			}
		}

	}

	private void startDownloadThread() {
		progressDialog.show();
		new Thread(new Runnable() {
			@Override
			public void run() {
				String binDir = AppConfig.autodiagBackupDir
						+ AppConfig.updateDownloadDir;
				// Any failed read requests the read-error dialog instead of the confirm dialog.
				boolean readOk = checkVersionFile(binDir) == 1;
				// Each read comes before its &&, so all three reads run even after an earlier one
				// fails.
				readOk = readConnectorId() == 1 && readOk;
				readOk = readVersionBytes() == 1 && readOk;

				Message msgConfirm = handler.obtainMessage(
						readOk ? ResetConnectorActivity.this.msgConfirm
								: ResetConnectorActivity.this.msgReadError
				);
				handler.sendMessage(msgConfirm);
			}
		}).start();
	}

	private void startBootThread() {
		progressDialog.show();
		new Thread(new Runnable() {
			@Override
			public void run() {
				Message msg = new Message();
				// A negative status means the bootloader check failed; zero or more continues to
				// the switch.
				int bootswitchStatus = DeviceInfo.checkBootloader();
				if (bootswitchStatus < 0) {
					msg = handler.obtainMessage(
							ResetConnectorActivity.this.msgBootError
					);
				} else {
					// The shared connection is stopped and its task cancelled first; the 3-second
					// pause falls between that and clearing the references.
					if (AppConfig.chatService != null) {
						AppConfig.chatService.stop();
						if (AppConfig.classicConnectTask != null) {
							AppConfig.classicConnectTask.cancel(true);

						}
						try {
							Thread.sleep(3000);
						} catch (InterruptedException e) {
							e.printStackTrace();
						}
						// Clearing both statics means code that reads AppConfig afterwards finds
						// no connection.
						AppConfig.chatService = null;
						AppConfig.classicConnectTask = null;
					}
					msg = handler.obtainMessage(
							ResetConnectorActivity.this.msgDownloadDone
					);
				}
				handler.sendMessage(msg);
				progressDialog.cancel();
			}
		}).start();
	}

	/**
	 * Created on the main thread during construction, so the dialogs below are built on it even
	 * though the threads post the codes.
	 */
	private final Handler handler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			if (progressDialog != null && progressDialog.isShowing()) {
				progressDialog.dismiss();
			}
			switch (msg.what) {
			case msgBootError:
				// A boot failure reuses the download dialog, which returns with
				// "UpdateDownloadOK".
				dialogTitle = getString(R.string.updateconnector_title);
				dialogMessage = getString(R.string.updateconnector_booterror);
				showDownloadDialog(dialogTitle, dialogMessage);
				break;
			case msgConfirm:
				showConfirmDialog();
				break;
			case msgDownloadDone:
				showRebootDialog();
				break;
			case msgReadError:
				dialogTitle = getString(R.string.scanbox_readinfo_title);
				dialogMessage = getString(R.string.scanbox_readinfoerror);
				showDownloadDialog(dialogTitle, dialogMessage);
				break;
			default:
				break;
			}
		}
	};

	private void showProgress() {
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
		infoValue0 = (versionBytes[0] & 0xff);
		infoValue1 = (versionBytes[1] & 0xff);
		infoValue2 = (versionBytes[2] & 0xff);
		infoValue3 = (versionBytes[3] & 0xff);

		return 1;
	}

	private void startUpdateConnector() {
		Intent startIntent = new Intent(this, UpdateConnectorActivity.class);
		extras.putString("Action", "StartUpdateConnector");
		startIntent.putExtras(extras);
		startActivity(startIntent);
		finish();
		overridePendingTransition(android.R.anim.fade_in,
				android.R.anim.fade_out);
	}

	private void openBluetooth() {
		Intent startIntent = new Intent(this, BluetoothActivity.class);
		Bundle bundle = new Bundle();
		bundle.putString("Action", "OpenBT");
		bundle.putString("ReturnActivity", "ResetConnectorActivity");
		startIntent.putExtras(bundle);
		startActivity(startIntent);
		finish();
		overridePendingTransition(android.R.anim.fade_in,
				android.R.anim.fade_out);
	}

	// Versions are stored as "Vxx.yy"
	public int checkVersionFile(String binDir) {

		// The file name is appended directly, so binDir has to end with a path separator.
		String fileName = binDir + "version.ini";
		IniConfig iniConfig = null;
		try {
			iniConfig = new IniConfig(fileName);
		} catch (IOException e1) {
			e1.printStackTrace();
		}
		// A null here means the IniConfig constructor threw an IOException; the check then fails
		// with 0.
		if (iniConfig == null) {
			return 0;
		}

		String hwv = iniConfig.getValue("Version", "HWVersion");
		byte[] hwVersion = hwv.getBytes();
		// 86 and 46 are the character codes of 'V' and '.', matching "Vxx.yy"; for example,
		// "V01.23" gives major 1 and minor 23.
		if ((hwVersion[0] & 0xff) == 86 && (hwVersion[3] & 0xff) == 46) {
			// Each digit is its byte minus '0'; the tens digit is multiplied by 10 and added to
			// the units digit.
			hwMajor = (hwVersion[1] & 0xff) - '0';
			hwMajor = hwMajor * 10 + ((hwVersion[2] & 0xff) - '0');
			hwMinor = (hwVersion[4] & 0xff) - '0';
			hwMinor = hwMinor * 10 + ((hwVersion[5] & 0xff) - '0');
		} else {
			return 0;
		}

		String swv = iniConfig.getValue("Version", "SWVersion");
		byte[] swVersion = swv.getBytes();
		if ((swVersion[0] & 0xff) == 86 && (swVersion[3] & 0xff) == 46) {
			swMajor = (swVersion[1] & 0xff) - '0';
			swMajor = swMajor * 10 + ((swVersion[2] & 0xff) - '0');
			swMinor = (swVersion[4] & 0xff) - '0';
			swMinor = swMinor * 10 + ((swVersion[5] & 0xff) - '0');

		} else {
			return 0;
		}

		return 1;

	}

	/**
	 * Asks the user to power-cycle the device; OK moves on to UpdateConnectorActivity.
	 */
	public void showRebootDialog() {
		if (progressDialog != null && progressDialog.isShowing()) {
			progressDialog.dismiss();
		}

		String title = getString(R.string.scanbox_reset_title);
		String message = getString(R.string.scanbox_power_offon);

		AlertDialog.Builder dialog = new AlertDialog.Builder(this);
		dialog.setTitle(title);
		dialog.setMessage(message);
		dialog.setPositiveButton(getString(R.string.bt_ok_Text),
				new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						// Dismisses the dialog through the stored field, which dialog.show()
						// assigned below.
						powerCycleDialog.dismiss();
						startUpdateConnector();
					}

				});
		powerCycleDialog = dialog.show();
		powerCycleDialog.setCanceledOnTouchOutside(false);
	}

	public void showDownloadDialog(String title, String message) {

		AlertDialog.Builder dialog = new AlertDialog.Builder(this);
		dialog.setTitle(title);
		dialog.setMessage(message);
		dialog.setPositiveButton(getString(R.string.bt_ok_Text),
				new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						downloadDialog.dismiss();
						openUpdateDownload(0);
					}

				});
		// The listener above dismisses through this field, so it has to be assigned from show().
		downloadDialog = dialog.show();
		downloadDialog.setCanceledOnTouchOutside(false);
	}

	public void showConfirmDialog() {
		if (progressDialog != null && progressDialog.isShowing()) {
			progressDialog.dismiss();
		}

		String message = getString(R.string.updateconnector_confirm);
		dialogTitle = getString(R.string.updateconnector_title);
		// Fills the message in this order: serial, hardware bytes 2 and 3, then software major and
		// minor; "V01.23" supplies 1 and 23.
		dialogMessage = String.format(message, connectorId, infoValue2,
				infoValue3,  swMajor, swMinor);

		AlertDialog.Builder dialog = new AlertDialog.Builder(this);
		if (dialogType == 2) {
			dialog.setIcon(R.drawable.icon);
			dialog.setTitle(dialogTitle);
			dialog.setMessage(dialogMessage);
			dialog.setPositiveButton(getString(R.string.bt_ok_Text),
					new DialogInterface.OnClickListener() {
						@Override
						public void onClick(DialogInterface dialog, int which) {
							confirmDialog.dismiss();
							// Shows the spinner again before the boot check; startBootThread also
							// calls show, and the handler dismisses it.
							progressDialog.show();
							startBootThread();
						}

					});
			dialog.setNegativeButton(getString(R.string.bt_cancel_Text),
					new DialogInterface.OnClickListener() {
						@Override
						public void onClick(
								DialogInterface dialoginterface, int i) {
							String str3 = "你选择了取消";
							ExitDialogs.ignore(ResetConnectorActivity.this,
									str3);
							confirmDialog.dismiss();
							Intent startIntent = new Intent(
									ResetConnectorActivity.this,
									AppConfig.appClass);
							// Cancelling returns with "UpdateDownload", while the error dialogs
							// return with "UpdateDownloadOK".
							extras.putString("Action", "UpdateDownload");
							startIntent.putExtras(extras);
							startActivity(startIntent);
							finish();
							overridePendingTransition(android.R.anim.fade_in,
									android.R.anim.fade_out);

						}
					});

		}

		confirmDialog = dialog.show();
		confirmDialog.setCanceledOnTouchOutside(false);

	}

	@Override
	public void onCreate(Bundle savedInstanceState) {

		super.onCreate(savedInstanceState);

		// Unlike the read screen, any state other than 3 goes straight to Bluetooth setup, and
		// showProgress runs before the thread needs progressDialog.
		if (AppConfig.bluetoothState == 3) {
			showProgress();
			handleCommWay();
			startDownloadThread();
		} else {
			openBluetooth();
		}
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		// Back and menu are consumed, so the flow is left only through its dialog buttons.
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
				.setCurrentActivity(ActivityState.ActivityId.ResetConnectorActivity);
		Log.e("ResetConnectorActivity", "start onStart~~~");
	}

}
