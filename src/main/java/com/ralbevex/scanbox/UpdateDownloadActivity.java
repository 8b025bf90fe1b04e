/*
 * Drives the download of connector update files. A StartUpdateDownload intent, or a CommWay intent
 * reporting a successful Bluetooth port, prepares the object-storage client. A background thread
 * then fetches a JSON descriptor of the latest release and compares its VerCode with the local
 * version.ini, and the user is asked before the ini and bin files are downloaded into the backup
 * update directory. Worker threads report by posting MSG_* codes to handler, which dismisses
 * progressDialog and shows the matching dialog on the UI thread. Most paths end by starting
 * UpdateConnectorActivity, the Bluetooth screen or a main screen and finishing this activity.
 */
package com.ralbevex.scanbox;

import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.Log;
import android.view.KeyEvent;

import com.alibaba.sdk.android.oss.ClientException;
import com.alibaba.sdk.android.oss.ServiceException;
import com.alibaba.sdk.android.oss.model.GetObjectRequest;
import com.alibaba.sdk.android.oss.model.GetObjectResult;
import com.ralbevex.base.BaseActivity;
import com.ralbevex.bluetooth.BluetoothActivity;
import com.ralbevex.config.AppConfig;
import com.ralbevex.diag.DawApp;
import com.ralbevex.diag.activity.ActivityState;
import com.ralbevex.diag.util.IniConfig;
import com.ralbevex.network.NetworkUtils;
import com.ralbevex.util.StorageHelper;
import com.jalbenor.buddy2.R;
import com.novacore.network.NetWorkGet;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;

import org.json.JSONObject;

public class UpdateDownloadActivity extends BaseActivity {
	private static boolean debugEnabled = ActivityState.active;

	/**
	 * Created by showProgressDialog; downloadObject advances it from a worker thread, and handler
	 * dismisses it on any message.
	 */
	private ProgressDialog progressDialog = null;
	/**
	 * Counts progress steps during the bin download; it starts at 0 and is never reset, so within
	 * one activity instance it only moves forward.
	 */
	private int progressCount = 0;
	/**
	 * Filled by readVersionFile from the local version.ini; swMajor and swMinor appear in the
	 * confirm dialog text.
	 */
	private int swMajor = 0;
	private int swMinor = 0;
	private int hwMajor = 0;
	private int hwMinor = 0;
	/**
	 * VerCode from the local version.ini, set to 1 when that key is missing and left unchanged if
	 * readVersionFile returns early; compared with dawApp.remoteVersionCode.
	 */
	private int localVersionCode = 0;

	private Bundle intentExtras;
	private DawApp dawApp;

	/**
	 * Set by fetchUpdateInfo from the remote JSON; startDownloadThread uses them as object keys
	 * and as local file names.
	 */
	public String binUrl = null;
	public String iniUrl = null;
	public String iniName = null;
	public String binName = null;

	/**
	 * showUpdateConfirm adds icon, text and buttons only when this is 2, its initial value.
	 */
	private int dialogMode = 2; // 2: ok/cancel
	private String dialogTitle = "";
	private String dialogMessage = "";
	private int retryCount = 0;

	/**
	 * Message codes posted to handler by the worker threads and dispatched in handleMessage.
	 */
	private final int MSG_BOOT_ERROR = 1;
	private final int MSG_VERSION_CHECK = 2;
	private final int MSG_DOWNLOAD_ERROR = 3;
	private final int MSG_DOWNLOAD_DONE = 20;
	private final int MSG_NO_SDCARD = 21;


	private ProgressDialog spareDialog = null;

