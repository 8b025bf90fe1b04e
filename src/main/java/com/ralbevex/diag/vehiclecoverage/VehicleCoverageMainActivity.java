/*
 * Shows a one-entry list of vehicle makes under a title bar. Tapping the entry opens a
 * non-cancelable dialog, and OK starts VehicleCoverageShowActivity with the make in the "Vehicle"
 * extra. The title-bar button and the hardware back key both call returnToMain, which starts
 * AppConfig.appClass with Action set to ReturnToMain. Both paths away finish this activity and
 * swap the default transition for a fade. The two vehicle lists are filled together in
 * initVehicleList: one feeds the adapter, and the other supplies the value for the tapped
 * position.
 */
package com.ralbevex.diag.vehiclecoverage;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.util.Log;
import android.view.KeyEvent;
import android.view.View;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.ListView;
import android.widget.TextView;

import com.ralbevex.base.BaseActivity;
import com.ralbevex.config.AppConfig;
import com.ralbevex.diag.activity.MenuListAdapter;
import com.jalbenor.buddy2.R;

import java.util.ArrayList;
import java.util.List;

public class VehicleCoverageMainActivity extends BaseActivity {
	/**
	 * Display names for the list adapter; null until initVehicleList creates it.
	 */
	private ArrayList<String> vehicleNames = null;
	private TextView titleView = null;
	private Button backButton = null;
	private final String logTag = "VehicleCoverageMainActivity";
	private boolean debugEnabled = false;
	public ListView listView = null;
	public MenuListAdapter adapter;
	/**
	 * Values passed to the dialog, looked up by list position, so they must stay in the same order
	 * as vehicleNames.
	 */
	private List<String> vehicleList = new ArrayList<String>();
	/**
	 * Adds the single make to both lists. vehicleNames is recreated on each call, but vehicleList
	 * is appended to, so a second call leaves vehicleList with two entries.
	 */
	private void initVehicleList() {
		vehicleNames = new ArrayList<String>();
		vehicleNames.add("Deawoo");
		vehicleList.add("Deawoo");
	}

	/**
	 * Finishing right after startActivity keeps this screen off the back stack; the fade is
	 * applied after both calls.
	 */
	private void returnToMain() {
		Intent intent = new Intent(VehicleCoverageMainActivity.this, AppConfig.appClass);
		Bundle bls = new Bundle();
		bls.putString("Action", "ReturnToMain");
		intent.putExtras(bls);
		startActivity(intent);
		this.finish();
		this.overridePendingTransition(android.R.anim.fade_in, android.R.anim.fade_out);
	}

	/**
	 * Like returnToMain, it finishes this activity, so going back from the show screen does not
	 * land here.
	 */
	private void openShowActivity(String vehicle) {
		Intent intent = new Intent(VehicleCoverageMainActivity.this, VehicleCoverageShowActivity.class);
		Bundle bls = new Bundle();
		bls.putString("Vehicle", vehicle);
		intent.putExtras(bls);
		startActivity(intent);
		this.finish();
		this.overridePendingTransition(android.R.anim.fade_in, android.R.anim.fade_out);
	}

	/**
	 * The dialog is made non-cancelable after show, so the back key and outside touches do
	 * nothing. The user must pick OK, which opens the show screen, or Cancel, which only closes
	 * the dialog.
	 */
	public void showConfirmDialog(final String vehicle) {
		AlertDialog.Builder b = new AlertDialog.Builder(VehicleCoverageMainActivity.this);
		b.setIcon(R.drawable.icon);
		b.setTitle(getString(R.string.menu_vehiclecoverage));
		b.setMessage(getString(R.string.coverage_neednet));
		b.setPositiveButton(getString(R.string.bt_ok_Text), new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dlg, int which) {
				openShowActivity(vehicle);
			}
		});
		b.setNegativeButton(getString(R.string.bt_cancel_Text), new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dlg, int which) {
			}
		});
		android.app.AlertDialog myDialog = b.show();
		myDialog.setCancelable(false);
		myDialog.setCanceledOnTouchOutside(false);
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		if (debugEnabled)
			Log.i(logTag, "onCreate called.");

		setContentView(R.layout.scanbox_main);
		titleView = (TextView) findViewById(R.id.title_bar_title);
		titleView.setText(this.getResources().getString(R.string.menu_vehiclecoverage));
		backButton = (Button) findViewById(R.id.title_bar_btn_left);
		backButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				returnToMain();
			}
		});
		// Must run before the adapter is built, because vehicleNames is null until then.
		initVehicleList();
		listView = (ListView) this.findViewById(R.id.scanboxmenu_list);
		adapter = new MenuListAdapter(VehicleCoverageMainActivity.this, vehicleNames);
		listView.setAdapter(adapter);
		listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parant, View v, int position, long id) {
				// Only position 0 leads anywhere; taps at any other position are ignored.
				switch (position) {
				case 0:
					showConfirmDialog(vehicleList.get(0));
					break;
				default:
					break;
				}
			}
		});
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		if (debugEnabled)
			Log.i(logTag, "onDestroy called.");
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		// Back works like the title-bar button, and the menu key is consumed so nothing opens.
		if (keyCode == KeyEvent.KEYCODE_BACK) {
			returnToMain();
			return true;
		} else if (keyCode == KeyEvent.KEYCODE_MENU) {
			return true;
		} else
			return super.onKeyDown(keyCode, event);
	}

	@Override
	protected void onStart() {
		super.onStart();
		if (debugEnabled)
			Log.i(logTag, "onStart called.");
	}
}
