/*
 * Downloads one vehicle software version picked from a version list, records the outcome and sends
 * the user back to that list. onCreate reads the selected item from the intent extras and shows a
 * progress dialog. From the vehicle name and the AppConfig license settings it then offers a
 * download confirmation, shows an expiry alert, or checks authorization remotely. Confirming
 * starts a worker thread that runs a LicenseDownloadThread, copies its progress into the dialog
 * and posts an outcome code to resultHandler. The handler logs an UpdateRecord and shows the
 * result. The shared cancelled flag stops both the polling loop and the handling of results.
 */
package com.ralbevex.diag.vehicles;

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
import com.ralbevex.config.AppConfig;
import com.ralbevex.diag.DawApp;
import com.ralbevex.diag.activity.ActivityState;
import com.ralbevex.diag.util.DateUtil;
import com.ralbevex.diag.util.ExitDialogs;
import com.ralbevex.network.NetworkUtils;
import com.ralbevex.util.StorageHelper;
import com.jalbenor.buddy2.R;
import com.prilelor.AppInitializer;
import com.prilelor.UpdateHelper;
import com.prilelor.services.codes.ProductCatalog;
import com.prilelor.services.logs.updatelog.UpdateRecord;

/**
 * Screen with no layout of its own, whose whole interaction runs through the progress dialog and a
 * chain of alert dialogs.
 */
public class DownloadVehiclesVersionActivity extends BaseActivity {

	private final String logTag = "DownloadVehiclesVersionActivity";
	private boolean enabled = AppConfig.logCompressed;

	private ProgressDialog progressDialog = null;
	private int progressState = 0;

	public String pathA = null;
	public String pathB = null;
	public String pathC = null;
	public String pathD = null;

	/**
	 * Extras of the launching intent; returnToVersionList writes into this same bundle, so that
	 * call relies on it having been set here.
	 */
	private Bundle bundle;

	private int initialState = 0x2;
	/**
	 * Scratch text shared by the dialog builders and resultHandler, overwritten each time a dialog
	 * is prepared.
	 */
	private String dialogTitle = "";
	private String dialogMessage = "";

	private int retryCount = 0;

	AlertDialog confirmDialog;
	AlertDialog resultDialog;
	AlertDialog cancelDialog;

	/**
	 * Outcome code for a finished download; its value of 20 lies outside the failure codes 1 to 5,
	 * so resultHandler's switch can tell them apart.
	 */
	private final int successCode = 0x14;

	private String region = null;
	private String vehicleName = null;
	private String versionName = null;
	private String newVersion = null;
	private String lastVersion = null;
	private String zipFileName;
	private String downloadUrl;

	private VehicleInfo selectedItem = null;
	private String versionRootPath = AppConfig.autodiagBackupDir + AppConfig.tempDir;
	/**
	 * Folder of this exact version, built in loadIntentData and later handed to deleteLegacyLibs.
	 */
	private String versionDirPath;
	private String targetDirPath = null;
	private Thread downloadThread = null;

	private DawApp dawApp;

	private VehicleSoftwareScanner fileManager;

	/**
	 * Set by the cancel confirmation or by onDestroy; the worker thread checks it on each poll and
	 * resultHandler drops results once it is true.
	 */
	private boolean cancelled = false;

	/**
	 * Message codes for resultHandler: the download thread posts 1 to 3 after a failed download,
	 * and checkExistingVersion posts 4 or 5.
	 */
	private final int msgZipMissing = 0x1;
	private final int msgZipError = 0x2;
	private final int msgLicenseError = 0x3;
	private final int msgOverdue = 0x4;
	private final int msgRedownload = 0x5;
	
	/**
	 * Downloader error codes that, together with code 3, are reported as a license error.
	 */
	private final int errorNoAuth = 1001;
	private final int errorDiskFull = 1005;
	private final int errorIo = 1006;
	private final int errorTimeout = 1007;
	private final int errorLocked = 1201;
	/**
	 * Taken from the "VerItemInSD" extra; when the license is due, a value above zero leads
	 * straight to the overdue alert instead of a remote check.
	 */
	private int verItemInSd = 0;
	/**
	 * Written by checkExistingVersion's thread and read later by the download thread to decide
	 * whether to store the vehicle authorization.
	 */
	private int checkResult = 0;