	/**
	 * Reads the SW/HW versions presented in the version.ini file
	 *
	 * @return 0 for failure; 1 for success
	 */
	private int readVersionFile(final String scanboxDir) {
		// scanboxDir must end with a separator, because the file name is appended directly. A
		// missing file triggers StorageHelper.updateBinaries, and parsing is attempted regardless;
		// an IOException from the parser returns 0.
		final String versionFile = scanboxDir + "version.ini";
		if (!new File(versionFile).exists()) {
			StorageHelper.updateBinaries(this);
		}
		IniConfig cfg = null;
		try {
			cfg = new IniConfig(versionFile);
		} catch (IOException e) {
			e.printStackTrace();
			return 0;
		}
		String hwVer = cfg.getValue("Version", "HWVersion");
		byte[] hwBytes = hwVer.getBytes();
		final boolean isValid = ((hwBytes[0] & 0xff) == 0x56)
				&& ((hwBytes[3] & 0xff) == 0x2e);
		if (!isValid) {
			return 0;
		}
		// Digits are decoded by subtracting the code of '0': "V02.10" yields major 2 and minor 10.
		// Results are stored in fields for showUpdateConfirm rather than returned.
		hwMajor = ((hwBytes[1] & 0xff) - 0x30) * 10;
		hwMajor += (hwBytes[2] & 0xff) - 0x30;
		hwMinor = ((hwBytes[4] & 0xff) - 0x30) * 10;
		hwMinor += (hwBytes[5] & 0xff) - 0x30;

		String swVer = cfg.getValue("Version", "SWVersion");
		byte[] swBytes = swVer.getBytes();
		final boolean isValid2 = ((swBytes[0] & 0xff) == 0x56)
				&& ((swBytes[3] & 0xff) == 0x2e);
		if (!isValid2) {
			return 0;
		}
		swMajor = ((swBytes[1] & 0xff) - 0x30) * 10;
		swMajor += (swBytes[2] & 0xff) - 0x30;
		swMinor = ((swBytes[4] & 0xff) - 0x30) * 10;
		swMinor += (swBytes[5] & 0xff) - 0x30;

		final String verCode = cfg.getValue("Version", "VerCode");
		if (verCode == null) {
			localVersionCode = 1;
		} else {
			// A VerCode that is not an integer makes Integer.parseInt throw NumberFormatException,
			// which this method does not catch.
			localVersionCode = Integer.parseInt(verCode);
		}

		return 1;
	}

	/**
	 * Returns 1 on success, -1 when the stream is null or the target resolves outside filePath, -2
	 * on a client error, -3 on a service error and -4 on an I/O error. Only a successful download
	 * with showProgress set posts MSG_DOWNLOAD_DONE.
	 */
	private int downloadObject(boolean showProgress, String catalog, String
			filePath, String fileName) {
		Message msg = new Message();
		// create object and specify object url
		GetObjectRequest get = new GetObjectRequest(AppConfig.docCacheDir, catalog);
		//download object
		try {
			GetObjectResult result = dawApp.ossClient.getObject(get);

			final InputStream in = result.getObjectContent();
			long fileSize = result.getContentLength();
			if (in != null) {
				try {
					File file = new File(filePath, fileName);
					// A fileName such as "../x" would resolve outside filePath; in that case
					// nothing is written and -1 is returned.
					if (!isInsideDirectory(new File(filePath), file)) {
						in.close();
						return -1;
					}
					FileOutputStream outputStream = new FileOutputStream(file);
					try {
						final byte[] buffer = new byte[1024];
						// bytes received since the last progress step
						int totalDownloaded = 0;
						int readCount;
						while ((readCount = in.read(buffer)) != -1) {
							outputStream.write(buffer, 0, readCount);
							totalDownloaded += readCount;
							// one progress step per 1/95 of the file
							if (showProgress && (totalDownloaded / ((long)fileSize / 95)) > 0) {
								progressDialog.setProgress(progressCount++);
								totalDownloaded = 0;
							}
						}
						outputStream.flush();
					} finally {
						outputStream.close();
					}

					// Only the bin download passes showProgress, so the completion message follows
					// the second file, not the ini.
					if (showProgress) {
						progressDialog.setProgress(100);
						msg = handler.obtainMessage(MSG_DOWNLOAD_DONE);
						handler.sendMessage(msg);
					}
					return 1;
				} finally {
					in.close();
				}
			}
			return -1;
		} catch (ClientException e) {
			e.printStackTrace();
			return -2;
		} catch (ServiceException e) {
			Log.e("RequestId", e.getRequestId());
			Log.e("ErrorCode", e.getErrorCode());
			Log.e("HostId", e.getHostId());
			Log.e("RawMessage", e.getRawMessage());
			return -3;
		} catch (IOException e) {
			e.printStackTrace();
		}

		return -4;
	}

