/*
 * Shows the history section's menu of three entries and opens the screen the user picks.
 * initMenuItems fixes the order of the entries, and the click listener maps positions 0, 1 and 2
 * to HistoryRecordActivity, HistoryRecordDisplayActivity and DiagRecordDeletInSDActivity. Each
 * opener starts its target with Action "ReturnToMain", finishes this activity and fades between
 * the two screens. The title button and the back key instead leave for AppConfig.appClass.
 */
package com.ralbevex.record;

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
import com.ralbevex.record.diagrecord.DiagRecordDeletInSDActivity;
import com.jalbenor.buddy2.R;
import com.prilelor.log.Logger;

import java.util.ArrayList;

public class HistoryRecordMainActivity extends BaseActivity
{
	private final String tag = HistoryRecordMainActivity.class.getSimpleName();
	private boolean debugEnabled = AppConfig.logSyncEnabled;
	public ListView menuList = null;
	public MenuListAdapter menuAdapter;

	private ArrayList<String> menuItems;
	private TextView titleView;
	private Button leftButton;

	/**
	 * The order here must match the switch in the click listener, because position 0 is the first
	 * string added.
	 */
	private void initMenuItems()
	{
		menuItems = new ArrayList<String>();
		menuItems.add(getString(R.string.record_show_menu));
		menuItems.add(getString(R.string.record_diaplay_menu));
		menuItems.add(getString(R.string.record_delete_menu));
	}

	/**
	 * Leaves the section for the activity class set in AppConfig and finishes this one, so the
	 * menu is not left on the back stack.
	 */
	private void returnToMain()
	{
		Intent intent = new Intent(this, AppConfig.appClass);
		Bundle bundle = new Bundle();
		bundle.putString("Action", "ReturnToMain");
		intent.putExtras(bundle);
		this.startActivity(intent);
		this.finish();
		this.overridePendingTransition(android.R.anim.fade_in,
				android.R.anim.fade_out);
	}
	
	private void openHistoryRecords()
	{
		Intent intent = new Intent(this, HistoryRecordActivity.class);
		Bundle bundle = new Bundle();
		bundle.putString("Action", "ReturnToMain");
		intent.putExtras(bundle);
		this.startActivity(intent);
		this.finish();
		this.overridePendingTransition(android.R.anim.fade_in,
				android.R.anim.fade_out);
	}
	
	private void openDisplayRecords()
	{
		Intent intent = new Intent(this, HistoryRecordDisplayActivity.class);
		Bundle bundle = new Bundle();
		bundle.putString("Action", "ReturnToMain");
		intent.putExtras(bundle);
		this.startActivity(intent);
		this.finish();
		this.overridePendingTransition(android.R.anim.fade_in,
				android.R.anim.fade_out);
	}
	
	private void openDeleteInSd()
	{
		Intent intent = new Intent(this, DiagRecordDeletInSDActivity.class);
		Bundle bundle = new Bundle();
		bundle.putString("Action", "ReturnToMain");
		intent.putExtras(bundle);
		this.startActivity(intent);
		this.finish();
		this.overridePendingTransition(android.R.anim.fade_in,
				android.R.anim.fade_out);
	}
	
	@Override
	public void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		if (debugEnabled)
		{
			Logger.debug(tag, "onCreate");
		}
		// The menu uses the scanbox_main layout, and its scanboxmenu_list holds the three entries.
		this.setContentView(R.layout.scanbox_main);
		
		titleView = (TextView) findViewById(R.id.title_bar_title);
		titleView.setText(getResources().getString(R.string.menu_historyrecords));
		leftButton = (Button) findViewById(R.id.title_bar_btn_left);
		leftButton.setOnClickListener(new View.OnClickListener()
		{
			@Override
			public void onClick(View v)
			{
				returnToMain();
			}
		});
		
		this.setTitle(getString(R.string.menu_historyrecords));
		initMenuItems();
		menuList = (ListView) this.findViewById(R.id.scanboxmenu_list);
		menuAdapter = new MenuListAdapter(this, menuItems);
		menuList.setAdapter(menuAdapter);
		menuList.setOnItemClickListener(new AdapterView.OnItemClickListener()
		{
			public void onItemClick(AdapterView<?> parent, View view, int position,
					long id)
			{
				// Positions outside 0 to 2 are ignored.
				switch (position)
				{
					case 0:
					{
						openHistoryRecords();
					}
						break;
					case 1:
					{
						openDisplayRecords();
					}
						break;
					case 2:
					{
						openDeleteInSd();
					}
						break;
					default:
						break;
				}
			}

		});
	}

	@Override
	protected void onDestroy()
	{
		super.onDestroy();
		if (debugEnabled)
		{
			Logger.debug(tag, "onDestroy");
		}
	}
	
	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event)
	{
		// Back leaves for the app's main class instead of the default finish, and the menu key is
		// consumed without any action.
		if (keyCode == KeyEvent.KEYCODE_BACK)
		{
			returnToMain();
			return true;
		}
		else if (keyCode == KeyEvent.KEYCODE_MENU)
		{
			return true;
		}

		return super.onKeyDown(keyCode, event);
	}
	
	@Override
	protected void onStart()
	{
		super.onStart();
		if (debugEnabled)
		{
			Logger.debug(tag, "onStart");
		}
	}
}
