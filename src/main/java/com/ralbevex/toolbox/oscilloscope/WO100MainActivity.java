/*
 * Shows a two-item menu for the WO100 tool. Item 0 opens WO100ApkCheckActivity and item 1 opens
 * WO100ReadDocActivity, while the title-bar button and the Back key return to ToolboxMainActivity.
 * Each move passes an Action extra, finishes this activity and fades between screens.
 */
package com.ralbevex.toolbox.oscilloscope;

import android.content.Intent;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.View;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.ListView;
import android.widget.TextView;

import com.ralbevex.base.BaseActivity;
import com.ralbevex.diag.activity.MenuListAdapter;
import com.ralbevex.diag.activity.ActivityState;
import com.ralbevex.toolbox.ToolboxMainActivity;
import com.jalbenor.buddy2.R;

import java.util.ArrayList;

public class WO100MainActivity extends BaseActivity {
	
	private TextView titleView;
	private Button backButton;
	private ArrayList<String> menuItems;
	public ListView menuList = null;
	public MenuListAdapter adapter;
	
	/**
	 * The order of the items must match the positions handled in onItemClick: 0 opens the app and
	 * 1 opens the manual.
	 */
	private void loadMenuItems(){
		menuItems = new ArrayList<String>();

		menuItems.add(getString(R.string.wo100_openapp));

		menuItems.add(getString(R.string.wo100_readmanual));
	}
	
	private void openApp(){
		Intent intent = new Intent(WO100MainActivity.this,WO100ApkCheckActivity.class);
		Bundle bundle = new Bundle();
		bundle.putString("Action", "ReturnToMain");
		intent.putExtras(bundle);
		startActivity(intent);
		finish();
		overridePendingTransition(android.R.anim.fade_in,android.R.anim.fade_out);		
	}
	
	/**
	 * Passes Action set to StartUpdateDownload and names ScanboxMainActivity as ReturnActivity for
	 * the document screen.
	 */
	private void openManual(){
		Intent intent =  new Intent(WO100MainActivity.this,WO100ReadDocActivity.class);
		Bundle bundle = new Bundle();
		bundle.putString("Action", "StartUpdateDownload");
		bundle.putString("ReturnActivity", "ScanboxMainActivity");
		intent.putExtras(bundle);
		startActivity(intent);
		finish();
		overridePendingTransition(android.R.anim.fade_in,android.R.anim.fade_out);		
	}
	
	private void returnToToolbox(){
		Intent intent =  new Intent(WO100MainActivity.this,ToolboxMainActivity.class);
		Bundle bundle = new Bundle();
		bundle.putString("Action", "ReturnToMain");
		intent.putExtras(bundle);
		startActivity(intent);
		finish();
		overridePendingTransition(android.R.anim.fade_in,android.R.anim.fade_out);	
	}

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.scanbox_main);
        titleView =(TextView) findViewById(R.id.title_bar_title);
		titleView.setText(getResources().getString(R.string.wo100_title));
		backButton = (Button) findViewById(R.id.title_bar_btn_left);
		backButton.setOnClickListener(
				new View.OnClickListener(){
					@Override
					public void onClick(View view){
						returnToToolbox();      					
					}
				}
		);
        
		setTitle(getString(R.string.menu_boxmanage));
    	
        loadMenuItems();
        
		menuList = (ListView)findViewById(R.id.scanboxmenu_list);
		adapter = new MenuListAdapter(this,menuItems);
		menuList.setAdapter(adapter);
		menuList.setOnItemClickListener(new AdapterView.OnItemClickListener(){
			@Override
			public void onItemClick(AdapterView<?> parent,View view, int position, long id) {
				// A position other than 0 or 1 does nothing.
				switch(position){
				case 0:
					openApp();
					break;					
				case 1:
					openManual();
					break;
				default:
					break;
				}
			}
		});
    }
    
    @Override
    public void onDestroy() 
    { 
        super.onDestroy();
    }
    
    @Override
	public boolean onKeyDown(int keyCode, KeyEvent event){
    	// Back goes to the toolbox screen instead of just finishing this activity.
    	if(keyCode == KeyEvent.KEYCODE_BACK ){
    		returnToToolbox();
    		return true;
    	}
    	
    	// Menu is consumed and does nothing.
    	if(keyCode == KeyEvent.KEYCODE_MENU){
    		return true;
    	}
		return super.onKeyDown(keyCode, event);
	}

	@Override 
	protected void onStart(){ 
		super.onStart();
		// Registers under the same ActivityId as the update screen.
		ActivityState.setCurrentActivity(ActivityState.ActivityId.UpdateApkActivity);
	}
}
