/*
 * Downloads the vehicles passed in the launching intent one after another on a background
 * UpdateThread and shows their progress. loadVehicleList splits each VehicleInfo into parallel
 * lists indexed by position. The thread walks them with currentIndex, starts a
 * LicenseDownloadThread per vehicle, polls it and posts progress and status to
 * DownloadListAdapter's handler. Each outcome becomes an UpdateRecord, a log line and a
 * VehicleUpdateRecorder entry. Afterwards finishUpdate writes and uploads the log, unless error
 * 1007 leads to the connector-reading prompt instead; confirmed exits set a flag the thread polls.
 */
package com.ralbevex.update;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.Log;
import android.view.KeyEvent;
import android.view.View;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.ListView;
import android.widget.TextView;

import com.ralbevex.base.BaseActivity;
import com.ralbevex.config.AppConfig;
import com.ralbevex.diag.DawApp;
import com.ralbevex.diag.util.DateUtil;
import com.ralbevex.diag.util.FileUtil;
import com.ralbevex.diag.vehicles.LicenseDownloadThread;
import com.ralbevex.diag.vehicles.VehicleBrandUtils;
import com.ralbevex.diag.vehicles.VehicleInfo;
import com.ralbevex.diag.vehicles.VehicleSoftwareScanner;
import com.ralbevex.network.NetworkUtils;
import com.ralbevex.scanbox.ReadConnectorInforActivity;
import com.ralbevex.util.StorageHelper;
import com.ralbevex.util.TextSizeSetter;
import com.jalbenor.buddy2.R;
import com.prilelor.AppInitializer;
import com.prilelor.UpdateHelper;
import com.prilelor.services.codes.ProductCatalog;
import com.prilelor.services.logs.updatelog.UpdateRecord;

import java.io.File;
import java.util.ArrayList;

public class VehicleUpdateShowActivity extends BaseActivity {

	private final String tag = "VehicleUpdateSelectActivity";
	private DawApp app;

	private TextView snTitleView;
	private ListView listView;
	private Button cancelButton;
	private TextView downloadCountView;

	private boolean debug = false;
	private int downloadCount = 0;

	// Vehicles
	private ArrayList<VehicleInfo> vehicleInfos = new ArrayList<VehicleInfo>();
	/**
	 * vehicleCount fixes the loop bound once the list is loaded; currentIndex is used first by
	 * loadVehicleList and then by UpdateThread, which resets it to 0.
	 */
	int vehicleCount = 0;
	int currentIndex = 0;

	/**
	 * These lists are filled in the same order, so index i in each of them refers to the same
	 * vehicle; names, versions, progress values and status texts are also handed to
	 * DownloadListAdapter.
	 */
	private ArrayList<String> vehicleNames = new ArrayList<String>();
	private ArrayList<String> newVersions = new ArrayList<String>();
	private ArrayList<Integer> progressValues = new ArrayList<Integer>();
	private ArrayList<String> statusTexts = new ArrayList<String>();
	private ArrayList<String> vehicleCodes = new ArrayList<String>();
	private ArrayList<String> downloadPaths = new ArrayList<String>();

	/**
	 * Written on the UI thread and polled by UpdateThread every 100 ms. It is set when the exit
	 * confirmation is answered with OK, so choosing Cancel there keeps the download running.
	 */
	private boolean cancelRequested = false;

	private String downloadingStatus = null;
	private String waitingStatus = null;
	private String finishStatus = null;

	private ArrayList<String> vehicleIds = new ArrayList<String>();

	private String errorStatus = null;
	private String vehicleDirPath = null;

	private final int MSG_STORAGE_LOW = 19;

	private ArrayList<String> vehicleDescriptions = new ArrayList<String>();

	private boolean hasError = false;

	private final int MSG_READ_VCI = 1007;
	private Handler updateHandler;
	private VehicleSoftwareScanner fileManager;

	private String updateLog = "";
	private boolean hasFailures = false;
	private String serialNumber = null;

