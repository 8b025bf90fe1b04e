/*
 * Lists the same stream labels as the data stream selector, taken from the StreamSelectData in the
 * extra SPT_STREAM_SELECT_ID, and lets each row be paired with one of two chart types through a
 * ChartsSelectAdapter. The per-row choices live in the adapter's static selected map, keyed by
 * list position. The cancel-all button writes 0 to each row already in that map and redraws the
 * list. onCreate must fill names and chartTypes before it builds the adapter.
 */
package com.ralbevex.diag.activity;

import android.app.ProgressDialog;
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
import com.jalbenor.buddy2.R;
import com.prilelor.log.Logger;

import java.util.ArrayList;

/**
 * 数据流选择(自定义曲线图)
 */
public class DataStreamSelectChartsActivity extends BaseDiagActivity
{
	// ==================================================================================
	// Members
	private ListView listView;
	private ChartsSelectAdapter adapter;

	private Button cancelAllButton;
	private Button backButton;
	private Button okButton;
	private TextView countText;
	
	/**
	 * Selection read from the intent extras; its item count decides how many rows are listed.
	 */
	StreamSelectData streamSelection;
	
	private Bundle extras;

	ArrayList<DataItem> streams;

	private ArrayList<String> names;
	
	/**
	 * Two labels, the line chart at index 0 and the column chart at index 1, handed to the
	 * adapter.
	 */
	private String[] chartTypes;

	private ProgressDialog progressDialog;

	private final String TAG = "DataStreamSelectChartsActivity";
	private boolean debugEnabled = AppConfig.logTimestamps;

	private int streamCount = 0;
	/**
	 * Shared loop counter used by loadStreams.
	 */
	int index = 0;

	private ReceiverRegistrar activityTracker = new ReceiverRegistrar();
	
	
	/**
	 * 加载数据流数据
	 */
	private void loadStreams()
	{
		// Needs the extras and the serialized selection; names must exist first, and getItems()
		// must hold at least getBitCountValue() entries.
		extras = getIntent().getExtras();
		streamSelection = (StreamSelectData) extras.getSerializable("SPT_STREAM_SELECT_ID");
		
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
	
	private void loadChartTypes()
	{
		chartTypes = new String[2];
		
		chartTypes[0] = getString(R.string.charttype_linechart);
		chartTypes[1] = getString(R.string.charttype_columnchart);
	}

	/**
	 * 刷新列表
	 */
	private void refreshList()
	{
		// Redraws the rows so each one shows its value from the selected map after a bulk reset.
		adapter.notifyDataSetChanged();
	}

	private void initProgressDialog()
	{
		// Spinner cancelable by the back key but not by a touch outside, shown by the back button.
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

	/*
	 * (non-Javadoc)
	 * 
	 * @see android.app.Activity#onCreate(android.os.Bundle)
	 */
	@Override
	public void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);

		if(debugEnabled)
			Logger.debug(TAG, "onCreate");

		// Uses its own charts layout, which has no select-all button, so only cancel-all is looked
		// up.
		setContentView(R.layout.diag_datastream_chartsselect);

		initProgressDialog();

		listView = (ListView) findViewById(R.id.lv);
		cancelAllButton = (Button) findViewById(R.id.bt_cancelselectall);
		backButton = (Button) findViewById(R.id.bt_back);
		okButton = (Button) findViewById(R.id.bt_ok);
		countText = (TextView) findViewById(R.id.tv);

		// Created before loadStreams appends labels to it.
		names = new ArrayList<String>();
		
		loadStreams();
		
		loadChartTypes();
		
		// Both names and chartTypes must be filled before this point.
		adapter = new ChartsSelectAdapter(names, chartTypes, this);
		listView.setAdapter(adapter);

		backButton.setOnClickListener(new View.OnClickListener()
		{
			public void onClick(View v)
			{			
				// 显示等待框
				progressDialog.show();
		
				streamSelection.getBitCount();
			}
		});

		cancelAllButton.setOnClickListener(new View.OnClickListener()
		{
			public void onClick(View v)
			{
				// 将所有已选择的图表类型清零
				for(int i = 0; i < names.size(); i++)
				{
					// Rows with no entry in the map are left absent; only rows that have one are
					// reset to 0.
					if(ChartsSelectAdapter.getSelectedMap().get(i) != null)
					{
						ChartsSelectAdapter.getSelectedMap().put(i,0);						
					}
				}

				refreshList();
			}
		});

		okButton.setOnClickListener(new View.OnClickListener()
		{
			public void onClick(View v)
			{
				// Does nothing while ActivityState.enabled is already set.
				if(ActivityState.enabled)
					return;
							
				for(int i = 0; i < names.size(); i++)
				{
					ChartsSelectAdapter.getSelectedMap().get(i);
				}
				streamSelection.getBitCount();
			} 
		});
		
		listView.setOnItemClickListener(new AdapterView.OnItemClickListener()
		{
			public void onItemClick(AdapterView<?> parent, View view, int position, long id)
			{
				
			}
		});

		// Paired with the unregister call in onDestroy.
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
		if(keyCode == KeyEvent.KEYCODE_BACK)
		{
			// Back opens the result dialog rather than closing the screen; menu is swallowed.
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
		ActivityState.setCurrentActivity(ActivityState.ActivityId.DataStreamSelectChartsActivity);
	}

}
