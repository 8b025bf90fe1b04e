/*
 * Uploads pending crash logs and diagnostic databases to OSS storage, then lists local diagnostic
 * records for browsing and filtering. onCreate shows a 0–300 progress dialog and starts
 * uploadRecords on a worker thread. That worker sends one message to messageHandler, which closes
 * the dialog and, on msgInitList, runs setupListeners. setupListeners calls loadRecords, whose
 * worker fills records and sortItems and then posts msgAdapterReady so setupAdapter can bind the
 * list and filter box, or posts msgNoRecords when the database returned nothing. A missing backup
 * directory or a failed OSS preparation ends the upload early with a dialog, and records and
 * sortItems are written on workers and read on the UI thread.
 */
package com.ralbevex.record;

import android.annotation.SuppressLint;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.View;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.ListView;
import android.widget.TextView;

import com.alibaba.sdk.android.oss.ClientException;
import com.alibaba.sdk.android.oss.ServiceException;
import com.alibaba.sdk.android.oss.model.PutObjectRequest;
import com.ralbevex.base.BaseActivity;
import com.ralbevex.config.AppConfig;
import com.ralbevex.diag.DawApp;
import com.ralbevex.diag.activity.ActivityState;
import com.ralbevex.diag.util.FileUtil;
import com.ralbevex.network.NetworkUtils;
import com.ralbevex.record.sortlist.ContactItem;
import com.ralbevex.record.diagrecord.DiagRecordShowActivity;
import com.ralbevex.record.sortlist.SideBar;
import com.ralbevex.util.DeviceInfo;
import com.ralbevex.util.StorageHelper;
import com.jalbenor.buddy2.R;
import com.prilelor.log.Logger;
import com.prilelor.services.logs.diaglog.DiagMainRecord;
import com.prilelor.services.logs.diaglog.DiagMainRecordDBHelper;

import java.io.File;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;

/**
 * 近期记录-本地记录列表
 */
public class HistoryRecordActivity extends BaseActivity {
	private final String tag = "HistoryRecordActivity";
	/**
	 * Read from AppConfig.logSyncEnabled once, when the activity is constructed; it gates the
	 * lifecycle log lines.
	 */
	private boolean debug = AppConfig.logSyncEnabled;
	private DawApp app = null;
	private Button leftButton;
    private TextView titleText = null;
    private SideBar sideBar;
    private TextView dialogText;
    private ListView sortList;
    private ClearEditText filterEdit;
    private ProgressDialog progressDialog = null;
    /**
     * Rows built by loadRecords: each item's sort letter holds the vehicle name and its name holds
     * the diagnosis date. It is handed to the adapter and reused, unfiltered, when the filter text
     * is empty.
     */
    private List<ContactItem> sortItems;
    private RecordListAdapter sortAdapter;
    private DiagMainRecordDBHelper dbHelper;
    /**
     * Every record returned by dbHelper, including those with an empty date that get no row;
     * replaced by loadRecords' worker and searched by the item click handler.
     */
    private ArrayList<DiagMainRecord> records = new ArrayList<DiagMainRecord>();

    /**
     * Message codes run from 1 to 6 in declaration order, so msgNoRecords is 6. As final ints with
     * constant initializers they are compile-time constants, which the switch in messageHandler
     * needs for its case labels.
     */
    private final int msgInitView = 1;
    private final int msgInitList = msgInitView + 1;    
    private final int msgNoWifi = msgInitList + 1;
    private final int msgNoSdCard = msgNoWifi + 1;
    private final int msgAdapterReady = msgNoSdCard + 1;
    private int counter = 0;
    private final int msgNoRecords = msgAdapterReady + 1;
    
    
    /**
     * Created on the main thread while the activity is constructed, so worker threads post results
     * here and views are touched only from handleMessage.
     */
    private final Handler messageHandler = new Handler() {
    	
    	@Override
    	public void handleMessage(Message msg) {
    		// Every message marks the end of a background step, so the dialog shown by
    		// uploadRecords or loadRecords is closed before anything else.
    		if (progressDialog != null && progressDialog.isShowing()) {
    			progressDialog.dismiss();
    		}
    		
    		// A message arriving after finish() would otherwise open dialogs or bind views on a
    		// closing activity.
    		if (isFinishing()) {
    			return;
    		}
    		
	    	switch (msg.what) {
				// Both codes fall through to setupListeners, which also starts the local record
				// load.
				case msgInitView:
				case msgInitList: {
					setupListeners();
				}
				break;
	    		case msgAdapterReady: {
	                setupAdapter();
	            }
	            break;
	    		case msgNoWifi: {
                    showWifiDialog();
                }
                break;
	    		case msgNoSdCard: {
                    showSdCardDialog();
                }
                break;
	    		case msgNoRecords: {
                    showNoRecordDialog();
                }
                break;
                default:
                    break;
	    	}
    	}
    };