	private static boolean isInsideDirectory(File dir, File file) throws IOException {
		// Canonical paths resolve ".." and symbolic links before comparing. The added trailing
		// separator stops a sibling with a shared prefix from matching: with dir "/data/up" the
		// base becomes "/data/up/", so "/data/update/x" fails.
		String base = dir.getCanonicalPath();
		String target = file.getCanonicalPath();
		if (!base.endsWith(File.separator)) {
			base = base + File.separator;
		}
		return target.startsWith(base);
	}

    private void returnToMain(int mode) {
        final Intent intent = new Intent(UpdateDownloadActivity.this, AppConfig.appClass);
        // Reuses the incoming extras with Action overwritten, so the other keys from the launching
        // intent pass on to AppConfig.appClass.
        intentExtras.putString("Action", "ReturnToMain");
        intent.putExtras(intentExtras);
        startActivity(intent);
        finish();
        overridePendingTransition(
                android.R.anim.fade_in, android.R.anim.fade_out);
    }

	private final Handler handler = new Handler() {
		@Override
		public void handleMessage(Message message) {
			// Every message first dismisses the progress dialog, so each outcome replaces it with
			// one dialog.
			if (progressDialog != null && progressDialog.isShowing()) {
				progressDialog.dismiss();
			}
			switch (message.what) {
				case MSG_BOOT_ERROR:
					dialogTitle = getString(R.string.updateconnector_title);
					dialogMessage = getString(R.string.updateconnector_booterror);
					showMessageDialog(dialogTitle, dialogMessage);
					break;
				case MSG_VERSION_CHECK:
					showUpdateConfirm();
					break;
				case MSG_DOWNLOAD_DONE:
					dialogTitle = getString(R.string.updatedownload_title);
					dialogMessage = getString(R.string.updatedownload_ok);
					showMessageDialog(dialogTitle, dialogMessage);
					break;
				case MSG_NO_SDCARD:
					showSdcardMissingDialog();
					break;
				case MSG_DOWNLOAD_ERROR:
					dialogTitle = getString(R.string.updatedownload_title);
					dialogMessage = getString(R.string.httpnet_tryagain);
					showMessageDialog(dialogTitle, dialogMessage);
					break;
			}
		}
	};

	AlertDialog updateDialog;

