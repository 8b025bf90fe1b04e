/*
 * Lists the entries of the vehicle data directory on each storage volume whose state is
 * MEDIA_MOUNTED. When an entry is tapped, it opens DiagMainActivity with the extras this activity
 * was started with and finishes. onCreate wires the buttons, then stores the extras, fills
 * fileList by scanning the volumes, and only then binds fileList to the list view. The back key
 * opens the exit result dialog instead of leaving the screen.
 */
package com.ralbevex.diag.activity;

import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.storage.StorageManager;
import android.view.KeyEvent;
import android.view.View;
import android.widget.AdapterView;
import android.widget.AdapterView.OnItemClickListener;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.ListView;

import com.ralbevex.base.BaseListActivity;
import com.ralbevex.config.AppConfig;
import com.ralbevex.diag.util.ExitDialogs;
import com.jalbenor.buddy2.R;

import java.io.File;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.util.ArrayList;

public class ShowVehiclesListActivity extends BaseListActivity {
	private boolean debug = AppConfig.logTimestamps;
	/**
	 * Holds the full path (File.toString) of every entry, file or folder alike, in volume order;
	 * the list adapter displays these strings, and the same name on two volumes appears twice.
	 */
	private ArrayList<String> fileList = new ArrayList<String>();

	private Button resetButton;
	private Button saveButton;
	private Button backButton;

	ListView listView = null;
	private Bundle extras;

	private void loadExtras() {
		extras = getIntent().getExtras();
	}

	private void scanVolumes() {
		String[] volumes = null;
		StorageManager mStorageManager = (StorageManager) getSystemService(Context.STORAGE_SERVICE);
		// getVolumePaths and getVolumeState are hidden APIs, so they are called via reflection
		try {
			// If the reflective lookup or call fails, volumes stays null and the early return
			// leaves fileList empty, so the list shows no rows.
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

		if (volumes == null) {
			return;
		}

		File[] vehicleList;
		for (int i = 0; i < volumes.length; i++) {
			String state = null;
			try {
				// Done for each volume. A failed lookup or call leaves state null, and because
				// MEDIA_MOUNTED.equals(state) is false for null, that volume is skipped without a
				// NullPointerException.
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
				// No separator is inserted between the volume path and AppConfig.vehicleDataDir,
				// so the configured directory must carry its own leading slash.
				String vListPath = volumes[i] + AppConfig.vehicleDataDir;
				if (new File(vListPath).exists()) {
					vehicleList = new File(vListPath).listFiles();
					// listFiles returns null when the path is not a directory or cannot be read;
					// the check avoids iterating null.
					if (vehicleList != null) {
						for (int j = 0; j < vehicleList.length; j++) {
							fileList.add(vehicleList[j].toString());
						}
					}
				}
			}
		}
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		this.setContentView(R.layout.diag_vehicleslist);
		this.setTitle(this.getString(R.string.select_vehicles_title));

		resetButton = (Button) findViewById(R.id.menu_bt_reset);
		saveButton = (Button) findViewById(R.id.menu_bt_save);
		backButton = (Button) findViewById(R.id.menu_bt_back);
		resetButton.setOnClickListener(new Button.OnClickListener() {

			@Override
			public void onClick(View v) {

			}
		});
		saveButton.setOnClickListener(new Button.OnClickListener() {

			@Override
			public void onClick(View v) {

			}
		});
		backButton.setOnClickListener(new Button.OnClickListener() {

			@Override
			public void onClick(View v) {
				// Writes only on the first press while ActivityState.enabled is false. Later
				// presses leave the two 0xFF bytes and the flag as they are until other code
				// clears enabled.
				if (!ActivityState.enabled) {
					ActivityState.buffer[0] = (byte) 0xFF;
					ActivityState.buffer[1] = (byte) 0xFF;
					ActivityState.enabled = true;
				}
			}
		});

		// Extras must be loaded and the scan finished before the adapter is built, because the
		// ArrayAdapter shows fileList as it stands and nothing later notifies it of changes.
		loadExtras();
		scanVolumes();
		listView = this.getListView();
		this.setListAdapter(new ArrayAdapter<String>(this, android.R.layout.simple_list_item_1, fileList));
		listView.setOnItemClickListener(new OnItemClickListener() {

			@Override
			public void onItemClick(AdapterView<?> arg0, View arg1, int arg2, long arg3) {
				Intent intent = new Intent(ShowVehiclesListActivity.this, DiagMainActivity.class);
				intent.putExtras(extras);
				startActivity(intent);
				// Finishing removes this list from the back stack, so backing out of
				// DiagMainActivity does not return here.
				finish();
				overridePendingTransition(android.R.anim.fade_in, android.R.anim.fade_out);
			}
		});

	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		// The back key is consumed here so the activity is not closed directly; leaving goes
		// through the exit dialog.
		if (keyCode == KeyEvent.KEYCODE_BACK) {
			ExitDialogs.openResultDialog(this, null);
			return true;

		}
		// The menu key is consumed so the superclass never handles it.
		if (keyCode == KeyEvent.KEYCODE_MENU) {

			return true;
		}
		return super.onKeyDown(keyCode, event);
	}
}
