/*
 * Lets the user view and replace the printer header text kept by PrinterSettingsStore. It prints
 * the new header when the printer reports connected. Tapping the single menu entry opens
 * showPrinterHead, which shows the saved text. Confirming there opens editPrinterHead, which saves
 * the typed text and prints it through PrinterController only when queryConnectionState returns 3.
 * Navigation back goes to AppConfig.appClass, as on the printer menu screen.
 */
package com.torvirel;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.View;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.ralbevex.base.BaseActivity;
import com.ralbevex.config.AppConfig;
import com.ralbevex.diag.activity.MenuListAdapter;
import com.ralbevex.diag.activity.ActivityState;
import com.jalbenor.buddy2.R;

import java.util.ArrayList;

/***
 *
 * 打印
 *
 */


public class PrinterSettingsActivity extends BaseActivity
{
	public ListView menuListView = null;
	public MenuListAdapter menuAdapter;


	private ArrayList<String> menuItems;

	private TextView titleView ;
	private Button leftButton;


	/**
	 * Single entry; position 0 in the click handler opens the header dialog.
	 */
	private void initMenuItems() {
		menuItems = new ArrayList<String>();
		menuItems.add(getString(R.string.set_printer_head));
	}





	private void returnToMain() {

		Intent intent = new Intent(PrinterSettingsActivity.this, AppConfig.appClass);
		Bundle bundle = new Bundle();
		bundle.putString("Action","ReturnToMain");
		intent.putExtras(bundle);
		PrinterSettingsActivity.this.startActivity(intent);
		PrinterSettingsActivity.this.finish();
		PrinterSettingsActivity.this.overridePendingTransition(android.R.anim.fade_in,android.R.anim.fade_out);

	}



	/**
	 * Copy of the stored header, reloaded from disk at the start of each dialog.
	 */
	private String printerHead ="";

	private String separator = "\n-------------------------------\n";






	/**
	 * Reloads the header on each call so the message shows what was last saved. The text ends with
	 * a newline per stored line, and is empty when the settings directory did not exist. OK chains
	 * into editPrinterHead, while Cancel just closes.
	 */
	public void showPrinterHead() {


		printerHead =  PrinterSettingsStore.loadSettings();

		final EditText inputServer = new EditText(this);
		AlertDialog.Builder builder = new AlertDialog.Builder(PrinterSettingsActivity.this).setTitle(getString(R.string.set_printer_head))
				.setMessage(getString(R.string.set_printer_head_change) + printerHead)
				.setIcon(R.drawable.icon)
				.setPositiveButton(getString(R.string.bt_ok_Text), new DialogInterface.OnClickListener(){

					@Override
					public void onClick(DialogInterface dialog, int which) {
						editPrinterHead();
					}

				}).setNegativeButton(getString(R.string.bt_cancel_Text), null);
		builder.show();
	}


	/**
	 * Asks for new header text. On OK the text is shown in a toast, saved over the previous header
	 * and, if connected, printed between two line breaks.
	 */
	public void editPrinterHead() {

		printerHead =  PrinterSettingsStore.loadSettings();

		final EditText input = new EditText(this);

		AlertDialog.Builder builder = new AlertDialog.Builder(PrinterSettingsActivity.this).setTitle(getString(R.string.set_printer_head))
				.setMessage(getString(R.string.set_printer_head_input))
				.setIcon(R.drawable.icon)
				.setView(input)
				.setPositiveButton(getString(R.string.bt_ok_Text), new DialogInterface.OnClickListener(){

					@Override
					public void onClick(DialogInterface dialog, int which) {
						Toast.makeText(getApplicationContext(), input.getText().toString(), Toast.LENGTH_LONG).show();
						String pringLine = separator + input.getText().toString() + separator;

						String printerData = input.getText().toString();

						// Saved before the connection check, so the header is kept even when
						// printing is skipped.
						PrinterSettingsStore.saveSettings(printerData);

						// state 3: printer connected
						if (PrinterController.INSTANCE.queryConnectionState() == 3){
							// On WiFi codes these calls add CR LF before and after the header. For
							// 680101 and 420101, printLineBreak only checks readiness.
							PrinterController.INSTANCE.printLineBreak();
							PrinterController.INSTANCE.printText(printerData);
							PrinterController.INSTANCE.printLineBreak();

						}else{
							// When not connected, a short toast tells the user; the header stays
							// saved.
							String printNotReadyMsg = getString(R.string.str_printer_notconnected);
							Toast.makeText(PrinterSettingsActivity.this, printNotReadyMsg, Toast.LENGTH_SHORT).show();

						}



					}

				}).setNegativeButton(getString(R.string.bt_cancel_Text), null);
		builder.show();
	}





	@Override
	public void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		setContentView(R.layout.scanbox_main);

		titleView = (TextView) findViewById(R.id.title_bar_title);
		titleView.setText(getResources().getString(R.string.set_printer_settings));
		leftButton = (Button) findViewById(R.id.title_bar_btn_left);
		leftButton.setOnClickListener(new View.OnClickListener() {
			public void onClick(View arg0) {
				returnToMain();
			}
		});

		// The activity title is the header label, while the title bar shows the settings label.
		setTitle(getString(R.string.set_printer_head));
		initMenuItems();
		menuListView = (ListView) findViewById(R.id.scanboxmenu_list);
		menuAdapter = new MenuListAdapter(this, menuItems);
		menuListView.setAdapter(menuAdapter);

		menuListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> arg0, View arg1, int arg2,
					long arg3) {
				if (arg2 == 0 ){
					showPrinterHead();


				}



			}

		});

	}


	@Override
	public void onDestroy()
	{
		super.onDestroy();
	}


	// 重写back和menu按键
	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event)
	{
		// Back returns to main and is consumed, Menu is swallowed, and other keys get default
		// handling.
		switch(keyCode)
		{
		case KeyEvent.KEYCODE_BACK:
			//back to main screen
			returnToMain();
			break;
		case KeyEvent.KEYCODE_MENU:
			break;
		default:
			return super.onKeyDown(keyCode, event);
		}
		return true;
	}

	@Override
	protected void onStart()
	{
		super.onStart();
		// Registers the same UpdateApkActivity id as the printer menu screen.
		ActivityState.setCurrentActivity(ActivityState.ActivityId.UpdateApkActivity);
	}



}
