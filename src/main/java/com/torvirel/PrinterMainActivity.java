/*
 * Shows a one-item printer menu whose only entry opens PrinterSettingsActivity. The title-bar left
 * button and the back key both return to the class named by AppConfig.appClass. Each move starts
 * the next screen with an "Action" extra, finishes this one and plays a fade transition.
 */
package com.torvirel;

import android.content.Intent;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.View;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.ListView;
import android.widget.TextView;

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


public class PrinterMainActivity extends BaseActivity
{
	public ListView menuListView = null;
	public MenuListAdapter menuAdapter;


	private ArrayList<String> menuItems;

	private TextView titleView ;
	private Button leftButton;
	

	/**
	 * Entry order matters: the click handler maps position 0 to the settings screen.
	 */
	private void initMenuItems() {
		menuItems = new ArrayList<String>();
		menuItems.add(getString(R.string.set_printer_settings));
	}




	/**
	 * Finishes this activity after starting settings, so it is not left on the back stack.
	 */
	private void openPrinterSettings(){
		
		Intent intent = new Intent(PrinterMainActivity.this, PrinterSettingsActivity.class);
		Bundle bundle = new Bundle();
		bundle.putString("Action","ReadVCI");
		intent.putExtras(bundle);
		PrinterMainActivity.this.startActivity(intent);
		PrinterMainActivity.this.finish();
		PrinterMainActivity.this.overridePendingTransition(android.R.anim.fade_in,android.R.anim.fade_out); 

	}

	/**
	 * Starts AppConfig.appClass with Action "ReturnToMain" and finishes this screen; both the
	 * title-bar button and the back key use it.
	 */
	private void returnToMain() {

		Intent intent = new Intent(PrinterMainActivity.this, AppConfig.appClass);
		Bundle bundle = new Bundle();
		bundle.putString("Action","ReturnToMain");
		intent.putExtras(bundle);
		PrinterMainActivity.this.startActivity(intent);
		PrinterMainActivity.this.finish();
		PrinterMainActivity.this.overridePendingTransition(android.R.anim.fade_in,android.R.anim.fade_out);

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

		setTitle(getString(R.string.set_printer_settings));
		initMenuItems();
		menuListView = (ListView) findViewById(R.id.scanboxmenu_list);
		menuAdapter = new MenuListAdapter(this, menuItems);
		menuListView.setAdapter(menuAdapter);

		menuListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> arg0, View arg1, int arg2,
					long arg3) {
				// Only position 0 exists; clicks at any other position do nothing.
				if (arg2 == 0 ){
					openPrinterSettings();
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
		// Back is consumed after navigating to main, and Menu is consumed and ignored. All other
		// keys go to the default handling.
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
		// Registers the UpdateApkActivity id with ActivityState each time the screen becomes
		// visible.
		ActivityState.setCurrentActivity(ActivityState.ActivityId.UpdateApkActivity);
	}



}