	/**
	 * Attached to the progress dialog, because onKeyDown swallows back at the activity level;
	 * returning false leaves the event unconsumed.
	 */
	private DialogInterface.OnKeyListener keyListener = new DialogInterface.OnKeyListener() {
		public boolean onKey(DialogInterface dialog, int keyCode, KeyEvent event) {
			if ((keyCode == KeyEvent.KEYCODE_BACK) && (event.getAction() == KeyEvent.ACTION_DOWN))
				handleBackKey();
			return false;
		}
	};

	/**
	 * Created on the main thread with the activity, so handleMessage runs on the UI thread even
	 * though the worker threads post to it.
	 */
	private final Handler resultHandler = new Handler() {

		@Override
		public void handleMessage(Message msg) {
			if (cancelled) {
				return;
			}
			if (progressDialog != null && progressDialog.isShowing()) {
				progressDialog.dismiss();
			}

			// The record is filled for every message but inserted only for the four codes that
			// break out of the switch.
			UpdateRecord updateRecord = new UpdateRecord();
			updateRecord.date = DateUtil.currentCompactTimestamp();
			updateRecord.sn = AppConfig.recordFileName;
			updateRecord.type = UpdateRecord.Type.DIAG.name();
			updateRecord.name = vehicleName;
			updateRecord.newversion = newVersion;
			String recordResult = null;

			switch (msg.what) {
			case msgZipMissing:
				dialogTitle = getString(R.string.download_vehiclesver_title);
				dialogMessage = getString(R.string.download_vehiclesver_nozipfile);
				recordResult = "DOWNLOADZIP_NOFILE";
				break;

			case msgZipError:
				dialogTitle = getString(R.string.download_vehiclesver_title);
				dialogMessage = getString(R.string.download_vehiclesver_ziperro);
				recordResult = "DOWNLOADZIP_ZIPERROR";
				break;

			case msgLicenseError:
				dialogTitle = getString(R.string.download_vehiclesver_title);
				dialogMessage = getString(R.string.download_vehiclesver_licenseerror);
				recordResult = "DOWNLOADLICENSE_ERROR";
				break;

			case msgOverdue:
				// Overdue and redownload show their own alert and return before the record is
				// inserted, so they are never logged.
				showOverdueAlert();
				return;

			case msgRedownload:
				showRedownloadAlert();
				return;

			case successCode:
				dialogTitle = getString(R.string.download_vehiclesver_title);
				dialogMessage = getString(R.string.download_vehiclesver_finish);
				recordResult = "SUCCEED";
				break;

			// Unknown codes are neither logged nor shown.
			default:
				return;
			}

			// Log the outcome of the download before reporting it to the user
			updateRecord.result = recordResult;
			UpdateHelper.CurrentUpdateHelper().insert(updateRecord);
			showResultDialog(dialogTitle, dialogMessage);
		}
	};

	/**
	 * Fills the download fields only when Action is "StartDownloadVehiclesVersion"; for any other
	 * action they stay null.
	 */
	private void loadIntentData() {
		bundle = getIntent().getExtras();
		if (bundle == null) {
			return;
		}

		if (bundle.getString("Action").equals("StartDownloadVehiclesVersion")) {
			selectedItem = (VehicleInfo) bundle.getSerializable("SelectedVerItem");

			region = selectedItem.getMake();
			vehicleName = selectedItem.getLabel();
			versionName = selectedItem.getPlate();
			newVersion = selectedItem.getSerial();
			lastVersion = selectedItem.getRegion();

			downloadUrl = selectedItem.getColor();
			// The zip name is the last path segment of the URL, so "a/b/v1.zip" gives "v1.zip";
			// with no slash, lastIndexOf returns -1 and the whole string is kept.
			zipFileName = downloadUrl.substring(downloadUrl.lastIndexOf("/") + 1);

			// The folder is keyed by versionName when present, else by vehicleName; with
			// versionName "X" and newVersion "V2", versionDirPath ends in "X/V2/" and
			// targetDirPath in "X/".
			if (versionName != null) {
				versionDirPath = AppConfig.autodiagBackupDir + AppConfig.vehicleDataDir + versionName + "/"
						+ newVersion + "/";
				targetDirPath = AppConfig.autodiagBackupDir + AppConfig.vehicleDataDir + versionName + "/";
			} else {
				versionDirPath = AppConfig.autodiagBackupDir + AppConfig.vehicleDataDir + vehicleName + "/"
						+ newVersion + "/";
				targetDirPath = AppConfig.autodiagBackupDir + AppConfig.vehicleDataDir + vehicleName + "/";
			}

			verItemInSd = bundle.getInt("VerItemInSD");
		}
	}

