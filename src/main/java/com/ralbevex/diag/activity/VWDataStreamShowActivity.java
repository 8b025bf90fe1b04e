/*
 * Shows one data-stream section, received through the intent, as a list driven by
 * VWDataStreamAdapter, and keeps its values current from events on the default EventBus. onCreate
 * fills three parallel lists from the section, builds the adapter on them and takes the adapter's
 * handler. Later DataStreamEvent and ItemList events become message 1 on that handler, carrying
 * the new values list. The channel buttons and the exit confirmation act by writing shared static
 * fields: ActivityState.buffer[0], ActivityState.enabled and AppConfig.diagRunning.
 */
package com.ralbevex.diag.activity;

import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.KeyEvent;
import android.view.View;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.ListView;
import android.widget.Toast;

import com.ralbevex.base.BaseDiagActivity;
import com.ralbevex.config.AppConfig;
import com.ralbevex.diag.entity.DataStreamEvent;
import com.ralbevex.diag.entity.DiagSection;
import com.ralbevex.diag.entity.ItemDetail;
import com.ralbevex.diag.entity.ItemList;
import com.ralbevex.diag.entity.ReceiverRegistrar;
import com.ralbevex.diag.util.ExitDialogs;
import com.ralbevex.diag.util.FileUtil;
import com.ralbevex.diag.util.ScreenshotHelper;
import com.jalbenor.buddy2.R;
import com.prilelor.log.Logger;

import java.util.ArrayList;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;

public class VWDataStreamShowActivity extends BaseDiagActivity {
	private ArrayList<String> names;
    private ArrayList<String> values;
    private ArrayList<String> units;    
    private ListView dataList;
    private Button screenshotButton;
    private Button backButton;
    private Button prevChannelButton;
    private Button nextChannelButton;
    private VWDataStreamAdapter adapter;
    private Bundle extras;
    private DiagSection streamList;
    private ArrayList<ItemDetail> streamItems;
    private final String tag = "VWDataStreamShowActivity";
    /**
     * Copied once when the activity object is created, so later changes to AppConfig.logTimestamps
     * do not switch this instance's lifecycle logging.
     */
    private boolean debug = AppConfig.logTimestamps;
    private int itemCount = 0;
    private Handler handler;
    int index = 0;
    private  ReceiverRegistrar registrar = new ReceiverRegistrar();
    private ScreenshotHelper screenshotHelper = new ScreenshotHelper();
    
    /**
     * Needs the intent extra SPT_VW_DATASTREAM_ID holding a DiagSection, whose entries list must
     * hold at least getNumber() items. Each entry's label goes to names, getUnit() to values and
     * getDescription() to units, in that order per row.
     */
    private void loadData(){
    	extras = getIntent().getExtras();    	
    	streamList = (DiagSection) extras.getSerializable("SPT_VW_DATASTREAM_ID");
    	itemCount = streamList.getNumber();
    	streamItems = streamList.getEntries();
    	for(index=0; index < itemCount; index++){
    		names.add(streamItems.get(index).getLabel());
    		values.add(streamItems.get(index).getUnit());
    		units.add(streamItems.get(index).getDescription());
    	}    		
    }
    
	 public void showExitDialog(){
		 AlertDialog.Builder builder = new AlertDialog.Builder(this);
		 Dialog dialog = builder
		 	.setTitle(getString(R.string.exitds_title_Text))
		 	.setMessage(getString(R.string.exitds_Text))
		 	.setPositiveButton(getString(R.string.bt_ok_Text), new DialogInterface.OnClickListener() {
		 		@Override
	            public void onClick(DialogInterface dialog, int which) {
		 			// OK sets the channel slot to -1, raises the enabled flag and clears
		 			// diagRunning, then shows a progress dialog the user cannot cancel.
		 			dialog.dismiss();
		 			ActivityState.buffer[0] = -1;
		 			ActivityState.enabled = true;
		 			AppConfig.diagRunning = false;
		 			showProgressDialog();
	            }
		 	})
		    .setNeutralButton(getString(R.string.bt_cancel_Text), new DialogInterface.OnClickListener() {
		    	// Cancel adds no action of its own; the dialog button closes the dialog by
		    	// default.
		    	@Override
	            public void onClick(DialogInterface dialog, int which) {
	            }
		    })
		    .create();
		 dialog.show();
		 // Called after show so that touches outside the dialog do not close it; the back key
		 // still can.
		 dialog.setCanceledOnTouchOutside(false);
	 }
	 
	 public void onDataStreamList(DiagSection ds){
	    	// Refills the values field in place. Unless updateValues has swapped in another list,
	    	// this is the same list the adapter was built with. After the loop, position equals
	    	// itemCount, so arg1 carries the row count: for 12 entries arg1 is 12, and for an
	    	// empty section values ends up empty and arg1 is 0.
	    	itemCount = ds.getNumber();
			streamItems = ds.getEntries();
			int position;
			values.clear();
			for(position=0; position < itemCount; position++){
				values.add(streamItems.get(position).getUnit());
			}
			Message msg = Message.obtain();
			msg.what = 1;
			msg.obj = values;
			msg.arg1 = position;
			handler.sendMessage(msg);			
	    }
	    
	    /**
	     * Replaces the field with the caller's list, so later calls to onDataStreamList refill
	     * that list.
	     */
	    public void updateValues(ArrayList<String> ds){
	    	values = ds;
	    	Message msg = Message.obtain();
			msg.what = 1;
			msg.obj = values;
			// arg1 is 0 here, unlike onDataStreamList, where it holds the entry count.
			msg.arg1 = 0;
			handler.sendMessage(msg);
	    }
	    