    /**
     * 在后台加载诊断记录并按日期排序
     *
     * @param context
     */
    private void loadRecords(final Context context)
    {
    	// progressDialog must already exist; onCreate creates it through showProgressDialog before
    	// the upload whose result leads here.
    	progressDialog.show();
    	
    	new Thread(new Runnable(){
			@Override
			public void run() {
				// Runs on the worker thread; records and sortItems are replaced as a whole and
				// read on the UI thread after msgAdapterReady.
				records =(ArrayList<DiagMainRecord>) dbHelper.getDiagRecordList();
		        sortItems = new ArrayList<ContactItem>();
		        for (int i = 0; i < records.size(); ++i) {
		        	String recordDate = records.get(i).diag_date;
		        	// A record with an empty date gets no row, so it can never be listed, filtered
		        	// or opened.
		        	if (recordDate.length() == 0) {
		        		continue; // skip
		        	}
		        	
		        	String recordName = records.get(i).diag_vehicle;
		            ContactItem sortItem = new ContactItem();
		            // The vehicle name goes into the sort letter, which filterRecords matches
		            // against, and the date into the name, which sorting and item clicks use.
		            sortItem.setSortLetter(recordName); 
		            sortItem.setName(recordDate);
		            sortItems.add(sortItem);
		        }
		        
		        Message msg = new Message();
		        // The test is on records, not sortItems: if records exist but every date is empty,
		        // the adapter is still set up with an empty list.
		        if (records == null || records.size() == 0){
		        	msg = messageHandler.obtainMessage(msgNoRecords);
		        } else {
		            // Orders rows by descending string comparison of the date, so a date string
		            // that compares greater is listed first; the raw Comparator casts each element
		            // and delegates to compareItems.
		            Collections.sort(sortItems, new Comparator(){
		            	public int compareItems(ContactItem lhs, ContactItem rhs) {
	                        return rhs.getName().compareTo(lhs.getName());
	                    }

						@Override
						public int compare(Object o1, Object o2) {
							return compareItems((ContactItem) o1, (ContactItem) o2);
						}
	                });
		            msg = messageHandler.obtainMessage(msgAdapterReady);
		        }
		        
		        messageHandler.sendMessage(msg);
			}
    	}).start();
    }

    /**
     * 根据输入框中的值来过滤数据并更新ListView
     *
     * @param filterStr
     */
    private void filterRecords(String filterStr)
    {
        List<ContactItem> filterItems = new ArrayList<ContactItem>();
        String temp = filterStr.toUpperCase();

        // An empty filter shows sortItems itself rather than a copy, so the sort below reorders
        // the shared list in place.
        if (TextUtils.isEmpty(filterStr)) {
            filterItems = sortItems;
        } else {
            filterItems.clear();
            for (ContactItem sortItem : sortItems) {
                // Matches on the vehicle name held in the sort letter; for example the filter "ab"
                // becomes "AB" and keeps a vehicle named "xAbc", since "XABC" contains it.
                String caption = sortItem.getSortLetter();
                // Matches the upper-cased filter anywhere inside the upper-cased vehicle name, so
                // matching ignores case.
                if (caption.toUpperCase().indexOf(temp.toString()) != -1 || caption.toUpperCase().startsWith(temp.toString())) {
                    filterItems.add(sortItem);
                }
            }
        }

        // 按日期从新到旧排序
        Collections.sort(filterItems, new Comparator(){
        	// Same descending date order as loadRecords, reapplied to the rebuilt list.
        	public int compareItems(ContactItem lhs, ContactItem rhs) {
                return rhs.getName().compareTo(lhs.getName());
            }

			@Override
			public int compare(Object o1, Object o2) {
				return compareItems((ContactItem) o1, (ContactItem) o2);
			}
        });
        // The adapter gets the new list on each keystroke, while sortItems keeps every row, so
        // clearing the filter brings them all back.
        sortAdapter.setItems(filterItems);
    }

