/*
 * Lets the user tick which data streams to read, then packs that choice into ActivityState.buffer
 * and sets ActivityState.enabled while a waiting dialog shows. onCreate builds the views and reads
 * a StreamSelectData from the intent extras. It lists the labels of the first getBitCountValue()
 * items and binds them to a CheckBoxAdapter, whose static checked map, keyed by list position,
 * holds the selection. The select-all, cancel-all, item-click and too-many handlers each change
 * that map and the selectedCount field together. refreshSelectedCount then redraws the list and
 * the counter from them.
 */
package com.ralbevex.diag.activity;

import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.View;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.ListView;
import android.widget.TextView;

import com.ralbevex.base.BaseDiagActivity;
import com.ralbevex.config.AppConfig;
import com.ralbevex.diag.entity.DataItem;
import com.ralbevex.diag.entity.ReceiverRegistrar;
import com.ralbevex.diag.entity.StreamSelectData;
import com.ralbevex.diag.util.ExitDialogs;
import com.ralbevex.diag.util.FileUtil;
import com.jalbenor.buddy2.R;
import com.prilelor.log.Logger;

import java.util.ArrayList;

/**
 * 数据流选择(自定义数据流)
 */
public class DataStreamSelectActivity extends BaseDiagActivity
{
	// ==================================================================================
	// Members
	private ListView listView;
	private CheckBoxAdapter adapter;

	private Button selectAllButton;
	private Button cancelAllButton;
	private Button backButton;
	private Button okButton;
	private TextView countText;
	
	/**
	 * Selection passed in under the extra SPT_STREAM_SELECT_ID; its mask is cleared and rebuilt
	 * from the checked map each time OK packs a request.
	 */
	private StreamSelectData streamSelection;
	
	private Bundle extras;

	/**
	 * Running total shown in countText, adjusted by hand rather than recounted, so every path that
	 * flips a map entry must also change it.
	 */
	private int selectedCount;

	private ArrayList<DataItem> streams;

	/**
	 * Labels in list order; position i is key i of the checked map and bit i of the mask.
	 */
	private ArrayList<String> names;

	private ProgressDialog progressDialog;

	private final String TAG = "DataStreamSelectActivity";
	private boolean debugEnabled = AppConfig.logTimestamps;

	private int streamCount = 0;
	/**
	 * Shared loop counter, reused by loadStreams and by the OK handler's copy loop.
	 */
	int index = 0;

	/**
	 * Registered at the end of onCreate and unregistered in onDestroy.
	 */
	private ReceiverRegistrar activityTracker = new ReceiverRegistrar();
	
	
	/**
	 * 加载数据流数据
	 */
	private void loadStreams()
	{
		// Needs the extras and the serialized selection to be present; names must already exist
		// before this runs.
		extras = getIntent().getExtras();
		streamSelection = (StreamSelectData) extras.getSerializable("SPT_STREAM_SELECT_ID");
		
		// Only this many items are listed, so getItems() must hold at least that many entries.
		streamCount = streamSelection.getBitCountValue();
		//这里获得了所有的数据流数据
		streams = streamSelection.getItems();

		// 从streams中获取本车系所需要的数据流
		for (index = 0; index < streamCount; index++)
		{
			//把取得来的数据流数据添加到name中
			names.add(streams.get(index).getLabel());
		}
	}

	private void updateVehicleNumber()
	{
		// Starts the counter at zero using the vehicle-count string; refreshSelectedCount later
		// replaces it with the stream-count string.
		String formatString = getString(R.string.vehicle_select_number_Text);
		String result = String.format(formatString, 0);

		countText.setText(result);
	}

	/**
	 * 点击checkbox时会触发的事件处理方法 更新已选择的数据流的个数
	 */
	private void refreshSelectedCount()
	{
		// Redraws the rows so the check boxes match the checked map after bulk changes.
		adapter.notifyDataSetChanged();
		String formatString = getString(R.string.ds_select_number_Text);
		String result = String.format(formatString, selectedCount);

		countText.setText(result);
	}

	private void initProgressDialog()
	{
		// Spinner shown by back, by OK, and by confirming an empty selection; the back key can
		// cancel it, a touch outside cannot.
		progressDialog = new ProgressDialog(this);

		if(progressDialog != null)
		{
			if(progressDialog.isShowing())
			{
				return;
			}

			progressDialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
			progressDialog.setTitle(getString(R.string.waitting_title));
			progressDialog.setMessage(getString(R.string.waitting_Text));
			progressDialog.setIndeterminate(false);
			progressDialog.setCancelable(true);
			progressDialog.setCanceledOnTouchOutside(false);
		}
	}

