/*
 * Lets the user choose vehicle software entries to update. onCreate first checks the network
 * through NetworkUtils.prepareOss, then builds a VehicleSoftwareScanner and starts a worker
 * thread. That thread walks every region and model and keeps only authorized, non-demo entries
 * whose chosen version reports model "NET", then posts one of three messages back to
 * messageHandler. The handler closes the progress dialog, binds the list adapter and wires the
 * buttons, so no listener exists until loading ends. Checked rows live in the adapter's shared
 * checked-state map keyed by list position, with selectedCount kept beside it; OK gathers the
 * checked vehicles and passes them to VehicleUpdateShowActivity.
 */
package com.ralbevex.update;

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
import android.view.View;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.ListView;
import android.widget.TextView;

import com.ralbevex.base.BaseActivity;
import com.ralbevex.config.AppConfig;
import com.ralbevex.diag.DawApp;
import com.ralbevex.diag.util.ExitDialogs;
import com.ralbevex.diag.vehicles.VehicleBrandUtils;
import com.ralbevex.diag.vehicles.VehicleInfo;
import com.ralbevex.diag.vehicles.VehicleSoftwareScanner;
import com.ralbevex.network.NetworkUtils;
import com.ralbevex.util.StorageHelper;
import com.ralbevex.util.TextSizeSetter;
import com.jalbenor.buddy2.R;
import com.prilelor.AppInitializer;

import java.util.ArrayList;

public class VehicleUpdateSelectActivity extends BaseActivity {
	private final String TAG = "VehicleUpdateSelectActivity";
	private boolean debug = false;
	private Button backButton, selectAllButton, cancelSelectAllButton, okButton;
	private TextView snTitleText, countText;
	private ListView vehicleListView;
	private VehicleSelectAdapter adapter;
	private VehicleSoftwareScanner catalog;
	/**
	 * Running number of checked rows, kept in step by hand with VehicleSelectAdapter's
	 * checked-state map and shown through countText.
	 */
	private int selectedCount;
	private String[] makers;
	private String[] models;
	private String[] names;
	/**
	 * Filled only by the OK handler, in list order, and sent to VehicleUpdateShowActivity as the
	 * "listobj" extra.
	 */
	ArrayList<VehicleInfo> selectedVehicles = new ArrayList<VehicleInfo>();
	/**
	 * Number of entries loadVehicles added to vehicles; zero after loading selects MSG_ALL_NEW
	 * instead of MSG_LOADED.
	 */
	private int netVehicleCount = 0;
	/**
	 * Used as loadVehicles' loop counters rather than as locals.
	 */
	int makerIndex = 0;
	int modelIndex = 0;
	/**
	 * Written only by the loader thread, and read by the adapter and buttons only after the
	 * handler has run.
	 */
	private ArrayList<VehicleInfo> vehicles = new ArrayList<VehicleInfo>();
	private ProgressDialog progressDialog = null;

	/**
	 * what codes posted by the loader thread and switched on in messageHandler.
	 */
	private final int MSG_LOADED = 1;
	private final int MSG_ALL_NEW = 2;
	private final int MSG_NO_DATA = 3;

	private void showZeroCount() {
		String countStr = String.format(getString(R.string.vehicle_select_number_Text), 0);
		countText.setText(countStr);
	}

	/**
	 * notifyDataSetChanged makes visible checkboxes redraw from the checked-state map after a bulk
	 * change, then the count label is rebuilt from selectedCount.
	 */
	private void refreshCount() {
		adapter.notifyDataSetChanged();
		String countStr = String.format(getString(R.string.vehicle_select_number_Text), selectedCount);
		countText.setText(countStr);
	}

	/**
	 * Built with the no-argument constructor while the activity is constructed on the UI thread,
	 * so messages sent from the loader thread are handled there and may touch views.
	 */
	private final Handler messageHandler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			// If the screen is already closing when loading ends, nothing is bound or shown.
			if (isFinishing()) {
				return;
			}
			if (progressDialog != null && progressDialog.isShowing()) {
				progressDialog.dismiss();
			}

