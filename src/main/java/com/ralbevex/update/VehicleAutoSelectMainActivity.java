/*
 * Shows an update-center menu whose one entry opens the screen for deleting old vehicle versions.
 * The title-bar left button and the Back key both go to VehicleUpdateMainActivity instead. Each
 * navigation starts its target with Action set to ReturnToMain, finishes this activity and fades
 * between the screens.
 */
package com.ralbevex.update;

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
import com.ralbevex.diag.activity.MenuListAdapter;
import com.jalbenor.buddy2.R;

import java.util.ArrayList;

public class VehicleAutoSelectMainActivity extends BaseActivity {
    private ArrayList<String> menuItems;
    public MenuListAdapter menuAdapter;
    public ListView menuList = null;
    private TextView titleView;
  	private Button leftButton;
    /**
     * Tag for the lifecycle log lines. These are written only when debugEnabled is true, and it is
     * false here.
     */
    private final String logTag = "VehicleUpdateMenuActivity";
    private boolean debugEnabled = false;
    /**
     * The list order defines the click positions: index 0 matches case 0 in the item handler. An
     * added entry needs a matching case, or clicks on it do nothing.
     */
    private void loadMenuItems() {
    	menuItems = new ArrayList<String>();
    	menuItems.add(getString(R.string.vehicle_batchdeleteold_menu));
    }
  
	/**
	 * Finishes after starting the target, so Back from that screen does not come back here.
	 */
	private void returnToHome() {
      	Intent updateActivity = new Intent(VehicleAutoSelectMainActivity.this,VehicleUpdateMainActivity.class);
        Bundle extras = new Bundle();
        extras.putString("Action", "ReturnToMain");
        updateActivity.putExtras(extras);
      	startActivity(updateActivity);
      	this.finish();
        overridePendingTransition(android.R.anim.fade_in, android.R.anim.fade_out);
    }
  
  	/**
  	 * Opens the old-version deletion screen with a fresh bundle. It also finishes this menu, so
  	 * leaving that screen does not return here.
  	 */
  	private void openDeleteOldVersion() {
    	Intent vehicleUpdateActivity = new Intent(VehicleAutoSelectMainActivity.this,VehicleDeletOldVersionActivity.class);
        Bundle extras = new Bundle();
        extras.putString("Action", "ReturnToMain");
        vehicleUpdateActivity.putExtras(extras);
      	startActivity(vehicleUpdateActivity);
      	this.finish();
        overridePendingTransition(android.R.anim.fade_in, android.R.anim.fade_out);
    }
    
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        if (debugEnabled) {
            Log.i(logTag, "onCreate called.");
        }
        // The layout has to provide the title text, the left button and the menu list looked up
        // below. A missing id would make findViewById return null and fail on first use.
        setContentView(R.layout.scanbox_main);

        // 设置标题 start
        titleView = (TextView) findViewById(R.id.title_bar_title);
        titleView.setText(getResources().getString(R.string.menu_updatecenter));
        leftButton = (Button) findViewById(R.id.title_bar_btn_left);
        leftButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                returnToHome();
            }
        });
        // 设置标题 end

        // 设置标题
        setTitle(getString(R.string.menu_updatecenter));

        loadMenuItems();
        menuList = (ListView) findViewById(R.id.scanboxmenu_list);
        menuAdapter = new MenuListAdapter(this, menuItems);
        menuList.setAdapter(menuAdapter);
        menuList.setOnItemClickListener(new AdapterView.OnItemClickListener(){
        	
            @Override
            public void onItemClick(AdapterView<?> parent, View view,
                                    int position, long id) {
                	// Only position 0 has an action, and any other position is ignored.
                	switch (position) {
                	case 0:
                		openDeleteOldVersion();
                		return;
                	default:
                		return;
                	}
            }       
        });
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        if (debugEnabled) {
            Log.i(logTag, "onDestroy called.");
        }
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {

        // Back goes to the update home screen rather than to the previous activity. Menu is
        // consumed and does nothing.
        if (keyCode == KeyEvent.KEYCODE_BACK) { // 模拟系统Back键
          	returnToHome();
            return true;
        }
        if (keyCode == KeyEvent.KEYCODE_MENU) {
            return true;
        }

        return super.onKeyDown(keyCode, event);
    }

    protected void onStart() {
        super.onStart();
        if (debugEnabled) {
            Log.i(logTag, "onStart called.");
        }
    }

}
