/*
 * Lists feedback records in the list activity's ListView. onCreate binds the title bar, creates a
 * FeedbackListAdapter and attaches it, then adds two sample records titled from string resources
 * and stamped with the current time. The adapter must exist before bindListView and
 * addMockRecords, which both use it. Both title-bar buttons just finish the activity.
 */
package com.ralbevex.feedback;

import android.os.Bundle;
import android.view.View;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.ralbevex.base.BaseListActivity;
import com.jalbenor.buddy2.R;

import java.text.SimpleDateFormat;
import java.util.Date;

public class FeedbackRecordActivity extends BaseListActivity {

	private ListView listView = null;
	private FeedbackListAdapter adapter = null;
	
	private ImageView rightButton = null;
	private ImageView leftButton = null;
	private TextView titleView = null;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.feedback_my_feedback);
		initViews();
		createAdapter();
		bindListView();
		addMockRecords();
	}

	private void initViews() {
		leftButton = (ImageView)findViewById(R.id.left_btn);
		leftButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				finish();
			}
		});
		rightButton = (ImageView)findViewById(R.id.right_btn);
		rightButton.setImageResource(R.drawable.feedback_icon_feedback);
		rightButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				finish();
			}
		});
		titleView = (TextView)findViewById(R.id.title_name);
		titleView.setText(R.string.feedback_record);
	}

	private void addMockRecords() {
		RecordItem item0 = new RecordItem();
		item0.title = getResources().getString(R.string.mock_record_first);
		// Minute precision, year first, 24-hour clock; one formatter serves both records.
		SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd HH:mm");
		item0.time = sdf.format(new Date());
		adapter.getItems().add(item0);
		RecordItem item1 = new RecordItem();
		item1.title = getResources().getString(R.string.mock_record_second);
		item1.time = sdf.format(new Date());
		adapter.getItems().add(item1);
		// The records are added after the adapter is attached, so the list must be told to redraw.
		adapter.notifyDataSetChanged();
	}

	private void bindListView(){
		listView = getListView();
		listView.setAdapter(adapter);
	}

	/**
	 * Must run before bindListView and addMockRecords, which both use adapter.
	 */
	private void createAdapter() {
		adapter = new FeedbackListAdapter(this);
	}
}
