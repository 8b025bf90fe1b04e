/*
 * Starts the native diagnosis engine and returns to AppConfig.appClass when the engine finishes.
 * onCreate records the communication way from the intent, resets ActivityState and shares a
 * LocalBroadcastManager with DiagMainActivity. It then starts two threads: one opens
 * ShowMessageBoxActivity with wait text, and the other loads native libraries, sets up the JNI
 * wrappers and runs DiagnoseMain. When DiagnoseMain returns, that same thread calls exitDiag.
 */
package com.ralbevex.diag.activity;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.support.v4.content.LocalBroadcastManager;
import android.util.Log;
import android.view.KeyEvent;

import com.ralbevex.base.BaseDiagActivity;
import com.ralbevex.config.AppConfig;
import com.ralbevex.diag.entity.ModelOption;
import com.ralbevex.diag.ndk.DiagnoseMainJni;
import com.ralbevex.diag.ndk.SearchIDJni;
import com.ralbevex.diag.ndk.StdJni;
import com.ralbevex.diag.util.NativeLibLoader;
import com.jalbenor.buddy2.R;

public class FastDiagActivity extends BaseDiagActivity {

    private final String logTag = "DiagMainActivity";
    /**
     * Public and static so code outside this class can reach this context; set in onCreate.
     */
    public static Context appContext;
    static LocalBroadcastManager broadcastManager;
    /**
     * Stays false until DiagnoseMain returns on the init thread.
     */
    public Boolean diagReady;
    private Bundle extras;

    /**
     * Only StartDiag has an effect: a CommWay of USB or BT is copied into
     * ActivityState.lastMessage, and any other value leaves it unchanged.
     */
    private void parseAction()
    {
	    extras = getIntent().getExtras();
        if (extras == null) {
            return;
        }
        String action = extras.getString("Action");
        if(action.equals("ExitDiag")){
        }else if(action.equals("StartDiag")){
        		String protocol=extras.getString("CommWay");
        		if(protocol.equals("USB")){
        			ActivityState.lastMessage = "USB";
        		}else if(protocol.equals("BT")){
        			ActivityState.lastMessage = "BT";
        		}else{
        			return;
        		}
        }else if(action.equals("RestartDiag")){
        }
    }
    
    public void exitDiag()
    {
        Intent intent = new Intent(FastDiagActivity.this, AppConfig.appClass);
        Bundle bundle = new Bundle();
        bundle.putString("Action", "ExitDiag");
        intent.putExtras(bundle);
        startActivity(intent);
        finish();
    }
    
    @Override
    public void onCreate(Bundle paramBundle) {
        super.onCreate(paramBundle);
        parseAction();
       	diagReady=false;
       	ActivityState.enabled=false;
       	ActivityState.setCurrentActivity(ActivityState.ActivityId.NoActivity);
        appContext=this;
        // Stores the same manager on both this class and DiagMainActivity.
        DiagMainActivity.broadcastManager=broadcastManager=LocalBroadcastManager.getInstance(appContext);
        
        (new ShowWaitBoxThread()).start();
        (new DiagInitThread()).start();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
    }

    @Override
    public boolean onKeyDown(int paramInt, KeyEvent paramKeyEvent) {
        // 拦截返回键和菜单键
        if (paramInt == KeyEvent.KEYCODE_BACK) {
            return true;
        } else if (paramInt == KeyEvent.KEYCODE_MENU) {
            return true;
        }
        return super.onKeyDown(paramInt, paramKeyEvent);
    }

    @Override
    protected void onStart() {
        super.onStart();
        Log.e(logTag, "start onStart~~~");
    }
    
    class DiagInitThread extends Thread
    {
    		@Override
    		public void run()
    		{
    			// The library must be loaded before SearchIDJni's native methods are called.
    			System.loadLibrary("SEARCHID");
			(ActivityState.searchIdJni = new SearchIDJni()).setDiagWorkDir(AppConfig.diagVehiclePath, AppConfig.defaultLanguageName);
			// The work directory is set to the same vehicle path given to SearchIDJni.
			AppConfig.diagWorkDir = AppConfig.diagVehiclePath;
		    	NativeLibLoader loader = new NativeLibLoader();
    			loader.loadLibraries(AppConfig.autodiagCacheDir, AppConfig.diagVehiclePath);
        		(ActivityState.stdJni = new StdJni()).InitStdJniEnv();
    			
    			// Blocks this thread until the native diagnosis returns; only then are diagReady
    			// set and exitDiag called.
    			new DiagnoseMainJni().DiagnoseMain(AppConfig.autodiagCacheDir);
        	diagReady=true;
        		exitDiag();
    		}
    }
    
    class ShowWaitBoxThread extends Thread
    {
    		@Override
    		public void run()
    		{
    			// The size value and the wait texts reach ShowMessageBoxActivity through the
    			// SPT_MESSAGEBOX_TEXT extra.
    			ModelOption option=new ModelOption();
    			
    			Intent intent = new Intent(FastDiagActivity.this,ShowMessageBoxActivity.class);	
    			Bundle bundle = new Bundle();
    			option.setSize(5);
    			option.setName(getString(R.string.waitting_title));
    			option.setDescription(getString(R.string.waitting_Text));
    			bundle.putSerializable("SPT_MESSAGEBOX_TEXT", option);
    			intent.putExtras(bundle);
    			startActivity(intent);
    		}
    }
}
