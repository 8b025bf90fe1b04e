/*
 * Lists stored diagnostic records, newest first, with a vehicle search box and a letter side bar,
 * and opens the record whose row is tapped. onCreate builds the database helper, shows a progress
 * dialog and calls bindSideBar, which attaches the list listeners and starts loadRecordsAsync.
 * That worker thread reads the records and turns each one with a date into a ContactItem, using
 * the date as the name and the vehicle as the sort letter. It sorts these items and posts one
 * message to handler. On the main thread, handler closes the progress dialog and either sets up
 * the adapter or shows a dialog. Typing then narrows the rows through filterList.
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

import com.ralbevex.base.BaseActivity;
import com.ralbevex.config.AppConfig;
import com.ralbevex.diag.DawApp;
import com.ralbevex.diag.activity.ActivityState;
import com.ralbevex.record.diagrecord.DiagRecordShowActivity;
import com.ralbevex.record.sortlist.ContactItem;
import com.ralbevex.record.sortlist.SideBar;
import com.jalbenor.buddy2.R;
import com.prilelor.log.Logger;
import com.prilelor.services.logs.diaglog.DiagMainRecord;
import com.prilelor.services.logs.diaglog.DiagMainRecordDBHelper;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;

public class HistoryRecordDisplayActivity extends BaseActivity
{
	private final String tag = HistoryRecordDisplayActivity.class
			.getSimpleName();
	/**
	 * Read once from AppConfig when the activity is constructed, and used only to gate the
	 * lifecycle debug logs.
	 */
	private boolean debugEnabled = AppConfig.logSyncEnabled;
	
	private TextView titleView;
	private Button leftButton;
	
	private DawApp app;
	private DiagMainRecordDBHelper dbHelper;

	private ArrayList<DiagMainRecord> recordList = new ArrayList<DiagMainRecord>();

	private SideBar sideBar;
	private TextView letterDialogView;
	private ClearEditText filterEdit;
	private RecordListAdapter adapter;
	private ListView listView;
	private List<ContactItem> sourceItems;
	
	/**
	 * These are the message codes that handler acts on; loadRecordsAsync posts only the SD-card,
	 * empty and adapter codes.
	 */
	private final int msgSetupSideBar = 1;
	private final int msgReloadList = 2;
	private final int msgShowWifiDialog = 3;
	private final int msgShowSdCardDialog = 4;
	private final int msgSetupAdapter = 5;
	private int state = 0;

	private ProgressDialog progressDialog = null;

	private final int msgShowEmptyDialog = 6; 

	/**
	 * The handler is created while the activity is constructed on the main thread, so
	 * handleMessage runs there and may touch views and dialogs. Every message first closes the
	 * progress dialog, whatever its code. Nothing more happens once the activity is finishing, so
	 * no dialog opens over a closing screen.
	 */
	private final Handler handler = new Handler()
	{
		@Override
		public void handleMessage(Message msg)
		{
			if (progressDialog != null && progressDialog.isShowing())
			{
				progressDialog.dismiss();
			}
			if (isFinishing())
			{
				return;
			}

			switch (msg.what)
			{
				// The setup and reload codes both rebind the list, and rebinding also starts a
				// fresh load.
				case msgSetupSideBar:
				case msgReloadList:
				{
					bindSideBar();
				}
					break;
				case msgShowWifiDialog:
					showWifiDialog();
					break;
				case msgShowSdCardDialog:
					showSdCardDialog();
					break;
				case msgSetupAdapter:
					setupAdapter();
					break;
				case msgShowEmptyDialog:
					showEmptyDialog();
					break;
				default:
					break;
			}
		}
	};

	/**
	 * progressDialog must already exist here; showLoadingDialog creates it in onCreate before
	 * bindSideBar runs. recordList and sourceItems are replaced on the worker thread, and the main
	 * thread reads them only after the posted message arrives.
	 */
	private void loadRecordsAsync(final Context ctx)
	{
		progressDialog.show();
		new Thread(new Runnable()
		{
			@Override
			public void run()
			{
				Message msg = new Message();
				// With no backup directory the records are not queried, and the showSdCardDialog
				// dialog is shown instead.
				if (AppConfig.autodiagBackupDir == null)
				{
					msg = handler.obtainMessage(msgShowSdCardDialog);
					handler.sendMessage(msg);
				}
				else
				{
					recordList = ( ArrayList<DiagMainRecord>) dbHelper.getDiagRecordList();
					sourceItems = new ArrayList<ContactItem>();
					for (int i=0;i<recordList.size();i++)
					{
						String date = recordList.get(i).diag_date;
						// A record with an empty date gets no row, so it cannot be found or opened
						// from this list.
						if(date.length()!=0)
						{
							String vehicle = recordList.get(i).diag_vehicle;
							ContactItem contact = new ContactItem();
							contact.setName(date);
							contact.setSortLetter(vehicle);
							sourceItems.add(contact);
						}
					}
					if (recordList == null || recordList.size() == 0)
					{
						msg = handler.obtainMessage(msgShowEmptyDialog);
					}
					else
					{						
						// newest date first
						Collections.sort(sourceItems, new Comparator<ContactItem>(){
							@Override
							public int compare(ContactItem lhs, ContactItem rhs)
							{
								// The arguments are reversed here. For lhs "A" and rhs "B" this
								// returns "B".compareTo("A"), which is positive, so "B" is placed
								// before "A".
								return rhs.getName().compareTo(lhs.getName());
							}
						});
						msg = handler.obtainMessage(msgSetupAdapter);
					}
					handler.sendMessage(msg);
				}
			}
		}).start();
	}

	/**
	 * Rebuilds the adapter's rows from sourceItems for the query cmd. It is called only from the
	 * filter box's watcher, which setupAdapter adds after the adapter exists, so adapter and
	 * sourceItems are set. An empty query restores every row.
	 */
	private void filterList(String cmd)
	{
		List<ContactItem> filteredList = new ArrayList<ContactItem>();
		// The query and the names are both upper-cased, so matching ignores case.
		String str = cmd.toUpperCase();

		if (TextUtils.isEmpty(cmd))
		{
			// A copy, so the sort below leaves sourceItems in its own order.
			filteredList = new ArrayList<ContactItem>(sourceItems);
		}
		else
		{
			filteredList.clear();
			for (ContactItem contact : sourceItems)
			{
				// Matching is on the vehicle stored as the sort letter, not on the date. For
				// example, query "ab" becomes "AB" and keeps the vehicle "Cab", since "CAB"
				// contains "AB" at index 1.
				String name = contact.getSortLetter();
				if (name.toUpperCase().indexOf(str.toString()) != -1 || name.toUpperCase().startsWith(str.toString()))
				{
					filteredList.add(contact);
				}
			}
		}
		// This sort is descending, the same as the load order, so rows stay newest first.
		Collections.sort(filteredList, new Comparator<ContactItem>(){
			@Override
			public int compare(ContactItem lhs, ContactItem rhs)
			{
				return rhs.getName().compareTo(lhs.getName());
			}
		});
		adapter.setItems(filteredList);
	}
	
	/**
	 * Looks up the title bar, side bar, letter overlay and list views. It must run before
	 * bindSideBar, which uses sideBar, letterDialogView and listView.
	 */
	private void initTitleBar()
	{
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
		sideBar = (SideBar) findViewById(R.id.sidrbar);
		letterDialogView = (TextView) findViewById(R.id.dialog);
		listView = (ListView) findViewById(R.id.sortlist);
	}
	
	/**
	 * Each call, including the one from the OK button of showWifiDialog, attaches the side bar and
	 * row listeners again and then reads the records again.
	 */
	private void bindSideBar()
	{
		sideBar.setTextView(letterDialogView);
		sideBar.setOnTouchingLetterChangedListener(new SideBar.OnTouchingLetterChangedListener()
		{
			@Override
			@SuppressLint("NewApi")
			public void onTouchingLetterChanged(String s)
			{
				// The side bar can be touched before the first load has built the adapter, so
				// touches do nothing until then.
				if (adapter == null)
				{
					return;
				}
				// 该字母首次出现的位置
				int position = adapter.getPositionForSection(s.charAt(0));
				// A value of -1 means no row starts with that letter, so the list stays where it
				// is.
				if (position != -1)
				{
					listView.setSelection(position);
				}
			}
		});

		listView.setOnItemClickListener(new AdapterView.OnItemClickListener(){
			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position, long id)
			{
				// The tapped row's date names its record; openRecord appends ".db" to its data name.
				String date = ((ContactItem) adapter.getItem(position)).getName();
				// The first record with a matching date is opened, so records that share a date
				// all open the first one; when nothing matches, nothing happens.
				for (DiagMainRecord record : recordList) {
					if (record.diag_date.equals(date)) { openRecord(record.diag_dataname); return; }
				}
			}
		});
		loadRecordsAsync(this);
	}

	/**
	 * Runs on the main thread after a load that found records. The adapter starts with the full,
	 * already sorted sourceItems, and only after that does the filter box get its watcher.
	 */
	private void setupAdapter()
	{
		adapter = new RecordListAdapter(this, sourceItems);
		listView.setAdapter(adapter);
		filterEdit = (ClearEditText) findViewById(R.id.filter_edit);
		filterEdit.setOnFocusChangeListener(new View.OnFocusChangeListener()
		{
			public void onFocusChange(View v, boolean hasFocus)
			{
				// Any focus change, whether gained or lost, sets the box's content to left
				// alignment and vertical centring.
				filterEdit.setGravity(Gravity.LEFT | Gravity.CENTER_VERTICAL);
			}
		});
		filterEdit.addTextChangedListener(new TextWatcher()
		{
			public void onTextChanged(CharSequence s, int start, int before, int count)
			{
				// Filters on every edit, using the box's whole current text.
				filterList(s.toString());
			}
			public void beforeTextChanged(CharSequence s, int start, int count, int after)
			{
			}
			public void afterTextChanged(Editable s)
			{
			}
		});
	}
	
	/**
	 * Goes back to the history menu with Action "ReturnToMain" and finishes this screen, so it is
	 * not left on the back stack.
	 */
	private void returnToMain()
	{
		Intent intent = new Intent(this, HistoryRecordMainActivity.class);
		Bundle bundle = new Bundle();
		bundle.putString("Action", "ReturnToMain");
		intent.putExtras(bundle);
		this.startActivity(intent);
		this.finish();
		this.overridePendingTransition(android.R.anim.fade_in,
				android.R.anim.fade_out);
	}

	/**
	 * Back can cancel the dialog, but touches outside it cannot, and keyListener also dismisses it
	 * on back-press. Otherwise it stays up until handler closes it when the load ends.
	 */
	public void showLoadingDialog()
	{
		String title = this.getString(R.string.waitting_title);
		String msg = this.getString(R.string.logupload_wait);
		progressDialog = new ProgressDialog(this);
		progressDialog.setTitle(title);
		progressDialog.setMessage(msg);
		progressDialog.setIndeterminate(false);
		progressDialog.setCancelable(true);
		progressDialog.show();
		progressDialog.setCanceledOnTouchOutside(false);
		progressDialog.setOnKeyListener(keyListener);
	}
	
	/**
	 * Starts the record viewer with Action "ShowDiagRecord" and DBName set to the data name plus
	 * ".db" (for example, "abc" becomes "abc.db"), then finishes this screen.
	 */
	public void openRecord(String dbname)
	{
		Intent intent = new Intent(this, DiagRecordShowActivity.class);
		Bundle mybundle = new Bundle();
		mybundle.putString("Action", "ShowDiagRecord");
		mybundle.putString("DBName", dbname+".db");
		intent.putExtras(mybundle);
		this.startActivity(intent);
		this.finish();
		this.overridePendingTransition(android.R.anim.fade_in, android.R.anim.fade_out);
	}

	public void dismissLoadingDialog()
	{
		// Does nothing once the activity is finishing.
		if (this.isFinishing())
			return;
		if (progressDialog != null && progressDialog.isShowing())
		{
			progressDialog.dismiss();
		}
	}

	private DialogInterface.OnKeyListener keyListener = new DialogInterface.OnKeyListener()
	{
		@Override
		public boolean onKey(DialogInterface dialog, int keyCode, KeyEvent event)
		{
			if (keyCode == KeyEvent.KEYCODE_BACK
					&& event.getAction() == KeyEvent.ACTION_DOWN)
			{
				dismissLoadingDialog();
			}
			// Returning false leaves the back key unconsumed, so the cancelable dialog also
			// handles it by itself.
			return false;
		}
	};

	/**
	 * The only way out of this dialog is its OK button, which reruns bindSideBar and so reads the
	 * records again.
	 */
	public void showWifiDialog()
	{
		AlertDialog.Builder dialog_build = new AlertDialog.Builder(this);
		dialog_build.setIcon(R.drawable.icon);
		dialog_build.setTitle(this.getString(R.string.record_title));
		dialog_build.setMessage(this.getString(R.string.logupload_wificlose));
		dialog_build.setPositiveButton(this.getString(R.string.bt_ok_Text),
				new DialogInterface.OnClickListener()
				{
					public void onClick(DialogInterface dialog, int which)
					{
						bindSideBar();
						
						return;
					}
				}
		);
		AlertDialog dialog = dialog_build.show();
		dialog.setCanceledOnTouchOutside(false);
		dialog.setCancelable(false);
	}

	/**
	 * Shown when there is no backup directory. Its only button returns to the history menu, and
	 * touches outside or the back key cannot dismiss it.
	 */
	public void showSdCardDialog()
	{
		AlertDialog dialog = new AlertDialog.Builder(this).setTitle(this.getString(R.string.find_sdcard_title)).setMessage(this.getString(R.string.not_find_sdcard_text)) 
        .setPositiveButton(this.getString(R.string.bt_ok_Text), new DialogInterface.OnClickListener() 
        { 
            public void onClick(DialogInterface dialog, int which)
            { 
            	dialog.dismiss();  
            	returnToMain();
            } 
        })
        .create(); 
        dialog.show();
        dialog.setCanceledOnTouchOutside(false);
        dialog.setCancelable(false);
	}
	
	/**
	 * Shown when no records were read; like the SD-card dialog, it can only lead back to the
	 * history menu.
	 */
	public void showEmptyDialog()
	{
		AlertDialog dialog = new AlertDialog.Builder(this).setTitle(this.getString(R.string.record_title)).setMessage(this.getString(R.string.record_delete_noone)) 
        .setPositiveButton(this.getString(R.string.bt_ok_Text), new DialogInterface.OnClickListener() 
        { 
            public void onClick(DialogInterface dialog, int which)
            { 
            	dialog.dismiss();  
            	returnToMain();
            } 
        })
        .create(); 
        dialog.show();
        dialog.setCanceledOnTouchOutside(false);
        dialog.setCancelable(false);
	}
	
	/**
	 * The order matters: the views are found before bindSideBar uses them, and the progress dialog
	 * exists before loadRecordsAsync shows it.
	 */
	@Override
	protected void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		if (debugEnabled)
			Logger.debug(tag, "onCreate");
		this.setContentView(R.layout.record_show);
		app = (DawApp) getApplication();
		// The helper is built on a DbPathContextWrapper around this activity, not on the activity
		// itself.
		Context ctx = new DbPathContextWrapper(this);
	    dbHelper = new DiagMainRecordDBHelper(ctx);
	    initTitleBar();
	    showLoadingDialog();
	    bindSideBar();
	}

	@Override
	public void onDestroy()
	{
		super.onDestroy();
		if (debugEnabled)
			Logger.debug(tag, "onDestroy");
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event)
	{
		// Back goes to the history menu instead of the default finish, and the menu key is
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
			Logger.debug(tag, "onStart");
		// On each start, registers this screen with ActivityState under the UpdateApkActivity id.
		ActivityState.setCurrentActivity(ActivityState.ActivityId.UpdateApkActivity);
	}
}