	public void showNoSelectionDialog()
	{
		Dialog alertDialog = new AlertDialog.Builder(this).setTitle(getString(R.string.ds_select_title_Text)).setMessage(getString(R.string.ds_select_none)).setPositiveButton(getString(R.string.bt_ok_Text), new DialogInterface.OnClickListener()
		{

			@Override
			public void onClick(DialogInterface dialog, int which)
			{
				// Confirming sends the empty selection, since the OK handler has already set
				// buffer[2] to 0; Cancel just closes and lets the user keep choosing.
				dialog.dismiss();
				ActivityState.enabled = true;
				progressDialog.show();
			}
		}).setNeutralButton(getString(R.string.bt_cancel_Text), new DialogInterface.OnClickListener()
		{
			@Override
			public void onClick(DialogInterface dialog, int which)
			{
			}
		}).create();

		alertDialog.show();
		alertDialog.setCanceledOnTouchOutside(false);
	}

	public void showTooManyDialog()
	{
		Dialog alertDialog = new AlertDialog.Builder(this).setTitle(getString(R.string.ds_select_title_Text)).setMessage(getString(R.string.ds_select_toomuch)).setPositiveButton(getString(R.string.bt_ok_Text), new DialogInterface.OnClickListener()
		{

			@Override
			public void onClick(DialogInterface dialog, int which)
			{
				dialog.dismiss();

				// 弹出对话框后  用户点击确定按钮后 会把之前所有的勾选取消掉
				for(int i = 0; i < names.size(); i++)
				{
					if(CheckBoxAdapter.getCheckedMap().get(i))
					{
						CheckBoxAdapter.getCheckedMap().put(i,false);
						selectedCount--;
					}
				}
				refreshSelectedCount();
			}
		}).create();

		alertDialog.show();
		alertDialog.setCanceledOnTouchOutside(false);
	}

