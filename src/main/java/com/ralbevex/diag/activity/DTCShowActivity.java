/*
 * Shows a list of diagnostic trouble codes passed in through the launching intent, and lets the
 * user capture the screen, print the list, search or copy a code, or swap a row's description for
 * a web query result. onCreate fills four index-aligned lists from the intent and records the
 * codes unless recording is paused. It then builds a DtcAdapter over those lists and takes the
 * adapter's handler. Row text changes pass through two handlers: updateHandler closes the progress
 * dialog and calls setDisplayTexts, which forwards the displayTexts list to the adapter's handler.
 * The diagnostic receiver is registered at the end of onCreate and unregistered in onDestroy.
 */
package com.ralbevex.diag.activity;

import android.app.ProgressDialog;
import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.Intent;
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
import com.ralbevex.diag.DawApp;
import com.ralbevex.diag.entity.EntryList;
import com.ralbevex.diag.entity.DataRecord;
import com.ralbevex.diag.entity.ReceiverRegistrar;
import com.ralbevex.diag.util.DateUtil;
import com.ralbevex.diag.util.ExitDialogs;
import com.ralbevex.diag.util.FileUtil;
import com.ralbevex.diag.util.ScreenshotHelper;
import com.ralbevex.util.WebQueryRequest;
import com.jalbenor.buddy2.R;
import com.prilelor.data.DiagDataManager;
import com.prilelor.log.Logger;
import com.torvirel.PrinterController;

import java.util.ArrayList;

public class DTCShowActivity extends BaseDiagActivity {
	
	private final String tag = "DTCShowActivity";
	private boolean debugEnabled = AppConfig.logTimestamps;

	private Button screenshotButton;
	private Button backButton;
	private Button printButton;
	private ListView listView;
	/**
	 * Number of entries reported by the intent's list; it bounds both the loop that fills the
	 * lists and the loop that records them.
	 */
	private int troubleCodeCount=0;
	private EntryList troubleCodeData;
	private ArrayList<DataRecord> troubleCodeList;
	/**
	 * codes, descriptions and statuses are parallel: index i in each belongs to the same trouble
	 * code, and the print loop and row buttons read all three by one shared index.
	 */
	private ArrayList<String> codes;
	private ArrayList<String> descriptions;
	private ArrayList<String> statuses;
	/**
	 * Package-visible loop counter reused by loadTroubleCodes; after loading it equals
	 * troubleCodeCount.
	 */
	int position=0;
	private Bundle extras;
	private DawApp app;
	private DtcAdapter adapter;
	private ReceiverRegistrar diagDataHelper = new ReceiverRegistrar();
	private ScreenshotHelper screenshotHelper = new ScreenshotHelper();	
	private ProgressDialog progressDialog;	
	private final int defaultMode = 1;
	/**
	 * Counts taps on row button 3 across all rows; refreshItem uses its parity to choose between a
	 * web query and a restore.
	 */
	private int clickCount = 0;
	private String carModel;
	/**
	 * Created in onCreate on the main thread, so its messages are handled there; it carries the
	 * web query result back to the UI.
	 */
	private Handler updateHandler;
	/**
	 * The adapter's own handler, read once the adapter exists; setDisplayTexts sends to it.
	 */
	private Handler handler;
	/**
	 * Text shown for each row, starting as a copy of each description; an entry is later replaced
	 * by a query result or set back to its description.
	 */
	private ArrayList<String> displayTexts;
	
    @Override
    public void finish() {
        super.finish();
        if (debugEnabled) {
        	Logger.debug(tag,"finish called." );
        }        
        
    }

