/*
 * Builds an expandable tree from the vehicle data directory on mounted volumes. Each vehicle
 * folder is a group and its version subfolders are children. Picking a child stores the vehicle
 * path, name and version in AppConfig statics, reads a version line from that folder's ini file
 * and asks for confirmation. Confirming starts DiagMainActivity with the received extras and
 * Action "StartDiagFunc". onCreate reads the intent extras first, registers the ReceiverRegistrar
 * that onDestroy unregisters, builds the adapters and then loads the tree. The back key returns to
 * AppConfig.appClass.
 */
package com.ralbevex.diag.activity;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.os.storage.StorageManager;
import android.view.KeyEvent;
import android.view.View;
import android.widget.Button;
import android.widget.ExpandableListView;

import com.ralbevex.base.BaseActivity;
import com.ralbevex.config.AppConfig;
import com.ralbevex.diag.adapter.VehicleTreeAdapter;
import com.ralbevex.diag.adapter.VehicleTreeAdapter.VehicleGroup;
import com.ralbevex.diag.adapter.VehicleTreeHelper;
import com.ralbevex.diag.entity.ReceiverRegistrar;
import com.ralbevex.diag.util.ExitDialogs;
import com.ralbevex.diag.util.IniConfig;
import com.jalbenor.buddy2.R;
import com.prilelor.log.Logger;

import java.io.File;
import java.io.IOException;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.List;

public class ShowVehiclesTreeActivity extends BaseActivity {

	ExpandableListView expandableList;

	private byte[] buffer = new byte[100];
	private Bundle extras;
	private ReceiverRegistrar entity = new ReceiverRegistrar();

	private final String TAG = "ShowVehiclesTree";
	private boolean debug = AppConfig.logTimestamps;

	private Button backButton;
	private Button screenshotButton;
	private Button okButton;

	private AlertDialog.Builder dialogBuilder = null;
	String versionInfo = null;
	String vehicleName = null;

	/**
	 * Upper-cased vehicle folder names, inserted at groupIndex. Folders without version subfolders
	 * are added too, so an index here need not match a group position in the tree.
	 */
	private ArrayList<String> fileNames = new ArrayList<String>();

	VehicleTreeAdapter vehicleAdapter;
	VehicleTreeHelper groupAdapter;

	/**
	 * Handed to VehicleTreeHelper. Returning false leaves the click unconsumed.
	 */
	ExpandableListView.OnChildClickListener childClickListener = new ExpandableListView.OnChildClickListener() {
		public boolean onChildClick(ExpandableListView parent, View v, int groupPosition, int childPosition, long id) {
			String message = "parent id:" + String.valueOf(groupPosition) + ",children id:"
					+ String.valueOf(childPosition);
			return false;
		}
	};

	/**
	 * Appends "cfg_<language>.ini" directly to path, so path must end with a separator, as the
	 * child paths built in loadVehicles do. For example, ".../V2.10/" gives
	 * ".../V2.10/cfg_<language>.ini". If the file cannot be opened, it returns "" so the caller
	 * shows only the label.
	 */
	private String readVersion(String path) {
		String fileName = path + "cfg_" + AppConfig.defaultLanguageName + ".ini";
		IniConfig iInfo = null;
		try {
			iInfo = new IniConfig(fileName);
		} catch (IOException e) {
			e.printStackTrace();
			return "";
		}
		String value = iInfo.getValue("VER_INFO", "content");

		return value;
	}

	/**
	 * Type 1 shows a waiting notice with no buttons. Type 2 shows a confirmation whose OK button
	 * opens DiagMainActivity. Any other type builds a dialog but shows nothing.
	 */
	private void showDialog(int type, String message, String title) {
		dialogBuilder = new AlertDialog.Builder(this);

		switch (type) {
		case 1:
			dialogBuilder.setIcon(R.drawable.icon);
			dialogBuilder.setTitle(getString(R.string.waitting_title));
			dialogBuilder.setMessage(getString(R.string.waitting_Text));
			dialogBuilder.create().show();
			break;
		case 2:
			dialogBuilder.setIcon(R.drawable.icon);
			dialogBuilder.setTitle(title);
			dialogBuilder.setMessage(message);
			dialogBuilder.setPositiveButton(getString(R.string.bt_ok_Text), new DialogInterface.OnClickListener() {
				public void onClick(DialogInterface dialog, int whichButton) {
					Intent intent = new Intent(ShowVehiclesTreeActivity.this, DiagMainActivity.class);
					// The received Bundle is modified in place, so DiagMainActivity gets every
					// original extra with Action overwritten.
					extras.putString("Action", "StartDiagFunc");
					intent.putExtras(extras);
					startActivity(intent);
					finish();
					overridePendingTransition(android.R.anim.fade_in, android.R.anim.fade_out);
				}
			});
			dialogBuilder.setNegativeButton(getString(R.string.bt_cancel_Text), new DialogInterface.OnClickListener() {
				public void onClick(DialogInterface dialog, int whichButton) {
				}
			});
			dialogBuilder.create().show();
			dialogBuilder.create().setCanceledOnTouchOutside(false);

			break;
		}
	}