	private void showMessageDialog(final String title, final String message) {
		final AlertDialog.Builder builder = new AlertDialog.Builder(UpdateDownloadActivity.this);
		builder.setTitle(title);
		builder.setMessage(message);
		String nextText = getString(R.string.bt_ok_Text);
		// Confirming any message dialog, whether it reports an error, a boot error or completion,
		// continues to UpdateConnectorActivity.
		builder.setPositiveButton(nextText, new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {
				updateDialog.dismiss();
				startUpdateConnector(2);
			}
		});
		updateDialog = builder.show();
		updateDialog.setCanceledOnTouchOutside(false);
		updateDialog.setCancelable(false);
	}

	/**
	 * Handles the relevant intent calls received by this activity.
	 */
	private void handleIntent() {
		// With no extras or no Action the method returns silently, and no dialog is shown.
		intentExtras = getIntent().getExtras();
		if (intentExtras == null) {
			return;
		}
		String action = intentExtras.getString("Action");
		if (action == null) {
			return;
		}
		if (action.equals("StartUpdateDownload")) {
			// Proceeds only when launched from ScanboxMainActivity; if the ReturnActivity key is
			// absent, getString yields null and the equals call throws.
			if (!intentExtras.getString("ReturnActivity").equals("ScanboxMainActivity")) {
				return;
			}
			// A bluetoothState other than 3 sends the user to BluetoothActivity first and finishes
			// this activity; the CommWay branch below handles an OpenBTCommPort result.
			if (AppConfig.bluetoothState != 3) {
				openBluetooth();
			} else {
				showProgressDialog();
				// A prepareOss result of 0 or less skips the version check and goes straight to
				// UpdateConnectorActivity.
				int ret = NetworkUtils.prepareOss(dawApp, this);
				if (ret <= 0) {
					startUpdateConnector(1);
				} else {
					startUpdateCheck();
				}
			}
		} else if (action.equals("CommWay")) {
			final String channel = intentExtras.getString("CommWay");
			if (channel.equals("USB")) {
				int ret = intentExtras.getInt("OpenUsbCommPort");
			} else if (channel.equals("BT")) {
				final int isBTOk = intentExtras.getInt("OpenBTCommPort");
				// A positive OpenBTCommPort continues exactly as StartUpdateDownload does with
				// Bluetooth already on; otherwise the scanbox main screen is shown.
				if (isBTOk > 0) {
					showProgressDialog();
					int ret = NetworkUtils.prepareOss(dawApp, this);
					if (ret <= 0) {
						startUpdateConnector(1);
					} else {
						startUpdateCheck();
					}
				} else {
					backToMain();
				}
			}
		} else if (action.equals("BackToMain")) {
			backToMain();
		}
	}

	private void startUpdateConnector(int mode) {
		final Intent intent = new Intent(UpdateDownloadActivity.this, UpdateConnectorActivity.class);
		// Passes the original extras on with Action replaced, as returnToMain does.
		intentExtras.putString("Action", "StartUpdateConnector");
		intent.putExtras(intentExtras);
		startActivity(intent);
		finish();
		overridePendingTransition(android.R.anim.fade_in, android.R.anim.fade_out);
	}

	private void startUpdateCheck() {
		// progressDialog must already exist, so showProgressDialog has to run first. The checks
		// below do network and file I/O, so they run off the UI thread and report through handler.
		progressDialog.show();
		new Thread(new Runnable() {
			@Override
			public void run() {
				if (dawApp.ossClient == null) {
					dawApp.initOss();
				}

                // A null backup directory is treated as missing storage and ends the check with
                // MSG_NO_SDCARD.
                if (AppConfig.autodiagBackupDir == null) {
					Message msg = handler.obtainMessage(MSG_NO_SDCARD);
					handler.sendMessage(msg);
					return;
				}

				if (!fetchUpdateInfo()) {
					handler.sendMessage(handler.obtainMessage(MSG_DOWNLOAD_ERROR));
					return;
				}
				// If this read fails, localVersionCode keeps its earlier value, 0 on first use, so
				// any positive remote code offers the update.
				readVersionFile(AppConfig.autodiagBackupDir
						+ AppConfig.updateDownloadDir);

				// Example: remote 105 against local 104 asks the user; an equal or lower remote
				// code goes straight to UpdateConnectorActivity.
				if (dawApp.remoteVersionCode > localVersionCode) {
					Message msg = handler.obtainMessage(MSG_VERSION_CHECK);
					handler.sendMessage(msg);
				} else {
					startUpdateConnector(0);
				}
			}
		}).start();
	}

	private void startDownloadThread() {
		new Thread(new Runnable() {
			@Override
			public void run() {
				// The ini is fetched first without progress, and the bin only if that returns a
				// positive code. A failure of either posts MSG_DOWNLOAD_ERROR; success is reported
				// by downloadObject itself.
				int ret = downloadObject(false, iniUrl, AppConfig.autodiagBackupDir
						+ AppConfig.updateDownloadDir, iniName);
				if (ret > 0) {
					ret = downloadObject(true, binUrl, AppConfig.autodiagBackupDir
							+ AppConfig.updateDownloadDir, binName);
				}
				if (ret <= 0) {
					handler.sendMessage(handler.obtainMessage(MSG_DOWNLOAD_ERROR));
				}
			}
		}).start();
	}

	private void showProgressDialog() {
		String downloadTitle = getString(R.string.updatedownload_title);
		String downloadNow = getString(R.string.updatedownload_now);
		// A horizontal bar from 0 to 100 matches the up to 95 steps in downloadObject plus its
		// closing setProgress(100).
		progressDialog = new ProgressDialog(this);
		progressDialog.setProgressStyle(ProgressDialog.STYLE_HORIZONTAL);
		progressDialog.setTitle(downloadTitle);
		progressDialog.setMessage(downloadNow);
		progressDialog.setMax(100);
		progressDialog.setProgress(0);
		progressDialog.setIndeterminate(false);
		progressDialog.setCancelable(false);
		progressDialog.show();
		progressDialog.setCanceledOnTouchOutside(false);
	}

	private boolean fetchUpdateInfo() {
		NetWorkGet get = new NetWorkGet();
		try {
			JSONObject result = get.getJsonFileByOSS(dawApp.ossClient,
					AppConfig.docCacheDir, AppConfig.downloadBinJsonUrl);
			// Any exception, including a missing key or a non-numeric VerCode, returns false;
			// fields assigned before the failure keep their new values.
			dawApp.remoteVersionCode = Integer.parseInt(result.getString("VerCode"));
			dawApp.remoteVersionName = result.getString("VerName");
			binUrl = result.getString("BinUrl");
			iniUrl = result.getString("IniUrl");
			iniName = result.getString("IniName");
			binName = result.getString("BinName");
			return true;
		} catch (Exception e) {
			e.printStackTrace();
			return false;
		}
	}

	private void showSdcardMissingDialog() {
		final Dialog dlg = new AlertDialog.Builder(this)
				.setTitle(getString(R.string.find_sdcard_title))
				.setMessage(getString(R.string.not_find_sdcard_text))
				.setPositiveButton(getString(R.string.bt_ok_Text),
						new DialogInterface.OnClickListener() {
							@Override
							public void onClick(final DialogInterface dialog,
												final int which) {
								dialog.dismiss();
								// Without storage the flow returns to the main app screen.
								returnToMain(0);
							}
						}).create();
		dlg.show();
		dlg.setCanceledOnTouchOutside(false);
		dlg.setCancelable(false);
	}

	private void openBluetooth() {
		final Intent intent = new Intent(UpdateDownloadActivity.this, BluetoothActivity.class);
		Bundle bundle = new Bundle();
		bundle.putString("Action", "OpenBT");
		bundle.putString("ReturnActivity", "UpdateDownloadActivity");
		intent.putExtras(bundle);
		startActivity(intent);
		finish();
		overridePendingTransition(android.R.anim.fade_in, android.R.anim.fade_out);
	}

	private void backToMain() {
		final Intent intent = new Intent(UpdateDownloadActivity.this, ScanboxMainActivity.class);
		Bundle bundle = new Bundle();
		bundle.putString("Action", "BackToMain");
		intent.putExtras(bundle);
		startActivity(intent);
		finish();
		overridePendingTransition(android.R.anim.fade_in, android.R.anim.fade_out);
	}

	public void showUpdateConfirm() {

		if (progressDialog != null && progressDialog.isShowing()) {
			progressDialog.dismiss();
		}
		String okText = getString(R.string.bt_ok_Text);
		String cancelText = getString(R.string.bt_cancel_Text);
		String msgText = getString(R.string.updatedownload_confirm);
		dialogTitle = getString(R.string.updatedownload_title);
		// The message template receives the local software major and minor numbers and the remote
		// version name.
		dialogMessage = String.format(msgText, swMajor, swMinor, dawApp.remoteVersionName);

		AlertDialog.Builder builder = new AlertDialog.Builder(UpdateDownloadActivity.this);
		if (dialogMode == 2) {
			builder.setIcon(R.drawable.icon);
			builder.setTitle(dialogTitle);
			builder.setMessage(dialogMessage);
			builder.setPositiveButton(okText, new DialogInterface.OnClickListener() {
				public void onClick(DialogInterface dialog, int whichButton) {
					updateDialog.dismiss();
					// OK shows the same progress dialog again for the download, while Cancel
					// returns to the main app screen.
					progressDialog.show();
					startDownloadThread();
				}
			});
			builder.setNegativeButton(cancelText,
					new DialogInterface.OnClickListener() {
						public void onClick(DialogInterface dialog, int whichButton) {
							updateDialog.dismiss();
							returnToMain(0);
						}
					});
		}
		updateDialog = builder.show();
		updateDialog.setCanceledOnTouchOutside(false);
		updateDialog.setCancelable(false);
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		dawApp = (DawApp) getApplication();
		// dawApp must be set before handleIntent, because the OSS and version paths read it.
		handleIntent();
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		// Back and Menu are consumed, so the user cannot leave while dialogs and downloads are
		// running.
		if (keyCode == KeyEvent.KEYCODE_BACK) {
			return true;
		} else if (keyCode == KeyEvent.KEYCODE_MENU) {
			return true;
		} else {
			return super.onKeyDown(keyCode, event);
		}
	}

	@Override
	protected void onStart() {
		super.onStart();
		// Records this screen as the current activity in ActivityState.
		ActivityState.setCurrentActivity(ActivityState.ActivityId.UpdateDownloadActivity);
		Log.e("UpdateDownloadActivity", "start onStart~~~");
	}
}