	@Override
	public void onCreate(Bundle savedInstanceState) {

		super.onCreate(savedInstanceState);

		if (debugEnabled) {
			Logger.debug(tag, "onCreate");
		}
		app=(DawApp) getApplication();
		// Marks this screen in the shared status text and pauses diagnostics before the first log
		// write.
		AppConfig.diagStatusText = "DTCShow:\n";
		AppConfig.diagPaused = true;
		FileUtil.writeLog(AppConfig.diagStatusText, AppConfig.diagErrorText);
		// The upper-cased vehicle name is the prefix of every search and clipboard text built from
		// a row.
		carModel = AppConfig.diagVehicleName.toUpperCase();
    	
		setContentView(R.layout.diag_dtc_show);		
		
		//Get the listview
		listView=(ListView)this.findViewById(R.id.lv);
		screenshotButton = (Button)findViewById(R.id.dtc_bt_screenshot);
		backButton = (Button)findViewById(R.id.dtc_bt_back);
		printButton = (Button)findViewById(R.id.dtc_bt_print);

		// The lists must exist before loadTroubleCodes, which appends to them.
		codes=new ArrayList<String>();
		descriptions=new ArrayList<String>();
		statuses=new ArrayList<String>();
		displayTexts=new ArrayList<String>();
		loadTroubleCodes();
		// Logs the count after loading, for example troubleCodeNumber:3 followed by a newline when
		// there are three codes.
		AppConfig.diagStatusText = "troubleCodeNumber:"+Integer.toString(troubleCodeCount)+"\n";
		FileUtil.writeLog(AppConfig.diagStatusText, AppConfig.diagErrorText); 
		
		// The adapter is built only after the lists are filled, and handler is read right after,
		// so setDisplayTexts cannot work before this point.
		adapter=new DtcAdapter(codes,descriptions,statuses,DTCShowActivity.this,itemClickListener);
		listView.setAdapter(adapter);	
		handler = adapter.getHandler();
		
	    screenshotButton.setOnClickListener(new View.OnClickListener() {	
	 			@Override
	 			public void onClick(View v) { 		
					screenshotHelper.takeScreenshot(DTCShowActivity.this);	 				
					String Msg = getString(R.string.notice_capture_text); 	
					Toast.makeText(DTCShowActivity.this, Msg, Toast.LENGTH_SHORT).show();
	 			}
	 	});	    
		
		backButton.setOnClickListener(new View.OnClickListener() {	
 			@Override
 			public void onClick(View v) { 
 				// Writes 255 into the first two bytes of the shared buffer and raises the enabled
 				// flag only while the flag is down; while it stays up, further taps change
 				// nothing.
 				if (!ActivityState.enabled) {
 					ActivityState.buffer[0] = (byte) 255;
 					ActivityState.buffer[1] = (byte) 255;
 					ActivityState.enabled = true;
 				}
 			}
 		});
		printButton.setOnClickListener(new View.OnClickListener() {	
	 			@Override
	 			public void onClick(View v) { 
            	String printDataStr;
				
            	String title1_1 = getString(R.string.dtc_show_title_code_Text);
            	String title1_2 = getString(R.string.dtc_show_title_describe_Text);
            	String title1_3 = getString(R.string.dtc_show_title_status_Text);
            	
	 				// Each stage runs only if the previous one succeeded: the state must be 3,
	 				// then the date line must print, then the header. A failure at any stage shows
	 				// the not-connected toast.
	 				int State = PrinterController.queryConnectionState();
	 				// 3: printer connected
	 				if(State == 3)
	 				{
	 					if(AppConfig.wo100StatusText != null && !AppConfig.wo100StatusText.isEmpty())
	 					{
	 						PrinterController.printTextLine(AppConfig.wo100StatusText);
	 	 					PrinterController.printLineBreak();
	 					}
	 					printDataStr = DateUtil.currentDateTime() + "\r\n";
	 					if(PrinterController.printText(printDataStr))
	 					{
	 						printDataStr = title1_1 + "  ";
	 						printDataStr += title1_2 + "  ";
	 						printDataStr += title1_3 + "\r\n";
	 	 					if(PrinterController.printText(printDataStr))
	 	 					{
	 		 					// One line per code, with code, description and status separated
	 		 					// by two spaces; the result of each row's printText is not
	 		 					// checked, so the loop always reaches the last row.
	 		 					for(int i=0;i<codes.size();i++)
	 	 						{
	 		 						printDataStr = codes.get(i)+"  ";
	 									printDataStr += descriptions.get(i)+"  ";
	 									printDataStr += statuses.get(i)+"\r\n";
	 									
	 									PrinterController.printText(printDataStr);
	 	 						}
		 						PrinterController.printLineBreak();	 						
	 	 					}else{
	 	 						String notConnectedStr =  getString(R.string.str_printer_notconnected);
	 	 						Toast.makeText(DTCShowActivity.this, notConnectedStr, Toast.LENGTH_SHORT).show();
	 	 					}
	 					}else{
	 						String notConnectedStr =  getString(R.string.str_printer_notconnected);
	 						Toast.makeText(DTCShowActivity.this, notConnectedStr, Toast.LENGTH_SHORT).show();
	 					}
	 				}else{
						String notConnectedStr =  getString(R.string.str_printer_notconnected);
						Toast.makeText(DTCShowActivity.this, notConnectedStr, Toast.LENGTH_SHORT).show();						
					}
	 			}
	 	});
	    updateHandler = new Handler () {
	        @Override
	        public void handleMessage(Message msg) {
	        	// Every message first closes the loading dialog that refreshItem opened.
	        	if(progressDialog!=null && progressDialog.isShowing()){
	        		progressDialog.dismiss();
	        	}
	        	// Only what == 1 refreshes the rows, by passing the current displayTexts on to the
	        	// adapter's handler.
	        	if(msg.what == 1) { //update by handler
	        		setDisplayTexts(displayTexts);		        		
	        	}
	        }
	    };

		listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			
			@Override
			public void onItemClick(final AdapterView<?> parent, View view, int i, long l) {
				// Shows the tapped position i and row id l in a short toast.
				Toast.makeText(DTCShowActivity.this, "我是item点击事件 i = " + i + "l = "+l, Toast.LENGTH_SHORT).show();
			}
		});	

		// Registered last, after the views and adapter exist; onDestroy undoes this.
		diagDataHelper.register(this);
	}
    /*******LIFECYCLE START***********/
    @Override
	protected void onDestroy() {
		super.onDestroy();
        if (debugEnabled) {
        	Logger.debug(tag,"onDestroy");
        }
		// Closes a dialog that refreshItem left open when the screen is destroyed.
		if (progressDialog != null) {
			progressDialog.dismiss();
		}
		diagDataHelper.unregister();
	}

     
    @Override
    protected void onStart() {
        super.onStart();
			// Records this screen as the current one in ActivityState each time it becomes
			// visible.
			ActivityState.setCurrentActivity(ActivityState.ActivityId.DTCShowActivity);
        if (debugEnabled) {
        	Logger.debug(tag,"onStart");
        }         
    }
     
    
    @Override
    protected void onStop() {
        super.onStop();
        if (debugEnabled) {
        	Logger.debug(tag,"onStop" );
        }
    }

    @Override
    protected void onPause() {
        super.onPause();        
        if (debugEnabled) {
        	Logger.debug(tag,"onPause");
        }         
    }
    
    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState) {
        super.onRestoreInstanceState(savedInstanceState);
        if (debugEnabled) {
        	Logger.debug(tag,"onRestoreInstanceState." );
        }               
    }
     
    
    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        if (debugEnabled) {
        	Logger.debug(tag,"onSaveInstanceState" );
        }                  
    }
     
    @Override
    protected void onResume() {
        super.onResume();        
        if (debugEnabled) {
        	Logger.debug(tag,"onResume" );
        }   
    }    
    
    @Override
    public void onWindowFocusChanged(boolean hasFocus) {
        super.onWindowFocusChanged(hasFocus);
        if (debugEnabled) {
        	Logger.debug(tag,"onWindowFocusChanged" );
        }
    }
    
    @Override
    protected void onRestart() {
        super.onRestart();
        if (debugEnabled) {
        	Logger.debug(tag,"onRestart" );
        }             
    }
     
	/*******LIFECYCLE STOP***********/
	
	/**
	 * Item button click listener
	 */
	private DtcAdapter.DtcButtonListener itemClickListener = new DtcAdapter.DtcButtonListener() {
		
		@Override
		public void onButtonClick(View v, int buttonId, int index) {
			// Button 1 searches, button 2 copies and button 3 toggles the row text; other ids do
			// nothing. With carModel ABC, code P0300 and description D, button 1 searches
			// "ABC,P0300  D" and button 2 copies "ABC,D".
			if (buttonId == 1) { 
				webSearch(carModel + "," + codes.get(index) + "  " + descriptions.get(index));
			} else if (buttonId == 2) {
				copyToClipboard(carModel + "," + descriptions.get(index));
				Toast.makeText(DTCShowActivity.this, getResources().getString(R.string.copy_succeed), Toast.LENGTH_LONG).show();
			} else if (buttonId == 3) {
				// The counter goes up before refreshItem reads its parity.
				clickCount++;
				refreshItem(descriptions.get(index), index);
			}
		}
	};
	/**
	 * Loads the trouble codes from the intent extras and records them unless recording is paused
	 */
	private void loadTroubleCodes() {
    	
		// Requires extras that hold an EntryList under this key; getCount and getEntries then
		// supply the rows.
		extras = getIntent().getExtras();
    	
        troubleCodeData = (EntryList)extras.getSerializable("SPT_TROUBLE_CODE_ID");
        troubleCodeCount=troubleCodeData.getCount();
        troubleCodeList=troubleCodeData.getEntries();
        
        // For each entry, the name becomes the code, the unit becomes the description and the
        // value becomes the status; the unit is also the first display text.
        for (position=0;position<troubleCodeCount;position++){
        		codes.add(troubleCodeList.get(position).getName());
        		descriptions.add(troubleCodeList.get(position).getUnit());
				statuses.add(troubleCodeList.get(position).getValue());   
          displayTexts.add(troubleCodeList.get(position).getUnit());
        }

        // Saves a timestamp, then one read action carrying the count, then one row for each code
        // in list order.
        if (!AppConfig.recordPaused) {
        	DiagDataManager.CurrentDiagDataHelper().setDate(DateUtil.currentCompactTimestamp());
        	DiagDataManager.CurrentDiagDataHelper().insertReadTCodeAction(troubleCodeCount);
        	for(position=0;position<troubleCodeCount;position++) {
        		DiagDataManager.CurrentDiagDataHelper().insertTCode(codes.get(position), descriptions.get(position), statuses.get(position));
        	}
        }
	}
	
	private void webSearch(String content) {
		// Sends the text in the query extra of a web search intent; any exception, such as having
		// no app to handle it, is swallowed, so the tap does nothing.
		try {
			Intent intent = new Intent(Intent.ACTION_WEB_SEARCH);
			intent.putExtra("query", content);
			startActivity(intent);
		} catch (Exception e) {
		}
	}
	
	private void refreshItem(String keyword, final int index) {
		// The dialog cannot be cancelled by the user; updateHandler closes it once the row text is
		// set.
		progressDialog = ProgressDialog.show(DTCShowActivity.this, getString(R.string.notice_readdata_title), getString(R.string.notice_readdata_text));
    	progressDialog.setCanceledOnTouchOutside(false);
    	progressDialog.setCancelable(false);
		// Odd counts query the web and even counts restore: a first tap gives 1 and queries, a
		// second gives 2 and restores. The counter is shared, so the branch depends on all earlier
		// taps and not just those on this row.
		if (clickCount % 2 == 1) {
			WebQueryRequest.WebQueryCallback callback = new WebQueryRequest.WebQueryCallback() {

				@Override
				public void onResult(String translation) {
          // Stores the result, then passes the display work to updateHandler so the UI is updated
          // on its thread.
          displayTexts.set(index, translation);
					Message msg = updateHandler.obtainMessage(1);
			        msg.arg1 = index;
					updateHandler.sendMessage(msg);
				}

			};
			
			WebQueryRequest request = new WebQueryRequest();
			// Queries with "auto", the configured locale country and the row's description; the
			// result arrives in callback.
			request.query(DTCShowActivity.this, "auto", 
			                 AppConfig.localeCountry, keyword, callback);
		} else {
			// The restore path needs no network, but it still goes through updateHandler, which
			// also closes the dialog.
			displayTexts.set(index, descriptions.get(index));
			Message msg = updateHandler.obtainMessage(1);
	        msg.arg1 = index;
			updateHandler.sendMessage(msg);
		}
	}
	
	private void copyToClipboard(String text) {
		ClipboardManager clipboard = (ClipboardManager) getSystemService(Context.CLIPBOARD_SERVICE);
		// Places the text on the system clipboard as plain text; the toast in the listener reports
		// success without checking the result.
		ClipData clip = ClipData.newPlainText("Label", text);
		clipboard.setPrimaryClip(clip);
	}

  /**
   * Takes the given list as the new displayTexts and posts it to the adapter's handler with what 1
   * and arg1 0; the only caller here passes displayTexts itself.
   */
  public void setDisplayTexts(ArrayList<String> values) {
    this.displayTexts = values;

    final Message message = Message.obtain();
    message.what = 1;
    message.obj = this.displayTexts;
    message.arg1 = 0;

    handler.sendMessage(message);
  }

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		// Back opens the result dialog instead of closing the screen, Menu is consumed and does
		// nothing, and every other key keeps the default handling.
		if	(keyCode == KeyEvent.KEYCODE_BACK){
			ExitDialogs.openResultDialog(this, null);
			return true;
		}else if(keyCode == KeyEvent.KEYCODE_MENU){			
			return true;
		}
		return super.onKeyDown(keyCode, event);
	}
}
