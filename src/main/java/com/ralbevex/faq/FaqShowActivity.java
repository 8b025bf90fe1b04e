/*
 * Shows a fixed FAQ list. onCreate finds the views, opens a progress dialog and starts a worker
 * thread that fills items from string resources. The worker then posts MSG_DATA_LOADED to the
 * handler, which binds the adapter and wires the buttons on the main thread. Because setupViews
 * runs only after loading, the adapter is built over a list that is already full. The back button,
 * the ok button and the hardware Back key all leave through returnToMain.
 */
package com.ralbevex.faq;

import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.Log;
import android.view.KeyEvent;
import android.view.View;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.ListView;

import com.ralbevex.base.BaseActivity;
import com.ralbevex.config.AppConfig;
import com.ralbevex.diag.DawApp;
import com.jalbenor.buddy2.R;

import java.util.ArrayList;

public class FaqShowActivity extends BaseActivity {
	private final String tag = "FaqShowActivity";
	private boolean debug = false;
	private DawApp app = null;
	private ListView faqList;
	private FaqAdapter adapter;
	private Button backButton, okButton;
	/**
	 * Filled once by loadFaqData on the worker thread, then shared by reference with the adapter.
	 */
	private ArrayList<FaqItem> items = new ArrayList<FaqItem>();
	private int pendingCount = 0;
	private int retryCount = 0;
	private ProgressDialog progressDialog = null;
	private final int MSG_DATA_LOADED = 1;
	private final int MSG_RESERVED = 2;