	/**
	 * Runs before the layout is set. With no extras it returns and leaves extras null.
	 * "ExitDiagFunc" opens the exit dialog at once. "StartShowVehicles" and "RestartShowVehicles"
	 * both copy a CommWay of "USB" or "BT" into ActivityState.lastMessage, and any other CommWay
	 * leaves it unchanged.
	 */
	private void handleIntent() {
		extras = getIntent().getExtras();
		if (extras == null) {
			return;
		}
		String act = extras.getString("Action");
		if (act.equals("ExitDiagFunc")) {
			showExitDialog();
		} else if (act.equals("StartShowVehicles")) {
			String type = extras.getString("CommWay");
			if (type.equals("USB")) {
				ActivityState.lastMessage = "USB";
			} else if (type.equals("BT")) {
				ActivityState.lastMessage = "BT";
			}
		} else if (act.equals("RestartShowVehicles")) {
			String type = extras.getString("CommWay");
			if (type.equals("USB")) {
				ActivityState.lastMessage = "USB";
			} else if (type.equals("BT")) {
				ActivityState.lastMessage = "BT";
			}
		}
	}

	private void loadVehicles() {
		List<VehicleGroup> rslt = vehicleAdapter.getGroups();
		StorageManager mStorageManager = (StorageManager) getSystemService(Context.STORAGE_SERVICE);
		// Both adapters are emptied and notified before the rebuild, so the views do not keep rows
		// from an earlier load.
		vehicleAdapter.clear();
		vehicleAdapter.notifyDataSetChanged();

		groupAdapter.reset();
		groupAdapter.notifyDataSetChanged();

		String[] volumes = null;
		// getVolumePaths and getVolumeState are hidden APIs, so they are called via reflection
		try {
			Method getPaths = mStorageManager.getClass().getMethod("getVolumePaths", new Class[] {});
			volumes = (String[]) getPaths.invoke(mStorageManager, new Object[] {});
		} catch (IllegalArgumentException e) {
			e.printStackTrace();
		} catch (IllegalAccessException e) {
			e.printStackTrace();
		} catch (InvocationTargetException e) {
			e.printStackTrace();
		} catch (NoSuchMethodException e) {
			e.printStackTrace();
		}

		// Counts every vehicle folder on every volume, including ones left out of the tree, and
		// gives each its slot in fileNames.
		int groupIndex = 0;
		for (int i = 0; volumes != null && i < volumes.length; i++) {
			Logger.log("iii", volumes[i]);
			String state = null;
			try {
				Method method = mStorageManager.getClass().getMethod("getVolumeState", String.class);
				state = (String) method.invoke(mStorageManager, volumes[i]);
			} catch (IllegalArgumentException e) {
				e.printStackTrace();
			} catch (IllegalAccessException e) {
				e.printStackTrace();
			} catch (InvocationTargetException e) {
				e.printStackTrace();
			} catch (NoSuchMethodException e) {
				e.printStackTrace();
			}

			if (android.os.Environment.MEDIA_MOUNTED.equals(state)) {
				String vListPath = volumes[i] + AppConfig.vehicleDataDir;

				if (new File(vListPath).exists()) {
					File[] file = new File(vListPath).listFiles();

					for (int j = 0; file != null && j < file.length; j++) {
						VehicleGroup grp = new VehicleGroup();
						// Names are upper-cased, so folder "abc" becomes group "ABC"; that same
						// value later goes into AppConfig.diagVehicleName.
						String fileName = file[j].getName().toUpperCase();
						String filePath = file[j].getPath();
						fileNames.add(groupIndex, fileName);
						grp.groupName = fileName;
						grp.childCount = 0;

						// version folders have names like "V1.00"
						File[] fileList = new File(filePath).listFiles();
						for (int k = 0; fileList != null && k < fileList.length; k++) {
							fileName = fileList[k].getName().toUpperCase();
							filePath = fileList[k].getPath();
							// A child must be a directory whose upper-cased name contains both "V"
							// and ".". For example, "v2.10" passes as "V2.10", while "DATA" and a
							// plain file named "V1.0.ini" are rejected.
							if (fileList[k].isDirectory() && fileName.contains("V") && fileName.contains(".")) {
								// The trailing slash lets readVersion append the ini file name
								// directly.
								grp.childPaths.add(filePath + "/");
								grp.childNames.add(fileName);
								grp.childCount++;
							}
						}

						// Only groups with at least one version folder are added to the tree, so
						// positions in rslt match the positions the list view reports.
						if (grp.childCount > 0) {
							rslt.add(grp);
						}
						groupIndex++;
					}
				}
			}
		}

		vehicleAdapter.setGroups(rslt);
		// The adapter is attached only after every group has been added.
		expandableList.setAdapter(vehicleAdapter);
		expandableList.setOnChildClickListener(new ExpandableListView.OnChildClickListener() {
			public boolean onChildClick(ExpandableListView parent, View v, int groupPosition, int childPosition, long id) {
				VehicleGroup grp = new VehicleGroup();

				String message = "parent id:" + String.valueOf(groupPosition) + ",children id:"
						+ String.valueOf(childPosition);
				// groupPosition indexes rslt directly, and childPosition indexes the parallel
				// childPaths and childNames lists of that group.
				grp = rslt.get(groupPosition);
				// The selection lives in AppConfig statics. diagVehicleName holds the upper-cased
				// vehicle folder name, and diagVehicleVersion holds the version folder name.
				AppConfig.diagVehiclePath = grp.childPaths.get(childPosition);
				AppConfig.diagVehicleName = grp.groupName;
				AppConfig.diagVehicleVersion = grp.childNames.get(childPosition);
				// Becomes the dialog title, such as "ABC V2.10". The message is the version label
				// followed by readVersion's text.
				vehicleName = AppConfig.diagVehicleName + " " + AppConfig.diagVehicleVersion;
				versionInfo = getString(R.string.show_diagversion_text);
				versionInfo += readVersion(AppConfig.diagVehiclePath);
				showDialog(2, versionInfo, vehicleName);

				// Returning true consumes the click once the confirmation dialog is up.
				return true;
			}
		});

	}