			switch (msg.what) {
			case MSG_LOADED: {
				// setupListeners runs in every case, so the buttons work even when the list is
				// empty.
				setupListeners();
				dismissProgress();
			}
				break;
			case MSG_ALL_NEW: {
				setupListeners();
				showAllNewDialog();
			}
				break;
			case MSG_NO_DATA: {
				setupListeners();
				// MSG_NO_DATA is sent when AppConfig.autodiagBackupDir is null, before any catalog
				// scan.
				ExitDialogs.showSdcardMissingDialog(VehicleUpdateSelectActivity.this);
			}
				break;
			default:
				break;
			}
		}
	};

	private void setupListeners() {
		// A new adapter is bound over the finished vehicles list, so row positions match indexes
		// into vehicles.
		adapter = new VehicleSelectAdapter(vehicles, this);
		vehicleListView.setAdapter(adapter);

		backButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				openMainActivity();
			}
		});

		selectAllButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				for (int i = 0; i < vehicles.size(); i++) {
					VehicleSelectAdapter.getCheckedStates().put(i, true);
				}
				// Every row is now checked, so the count is set outright instead of adding, which
				// keeps rows already checked from being counted twice.
				selectedCount = vehicles.size();
				refreshCount();
			}
		});

		cancelSelectAllButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// Only rows that were checked lower the count, so selectedCount falls back to zero
				// rather than going negative.
				for (int i = 0; i < vehicles.size(); i++) {
					if (VehicleSelectAdapter.getCheckedStates().get(i)) {
						VehicleSelectAdapter.getCheckedStates().put(i, false);
						selectedCount--;
					}
				}
				refreshCount();
			}
		});

		okButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// With a loaded vehicle and grid setting 1 or 2 the due-date warning is shown
				// instead of gathering a selection; that dialog ends the app when confirmed.
				if (AppConfig.vehicleLoaded && AppConfig.vehicleGridColumns == 1) {
					showDueDateWarning();
					return;
				}
				if (AppConfig.vehicleLoaded && AppConfig.vehicleGridColumns == 2) {
					showDueDateWarning();
				} else {
					int selected = 0;
					selectedVehicles.clear();
					// Example: with five vehicles and positions 1 and 3 checked, selectedVehicles
					// ends as [vehicles[1], vehicles[3]] and selected is 2.
					for (int i = 0; i < vehicles.size(); i++) {
						if (VehicleSelectAdapter.getCheckedStates().get(i)) {
							selectedVehicles.add(vehicles.get(i));
							selected++;
						}
					}
					if (selected == 0) {
						showNoneSelectedDialog();
					} else {
						// Below 10 MB of free space the user is warned and stays on this screen.
						AppConfig.freeSpaceMb = StorageHelper.getFreeSpaceMb(AppConfig.autodiagBackupDir);
						if (AppConfig.freeSpaceMb < 10) {
							showLowSpaceWarning();
						} else {
							openShowActivity();
						}
					}
				}
			}
		});

		vehicleListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
				// The row view's tag holds its VehicleSelectHolder; the checkbox is toggled here,
				// and the new state is stored by position so it survives row recycling.
				VehicleSelectHolder holder = (VehicleSelectHolder) view.getTag();
				holder.checkBox.toggle();
				VehicleSelectAdapter.getCheckedStates().put(position, holder.checkBox.isChecked());
				if (holder.checkBox.isChecked()) {
					selectedCount++;
				} else {
					selectedCount--;
				}
				String countStr = String.format(getString(R.string.vehicle_select_number_Text), selectedCount);
				countText.setText(countStr);
			}
		});
	}

	/**
	 * Runs on the loader thread. For each non-null region it reads the model list, maps each model
	 * to a canonical brand name or null, then keeps entries that pass authorization, licence and
	 * version checks and report model "NET".
	 */
	private void loadVehicles() {
		makers = catalog.getRegions();
		// progress counts every model across all regions
		int count = 0;
		for (makerIndex = 0; makerIndex < makers.length; makerIndex++) {
			if (makers[makerIndex] != null) {
				models = catalog.getListByKey(makers[makerIndex]);

				names = new String[models.length];
				for (modelIndex = 0; modelIndex < models.length; ++modelIndex) {
					if (models[modelIndex] == null) {
						names[modelIndex] = null;
					} else {
						// Models that are not known brand aliases get a null name, which sends
						// them down the second branch below.
						if (VehicleBrandUtils.isKnownBrandAlias(models[modelIndex])) {
							names[modelIndex] = VehicleBrandUtils.canonicalBrand(models[modelIndex]);
						} else {
							names[modelIndex] = null;
						}
					}
				}

				for (modelIndex = 0; modelIndex < models.length; ++modelIndex) {
					progressDialog.setProgress(count++);
					if (models[modelIndex] == null) {
						continue;
					}
					// The region must be authorized for the model and must not be "demo" in any
					// letter case.
					if (AppInitializer.storageService.isModelAuthorized(makers[makerIndex], models[modelIndex])
							&& !(makers[makerIndex].toLowerCase().equals("demo"))) {
						// Grid setting 3 also drops models whose licence is due.
						if (AppConfig.vehicleGridColumns == 3 && AppInitializer.storageService.isLicenseDue(makers[makerIndex], models[modelIndex])) {
							continue;
						}
						VehicleInfo objEn;
						if (names[modelIndex] != null) {
							// The version is looked up first under the default language name and
							// then under the default language code; the region is set to whichever
							// one matched, and the model is skipped if neither matches.
							objEn = catalog.chooseLatestVersion(makers[makerIndex], names[modelIndex],
									models[modelIndex], AppConfig.defaultLanguageName);
							if (objEn == null) {
								objEn = catalog.chooseLatestVersion(makers[makerIndex], names[modelIndex],
										models[modelIndex], AppConfig.defaultLanguageCode);
								if (objEn == null)
									continue;
								objEn.setPlate(names[modelIndex]);
								objEn.setLabel(models[modelIndex]);
								objEn.setRegion(AppConfig.defaultLanguageCode);
								// Known brands also get the brand name as plate and the brand's
								// index as mileage.
								objEn.setMileage(VehicleBrandUtils.indexOfBrand(models[modelIndex]));
							} else {
								objEn.setPlate(names[modelIndex]);
								objEn.setLabel(models[modelIndex]);
								objEn.setRegion(AppConfig.defaultLanguageName);
								objEn.setMileage(VehicleBrandUtils.indexOfBrand(models[modelIndex]));
							}
						} else {
							// Unknown brands are looked up with a null name and get only region
							// and label set.
							objEn = catalog.chooseLatestVersion(makers[makerIndex], names[modelIndex],
									models[modelIndex], AppConfig.defaultLanguageName);
							if (objEn == null) {
								objEn = catalog.chooseLatestVersion(makers[makerIndex], names[modelIndex],
										models[modelIndex], AppConfig.defaultLanguageCode);
								if (objEn == null)
									continue;
								objEn.setRegion(AppConfig.defaultLanguageCode);
							} else {
								objEn.setRegion(AppConfig.defaultLanguageName);
							}
							objEn.setLabel(models[modelIndex]);
						}
						// Only entries whose model is "NET" are kept and counted; every other
						// match is dropped.
						if (objEn.getModel().equals("NET")) {
							vehicles.add(objEn);
							netVehicleCount++;
						}
					}
				}
			}
		}
	}

	/**
	 * The dialog from showProgressDialog is shown here as well. The worker posts exactly one
	 * message when it finishes.
	 */
	private void loadVehiclesInBackground() {
		progressDialog.show();
		new Thread(new Runnable() {
			@Override
			public void run() {
				Message msg = new Message();
				// A null backup directory skips the scan entirely and reports MSG_NO_DATA.
				if (AppConfig.autodiagBackupDir == null) {
					msg = messageHandler.obtainMessage(MSG_NO_DATA);
				} else {
					loadVehicles();
					if (netVehicleCount == 0) {
						msg = messageHandler.obtainMessage(MSG_ALL_NEW);
					} else {
						msg = messageHandler.obtainMessage(MSG_LOADED);
					}
				}
				messageHandler.sendMessage(msg);
			}
		}).start();
	}

	/**
	 * Goes to AppConfig.appClass, while openMainActivity goes to VehicleUpdateMainActivity; both
	 * pass Action=ReturnToMain and close this screen.
	 */
	private void returnToMain() {
		Intent intent = new Intent(VehicleUpdateSelectActivity.this, AppConfig.appClass);
		Bundle extras = new Bundle();
		extras.putString("Action", "ReturnToMain");
		intent.putExtras(extras);
		startActivity(intent);
		finish();
		overridePendingTransition(android.R.anim.fade_in, android.R.anim.fade_out);
	}

	private void openShowActivity() {
		Intent intent = new Intent(VehicleUpdateSelectActivity.this, VehicleUpdateShowActivity.class);
		// Sent as a Serializable extra.
		intent.putExtra("listobj", selectedVehicles);
		startActivity(intent);
		finish();
		overridePendingTransition(android.R.anim.fade_in, android.R.anim.fade_out);
	}

	/**
	 * OK only closes the dialog, so the user stays here with the selection intact.
	 */
	private void showLowSpaceWarning() {
		AlertDialog.Builder builder = new AlertDialog.Builder(VehicleUpdateSelectActivity.this);
		builder.setIcon(R.drawable.icon);
		builder.setTitle(getString(R.string.update_vehicles));
		builder.setMessage(String.format(getString(R.string.sdcard_availablesize_caution), AppConfig.freeSpaceMb));
		builder.setPositiveButton(getString(R.string.bt_ok_Text), new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {
			}
		});
		AlertDialog dialog = builder.show();
		dialog.setCancelable(false);
		dialog.setCanceledOnTouchOutside(false);
	}

	private void openMainActivity() {
		Intent intent = new Intent(VehicleUpdateSelectActivity.this, VehicleUpdateMainActivity.class);
		Bundle extras = new Bundle();
		extras.putString("Action", "ReturnToMain");
		intent.putExtras(extras);
		startActivity(intent);
		finish();
		overridePendingTransition(android.R.anim.fade_in, android.R.anim.fade_out);
	}

	/**
	 * The message template depends on whether AppConfig.vehicleUsedPath is set; both receive the
	 * record file name and the selected vehicle path.
	 */
	private void showDueDateWarning() {
		String title = getString(R.string.update_vehicles);
		String message = String.format(getString(
				AppConfig.vehicleUsedPath != null ? R.string.duedate_overonline : R.string.duedate_over),
				AppConfig.recordFileName, AppConfig.vehicleSelectedPath);
		AlertDialog.Builder builder = new AlertDialog.Builder(VehicleUpdateSelectActivity.this);
		builder.setIcon(R.drawable.icon);
		builder.setTitle(title);
		builder.setMessage(message);
		builder.setPositiveButton(getString(R.string.bt_ok_Text), new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {
				// Confirming the due-date warning exits the app through ExitDialogs.forceExit, and
				// the dialog cannot be cancelled any other way.
				ExitDialogs.forceExit(VehicleUpdateSelectActivity.this);
			}
		});
		AlertDialog dialog = builder.show();
		dialog.setCancelable(false);
		dialog.setCanceledOnTouchOutside(false);
	}

	public void showProgressDialog() {
		String title = getString(R.string.notice_readdata_title);
		String message = getString(R.string.notice_readdata_text);
		progressDialog = new ProgressDialog(this);
		progressDialog.setProgressStyle(ProgressDialog.STYLE_HORIZONTAL);
		progressDialog.setTitle(title);
		progressDialog.setMessage(message);
		// Fixed maximum of 500; loadVehicles advances one step per model across all regions.
		progressDialog.setMax(500);
		progressDialog.setProgress(0);
		progressDialog.setIndeterminate(false);
		progressDialog.setCancelable(true);
		progressDialog.show();
		progressDialog.setCanceledOnTouchOutside(false);
		// Back dismisses the dialog on key-down; returning false lets the default key handling run
		// as well.
		progressDialog.setOnKeyListener(keyListener);
	}

	public void dismissProgress() {
		if (isFinishing()) {
			return;
		}
		if (progressDialog != null && progressDialog.isShowing()) {
			progressDialog.dismiss();
		}
	}

	private DialogInterface.OnKeyListener keyListener = new DialogInterface.OnKeyListener() {
		@Override
		public boolean onKey(DialogInterface dialog, int keyCode, KeyEvent event) {
			if (keyCode == KeyEvent.KEYCODE_BACK && event.getAction() == KeyEvent.ACTION_DOWN) {
				dismissProgress();
			}
			return false;
		}
	};

	/**
	 * Shown when prepareOss returns zero or less, before any layout is set; OK goes back to the
	 * main screen.
	 */
	public void showNoNetworkDialog() {
		AlertDialog.Builder builder = new AlertDialog.Builder(VehicleUpdateSelectActivity.this);
		builder.setIcon(R.drawable.icon);
		builder.setTitle(getString(R.string.update_vehicles));
		builder.setMessage(getString(R.string.update_notconnectnet));
		builder.setPositiveButton(getString(R.string.bt_ok_Text), new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {
				returnToMain();
			}
		});
		AlertDialog dialog = builder.show();
		dialog.setCancelable(false);
		dialog.setCanceledOnTouchOutside(false);
	}

	public void showNoneSelectedDialog() {
		Dialog dialog = new AlertDialog.Builder(this)
				.setTitle(getString(R.string.vehicle_select_title_Text))
				.setMessage(getString(R.string.vehicle_select_none))
				.setPositiveButton(getString(R.string.bt_ok_Text), new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int whichButton) {
						dialog.dismiss();
					}
				}).create();
		dialog.show();
		dialog.setCanceledOnTouchOutside(false);
	}

	/**
	 * Shown when loading found no "NET" entries; OK returns to VehicleUpdateMainActivity.
	 */
	public void showAllNewDialog() {
		Dialog dialog = new AlertDialog.Builder(this)
				.setTitle(getString(R.string.vehicle_select_title_Text))
				.setMessage(getString(R.string.vehicle_allnew))
				.setPositiveButton(getString(R.string.bt_ok_Text), new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int whichButton) {
						dialog.dismiss();
						openMainActivity();
					}
				}).create();
		dialog.show();
		dialog.setCanceledOnTouchOutside(false);
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		if (debug)
			Log.i(TAG, "onCreate called.");
		DawApp dawApp = (DawApp) getApplication();
		// Zero or less from prepareOss means no usable connection; in that case no layout, catalog
		// or loader is created.
		if (NetworkUtils.prepareOss(dawApp, this) <= 0) {
			showNoNetworkDialog();
		} else {
			catalog = new VehicleSoftwareScanner();
			catalog.initialize(this, dawApp.ossClient);

			setContentView(R.layout.update_vehicle_select);

			vehicleListView = (ListView) findViewById(R.id.lv);
			selectAllButton = (Button) findViewById(R.id.bt_selectall);
			cancelSelectAllButton = (Button) findViewById(R.id.bt_cancelselectall);
			backButton = (Button) findViewById(R.id.bt_back);
			okButton = (Button) findViewById(R.id.bt_ok);
			countText = (TextView) findViewById(R.id.tv);
			showZeroCount();
			TextSizeSetter.setSizeLevel3(countText);

			snTitleText = (TextView) findViewById(R.id.sntitle);
			String sn = "";
			// The title starts with the user's serial number only when a user is signed in.
			if (AppInitializer.sessionManager.getUser() != null) {
				sn = "SN:" + AppInitializer.sessionManager.getUser().getSn() + ", ";
			}
			sn = sn + getString(R.string.vehicle_select_title_Text);
			snTitleText.setText(sn);

			// The progress dialog must exist before the loader starts, because loadVehicles
			// updates it.
			showProgressDialog();
			loadVehiclesInBackground();
		}
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		if (debug)
			Log.i(TAG, "onDestroy called.");
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		if (keyCode == KeyEvent.KEYCODE_BACK) {
			// Hardware Back goes to AppConfig.appClass, unlike the on-screen back button, and the
			// Menu key is consumed and does nothing.
			returnToMain();
			return true;
		} else if (keyCode == KeyEvent.KEYCODE_MENU) {
			return true;
		}
		return super.onKeyDown(keyCode, event);
	}

	@Override
	protected void onStart() {
		super.onStart();
		if (debug)
			Log.i(TAG, "onStart called.");
	}
}