	// progress run time
	ProgressDialog progressDialog = null;
	/**
	 * MSG_PROGRESS and MSG_DISMISS_PROGRESS go to the activity's own handler, while
	 * MSG_PROGRESS_CHANGE and MSG_STATUS_CHANGE reuse the values 1 and 2 but go to the adapter's
	 * handler, so they never meet.
	 */
	private final int MSG_PROGRESS = 1;
	private final int MSG_DISMISS_PROGRESS = 2;

	/**
	 * Created with the activity, so UpdateThread posts here to open and close dialogs; each
	 * message code is tested by its own if, and 19 and 1007 do not overlap 1 and 2.
	 */
	private Handler handler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			if (msg.what == MSG_PROGRESS)
				showProgressDialog();
			if (msg.what == MSG_DISMISS_PROGRESS) {

				if (progressDialog != null) {
					if (progressDialog.isShowing()) {
						progressDialog.dismiss();
					}
				}

			}
			if (msg.what == MSG_STORAGE_LOW)
				showStorageWarning();
			if (msg.what == MSG_READ_VCI)
				showReadVciPrompt();

		}
	};

	final int MSG_PROGRESS_CHANGE = 1;
	final int MSG_STATUS_CHANGE = 2;

	/** Called when the activity is first created. */
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		if (debug) {
			Log.i(tag, "onCreate called.");
		}

		app = (DawApp) getApplication();

		// Make sure license is initialized.
		if (app.ossClient == null)
			app.initOss();

		// Initialize file manager.
		fileManager = new VehicleSoftwareScanner();
		// The scanner gets the OSS client set up just above, which is why the client is created
		// first when missing.
		fileManager.initialize(this, app.ossClient);

		downloadingStatus = getString(R.string.vehicle_status_downloading);
		waitingStatus = getString(R.string.vehicle_status_waiting);
		finishStatus = getString(R.string.vehicle_status_finish);
		errorStatus = getString(R.string.vehicle_status_error);

		// Setup content view.
		setContentView(R.layout.update_vehicle_show);

		listView = (ListView) findViewById(R.id.lv);
		cancelButton = (Button) findViewById(R.id.bt_canceldownload);
		downloadCountView = (TextView) findViewById(R.id.tv);
		// Set font size for download count
		TextSizeSetter.setSizeLevel3(downloadCountView);
		// Formatted with the initial count of 0 and then hidden.
		String downloadstring = String.format(getString(R.string.vehicle_download_number_Text), downloadCount);
		downloadCountView.setText(downloadstring);
		downloadCountView.setVisibility(View.GONE);
		snTitleView = (TextView) findViewById(R.id.sntitle);

		String title = "";

		// Title example: user serial 12345 and version name 2.1 give "SN:12345, V2.1"; with no
		// user it is "V2.1" and serialNumber stays null, which later skips the log upload.
		if (AppInitializer.sessionManager.getUser() != null) {
			title = "SN:" + AppInitializer.sessionManager.getUser().getSn() + ", ";
			serialNumber = AppInitializer.sessionManager.getUser().getSn();
		}

		String name = null;
		try {
			// The version name comes from the package named in AppConfig.buddyPackageName, not
			// necessarily this app's own package.
			name = getPackageManager().getPackageInfo(AppConfig.buddyPackageName, 0).versionName;
		} catch (PackageManager.NameNotFoundException e) {
			e.printStackTrace();
		}
		title = title + "V" + name;

		snTitleView.setText(title);

		// load vehicle list
		loadVehicleList();
		// download process adapter
		progressAdapter = new DownloadListAdapter(vehicleNames, newVersions, progressValues, statusTexts, this);
		progressAdapter.setListView(listView);
		listView.setAdapter(progressAdapter);

		// Taken after the adapter is built because sendProgress and sendStatus post to this
		// handler.
		updateHandler = progressAdapter.getHandler();

		// cancel button click listener
		cancelButton.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				showExitConfirm();
			}
		});

		listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {

			}
		});

		// start download threads
		startDownloadThread();
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();

		if (debug) {
			Log.i(tag, "onDestroy called.");
		}

	}

	// Vehicle data loading
	private void loadVehicleList() {

		// The extra must hold a serializable ArrayList of VehicleInfo; every vehicle starts at
		// progress 0 with the waiting status.
		vehicleInfos = (ArrayList<VehicleInfo>) getIntent().getSerializableExtra("listobj");
		vehicleCount = vehicleInfos.size();
		currentIndex = 0;

		while (currentIndex < vehicleCount) {
			vehicleNames.add(vehicleInfos.get(currentIndex).getLabel().toUpperCase());
			newVersions.add(vehicleInfos.get(currentIndex).getSerial().toUpperCase());
			progressValues.add(0);
			// The engine code is used as the download path for LicenseDownloadThread, while make,
			// region and plate fill the id, code and description lists.
			downloadPaths.add(vehicleInfos.get(currentIndex).getEngineCode());
			statusTexts.add(waitingStatus);
			vehicleIds.add(vehicleInfos.get(currentIndex).getMake());
			vehicleCodes.add(vehicleInfos.get(currentIndex).getRegion());
			vehicleDescriptions.add(vehicleInfos.get(currentIndex).getPlate());

			currentIndex = currentIndex + 1;
		}

	}

	// Start the download worker thread.
	private void startDownloadThread() {
		// Must run after loadVehicleList and after updateHandler is set, since the thread reads
		// the parallel lists and posts to that handler straight away.
		new UpdateThread().start();
	}

	private DownloadListAdapter progressAdapter;

	class UpdateThread extends Thread {

		public UpdateThread() {
		}

		@Override
		public void run() {

			UpdateRecord updateRecord = new UpdateRecord();

			// Each pass of the loop handles one vehicle completely, waiting for its worker, before
			// moving to the next index.
			currentIndex = 0;

			while (currentIndex < vehicleCount) {

				// Free space under the backup directory is checked before every vehicle; below 10
				// the thread posts MSG_STORAGE_LOW and returns without writing or uploading the
				// log.
				AppConfig.freeSpaceMb = StorageHelper.getFreeSpaceMb(AppConfig.autodiagBackupDir);
				if (AppConfig.freeSpaceMb < 10) {
					Message message = handler.obtainMessage(MSG_STORAGE_LOW);
					message.arg1 = 1;
					handler.sendMessage(message);
					return;
				}

				// Start work thread.
				LicenseDownloadThread worker = new LicenseDownloadThread(VehicleUpdateShowActivity.this,
						downloadPaths.get(currentIndex), app.ossClient, vehicleInfos.get(currentIndex), currentIndex);
				// This thread only polls the worker's progress, finished and failed state; the
				// download itself runs in the worker.
				worker.start();

				// One UpdateRecord is reused for every vehicle, its fields overwritten each pass
				// before being inserted.
				updateRecord.date = DateUtil.currentCompactTimestamp();
				updateRecord.sn = AppConfig.recordFileName;
				updateRecord.type = UpdateRecord.Type.DIAG.name();
				updateRecord.name = vehicleNames.get(currentIndex);
				// The following log entry for index 0, name ABC and version V2 reads
				// "0_<timestamp>_ABC_V2:" and is completed later by the error message or finish
				// status plus a newline.
				updateRecord.newversion = newVersions.get(currentIndex);

				updateLog = updateLog + Integer.toString(currentIndex) + "_" + updateRecord.date + "_"
						+ updateRecord.name + "_" + updateRecord.newversion + ":";

				statusTexts.set(currentIndex, downloadingStatus);
				sendStatus(currentIndex, downloadingStatus);
				try {
					// The 300 ms pause falls between posting the downloading status and the first
					// progress poll.
					Thread.sleep(300);
				} catch (InterruptedException e1) {
					e1.printStackTrace();
				}

				boolean finished = false;

				// Wait for work thread to finish.
				while (!finished) {
					// Polled every 100 ms; on cancel the worker is told to stop and the thread
					// returns, so no record, log entry or finishUpdate follows for the current or
					// remaining vehicles.
					if (cancelRequested) {
						// Stop work thread.
						worker.cancel();
						try {
							LicenseDownloadThread.sleep(100);
						} catch (InterruptedException e) {
							e.printStackTrace();
						}
						return;
					}
					int val = worker.getProgress();
					progressValues.set(currentIndex, val);

					// A finished worker is shown at 100 whatever it last reported, and that value
					// is still sent before the loop ends.
					if (worker.getFinished()) {
						finished = true;
						progressValues.set(currentIndex, 100);
						val = 100;
					}
					// Send new progress
					sendProgress(currentIndex, val);
					try {
						LicenseDownloadThread.sleep(100);
					} catch (InterruptedException e) {
						e.printStackTrace();
					}
				}
				// Failure is read only once the worker reports finished, so a failed worker must
				// also report finished for the thread to reach this point.
				if (worker.getFailed()) {

					int errorcode = worker.getErrorCode();

					// Codes 3, 4, 5, 1001, 1005, 1006, 1007 and 1201 get their own text and any
					// other code gets the generic error string; only 1007 also sets hasError.
					if (errorcode == 3) {
						errorStatus = "Network error,retry";

					} else if (errorcode == 4) {
						errorStatus = "ERR4";

					} else if (errorcode == 5) {
						errorStatus = "ERR5";

					} else if (errorcode == 1001) {
						errorStatus = getString(R.string.vehicle_status_error1001);

					} else if (errorcode == 1005) {
						errorStatus = getString(R.string.vehicle_status_error1005);

					} else if (errorcode == 1006) {
						errorStatus = getString(R.string.vehicle_status_error1006);

					} else if (errorcode == 1007) {
						errorStatus = getString(R.string.vehicle_status_error1007);
						// hasError makes the thread end with the connector-reading prompt instead
						// of finishUpdate once all vehicles are processed.
						hasError = true;
					} else if (errorcode == 1201) {
						errorStatus = getString(R.string.vehicle_status_error1201);
					} else {
						errorStatus = getString(R.string.vehicle_status_error);
					}

					statusTexts.set(currentIndex, errorStatus);
					sendStatus(currentIndex, errorStatus);

					// The stored result is the numeric code as text, for example "1005".
					updateRecord.result = Integer.toString(worker.getErrorCode());
					// inserted first: opening its database lays AppConfig.autodiagDataPath for recordUsage
					UpdateHelper.CurrentUpdateHelper().insert(updateRecord);
					// hasFailures later selects the _ERROR suffix for the log file name.
					hasFailures = true;

					// Append the error to the update log.
					updateLog = updateLog + worker.getErrorMessage() + "\n";

					VehicleUpdateRecorder.recordUsage(vehicleInfos.get(currentIndex).getLabel(), vehicleInfos.get(currentIndex)
							.getSerial(), vehicleInfos.get(currentIndex).getRegion(), worker.getErrorMessage());

				} else {

					// deleteLegacyLibs runs only when auto-delete is on and
					// ProductCatalog.isSupported returns 1 for the fuel-status code; the scanner
					// is initialized again before it.
					if (AppConfig.autoDeleteOldVersions) {
						vehicleDirPath = AppConfig.autodiagBackupDir + AppConfig.vehicleDataDir + vehicleNames.get(currentIndex)
								+ "/";

						fileManager.initialize(VehicleUpdateShowActivity.this, app.ossClient);

						if (ProductCatalog.isSupported(AppConfig.pidFuelStatusCode) == 1) {
							fileManager.deleteLegacyLibs(vehicleDirPath + "/" + newVersions.get(currentIndex) + "/");
						}
					}

					statusTexts.set(currentIndex, finishStatus);
					sendStatus(currentIndex, finishStatus);

					updateRecord.result = finishStatus;
					UpdateHelper.CurrentUpdateHelper().insert(updateRecord);
					updateLog = updateLog + finishStatus + "\n";

					// Mileage is read as a brand id: above 1 the plate is registered with the
					// serial under that id, so 3 registers them under 3; otherwise a primary-brand
					// label is registered under its brand index, and other labels register
					// nothing.
					int brandId = vehicleInfos.get(currentIndex).getMileage();

					String string = null;
					if (brandId > 1) {
						string = vehicleInfos.get(currentIndex).getPlate();
						VehicleBrandUtils.registerCode(string, vehicleInfos.get(currentIndex).getSerial(), brandId);
					} else {
						if (VehicleBrandUtils.isPrimaryBrand(vehicleInfos.get(currentIndex).getLabel())) {
							brandId = VehicleBrandUtils.indexOfBrand(vehicleInfos.get(currentIndex).getLabel());
							string = vehicleInfos.get(currentIndex).getLabel();
							VehicleBrandUtils.registerCode(string, vehicleInfos.get(currentIndex).getSerial(), brandId);
						}
					}

					VehicleUpdateRecorder.recordUsage(vehicleInfos.get(currentIndex).getLabel(), vehicleInfos.get(currentIndex)
							.getSerial(), vehicleInfos.get(currentIndex).getRegion(), finishStatus);

				}

				// Counts every vehicle attempted, whether it failed or finished.
				downloadCount++;
				currentIndex = currentIndex + 1;

			}
			if (hasError) {
				Message message = handler.obtainMessage(MSG_READ_VCI);
				message.arg1 = 1;
				handler.sendMessage(message);

				return;
			}
			// Runs on this worker thread, so the log writing and uploads happen off the UI thread
			// and dialogs are driven by handler messages.
			finishUpdate();
		}
	}

	private void showStorageWarning() {
		AlertDialog.Builder alertdialog = new AlertDialog.Builder(this);
		alertdialog.setIcon(R.drawable.icon);
		alertdialog.setTitle(getString(R.string.update_vehicles));
		alertdialog.setMessage(String.format(getString(R.string.sdcard_availablesize_caution),
				AppConfig.freeSpaceMb));
		alertdialog.setPositiveButton(getString(R.string.bt_ok_Text), new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int which) {

				returnToMain();
			}
		});

		AlertDialog show = alertdialog.show();
		// Not cancelable by back or outside touch, so OK, which returns to the main update screen,
		// is the only way out.
		show.setCancelable(false);
		show.setCanceledOnTouchOutside(false);
	}

	private void showReadVciPrompt() {
		AlertDialog.Builder alertdialog = new AlertDialog.Builder(this);
		alertdialog.setIcon(R.drawable.icon);
		alertdialog.setTitle(getString(R.string.update_vehicles));
		alertdialog.setMessage(getString(R.string.vehicle_read_vci));
		alertdialog.setPositiveButton(getString(R.string.bt_ok_Text), new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int which) {
				openReadConnector();
			}

		});

		// show and set cancelable false
		AlertDialog show = alertdialog.show();
		// Same lock as the storage warning: OK, which opens the connector screen, is the only way
		// to close it.
		show.setCancelable(false);
		show.setCanceledOnTouchOutside(false);
	}

	/**
	 * Starts VehicleUpdateMainActivity with Action set to ReturnToMain and finishes this screen;
	 * stopping UpdateThread depends on cancelRequested set by the caller.
	 */
	private void returnToMain() {

		Intent intent = new Intent(this, VehicleUpdateMainActivity.class);
		Bundle bundle = new Bundle();
		bundle.putString("Action", "ReturnToMain");
		intent.putExtras(bundle);
		startActivity(intent);
		finish();
		overridePendingTransition(android.R.anim.fade_in, android.R.anim.fade_out);

	}

	/**
	 * Starts ReadConnectorInforActivity with Action set to ReadVCI and finishes this screen.
	 */
	private void openReadConnector() {

		Intent intent = new Intent(this, ReadConnectorInforActivity.class);
		Bundle bundle = new Bundle();
		bundle.putString("Action", "ReadVCI");
		intent.putExtras(bundle);
		startActivity(intent);
		finish();
		overridePendingTransition(android.R.anim.fade_in, android.R.anim.fade_out);

	}

	/**
	 * Back asks for confirmation, as the cancel button does. The menu key is swallowed.
	 */
	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {

		if (keyCode == KeyEvent.KEYCODE_BACK) {
			showExitConfirm();
			return true;
		} // menukey
		else if (keyCode == KeyEvent.KEYCODE_MENU) {
			return true;
		}

		return super.onKeyDown(keyCode, event);
	}

	public void showExitConfirm() {
		AlertDialog build = new AlertDialog.Builder(this).setTitle(getString(R.string.exitdownlaod_title_Text))
				.setMessage(getString(R.string.exitdownload_Text))
				.setPositiveButton(getString(R.string.bt_ok_Text), new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int which) {
						// Set before leaving so the polling thread stops the current worker within
						// about 100 ms.
						cancelRequested = true;
						dialog.dismiss();
						if (progressDialog != null) {
							if (progressDialog.isShowing()) {
								progressDialog.dismiss();
							}
						}
						returnToMain();

					}
				}).setNeutralButton(getString(R.string.bt_cancel_Text), new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int which) {

					}
				}).create();
		build.show();
		build.setCanceledOnTouchOutside(false);
	}

	protected void onStart() {
		super.onStart();
		if (debug) {
			Log.i(tag, "onStart called.");
		}

	}

	/**
	 * Called from UpdateThread: the index goes in arg1 and the boxed progress in obj, sent to the
	 * adapter's handler as MSG_PROGRESS_CHANGE.
	 */
	public void sendProgress(int index, int progress) {

		Message msg = Message.obtain();

		msg.what = MSG_PROGRESS_CHANGE;
		msg.obj = progress;
		msg.arg1 = index;
		updateHandler.sendMessage(msg);

	}

	/**
	 * Same layout as sendProgress, carrying the status text under MSG_STATUS_CHANGE.
	 */
	public void sendStatus(int index, String status) {

		Message msg = Message.obtain();

		msg.what = MSG_STATUS_CHANGE;
		msg.obj = status;
		msg.arg1 = index;

		updateHandler.sendMessage(msg);

	}

	/**
	 * Reached only through MSG_PROGRESS; each call stores a new dialog in the field, closed later
	 * by MSG_DISMISS_PROGRESS or a confirmed exit.
	 */
	public void showProgressDialog() {

		String title = getString(R.string.waitting_title);
		String message = getString(R.string.waitting_title);

		progressDialog = new ProgressDialog(this);
		progressDialog.setTitle(title);
		progressDialog.setMessage(message);
		progressDialog.setIndeterminate(false);
		progressDialog.setCancelable(true);
		progressDialog.show();
		progressDialog.setCanceledOnTouchOutside(false);
	}

	/**
	 * Shows the progress dialog first, then writes the log to the backup crash directory under the
	 * serial number as VehicleDL<timestamp>_OK, or _ERROR when any vehicle failed.
	 */
	public boolean finishUpdate() {

		Message msg = handler.obtainMessage(MSG_PROGRESS);
		handler.sendMessage(msg);

		// update log
		String filename = "";

		if (hasFailures) {
			filename = "VehicleDL" + DateUtil.currentCompactTimestamp() + "_ERROR";
		} else {
			filename = "VehicleDL" + DateUtil.currentCompactTimestamp() + "_OK";
		}

		String logfile = AppConfig.autodiagBackupDir + AppConfig.crashDir + serialNumber + "/" + filename;
		File file = new File(logfile);
		file.getParentFile().mkdirs();

		FileUtil.writeLog(updateLog, logfile);

		// push update log & upload
		if (serialNumber != null) {
			// The local log file is deleted only when uploadCrash returns 1; the recorder's JSON
			// is uploaded as well when it has a path.
			int flag = NetworkUtils.uploadCrash(app, serialNumber, filename, logfile);
			if (flag == 1) {
				file.delete();
			}

			if (VehicleUpdateRecorder.usedJsonPath != null) {

				NetworkUtils.uploadCrash(app, serialNumber, VehicleUpdateRecorder.updatedJsonName,
						VehicleUpdateRecorder.usedJsonPath);
			}

			// The dismiss message is posted only inside this branch, so with no serial number the
			// progress dialog stays open.
			Message msg1 = handler.obtainMessage(MSG_DISMISS_PROGRESS);
			handler.sendMessage(msg1);

		}

		return true;

	}

}