    /**
     * 判断文件是否是db文件
     *
     * @param filename
     * @return
     */
    private boolean isDbFile(String filename)
    {
    	// Looks only at the text after the last dot, lower-cased, and accepts it if it ends in
    	// "db": "log.DB" gives "db", true; "a.mdb" gives "mdb", also true; "readme" has no dot,
    	// false.
    	String   _filename   =   filename.toLowerCase();  
    	     
    	if(_filename.lastIndexOf(".")   <   0)    
    	    return   false;     
    	       
    	// The whole path is passed in, so a dot only in a directory name yields an extension such
    	// as "x/file", which gives false.
    	String   s   =   _filename.substring(_filename.lastIndexOf(".")   +   1);  
    	         
    	if (s.endsWith("db"))   
    	    return   true;     
    	else   
    	    return   false;  
    }
    
    /**
     * 初始化各控件
     */
    private void initViews()
    {
        // findViewById needs the layout set by setContentView, which onCreate calls first.
        titleText = (TextView) findViewById(R.id.title_bar_title);
        titleText.setText(getResources().getString(R.string.menu_historyrecords));
        
        leftButton = (Button) findViewById(R.id.title_bar_btn_left);
		leftButton.setOnClickListener(new View.OnClickListener(){
			@Override
			public void onClick(View v) {
				returnToMain();	
			}
        });
        
        // Only looked up here; their listeners are attached later by setupListeners, after the
        // upload step ends.
        sideBar = (SideBar) findViewById(R.id.sidrbar);
        dialogText = (TextView) findViewById(R.id.dialog);
        sortList = (ListView) findViewById(R.id.sortlist);
    }

    /**
     * 设置各监听
     */
    private void setupListeners()
    {
    	sideBar.setTextView(dialogText);
        sideBar.setOnTouchingLetterChangedListener(new SideBar.OnTouchingLetterChangedListener() {
            @SuppressLint("NewApi")
			@Override
            public void onTouchingLetterChanged(String str) {
                // Uses the first character of the touched letter; -1 from the adapter means no row
                // belongs to that section, so the list stays where it is.
                int position = sortAdapter.getPositionForSection(str.charAt(0));
                if (position != -1) {
                    sortList.setSelection(position);
                }
            }
        });

        sortList.setOnItemClickListener(new AdapterView.OnItemClickListener() {
        	@Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                // The tapped row's date names its record, whatever the order or the filter.
                String date = ((ContactItem) sortAdapter.getItem(position)).getName();
                // Takes the first record with that exact date; if two records share a date, the
                // earlier one in records is opened.
                for (DiagMainRecord record : records) {
                    if (record.diag_date.equals(date)) { openRecordDetail(record.diag_dataname); return; }
                }
            }
        });
        