	/**
	 * Asks storageService on a background thread whether the vehicle is authorized; a positive
	 * result offers a redownload, anything else shows the overdue alert.
	 */
	private void checkExistingVersion() {
		progressDialog.show();
		new Thread(new Runnable() {
			public void run() {
				Message msg = new Message();
				checkResult = AppInitializer.storageService.fetchVehicleAuth(region, vehicleName);
				if (checkResult > 0) {
					msg = resultHandler.obtainMessage(msgRedownload);
					resultHandler.sendMessage(msg);
				} else {
					msg = resultHandler.obtainMessage(msgOverdue);
					resultHandler.sendMessage(msg);
				}
			}
		}).start();
	}

	/**
	 * The worker thread polls the downloader, then either maps a failure to a message code or runs
	 * the post-download steps and posts successCode.
	 */
	private void startDownload() {
		progressDialog.show();

		downloadThread = new Thread(new Runnable() {
			public void run() {
				// Only the first download creates the shared session, and not once the user has
				// cancelled; later downloads reuse dawApp.ossClient.
				if (dawApp.ossClient == null && !cancelled) {
					dawApp.initOss();
				}
				Message msg = new Message();
				LicenseDownloadThread licenseDownloader = new LicenseDownloadThread(DownloadVehiclesVersionActivity.this,
						downloadUrl, dawApp.ossClient, selectedItem, 0x1);
				licenseDownloader.start();
				boolean finished = false;

				try {
					// Waits 300 ms before the first poll; an interrupt here is only printed and
					// polling still starts.
					Thread.sleep(300L);
				} catch (InterruptedException e) {
					e.printStackTrace();
				}

				// Poll the downloader until it finishes or the user cancels
				while (!finished) {
					// On cancel the downloader is told to stop and the thread returns without
					// posting, so no result is logged or shown.
					if (cancelled) {
						licenseDownloader.cancel();
						try {
							Thread.sleep(100L);
						} catch (InterruptedException e) {
							e.printStackTrace();
						}
						return;
					}

					int progress = licenseDownloader.getProgress();
					finished = licenseDownloader.getFinished();
					// Forces the bar to 100 once finished, even if the last reported progress was
					// lower.
					if (finished == true) {
						progress = 100;
					}

					try {
						Thread.sleep(100L);
					} catch (InterruptedException e) {
						e.printStackTrace();
					}
					progressDialog.setProgress(progress);
				}

				// Only the cases below post a message; any other error code returns silently,
				// leaving the progress dialog shown and nothing logged.
				if (licenseDownloader.getFailed()) {
					int errorCode = licenseDownloader.getErrorCode();
					// Codes 1, 2 and 5 are reported as a zip error, 4 (object store) as a missing
					// zip; 3 and the 1001/1005/1006/1007/1201 codes as a license error.
					switch (errorCode) {
					case 1:
					case 2:
					case 5:
						msg = resultHandler.obtainMessage(msgZipError);
						resultHandler.sendMessage(msg);
						return;
					case 4:
						msg = resultHandler.obtainMessage(msgZipMissing);
						resultHandler.sendMessage(msg);
						return;
					case 3:
					case errorNoAuth:
					case errorLocked:
					case errorDiskFull:
					case errorIo:
					case errorTimeout:
						msg = resultHandler.obtainMessage(msgLicenseError);
						resultHandler.sendMessage(msg);
						return;
					default:
						return;
					}
				}

				// fileManager is re-initialized because the shared client may only have been
				// created by initOss earlier in this thread; legacy libs are deleted only when
				// isSupported returns 1.
				if (AppConfig.autoDeleteOldVersions) {
					fileManager.initialize(DownloadVehiclesVersionActivity.this, dawApp.ossClient);
					if (ProductCatalog.isSupported(AppConfig.pidFuelStatusCode) == 1) {
						fileManager.deleteLegacyLibs(versionDirPath);
					}
				}

				// A mileage above 1 registers the plate under that code, e.g. 3 gives
				// registerCode(plate, serial, 3); otherwise a primary brand label is registered
				// under its own index, and any other item registers nothing.
				int brandCode = selectedItem.getMileage();
				String brandName;
				if (brandCode > 1) {
					brandName = selectedItem.getPlate();
					VehicleBrandUtils.registerCode(brandName, selectedItem.getSerial(), brandCode);
				} else if (VehicleBrandUtils.isPrimaryBrand(selectedItem.getLabel())) {
					brandCode = VehicleBrandUtils.indexOfBrand(selectedItem.getLabel());
					brandName = selectedItem.getLabel();
					VehicleBrandUtils.registerCode(brandName, selectedItem.getSerial(), brandCode);
				}

				// Stores the authorization only in grid mode 3, after checkExistingVersion found a
				// positive result, and while a user is present.
				if (AppConfig.vehicleGridColumns == 3 && checkResult > 0
						&& AppInitializer.storageService.getUser() != null) {
					AppInitializer.storageService.setVehicleAuth(region, vehicleName);
				}

				msg = resultHandler.obtainMessage(successCode);
				resultHandler.sendMessage(msg);
			}
		});
		downloadThread.start();
	}