	/**
	 * Must run only after loadFaqData has finished. It is called from the handler on
	 * MSG_DATA_LOADED, so the list first appears fully populated.
	 */
	private void setupViews() {
		adapter = new FaqAdapter(items, this);
		faqList.setAdapter(adapter);

		backButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				returnToMain();
			}
		});

		okButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				returnToMain();
			}
		});

		faqList.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {

			}
		});

	}

	/**
	 * Builds the items in five groups. Within each group the question and answer resource lists
	 * are walked in parallel by index, so both lists must have the same length and matching order.
	 * Each number is the group number, a dot and the 1-based index, e.g. the third vehicle
	 * question (i = 2) becomes "1.3".
	 */
	private void loadFaqData() {
		ArrayList<Integer> question1 = new ArrayList<Integer>();
		question1.add(R.string.qa_vehicle_update_q);
		question1.add(R.string.qa_vehicle_delete_q);
		question1.add(R.string.qa_vehicle_deleteold_q);
		question1.add(R.string.qa_vehicle_batchdeleteold_q);

		ArrayList<Integer> answer1 = new ArrayList<Integer>();
		answer1.add(R.string.qa_vehicle_update_a);
		answer1.add(R.string.qa_vehicle_delete_a);
		answer1.add(R.string.qa_vehicle_deleteold_a);
		answer1.add(R.string.qa_vehicle_batchdeleteold_a);

		for (int i = 0; i < question1.size(); i++) {
			FaqItem item = new FaqItem();
			item.setType(getString(R.string.faq_type_vehicle));
			item.setQuestion(getString(question1.get(i)));
			item.setAnswer(getString(answer1.get(i)));
			String number = "1." + Integer.toString(i+1);
			item.setNumber(number);
			items.add(item);
		}

		ArrayList<Integer> question2 = new ArrayList<Integer>();
		question2.add(R.string.qa_record_see_q);
		question2.add(R.string.qa_record_delete_q);

		ArrayList<Integer> answer2 = new ArrayList<Integer>();
		answer2.add(R.string.qa_record_see_a);
		answer2.add(R.string.qa_record_delete_a);

		for (int i = 0; i < question2.size(); i++) {
			FaqItem item = new FaqItem();
			item.setType(getString(R.string.faq_type_record));
			item.setQuestion(getString(question2.get(i)));
			item.setAnswer(getString(answer2.get(i)));
			String number = "2." + Integer.toString(i+1);
			item.setNumber(number);
			items.add(item);
		}

		ArrayList<Integer> question3 = new ArrayList<Integer>();
		question3.add(R.string.qa_vci_is_q);
		question3.add(R.string.qa_vci_update_q);
		question3.add(R.string.qa_vci_bluetooth_q);

		ArrayList<Integer> answer3 = new ArrayList<Integer>();
		answer3.add(R.string.qa_vci_is_a);
		answer3.add(R.string.qa_vci_update_a);
		answer3.add(R.string.qa_vci_bluetooth_a);

		for (int i = 0; i < question3.size(); i++) {
			FaqItem item = new FaqItem();
			item.setType(getString(R.string.faq_type_vci));
			item.setQuestion(getString(question3.get(i)));
			item.setAnswer(getString(answer3.get(i)));
			String number = "3." + Integer.toString(i+1);
			item.setNumber(number);
			items.add(item);
		}
		
		// Single-entry groups still go through the loop, so their numbers come out as "4.1" and
		// "5.1".
		ArrayList<Integer> question4 = new ArrayList<Integer>();
		question4.add(R.string.qa_feedback_is_q);

		ArrayList<Integer> answer4 = new ArrayList<Integer>();
		answer4.add(R.string.qa_feedback_is_a);

		for (int i = 0; i < question4.size(); i++) {
			FaqItem item = new FaqItem();
			item.setType(getString(R.string.faq_type_feedback));
			item.setQuestion(getString(question4.get(i)));
			item.setAnswer(getString(answer4.get(i)));
			String number = "4." + Integer.toString(i+1);
			item.setNumber(number);
			items.add(item);
		}
		
		ArrayList<Integer> question5 = new ArrayList<Integer>();
		question5.add(R.string.qa_sd_delete_q);

		ArrayList<Integer> answer5 = new ArrayList<Integer>();
		answer5.add(R.string.qa_sd_delete_a);

		for (int i = 0; i < question5.size(); i++) {
			FaqItem item = new FaqItem();
			item.setType(getString(R.string.faq_type_sd));
			item.setQuestion(getString(question5.get(i)));
			item.setAnswer(getString(answer5.get(i)));
			String number = "5." + Integer.toString(i+1);
			item.setNumber(number);
			items.add(item);
		}

	}

	/**
	 * Does the resource lookups off the main thread and reports completion through the handler,
	 * since only the main thread may touch the list view.
	 */
	private void loadDataAsync() {
		progressDialog.show();
		new Thread(new Runnable() {
			@Override
			public void run() {
				loadFaqData();
				Message msg = new Message();
				// obtainMessage ties the message to this handler with what set to MSG_DATA_LOADED.
				msg = handler.obtainMessage(MSG_DATA_LOADED);
				handler.sendMessage(msg);
			}
		}).start();
	}

	/**
	 * Starts AppConfig.appClass with Action=ReturnToMain in its extras, finishes this activity and
	 * replaces the default transition with a fade.
	 */
	private void returnToMain() {
		Intent intent = new Intent(this, AppConfig.appClass);
		Bundle bundle = new Bundle();
		bundle.putString("Action", "ReturnToMain");
		intent.putExtras(bundle);
		startActivity(intent);
		finish();
		overridePendingTransition(android.R.anim.fade_in, android.R.anim.fade_out);
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		if (debug) {
			Log.i(tag, "onCreate called.");
		}
		app = (DawApp) getApplication();
		setContentView(R.layout.faq_show);

		faqList = (ListView) findViewById(R.id.lv);
		backButton = (Button) findViewById(R.id.bt_back);
		okButton = (Button) findViewById(R.id.bt_ok);

		// The dialog is created and shown before the worker starts, so the handler has one to
		// dismiss when loading ends.
		showLoadingDialog();
		loadDataAsync();

	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		if (debug) {
			Log.i(tag, "onDestroy called.");
		}
	}

	@Override
	protected void onStart() {
		super.onStart();
		if (debug) {
			Log.i(tag, "onStart called.");
		}
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		// Back returns to the main screen instead of just closing this activity; Menu is consumed
		// and does nothing.
		if (keyCode == KeyEvent.KEYCODE_BACK) {
			returnToMain();
			return true;
		} else if (keyCode == KeyEvent.KEYCODE_MENU) {
			return true;
		}
		return super.onKeyDown(keyCode, event);
	}

	/**
	 * Created while the activity is constructed on the main thread, so it uses the main looper and
	 * handleMessage runs there.
	 */
	private final Handler handler = new Handler() {

		@Override
		public void handleMessage(Message msg) {
			// Closes the loading dialog for any message before acting on its type.
			if (progressDialog != null && progressDialog.isShowing()) {
				progressDialog.dismiss();
			}
			switch (msg.what) {
				case MSG_DATA_LOADED:
					setupViews();
					dismissDialog();
					break;
			}
		};
	};

	/**
	 * Builds a cancelable horizontal progress dialog with range 0 to 500, starting at 0. The
	 * instance is kept in progressDialog so the handler and dismissDialog can close it later.
	 */
	public void showLoadingDialog() {
		String message = getString(R.string.notice_readdata_text);
		String title = getString(R.string.notice_readdata_title);
		progressDialog = new ProgressDialog(this);
		progressDialog.setProgressStyle(ProgressDialog.STYLE_HORIZONTAL);
		progressDialog.setTitle(title);
		progressDialog.setMessage(message);
		progressDialog.setMax(500);
		progressDialog.setProgress(0);
		progressDialog.setIndeterminate(false);
		progressDialog.setCancelable(true);
		progressDialog.show();
		// Set after show. An outside touch never cancels the dialog, while Back still can through
		// keyListener.
		progressDialog.setCanceledOnTouchOutside(false);
		progressDialog.setOnKeyListener(keyListener);
	}

	/**
	 * Returning false leaves the key unconsumed, so the dialog's own cancel handling also runs
	 * after dismissDialog.
	 */
	private DialogInterface.OnKeyListener keyListener = new DialogInterface.OnKeyListener() {

		@Override
		public boolean onKey(DialogInterface dialog, int keyCode, KeyEvent event) {
			if (keyCode == KeyEvent.KEYCODE_BACK && event.getAction() == KeyEvent.ACTION_DOWN) {
				dismissDialog();
			}
			return false;
		}
	};

	/**
	 * Does nothing once the activity is finishing, e.g. after returnToMain, and tolerates a dialog
	 * that is null or already hidden.
	 */
	public void dismissDialog() {
		if (FaqShowActivity.this.isFinishing())
			return;
		if (progressDialog != null && progressDialog.isShowing())
			progressDialog.dismiss();
	}
}