        // Because the load starts here, local records are loaded each time listeners are set, both
        // after a finished upload and after the Wi-Fi dialog's OK.
        loadRecords(HistoryRecordActivity.this);
    }

    /**
     * 设置列表适配器
     */
    private void setupAdapter()
    {
        // Binds to sortItems as filled by loadRecords; the filter box is wired only now, so
        // filterRecords never runs before sortAdapter exists.
        sortAdapter = new RecordListAdapter(this, sortItems);
        sortList.setAdapter(sortAdapter);
        
        filterEdit = (ClearEditText) findViewById(R.id.filter_edit);
        filterEdit.setOnFocusChangeListener(new View.OnFocusChangeListener() {
        	@Override
            public void onFocusChange(View v, boolean hasFocus) {
                filterEdit.setGravity(Gravity.LEFT | Gravity.CENTER_VERTICAL);
            }
        });
        
        filterEdit.addTextChangedListener(new TextWatcher() {
        	@Override
			public void afterTextChanged(Editable s){
			}

			@Override
			public void beforeTextChanged(CharSequence s, int start,
					int count, int after) {
			}

        	@Override
			public void onTextChanged(CharSequence s, int start,
					int before, int count) {
                filterRecords(s.toString());
            }
        });
    }
    
    /**
     * 上传尚未传到后台服务器的诊断记录日志文件
     */
    private void uploadRecords()
    {
    	// Reuses the dialog created by showProgressDialog; its 0–300 range is split into three
    	// 100-point bands, one for each upload phase.
    	progressDialog.show();
    	
    	new Thread(new Runnable(){
    		@Override
			public void run() {
    			Message msg = new Message();
    			String strCrashPath = null;
    			
    			// No backup directory, or no crash directory under it, ends the whole upload with
    			// msgNoSdCard, and no database phase runs then.
    			if (AppConfig.autodiagBackupDir != null) {
    				strCrashPath = AppConfig.autodiagBackupDir + AppConfig.crashDir;
    				if (StorageHelper.fileExists(strCrashPath) != 0) {
	    				final ArrayList<String> arrayFiles = StorageHelper.listFilePaths(strCrashPath);
	    				if (arrayFiles.size() != 0) {
	    					// prepareOss returns a count; zero or less stops the worker at once
	    					// with msgNoWifi, skipping all later phases and the final msgInitList.
	    					int count = NetworkUtils.prepareOss(app, HistoryRecordActivity.this);
	    					if (count <= 0) {
	    						msg = messageHandler.obtainMessage(msgNoWifi);
	    						messageHandler.sendMessage(msg);
	    						return;
	    					}
	    					
				            // The OSS client lives on the application object and is created only
				            // when missing; each phase checks it again before uploading.
				            if (app.ossClient == null) {
			        			app.initOss();
			        		}				        
			        		int step = 0;
			        		int uploaded = 0;
			        		
			        		//上传日志文件
			        		for (int i = 0; i < arrayFiles.size(); ++ i) {
			        			// Each listed entry is appended to the crash directory path, so
			        			// entries are names relative to it.
			        			String localPath = strCrashPath + arrayFiles.get(i);
			        			
			        			if (!isDbFile(localPath)) {
			        				// Every non-db log file gets the public IP appended before it
			        				// is sent.
			        				FileUtil.writeLog(NetworkUtils.refreshPublicIp(), localPath);
			        			}
			        			
			        			final File file = new File(localPath);
			        			String key = null;
			        			
			        			// An entry with a slash after its first character keeps its own
			        			// folder under buddyLogDir plus "diag/"; any other entry goes into
			        			// a per-device folder named manufacturer_model followed by the
			        			// primary device id.
			        			if (arrayFiles.get(i).indexOf("/") > 0) {
			        				key = AppConfig.buddyLogDir + "diag/" + arrayFiles.get(i);			        				
			        			} else {
			        				StringBuilder sb = new StringBuilder();
			        				sb.append(android.os.Build.MANUFACTURER).append("_").append(android.os.Build.MODEL);
			        				sb.append(DeviceInfo.getDeviceIdPrimary(HistoryRecordActivity.this));
			        				String devFldr = AppConfig.buddyLogDir + "diag/" +  sb.toString() + "/" + arrayFiles.get(i);
			        				key = devFldr;
			        			}
			        			
			        			// docCacheDir is passed as the bucket argument of the request.
			        			PutObjectRequest put = new PutObjectRequest(AppConfig.docCacheDir, key, localPath);			        			
			        			try {
			        				// The local file is deleted only after putObject returns; on
			        				// either exception it stays and the loop moves on to the next
			        				// file.
			        				app.ossClient.putObject(put);
			        				file.delete();
				        			
				        			// Below 100 files, each success advances progress by one. From
				        			// 100 files on, progress advances when the success count is a
				        			// multiple of size/100+1: for 250 files that is 3, giving
				        			// steps at 0, 3, …, 249, 84 in all, inside the first band.
				        			if (arrayFiles.size() < 100) {
					        			progressDialog.setProgress(step++);
				        			} else {
				        				if (uploaded % (arrayFiles.size() / 100 + 1) == 0) {
				        					progressDialog.setProgress(step++);
				        				}
				        			}
				        			// Counts successes only, so failed files do not move the
				        			// progress stride.
				        			++ uploaded;
			        			} catch (ClientException e) {
			        				e.printStackTrace();
			        			} catch (ServiceException e) {
			        				continue;
			        			}
			        		}
	    				}
		        		
		        		//上传诊断记录数据库文件
		        		progressDialog.setProgress(100);
		        		// The database phases run whether or not any crash files were listed.
		        		arrayFiles.clear();
		        		// arrayVehFiles and arrayVehName hold each path and its remote name at the
		        		// same index; arrayVehId starts with the second file, because the system
		        		// database at index 0 has no record id.
		        		final ArrayList<String> arrayVehFiles = new ArrayList<String>();
		        		final ArrayList<String> arrayVehName = new ArrayList<String>();
		        		final ArrayList<Integer> arrayVehId = new ArrayList<Integer>();
		        		if (AppConfig.autodiagDataPath != null) {
		        			// Per-record databases are gathered only when the system database file
		        			// exists.
		        			String systemDbPath = AppConfig.autodiagDataPath + "DiagRecordDBv1.db";
		        			final File systemDbFile = new File(systemDbPath);
		            		if (systemDbFile.exists()) {
		            			arrayVehFiles.add(systemDbPath);
		            			arrayVehName.add(AppConfig.autodiagDataIndex + "DiagRecordDBv1.db");
		            			
		            			//收集尚未上传的车系数据库文件
		            			long recordCount = dbHelper.getCount();
		            			for (int i = 0; i < recordCount; ++ i) {
		            				// A record is taken when its upload flag is 0, it has a data
		            				// name and the file named after it with ".db" exists under
		            				// autodiagDataPath.
		            				if (dbHelper.getUploadFlag(i) == 0 && dbHelper.getDataName(i) != null) {
		            					String vehDbPath = AppConfig.autodiagDataPath + dbHelper.getDataName(i) + ".db";
		            					File vehDbFile = new File(vehDbPath);
		            					if (vehDbFile.exists()) {
		            						arrayVehFiles.add(vehDbPath);
		                        			arrayVehName.add(AppConfig.autodiagDataIndex + dbHelper.getDataName(i) + ".db");
		                        			// getUploadFlag and getDataName take the row index i;
		                        			// setUploadFlag takes the record id.
		                        			arrayVehId.add(dbHelper.getDiagRecordList().get(i).record_id);
		            					}
		            				}
		            			}
		            		}
		        		}

		        		
		        		// Runs a fresh prepareOss check, with the same early stop on failure as
		        		// the log phase.
		        		if (arrayVehFiles.size() != 0) {
		        			int vehCount = NetworkUtils.prepareOss(app, HistoryRecordActivity.this);				        		
			        		if (vehCount <= 0) {
		    					msg = messageHandler.obtainMessage(msgNoWifi);
		    					messageHandler.sendMessage(msg);
		    					return;
		    				}
        		
			        		if (app.ossClient == null) {
			        			app.initOss();
			        		}				        
			        		int vehStep = 0;
			        		int vehUploaded = 0;
			        		
			        		//上传数据库文件
			        		for (int i = 0; i < arrayVehFiles.size(); ++ i) {
			        			String localPath = arrayVehFiles.get(i);			        			
			        			final File file = new File(localPath);
			        			String key = null;
			        			
			        			// Remote names are autodiagDataIndex plus the file name, and the
			        			// slash test chooses between the shared "history/" folder and the
			        			// per-device folder, as in the log phase.
			        			if (arrayVehName.get(i).indexOf("/") > 0) {
			        				key = AppConfig.buddyLogDir + "history/" + arrayVehName.get(i);			        				
			        			} else {
			        				StringBuilder sb = new StringBuilder();
			        				sb.append(android.os.Build.MANUFACTURER).append("_").append(android.os.Build.MODEL);
			        				sb.append(DeviceInfo.getDeviceIdPrimary(HistoryRecordActivity.this));
			        				String devFldr = AppConfig.buddyLogDir + "history/" +  sb.toString() + "/" + arrayVehName.get(i);
			        				key = devFldr;
			        			}
			        			
			        			PutObjectRequest put = new PutObjectRequest(AppConfig.docCacheDir, key, localPath);			        			
			        			try {
			        				app.ossClient.putObject(put);
			        				//上传一个日志文件成功,设置上传状态
			        				if (i >= 1){
			        					dbHelper.setUploadFlag(arrayVehId.get(i-1), 1);
			        				}
			        				
				        			// Same stride rule as the log phase, offset by 100; the step
				        			// is incremented before use, so the first success shows 101.
				        			if (arrayVehFiles.size() < 100) {
				        				++ vehStep;
				        				progressDialog.setProgress(100 + vehStep);
				        			} else {
				        				if (vehUploaded % (arrayVehFiles.size() / 100 + 1) == 0) {
				        					++ vehStep;
				        					progressDialog.setProgress(100 + vehStep);
				        				}
				        			}
				        			++ vehUploaded;
			        			} catch (ClientException e) {
			        				e.printStackTrace();
			        			} catch (ServiceException e) {
			        				continue;
			        			}
			        		}
        		
				        }
        		
		        		//上传UpdateRecordDBv1.db文件
		        		progressDialog.setProgress(200);
		        		// The lists are reused for phase three, which holds at most the update
		        		// database.
		        		arrayVehFiles.clear();
		        		arrayVehName.clear();
		        		if (AppConfig.autodiagDataPath != null){
		        			String updDbPath = AppConfig.autodiagDataPath + "UpdateRecordDBv1.db";
		        			final File updDbFile = new File(updDbPath);
		            		if (updDbFile.exists()) {
		            			arrayVehFiles.add(updDbPath);
		            			arrayVehName.add(AppConfig.autodiagDataIndex + "UpdateRecordDBv1.db");
		            		}
		        		}
		        		
		        		// Same preparation check and early stop as before, and progress runs in
		        		// the 200–300 band.
		        		if (arrayVehFiles.size() != 0){
		        			int updCount = NetworkUtils.prepareOss(app, HistoryRecordActivity.this);
			        		if (updCount <= 0) {
		    					msg = messageHandler.obtainMessage(msgNoWifi);
		    					messageHandler.sendMessage(msg);
		    					return;
		    				}
        		
			        		if (app.ossClient == null) {
			        			app.initOss();
			        		}				        
			        		int updStep = 0;
			        		int updUploaded = 0;
			        		for (int i = 0; i < arrayVehFiles.size(); ++ i) {
			        			String localPath = arrayVehFiles.get(i);			        			
			        			final File file = new File(localPath);
			        			String key = null;
			        			
			        			if (arrayVehName.get(i).indexOf("/") > 0) {
			        				key = AppConfig.buddyLogDir + "history/" + arrayVehName.get(i);			        				
			        			} else {
			        				StringBuilder sb = new StringBuilder();
			        				sb.append(android.os.Build.MANUFACTURER).append("_").append(android.os.Build.MODEL);
			        				sb.append(DeviceInfo.getDeviceIdPrimary(HistoryRecordActivity.this));
			        				String devFldr = AppConfig.buddyLogDir + "history/" +  sb.toString() + "/" + arrayVehName.get(i);
			        				key = devFldr;
			        			}
			        			
			        			PutObjectRequest put = new PutObjectRequest(AppConfig.docCacheDir, key, localPath);			        			
			        			try {
			        				app.ossClient.putObject(put);
				        			if (arrayVehFiles.size() < 100) {
				        				++ updStep;
				        				progressDialog.setProgress(200 + updStep);
				        			} else {
				        				if (updUploaded % (arrayVehFiles.size() / 100 + 1) == 0) {
				        					++ updStep;
				        					progressDialog.setProgress(200 + updStep);
				        				}
				        			}
				        			++ updUploaded;
			        			} catch (ClientException e) {
			        				e.printStackTrace();
			        			} catch (ServiceException e) {
			        				continue;
			        			}
			        		}
		        		}
		        		// Progress is set to full before msgInitList hands control to
		        		// setupListeners.
		        		progressDialog.setProgress(300);
		        		msg = messageHandler.obtainMessage(msgInitList);
	    			} else {
	    				msg = messageHandler.obtainMessage(msgNoSdCard);
	    			}
    			} else {
    				msg = messageHandler.obtainMessage(msgNoSdCard);    				
    			}
    			
    			// Only one message is sent here per run; the early returns send their own
    			// msgNoWifi instead.
    			messageHandler.sendMessage(msg);
			}
    	}).start();
    }

    /**
     * Return to the previous page
     */
    private void returnToMain()
    {
    	// Returns to HistoryRecordMainActivity with Action set to ReturnToMain and finishes this
    	// activity; the fade is requested right after startActivity and finish so it applies to
    	// this switch.
    	Intent intent = new Intent(HistoryRecordActivity.this, HistoryRecordMainActivity.class);
        Bundle bundle = new Bundle();
        bundle.putString("Action", "ReturnToMain");
        intent.putExtras(bundle);
        startActivity(intent);
        finish();
		//淡入淡出切换效果
		overridePendingTransition(android.R.anim.fade_in, android.R.anim.fade_out);
    }
	
    /**
     * Show progress dialog
     */
    public void showProgressDialog()
    {
    	String strTitle = this.getString(R.string.waitting_title);
    	String strWait = this.getString(R.string.logupload_wait);
        
        // Each call builds a new dialog and replaces the earlier reference.
        progressDialog = new ProgressDialog(HistoryRecordActivity.this);
        progressDialog.setProgressStyle(ProgressDialog.STYLE_HORIZONTAL);
        progressDialog.setTitle(strTitle);
        progressDialog.setMessage(strWait);
        // 300 covers the three upload phases of 100 points each.
        progressDialog.setMax(300);
        progressDialog.setProgress(0);
        progressDialog.setIndeterminate(false);
        // Back is handled by keyListener as well, and touches outside do not close the dialog.
        progressDialog.setCancelable(true);
        progressDialog.show();
        progressDialog.setCanceledOnTouchOutside(false);        
        progressDialog.setOnKeyListener(keyListener);
    }

    /**
     * Open the diag record detail
     * @param data
     */
	public void openRecordDetail(String data)
	{
        Intent intent = new Intent(HistoryRecordActivity.this, DiagRecordShowActivity.class);
        Bundle bundle = new Bundle();
        bundle.putString("Action", "ShowDiagRecord");
        // Record data names carry no extension, so ".db" is appended here, matching how
        // uploadRecords builds database paths.
        bundle.putString("DBName", data + ".db");
        intent.putExtras(bundle);
        startActivity(intent);
        
        // This activity finishes, so leaving the detail screen does not come back to this list.
        finish();
		//淡入淡出切换效果
		overridePendingTransition(android.R.anim.fade_in, android.R.anim.fade_out);
	}

	private DialogInterface.OnKeyListener keyListener = new DialogInterface.OnKeyListener() {
		
		@Override
		public boolean onKey(DialogInterface dialog, int keyCode, KeyEvent event) {
			// On Back key down the dialog is dismissed; returning false keeps the default
			// handling. The background work keeps running and its result message is still handled.
			switch(keyCode){
				case KeyEvent.KEYCODE_BACK: {
					if(event.getAction() == KeyEvent.ACTION_DOWN){
						dismissProgressDialog();
					}
				}
				break;
				default:
					break;
			}
			return false;
		}
	};
	
    /**
     * Dismiss progress dialog
     */
    public void dismissProgressDialog()
    {
    	// Nothing is dismissed once the activity is finishing.
    	if (HistoryRecordActivity.this.isFinishing()) {
    		return;
    	}
    	
    	if (progressDialog != null && progressDialog.isShowing()) {
    		progressDialog.dismiss();
    	}
    }
    
    /**
     * 未开启Wifi
     */
    public void showWifiDialog()
    {
    	AlertDialog.Builder builder = new AlertDialog.Builder(this);
    	builder.setIcon(R.drawable.icon);  	
    	builder.setTitle(getString(R.string.record_title));
    	builder.setMessage(getString(R.string.logupload_wificlose));
    	builder.setPositiveButton(getString(R.string.bt_ok_Text), new DialogInterface.OnClickListener(){
    		@Override
			public void onClick(DialogInterface dialog, int which) {
                // OK still loads and shows the local records even though the upload stopped; the
                // dialog cannot be closed any other way.
                setupListeners();
    		}
    	});
    	
    	AlertDialog dialog = builder.show();
   		dialog.setCancelable(false);
   		dialog.setCanceledOnTouchOutside(false);
    }

    /**
     * 未检测到SD卡
     */
    public void showSdCardDialog()
    {
    	AlertDialog dialog = new AlertDialog.Builder(HistoryRecordActivity.this)
	    .setTitle(getString(R.string.find_sdcard_title))
	    .setMessage(getString(R.string.not_find_sdcard_text))
	    .setPositiveButton(getString(R.string.bt_ok_Text), new DialogInterface.OnClickListener() {
	        @Override
			public void onClick(DialogInterface dialoginterface, int i) {
	        	dialoginterface.dismiss();
	        	
	    		// OK is the only way out and leaves this screen for HistoryRecordMainActivity.
	    		returnToMain();
	        }
	    }).create();
    	
    	dialog.show();
    	dialog.setCanceledOnTouchOutside(false);
    	dialog.setCancelable(false);
    }
    

    /**
     * 没有记录需要删除
     */
    public void showNoRecordDialog()
    {
    	// Shown when the record database returned no records; like the storage dialog it offers
    	// only OK, which leaves the screen.
    	AlertDialog dialog = new AlertDialog.Builder(HistoryRecordActivity.this)
	    .setTitle(getString(R.string.record_title))
	    .setMessage(getString(R.string.record_delete_noone))
	    .setPositiveButton(getString(R.string.bt_ok_Text), new DialogInterface.OnClickListener() {
	        @Override
			public void onClick(DialogInterface dialoginterface, int i) {
	        	dialoginterface.dismiss();
	        	
	    		returnToMain();
	        }
	    }).create();
    	
    	dialog.show();
    	dialog.setCanceledOnTouchOutside(false);
    	dialog.setCancelable(false);
    }
    
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        
        if (debug) {
        	Logger.log(tag, "onCreate");
        }

        // Load 诊断数据库记录
        setContentView(R.layout.record_show);
        app = (DawApp) getApplication();
        // dbHelper is given a DbPathContextWrapper around this activity rather than the activity
        // itself.
        DbPathContextWrapper dbPathWrapperContext = new DbPathContextWrapper(this);
        dbHelper = new DiagMainRecordDBHelper(dbPathWrapperContext);
        
        // Order matters: views first, then the dialog that uploadRecords and messageHandler use,
        // then the upload worker.
        initViews();
        //Upload log and diag record files
        showProgressDialog();
        uploadRecords();
    }

    @Override
    public void onDestroy() {
    	super.onDestroy();
    	
    	if (debug) {
    		Logger.log(tag, "onDestroy");
    	}
    	
    	dismissProgressDialog();
    }
    
    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event){
        // Back leaves through returnToMain and is consumed; Menu is consumed and does nothing;
        // other keys get the default behaviour.
        switch(keyCode){
	        case KeyEvent.KEYCODE_BACK:{
	        	returnToMain();
	        }
	        return true;
	        case KeyEvent.KEYCODE_MENU:{
	        }
	        return true;
	        default:
	            return super.onKeyDown(keyCode, event);
        }
    }

    @Override
    protected void onStart() {
    	super.onStart();
    	
    	if (debug) {
    		Logger.log(tag, "onStart");
    	}
    	
    	// Registers ActivityState.ActivityId.UpdateApkActivity as the current activity on every
    	// start.
    	ActivityState.setCurrentActivity(ActivityState.ActivityId.UpdateApkActivity);
    }
    
}