	/*
	 * (non-Javadoc)
	 * 
	 * @see android.app.Activity#onCreate(android.os.Bundle) 监听列表项 如何改变勾选状态
	 */
	@Override
	public void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);

		if(debugEnabled)
			Logger.debug(TAG, "onCreate");
		
		AppConfig.diagStatusText = "DataStreamSelect:\n";
		FileUtil.writeLog(AppConfig.diagStatusText, AppConfig.diagErrorText);
		
		
		setContentView(R.layout.diag_datastream_select);

		initProgressDialog();

		listView = (ListView) findViewById(R.id.lv);
		selectAllButton = (Button) findViewById(R.id.bt_selectall);
		cancelAllButton = (Button) findViewById(R.id.bt_cancelselectall);
		backButton = (Button) findViewById(R.id.bt_back);
		okButton = (Button) findViewById(R.id.bt_ok);
		countText = (TextView) findViewById(R.id.tv);

		updateVehicleNumber();

		// Created before loadStreams, which appends to it, and before the adapter that shows it.
		names = new ArrayList<String>();
		
		loadStreams();
		
		adapter = new CheckBoxAdapter(names, this);
		listView.setAdapter(adapter);

		backButton.setOnClickListener(new View.OnClickListener()
		{
			public void onClick(View v)
			{			
				// 显示等待框
				progressDialog.show();
				// Same header layout as OK with nothing chosen: bitCount 300 = 0x012C gives
				// buffer[0]=0x01, buffer[1]=0x2C, and buffer[2]=0 for no mask bytes.
				int bitCount = streamSelection.getBitCount();
				ActivityState.buffer[0] = (byte) ((bitCount >> 8) & 0xFF);
				ActivityState.buffer[1] = (byte) ((bitCount) & 0xFF);
				ActivityState.buffer[2] = (byte) (0);
			
				ActivityState.enabled = true;
			}
		});

		selectAllButton.setOnClickListener(new View.OnClickListener()
		{
			public void onClick(View v)
			{
				// 将所有的数据流全选
				for(int i = 0; i < names.size(); i++)
				{
					CheckBoxAdapter.getCheckedMap().put(i, true);
				}

				// Every row is now ticked, so the total is set directly instead of counted up.
				selectedCount = names.size();
				refreshSelectedCount();
			}
		});

		cancelAllButton.setOnClickListener(new View.OnClickListener()
		{
			public void onClick(View v)
			{
				// 将所有被勾选的取消掉
				for(int i = 0; i < names.size(); i++)
				{
					// Only entries that were true lower the total, which keeps selectedCount equal
					// to the number of ticked rows.
					if(CheckBoxAdapter.getCheckedMap().get(i))
					{
						CheckBoxAdapter.getCheckedMap().put(i,false);
						selectedCount--;
					}
				}

				refreshSelectedCount();
			}
		});

		okButton.setOnClickListener(new View.OnClickListener()
		{
			public void onClick(View v)
			{
				// Does nothing while ActivityState.enabled is already set, so a second tap cannot
				// overwrite a packed buffer.
				if(ActivityState.enabled)
					return;
		
				// The mask is rebuilt from scratch: ticking rows 0 and 2 sets bits 0 and 2 only.
				streamSelection.clearMask();
				int count = 0;												
				for(int i = 0; i < names.size(); i++)
				{
					if(CheckBoxAdapter.getCheckedMap().get(i))
					{							
						streamSelection.setBit(i);
						count++;						
					}
				}
				int bitCount = streamSelection.getBitCount();
				ActivityState.buffer[0] = (byte) ((bitCount >> 8) & 0xFF);
				ActivityState.buffer[1] = (byte) ((bitCount) & 0xFF);
				// Zero ticks asks for confirmation, more than 128 opens the dialog that clears all
				// ticks, and anything else is sent.
				if(count == 0)
				{
					ActivityState.buffer[2] = 0;
					showNoSelectionDialog();
				}
				else if(count > 128)
				{
					showTooManyDialog();
				}
				else
				{
					int length = streamSelection.getMaskLength();
					// Only the low 8 bits of the mask length fit in buffer[2]; the mask bytes
					// follow from buffer[3], so a length of 4 fills buffer[3] to buffer[6].
					ActivityState.buffer[2] = (byte) (length & 0xFF);
					byte[] temp = streamSelection.getMask();	
					for( index = 0; index < length; index++ )
					{
						ActivityState.buffer[index+3] = temp[index];				
					}				
					ActivityState.enabled = true;
					progressDialog.show();
				}	
			} 
		});
		
		listView.setOnItemClickListener(new AdapterView.OnItemClickListener()
		{
			public void onItemClick(AdapterView<?> parent, View view, int position, long id)
			{
				// Assumes the adapter tags each row view with an ItemViewHolder; the toggled state
				// goes to the map and moves the total up or down by one.
				ItemViewHolder vh = (ItemViewHolder) view.getTag();
				vh.checkBox.toggle();
				CheckBoxAdapter.getCheckedMap().put(position, vh.checkBox.isChecked());

				if(vh.checkBox.isChecked())
				{
					selectedCount++;
				} 
				else 
				{
					selectedCount--;
				}				
				String formatString = getString(R.string.ds_select_number_Text);
				String result = String.format(formatString, selectedCount);
				countText.setText(result);
			}
		});

		activityTracker.register(this);
	}

	/*
	 * (non-Javadoc)
	 * 
	 * @see android.app.Activity#onDestroy()
	 */
	@Override
	protected void onDestroy()
	{
		super.onDestroy();

		if(debugEnabled)
			Logger.debug(TAG, "onDestroy");

		activityTracker.unregister();

		// Dismisses a still-showing waiting dialog so it does not outlive the activity.
		if(progressDialog != null && progressDialog.isShowing())
		{
			progressDialog.dismiss();
		}
	}

	/*
	 * (non-Javadoc)
	 * 
	 * @see android.app.Activity#onKeyDown(int, android.view.KeyEvent)
	 */
	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event)
	{
		// Back opens the result dialog instead of closing the screen; menu is swallowed.
		if(keyCode == KeyEvent.KEYCODE_BACK)
		{
			ExitDialogs.openResultDialog(this, null);
			return true;
		}
		else if(keyCode == KeyEvent.KEYCODE_MENU)
		{
			return true;
		}

		return super.onKeyDown(keyCode, event);
	}

	/*
	 * (non-Javadoc)
	 * 
	 * @see android.app.Activity#onStart()
	 */
	@Override
	protected void onStart()
	{
		super.onStart();

		if(debugEnabled)
			Logger.debug(TAG, "onStart");

		// Records this screen as the current one each time it becomes visible.
		ActivityState.setCurrentActivity(ActivityState.ActivityId.DataStreamSelectActivity);
	}

}