	/**
	 * Picks the online variant of the text when vehicleUsedPath is set and fills it with
	 * recordFileName and vehicleSelectedPath; the dialog cannot be dismissed, and OK force-exits.
	 */
	private void showDueDateAlert() {
		String title = getString(R.string.mainpage_title);
		int resId = R.string.duedate_over;
		if (AppConfig.vehicleUsedPath != null) {
			resId = R.string.duedate_overonline;
		}

		String message = String.format(getString(resId), AppConfig.recordFileName, AppConfig.vehicleSelectedPath);

		AlertDialog.Builder builder = new AlertDialog.Builder(this);
		builder.setIcon(R.drawable.icon);
		builder.setTitle(title);
		builder.setMessage(message);
		builder.setPositiveButton(getString(R.string.bt_ok_Text), new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int which) {
				ExitDialogs.forceExit(DownloadVehiclesVersionActivity.this);
			}
		});

		AlertDialog dialog = builder.show();
		dialog.setCancelable(false);
		dialog.setCanceledOnTouchOutside(false);
	}

	/**
	 * Its only button sends the user back to the version list.
	 */
	private void showOverdueAlert() {
		String title = getString(R.string.mainpage_title);
		String message = getString(R.string.duedate_over3);

		AlertDialog.Builder builder = new AlertDialog.Builder(this);
		builder.setIcon(R.drawable.icon);
		builder.setTitle(title);
		builder.setMessage(message);
		builder.setPositiveButton(getString(R.string.bt_ok_Text), new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int which) {
				returnToVersionList(1);
			}
		});

		AlertDialog dialog = builder.show();
		dialog.setCancelable(false);
		dialog.setCanceledOnTouchOutside(false);
	}

	/**
	 * OK prepares the object store again; a positive state leads on to the download confirmation,
	 * otherwise back to the list.
	 */
	private void showRedownloadAlert() {
		String title = getString(R.string.mainpage_title);
		String message = getString(R.string.duedate_over3_redownload);

		AlertDialog.Builder builder = new AlertDialog.Builder(this);
		builder.setIcon(R.drawable.icon);
		builder.setTitle(title);
		builder.setMessage(message);
		builder.setPositiveButton(getString(R.string.bt_ok_Text), new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int which) {
				int state = NetworkUtils.prepareOss(dawApp, DownloadVehiclesVersionActivity.this);
				if (state > 0) {
					showConfirmDownloadDialog();
				} else {
					returnToVersionList(1);
				}
			}
		});

		AlertDialog dialog = builder.show();
		dialog.setCancelable(false);
		dialog.setCanceledOnTouchOutside(false);
	}

	public void showConfirmDownloadDialog() {
		Log.e("DownloadVehiclesVersionActivity", "CreatDownloadConfirmDialog");
		String format = getString(R.string.download_vehiclesver_confirm);
		dialogTitle = getString(R.string.download_vehiclesver_title);

		// Free space in MB is stored in AppConfig.freeSpaceMb; below 10 MB, e.g. 6, the
		// caution text is put in front of the confirm text.
		AppConfig.freeSpaceMb = StorageHelper.getFreeSpaceMb(AppConfig.autodiagBackupDir);
		if (AppConfig.freeSpaceMb < 0xAL) {
			int resId = R.string.sdcard_availablesize_caution;
			dialogMessage = String.format(getString(resId), AppConfig.freeSpaceMb);
			// The caution text and the confirm text are joined with no separator.
			dialogMessage += String.format(format, vehicleName, newVersion);
		} else {
			dialogMessage = String.format(format, vehicleName, newVersion);
		}

		AlertDialog.Builder builder = new AlertDialog.Builder(this);
		builder.setIcon(R.drawable.icon);
		builder.setTitle(dialogTitle);
		builder.setMessage(dialogMessage);
		// The progress dialog from onCreate is shown again once the download starts.
		builder.setPositiveButton(getString(R.string.bt_ok_Text), new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int which) {
				confirmDialog.dismiss();
				Log.e("DownloadVehiclesVersionActivity", "CreatDownloadConfirmDialog  OKb");
				startDownload();
			}
		});
		builder.setNegativeButton(getString(R.string.bt_cancel_Text), new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int which) {
				confirmDialog.dismiss();
				if (progressDialog != null && progressDialog.isShowing()) {
					progressDialog.dismiss();
				}
				returnToVersionList(0);
			}
		});

		confirmDialog = builder.show();
		confirmDialog.setCanceledOnTouchOutside(false);
		confirmDialog.setCancelable(false);
	}

	/**
	 * Reuses the incoming bundle, overwriting Action, Region and VehicleName, so extras such as
	 * SelectedVerItem are passed along; this activity then finishes with a fade.
	 */
	public void returnToVersionList(int resultCode) {
		Intent intent = new Intent(DownloadVehiclesVersionActivity.this, ShowVehiclesVersionListActivity.class);
		bundle.putString("Action", "RestartShowVehiclesVersion");
		bundle.putString("Region", region);
		bundle.putString("VehicleName", vehicleName);
		intent.putExtras(bundle);
		startActivity(intent);
		finish();
		overridePendingTransition(android.R.anim.fade_in, android.R.anim.fade_out);
	}

	public void showResultDialog(String title, String message) {
		AlertDialog.Builder builder = new AlertDialog.Builder(this);
		builder.setTitle(title);
		builder.setMessage(message);
		builder.setPositiveButton(getString(R.string.bt_ok_Text), new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int which) {
				resultDialog.dismiss();
				returnToVersionList(2);
			}
		});

		resultDialog = builder.show();
		resultDialog.setCanceledOnTouchOutside(false);
		resultDialog.setCancelable(false);
	}

	/**
	 * Range 0 to 100 matches the progress values the download thread copies in; it is cancelable
	 * so that back key events reach keyListener.
	 */
	public void showProgressDialog() {
		String title = getString(R.string.download_vehiclesver_title);
		String message = getString(R.string.download_vehiclesver_now);

		progressDialog = new ProgressDialog(this);
		progressDialog.setProgressStyle(ProgressDialog.STYLE_HORIZONTAL);
		progressDialog.setTitle(title);
		progressDialog.setMessage(message);
		progressDialog.setMax(100);
		progressDialog.setProgress(0);
		progressDialog.setIndeterminate(false);
		progressDialog.setCancelable(true);
		progressDialog.show();
		progressDialog.setCanceledOnTouchOutside(false);
		progressDialog.setOnKeyListener(keyListener);
	}

	/**
	 * Acts only while the progress dialog is visible and the activity is not finishing; the dialog
	 * is hidden before asking for confirmation.
	 */
	public void handleBackKey() {
		if (isFinishing()) {
			return;
		}
		if (progressDialog == null || !progressDialog.isShowing()) {
			return;
		}
		progressDialog.dismiss();
		showCancelConfirm();
	}

	/**
	 * OK sets cancelled before leaving so the worker and handler stop; Cancel shows the progress
	 * dialog again, and the download goes on because the flag is untouched.
	 */
	public void showCancelConfirm() {
		String format = getString(R.string.download_vehiclesver_cancel);
		dialogTitle = getString(R.string.download_vehiclesver_title);
		dialogMessage = String.format(format, vehicleName, newVersion);

		AlertDialog.Builder builder = new AlertDialog.Builder(this);
		builder.setIcon(R.drawable.icon);
		builder.setTitle(dialogTitle);
		builder.setMessage(dialogMessage);
		builder.setPositiveButton(getString(R.string.bt_ok_Text), new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int which) {
				cancelDialog.dismiss();
				cancelled = true;
				returnToVersionList(3);
			}
		});
		builder.setNegativeButton(getString(R.string.bt_cancel_Text), new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int which) {
				cancelDialog.dismiss();
				progressDialog.show();
			}
		});

		cancelDialog = builder.show();
		cancelDialog.setCanceledOnTouchOutside(false);
		cancelDialog.setCancelable(false);
	}

	/**
	 * The progress dialog is shown before any decision, so every branch starts with it visible.
	 */
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		dawApp = (DawApp) getApplication();

		loadIntentData();
		showProgressDialog();

		fileManager = new VehicleSoftwareScanner();
		// dawApp.ossClient can still be null here; startDownload creates it when needed and
		// initializes fileManager again.
		fileManager.initialize(DownloadVehiclesVersionActivity.this, dawApp.ossClient);

		int state;
		// The comparison is case-insensitive, so "Demo" also skips the license checks.
		if (vehicleName.toLowerCase().equals("demo")) {
			state = NetworkUtils.prepareOss(dawApp, DownloadVehiclesVersionActivity.this);
			if (state > 0) {
				showConfirmDownloadDialog();
				return;
			}
		} else {
			// In grid modes 1 and 2 a loaded vehicle always gets the due-date alert; without one,
			// mode 1 or 2 goes to the plain object-store path.
			if (AppConfig.vehicleLoaded && AppConfig.vehicleGridColumns == 1) {
				showDueDateAlert();
				return;
			}
			if (AppConfig.vehicleLoaded && AppConfig.vehicleGridColumns == 2) {
				showDueDateAlert();
				return;
			}
			// Mode 3: a license that is not due goes to the download confirmation; a due one shows
			// the overdue alert when verItemInSd is above zero, else checks remotely.
			if (AppConfig.vehicleGridColumns == 3) {
				state = AppInitializer.storageService.isLicenseDue(region, vehicleName) ? 1 : 0;
				if (state == 0) {
					state = NetworkUtils.prepareOss(dawApp, DownloadVehiclesVersionActivity.this);
					if (state > 0) {
						showConfirmDownloadDialog();
						return;
					}
				} else if (verItemInSd > 0) {
					showOverdueAlert();
					return;
				} else {
					checkExistingVersion();
					return;
				}
			} else {
				state = NetworkUtils.prepareOss(dawApp, DownloadVehiclesVersionActivity.this);
				if (state > 0) {
					showConfirmDownloadDialog();
					return;
				}
			}
		}

		// Reached only when prepareOss returns zero or less in one of the branches above.
		returnToVersionList(1);
	}

	/**
	 * Sets cancelled so a running download stops and late results are ignored; handleBackKey does
	 * nothing once finishing or with the progress dialog hidden.
	 */
	@Override
	protected void onDestroy() {
		super.onDestroy();
		cancelled = true;
		if (downloadThread != null) {
			resultHandler.removeCallbacksAndMessages(null);
		}
		handleBackKey();
	}

	/**
	 * Back and menu are consumed here, so back only acts through the progress dialog's key
	 * listener.
	 */
	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		if (keyCode == KeyEvent.KEYCODE_BACK) {
			return true;
		} else if (keyCode == KeyEvent.KEYCODE_MENU) {
			return true;
		}
		return super.onKeyDown(keyCode, event);
	}

	/**
	 * Records this screen as the current activity in ActivityState each time it becomes visible.
	 */
	@Override
	protected void onStart() {
		super.onStart();
		ActivityState.setCurrentActivity(ActivityState.ActivityId.DownloadVehiclesVersionActivity);
		Log.e("DownloadVehiclesVersionActivity", "start onStart~~~");
	}
}