	/**
	 * Sends a fresh Bundle holding only Action "ReturnToMain", so the extras this activity
	 * received are not passed on.
	 */
	public void returnToMain() {
		Intent intent = new Intent(this, AppConfig.appClass);
		Bundle bundle = new Bundle();
		bundle.putString("Action", "ReturnToMain");
		intent.putExtras(bundle);
		startActivity(intent);
		finish();
		overridePendingTransition(android.R.anim.fade_in, android.R.anim.fade_out);
	}

	/**
	 * OK dismisses the dialog and hands the restart to ExitDialogs. The neutral button, labelled
	 * cancel, reopens DiagMainActivity with the received extras and Action "RestartDiagFunc".
	 */
	public void showExitDialog() {
		Dialog dialog = new AlertDialog.Builder(this)
				.setTitle(getString(R.string.exitdiag_title_Text))
				.setMessage(getString(R.string.exitdiag_Text))
				.setPositiveButton(getString(R.string.bt_ok_Text), new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int whichButton) {
						dialog.dismiss();
						ExitDialogs.showProgressAndRestart(ShowVehiclesTreeActivity.this);
					}
				})
				.setNeutralButton(getString(R.string.bt_cancel_Text), new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int whichButton) {
						Intent intent = new Intent(ShowVehiclesTreeActivity.this, DiagMainActivity.class);
						extras.putString("Action", "RestartDiagFunc");
						intent.putExtras(extras);
						startActivity(intent);
						finish();
						overridePendingTransition(android.R.anim.fade_in, android.R.anim.fade_out);
					}
				}).create();
		dialog.show();
		// The dialog cannot be closed by touching outside it, so one of its buttons must be
		// chosen.
		dialog.setCanceledOnTouchOutside(false);
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		if (debug) {
			Logger.log(TAG, "onCreate");
		}
		// Runs before the receiver is registered and before the layout is set, so an
		// "ExitDiagFunc" action shows its dialog during the first part of onCreate.
		handleIntent();
		entity.register(this);

		setContentView(R.layout.diag_vehiclestree);
		setTitle(getString(R.string.select_vehicles_title));

		backButton = (Button) findViewById(R.id.vehicles_bt_back);
		screenshotButton = (Button) findViewById(R.id.vehicles_bt_screenshot);
		okButton = (Button) findViewById(R.id.vehicles_bt_ok);
		backButton.setOnClickListener(new Button.OnClickListener() {

			@Override
			public void onClick(View v) {

			}
		});
		screenshotButton.setOnClickListener(new Button.OnClickListener() {

			@Override
			public void onClick(View v) {

			}
		});
		okButton.setOnClickListener(new Button.OnClickListener() {

			@Override
			public void onClick(View v) {

			}
		});

		vehicleAdapter = new VehicleTreeAdapter(this, 18);
		groupAdapter = new VehicleTreeHelper(this, childClickListener);

		// The list view must be looked up before loadVehicles, which sets its adapter and click
		// listener.
		expandableList = (ExpandableListView) findViewById(R.id.ExpandableListView01);
		loadVehicles();
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		if (debug) {
			Logger.log(TAG, "onDestroy");
		}

		// Matches the register call in onCreate.
		entity.unregister();
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		if (debug) {
			Logger.log(TAG, "onKeyDown called.");
		}

		// Back goes to the main activity through returnToMain rather than to the previous screen.
		if (keyCode == KeyEvent.KEYCODE_BACK) {
			returnToMain();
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
		if (debug) {
			Logger.log(TAG, "onStart");
		}
	}
}
