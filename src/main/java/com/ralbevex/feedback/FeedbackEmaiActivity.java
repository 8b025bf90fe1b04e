/*
 * Collects a feedback report in a form and uploads it. onCreate creates a waiting dialog and
 * starts checkNetworkAsync on a worker thread. If NetworkUtils.prepareOss returns a positive
 * status, the result of refreshPublicIp goes into serverInfo and MSG_RETRY makes the handler bind
 * the form and fill defaults; otherwise MSG_NO_NETWORK shows an alert and the form is never bound.
 * Submitting builds an eleven-line report plus serverInfo, checks the network again on another
 * thread, then uploads it as a DiagReport and also mails it. The upload callback posts MSG_SEND_OK
 * or MSG_SEND_FAIL, and the handler shows the result.
 */
package com.ralbevex.feedback;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.KeyEvent;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;

import com.ralbevex.base.BaseActivity;
import com.ralbevex.config.AppConfig;
import com.ralbevex.diag.DawApp;
import com.ralbevex.network.NetworkUtils;
import com.ralbevex.util.DeviceInfo;
import com.jalbenor.buddy2.R;
import com.prilelor.AppInitializer;
import com.prilelor.api.callback.ResultCallback;
import com.prilelor.error.ServerError;
import com.prilelor.services.feedback.DiagReport;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class FeedbackEmaiActivity extends BaseActivity {
	private final String tag = "FeedbackEmaiActivity";
	private boolean debug = AppConfig.logUploadEnabled;
	private DawApp app = null;
	private ImageView leftButton, rightButton;
	private Button submitButton;
	private String reportBody;
	Activity activity = this;
	AlertDialog alertDialog;
	private String subject = null;
	private String body = null;
	private String recipient = null;
	private ProgressDialog progressDialog = null;
	private String titleText = null;
	private String successText = null;
	private EditText productName, productSn, appVersion, autoBrand, vehicleName;
	private EditText vinCode, diagSoftwareName, diagSoftwareVersion, problem;
	private EditText date, contact;
	private final int MSG_SEND_OK = 1;
	private final int MSG_SEND_FAIL = 2;
	private final int MSG_NO_NETWORK = 3;
	private final int MSG_RETRY = 4;
	/**
	 * Eleven fixed slots, allocated in fillDefaults and filled by buildReport in the form's field
	 * order.
	 */
	private String reportLines[];
	/**
	 * Written on the network-check thread before MSG_RETRY is posted and appended as is to the
	 * report. If refreshPublicIp returned null, string concatenation adds the text null.
	 */
	private String serverInfo = null;
	/**
	 * Upper bound on the problem text, enforced in afterTextChanged.
	 */
	private int maxLength = 200;


	/**
	 * Runs only from the MSG_RETRY handler, so the fields, the buttons and the submit listener
	 * exist only after a successful network check.
	 */
	private void initViews() {
		productName = (EditText) findViewById(R.id.et_feedback_productname);
		productSn = (EditText) findViewById(R.id.et_feedback_productsn);
		appVersion = (EditText) findViewById(R.id.et_feedback_appversion);
		autoBrand = (EditText) findViewById(R.id.et_feedback_autobrand);
		vehicleName = (EditText) findViewById(R.id.et_feedback_vehiclename);
		vinCode = (EditText) findViewById(R.id.et_feedback_vincode);
		diagSoftwareName = (EditText) findViewById(R.id.et_feedback_diagsoftwarename);
		diagSoftwareVersion = (EditText) findViewById(R.id.et_feedback_diagsoftwarenver);
		date = (EditText) findViewById(R.id.et_feedback_date);
		problem = (EditText) findViewById(R.id.et_feedback_problem);
		contact = (EditText) findViewById(R.id.et_feedback_contact);

		leftButton = (ImageView) findViewById(R.id.left_btn);
		rightButton = (ImageView) findViewById(R.id.right_btn);
		autoBrand.requestFocus();
		// Keeps the problem text free of backslashes and no longer than maxLength characters.
		problem.addTextChangedListener(new TextWatcher() {
			private int lastLength = 0;
			int selectionEnd = 0;

			@Override
			public void onTextChanged(CharSequence s, int start, int before, int count) {
				lastLength = before + count;
				String currentString = problem.getText().toString();
				// When setText replaces the text, this watcher runs again; the second pass finds
				// no backslash and leaves the text alone, which ends the recursion.
				String res = stripBackslashes(currentString);
				if (!res.equals(currentString)) {
					problem.setText(res);
				}
				// The cursor is moved to the end on every change, including right after a
				// replacing setText.
				problem.setSelection(problem.length());
				// Leaves lastLength at the full current length, which afterTextChanged compares
				// with maxLength.
				lastLength = problem.length();
			}

			@Override
			public void beforeTextChanged(CharSequence s, int start, int count, int after) {

			}

			@Override
			public void afterTextChanged(Editable s) {
				// Cut the text back to the maximum length
				if (lastLength > maxLength) {
					selectionEnd = problem.getSelectionEnd();
					// Deletes from maxLength up to the cursor, which onTextChanged placed at the
					// end. E.g. 205 characters with maxLength 200 lose the characters at indices
					// 200 to 204.
					s.delete(maxLength, selectionEnd);
				}
			}
		});

		leftButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				returnToMain();
			}
		});

		rightButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				Intent intent = new Intent();
				// CLEAR_TOP means that if FeedbackRecordActivity is already in the task, the
				// activities above it are closed instead of another copy being stacked.
				intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
				intent.setClass(FeedbackEmaiActivity.this, FeedbackRecordActivity.class);
				startActivity(intent);
			}
		});

		submitButton = (Button) findViewById(R.id.submit_button);
		submitButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				sendFeedbackEmail();
			}
		});
	}

	/**
	 * Shows an alert with one OK button. The dialog is kept in alertDialog so that button's
	 * listener can dismiss it, and an outside touch cannot close it.
	 */
	private void showResultDialog(String info) {
		AlertDialog.Builder builder = new AlertDialog.Builder(this);
		builder.setTitle(getString(R.string.feedback_title));
		builder.setMessage(info);
		builder.setPositiveButton(getString(R.string.bt_ok_Text), new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {
				alertDialog.dismiss();
			}
		});

		alertDialog = builder.show();
		alertDialog.setCanceledOnTouchOutside(false);
	}

	private String stripBackslashes(String source) {
		// The Java literal "[\\\\]" is the regex class of a single backslash, so every backslash
		// is removed, e.g. a\b becomes ab.
		Pattern p = Pattern.compile("[\\\\]");
		Matcher m = p.matcher(source);
		return m.replaceAll("");
	}

	/**
	 * Writes into the bound fields, so it must follow initViews. It also allocates reportLines,
	 * which buildReport depends on.
	 */
	private void fillDefaults() {
		reportLines = new String[11];
		titleText = getString(R.string.feedback_title);
		successText = getString(R.string.feedback_success);
		productName.setText(getString(R.string.app_name) + ", " + DeviceInfo.getAppVersionName(this));
		// Without a logged-in user, a fixed serial string is shown instead of the user's serial
		// number.
		if (AppInitializer.sessionManager.getUser() == null) {
			productSn.setText("LM1600001001");
		} else {
			productSn.setText(AppInitializer.sessionManager.getUser().getSn());
		}
		appVersion.setText(DeviceInfo.getAppVersionName(this));
		date.setText(DeviceInfo.currentTimestamp());
	}

	/**
	 * Each line is a hint label followed by the trimmed field text, except the last, which uses
	 * the literal label "contact:". Lines are joined with ";\n" and serverInfo goes last, e.g.
	 * lines "A:x" and "B:y" give "A:x;\nB:y;\n" followed by serverInfo.
	 */
	private void buildReport() {
		reportLines[0] = getString(R.string.feedback_productname_hint) + productName.getText().toString().trim();
		reportLines[1] = getString(R.string.feedback_productsn_hint) + productSn.getText().toString().trim();
		reportLines[2] = getString(R.string.feedback_appversion_hint) + appVersion.getText().toString().trim();
		reportLines[3] = getString(R.string.feedback_autobrand_hint) + autoBrand.getText().toString().trim();
		reportLines[4] = getString(R.string.feedback_vehiclename_hint) + vehicleName.getText().toString().trim();
		reportLines[5] = getString(R.string.feedback_vincode_hint) + vinCode.getText().toString().trim();
		reportLines[6] = getString(R.string.feedback_diagsoftwarename_hint) + diagSoftwareName.getText().toString().trim();
		reportLines[7] = getString(R.string.feedback_diagsoftwarenver_hint) + diagSoftwareVersion.getText().toString().trim();
		reportLines[8] = getString(R.string.feedback_date_hint) + date.getText().toString().trim();
		reportLines[9] = getString(R.string.feedback_problem_hint) + problem.getText().toString().trim();
		reportLines[10] = "contact:" + contact.getText().toString().trim();
		reportBody = "";
		for (int i = 0; i < reportLines.length; i++) {
			reportBody = reportBody + reportLines[i] + ";\n";
		}
		reportBody = reportBody + serverInfo;

	}

	/**
	 * The report is built from the form on the main thread before the worker starts, so the worker
	 * only reads reportBody.
	 */
	private void sendFeedbackEmail() {
		progressDialog.show();
		
		buildReport();
		new Thread(new Runnable() {
			@Override
			public void run() {
		// Runs on a worker thread. A result above zero means the network is usable.
		int netStatus= NetworkUtils.prepareOss(app, FeedbackEmaiActivity.this);
		
		if (netStatus > 0) {
			// Either onSuccess overload posts MSG_SEND_OK and onError posts MSG_SEND_FAIL, so the
			// result dialog reflects the upload alone.
			ResultCallback cb = new ResultCallback<Integer>() {

				@Override
				public void onSuccess(Integer emailStatus) {
					Message msg = handler.obtainMessage(MSG_SEND_OK);
					handler.sendMessage(msg);
					System.out.println("ASYNC: HTML email has been sent");
				}

				@Override
				public void onSuccess(Integer emailStatus0, int emailStatus1) {
					Message msg = handler.obtainMessage(MSG_SEND_OK);
					handler.sendMessage(msg);
					System.out.println("ASYNC: HTML email has been sent");
				}

				@Override
				public void onError(ServerError error) {
					Message msg = handler.obtainMessage(MSG_SEND_FAIL);
					handler.sendMessage(msg);
					System.out.println("Server returned an error " + error.getDescription());
				}
			};
			DiagReport diagReport = new DiagReport();
			diagReport.setDescription(reportBody);
			AppInitializer.suggestionUploader.upload(diagReport, cb);
			
			// Runs right after the upload call; its outcome has no effect on which message is
			// posted.
			AppInitializer.mailService.sendMail("Feedback", reportBody, "feedback@support.example");
			
		} else {
			Message msg = handler.obtainMessage(MSG_NO_NETWORK);
			handler.sendMessage(msg);
		}
			}
		}).start();
		
	}

	/**
	 * Tied to the main looper, so the worker threads reach the UI only through messages posted
	 * here.
	 */
	private final Handler handler = new Handler() {

		String info = null;

		@Override
		public void handleMessage(Message msg) {
			// Every message first closes the waiting dialog opened by checkNetworkAsync or
			// sendFeedbackEmail.
			if (progressDialog != null && progressDialog.isShowing()) {
				progressDialog.dismiss();
			}

			switch (msg.what) {
				case MSG_SEND_OK:
					info = getString(R.string.feedback_sendemail_ok);
					showResultDialog(info);
					break;
				case MSG_SEND_FAIL:
					info = getString(R.string.feedback_sendemail_fail);
					showResultDialog(info);
					break;
				case MSG_NO_NETWORK:
					info = getString(R.string.user_notconnectnet);
					showResultDialog(info);
					break;
				// Reached only after the first network check succeeds; the form is bound before
				// defaults are written into it.
				case MSG_RETRY:
					initViews();
					fillDefaults();
					break;
			}

		};
	};

	/**
	 * Not cancelable, so the user waits until the handler dismisses it.
	 */
	private void initProgressDialog() {
		progressDialog = new ProgressDialog(this);
		progressDialog.setMessage(getString(R.string.waiting));
		progressDialog.setCancelable(false);
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.feedback_email);
		app = (DawApp) getApplication();

		// The dialog must exist before checkNetworkAsync shows it.
		initProgressDialog();
		checkNetworkAsync();
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		// Back returns to the main screen, and Menu is consumed without action.
		if (keyCode == KeyEvent.KEYCODE_BACK) {
			returnToMain();
			return true;
		} else if (keyCode == KeyEvent.KEYCODE_MENU) {
			return true;
		}
		return super.onKeyDown(keyCode, event);
	}

	/**
	 * Starts AppConfig.appClass with Action=ReturnToMain, finishes this activity and fades between
	 * the two.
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
	
	private void checkNetworkAsync(){
		progressDialog.show();
		new Thread(new Runnable() {
			@Override
			public void run() {
				int netStatus = NetworkUtils.prepareOss(app, FeedbackEmaiActivity.this);
				if (netStatus > 0) {
					// Set before the message is posted, so the handler finds it in place when
					// MSG_RETRY arrives.
					serverInfo = NetworkUtils.refreshPublicIp();
					Message msg = handler.obtainMessage(MSG_RETRY);
					handler.sendMessage(msg);
				} else {
					Message msg = handler.obtainMessage(MSG_NO_NETWORK);
					handler.sendMessage(msg);
				}
			}
		}).start();
	}

}