	    public void showProgressDialog(){
	    	 ProgressDialog dialog = new ProgressDialog(this);
	    	 dialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
	    	 dialog.setTitle(getString(R.string.exitds_title_Text));
	    	 dialog.setMessage(getString(R.string.exitdsing_Text));
	    	 dialog.setIndeterminate(false);
	    	 // Neither the back key nor an outside touch closes this dialog.
	    	 dialog.setCancelable(false);
	    	 dialog.show();
	    	 dialog.setCanceledOnTouchOutside(false);
		 }
	 
    @Override
	public void finish() {
		super.finish();
		if (debug) Logger.log(tag, "finish called.");
	}

    @Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		if (debug) Logger.log(tag, "onCreate");
		AppConfig.diagStatusText = "VWDataStreamShowActivity:\n";
        AppConfig.diagRunning = true;
        FileUtil.writeLog(AppConfig.diagStatusText,
                AppConfig.diagErrorText);
   
		setContentView(R.layout.diag_datastream_show_vw);
	    
	    dataList = (ListView)findViewById(R.id.lv);
		screenshotButton = (Button)findViewById(R.id.bt_screenshot);
		backButton = (Button)findViewById(R.id.bt_back);
		prevChannelButton = (Button)findViewById(R.id.bt_prech);
		nextChannelButton = (Button)findViewById(R.id.bt_nextch);
		names = new ArrayList<String>();
		values = new ArrayList<String>();
		units = new ArrayList<String>();
			
		// Must run after the three lists are created, since it adds to them, and before the
		// adapter is built from them.
		loadData();
		
		adapter = new VWDataStreamAdapter(names, values, units, this);
		adapter.setListView(dataList);
		dataList.setAdapter(adapter);
		// The handler must be set before EventBus registration at the end of onCreate, because
		// both event methods send through it.
		handler = adapter.getHandler();
		
		screenshotButton.setOnClickListener(new View.OnClickListener(){
	            @Override
	            public void onClick(View v) {	            
	                  screenshotHelper.capture(VWDataStreamShowActivity.this);
	                  String prompt =  getString(R.string.notice_capture_text);
	          	  	  Toast.makeText(VWDataStreamShowActivity.this, prompt, Toast.LENGTH_SHORT).show();
	            }
        });
		backButton.setOnClickListener(new View.OnClickListener(){
            @Override
            public void onClick(View v) {	            
            	showExitDialog();
            }
         });
		
		prevChannelButton.setOnClickListener(new View.OnClickListener(){
	            @Override
	            public void onClick(View v) {	            
	            	// The previous and next channel buttons only write 1 or 2 into
	            	// ActivityState.buffer[0] and raise ActivityState.enabled; the click itself
	            	// changes nothing on screen.
	            	ActivityState.buffer[0] = 1;
		 			ActivityState.enabled = true;
	            }
	         });
		
		nextChannelButton.setOnClickListener(new View.OnClickListener(){
	            @Override
	            public void onClick(View v) {	            
	            	ActivityState.buffer[0] = 2;
		 			ActivityState.enabled = true;
	            }
	         });
			
	   dataList.setOnItemClickListener(new ListView.OnItemClickListener() {
	       @Override
	       public void onItemClick(AdapterView<?> arg0, View arg1,int arg2, long arg3) {
	      
	       }
	   });
	   
	   // Pairs with the unregister calls in onDestroy, so events are handled only between the two.
	   registrar.register(this);
	   EventBus.getDefault().register(this);	
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		if (debug) Logger.log(tag, "onDestroy");
		registrar.unregister();
		EventBus.getDefault().unregister(this);
	}

	/**
	 * Both subscribers run on the main thread, so handler messages are always sent from the UI
	 * thread.
	 */
	@Subscribe(threadMode = ThreadMode.MAIN)
    public void onEventMainThread(DataStreamEvent event) {
        onDataStreamList(event.getData());
    }
	
	@Subscribe(threadMode = ThreadMode.MAIN)
    public void onEventMainThread(ItemList event) {
        updateValues(event.getItems());
    }
	
	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		// The back key opens the result dialog instead of finishing the activity, and the menu key
		// is consumed with no action.
		if (keyCode == KeyEvent.KEYCODE_BACK) {
			ExitDialogs.openResultDialog(this, null);
			return true;
		}
		if (keyCode == KeyEvent.KEYCODE_MENU) {
            return true;
        }
		return super.onKeyDown(keyCode, event);
	}
	
	@Override
	protected void onPause() {
		super.onPause();
		if (debug) Logger.log(tag, "onPause");
	}

	@Override
	protected void onRestart() {
		super.onRestart();
		if (debug) Logger.log(tag, "onRestart");
	}

	@Override
	protected void onRestoreInstanceState(Bundle savedInstanceState) {
		super.onRestoreInstanceState(savedInstanceState);
		if (debug) Logger.log(tag, "onRestoreInstanceState.");
	}

	@Override
	protected void onResume() {
		super.onResume();
		if (debug) Logger.log(tag, "onResume");
	}

	@Override
	protected void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
		if (debug) Logger.log(tag, "onSaveInstanceState");
	}

	@Override
	protected void onStart() {
		super.onStart();
		if (debug) Logger.log(tag, "onStart");
		// Set on every start, so returning to this screen makes it the current activity again.
		ActivityState.setCurrentActivity(ActivityState.ActivityId.VWDataStreamShowActivity);
	}

	@Override
	protected void onStop() {
		super.onStop();
		if (debug) Logger.log(tag, "onStop");
	}
	
	@Override
	public void onWindowFocusChanged(boolean hasFocus) {
		super.onWindowFocusChanged(hasFocus);
		if (debug) Logger.log(tag, "onWindowFocusChanged");
	}
}
