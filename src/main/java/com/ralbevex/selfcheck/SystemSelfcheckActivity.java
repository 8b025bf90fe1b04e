/*
 * Shows the self-check screen: titled status rows from SelfcheckInfoCollector plus back,
 * screenshot and feedback buttons. Feedback runs as a chain of worker threads and handler
 * messages. checkNetwork tests the connection and posts MSG_COLLECT_DATA; collectAndUpload builds
 * and hands off the report and posts MSG_SHOW_AFTER_SENDMAIL; sendEmail submits it, and 107 or 108
 * shows the outcome. The handler runs on the main thread and hides the spinner on every message.
 * report, reportKey, summary, attachmentPath and deviceId are each written in one step and read in
 * a later one.
 */
package com.ralbevex.selfcheck;

import android.app.AlertDialog;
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
import android.widget.Toast;

import com.ralbevex.base.BaseActivity;
import com.ralbevex.config.AppConfig;
import com.ralbevex.diag.DawApp;
import com.ralbevex.diag.activity.ActivityState;
import com.ralbevex.diag.util.DateUtil;
import com.ralbevex.diag.util.ScreenshotHelper;
import com.ralbevex.network.NetworkUtils;
import com.jalbenor.buddy2.R;
import com.prilelor.AppInitializer;
import com.prilelor.api.callback.ResultCallback;
import com.prilelor.error.ServerError;
import com.prilelor.services.feedback.DiagReport;

import java.util.ArrayList;

public class SystemSelfcheckActivity extends BaseActivity {
    private final String LOG_TAG = "SelfcheckActivity";
    /**
     * Read once at construction from ActivityState.active; it gates the lifecycle log lines.
     */
    private boolean DBG = ActivityState.active;
    private int counter = 0;

    private AlertDialog alertDialog;
    private ListView listView;
    private Button backButton;
    private Button screenshotButton;
    private Button feedbackButton;


    private ProgressDialog progressDialog;

    private DawApp app;

    private SelfCheckAdapter adapter;
    private SelfcheckInfoCollector infoCollector;
    private SelfCheckManager reporter;

    int index = 0;
    private ScreenshotHelper screenshotHelper = new ScreenshotHelper();

    /**
     * Text sent as the feedback description; buildReport may cut it down to the log summary.
     */
    private String report = "";
    /**
     * Timestamp from DateUtil, passed with the report to createSystemLog and later to
     * downloadFilesToDir.
     */
    private String reportKey;

    private String deviceId = null;
    private String extraInfo = null;
    private String unusedInfo = null;

    private ArrayList<String> titles = new ArrayList<String>();
    private ArrayList<String> values = new ArrayList<String>();

    private String summary = null;
    private String attachmentPath = null;

    @Override
    public void onCreate(Bundle savedInstanceState){
        super.onCreate(savedInstanceState);

        if(DBG) Log.i(LOG_TAG,"onCreate called.");

    	app = (DawApp) this.getApplication();

    	infoCollector = new SelfcheckInfoCollector();
		infoCollector.setContext(this);

        // The reporter gets this activity and the application object before any feedback step uses
        // it.
        reporter = new SelfCheckManager();
        reporter.init(this, app);

        setContentView(R.layout.selfcheck_main);
        initProgressDialog();

        listView = (ListView)findViewById(R.id.lv);
        backButton  = (Button)findViewById(R.id.bt_back);
        screenshotButton = (Button)findViewById(R.id.bt_screenshot);
        feedbackButton = (Button)findViewById(R.id.bt_feedback);

		infoCollector = new SelfcheckInfoCollector();
		infoCollector.setContext(this);
		titles = new ArrayList<String>();
		values = new ArrayList<String>();

		// A fresh collector fills each list exactly once, giving eight titles matched by eight
		// values.
		titles = infoCollector.getTitles();
		values = infoCollector.getValues();

		adapter = new SelfCheckAdapter(titles, values, this);
		listView.setAdapter(adapter);

        backButton.setOnClickListener(new View.OnClickListener()
        {
        	@Override
        	public void onClick(View v){
                returnToMain();
        	}
        });

		screenshotButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				screenshotHelper.takeScreenshot(SystemSelfcheckActivity.this);
				String str = getString(R.string.notice_capture_text);
				Toast.makeText(SystemSelfcheckActivity.this, str, Toast.LENGTH_SHORT).show();
			}
		});


        feedbackButton.setOnClickListener(new View.OnClickListener(){
        	@Override
        	public void onClick(View v){
        		checkNetwork();
        	}
        });


        listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
        	@Override
        	public void onItemClick(AdapterView<?> adapterView, View view, int position, long id) {
        	}
        });
    }

    @Override
    protected void onStart(){
        super.onStart();
        if(DBG) Log.i(LOG_TAG,"onStart called.");
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        if(DBG) Log.i(LOG_TAG,"onDestroy called.");
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // Back returns to the main self-check screen instead of just closing; Menu is consumed and
        // does nothing.
        if (keyCode == KeyEvent.KEYCODE_BACK) {
            returnToMain();
            return true;
        }else if (keyCode == KeyEvent.KEYCODE_MENU) {
            return true;
        }else{
            return super.onKeyDown(keyCode, event);
        }
    }

    private void returnToMain(){
    	// Opens SelfcheckMainActivity with the extra Action=ReturnToMain and finishes this screen.
    	// The fade is set last, as it must follow startActivity and finish to apply.
    	Intent intent = new Intent(SystemSelfcheckActivity.this, SelfcheckMainActivity.class);
        Bundle extras = new Bundle();
        extras.putString("Action", "ReturnToMain");
        intent.putExtras(extras);
        startActivity(intent);
        finish();
        this.overridePendingTransition(android.R.anim.fade_in, android.R.anim.fade_out);
    }

    /**
     * Shows an OK-only dialog under the feedback title that outside touches don't close.
     * alertDialog holds only the most recent dialog, and that is the one the OK button dismisses.
     * Once the user has left the screen, the result is not shown.
     */
    private void showDialog(String str) {
    	if (isFinishing()) return;
    	AlertDialog.Builder builder = new AlertDialog.Builder(SystemSelfcheckActivity.this);
		builder.setTitle(getString(R.string.feedback_title));
		builder.setMessage(str);
		builder.setPositiveButton(getString(R.string.bt_ok_Text), new DialogInterface.OnClickListener() {
		    @Override
		    public void onClick(DialogInterface arg0, int arg1) {
		    	alertDialog.dismiss();
		    }
		});
	    alertDialog = builder.show();
        alertDialog.setCanceledOnTouchOutside(false);
    }

    /**
     * One spinner is shared by every feedback step; back can cancel it, but a touch outside
     * cannot.
     */
    private void initProgressDialog(){
    	progressDialog = new ProgressDialog(this);
    	if (progressDialog != null) {
            if (progressDialog.isShowing())
                return;
            progressDialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
            progressDialog.setTitle(getString(R.string.waitting_title));
            progressDialog.setMessage(getString(R.string.waitting_Text));
            progressDialog.setIndeterminate(false);
            progressDialog.setCancelable(true);
            progressDialog.setCanceledOnTouchOutside(false);
        }
    }

	private void buildReport(){
		report = "";
		// Uses the same title, value and ';\n' layout as SelfcheckInfoCollector.buildReport, then
		// adds deviceId from checkNetwork and extraInfo as the last two lines.
		for(index = 0; index < titles.size(); index++){
			report += titles.get(index);
			report += values.get(index) + ";\n";
		}
		report += deviceId + ";\n";
    	report += extraInfo + ";\n";

    	reportKey = DateUtil.currentCompactTimestamp();
    	// logPath and logName are read right after this call and become attachmentPath and summary
    	// for the upload.
    	reporter.createSystemLog(report, reportKey);

    	attachmentPath = reporter.logPath;
    	summary = reporter.logName;

    	// If system info is too long, only send the summary
        if(report.length() > 1024){
        	report = summary + ";\n";
        }
	}

	/**
	 * Shows the spinner, then checks prepareOss off the UI thread. A positive result stores the
	 * public IP in deviceId and posts MSG_COLLECT_DATA; any other result posts 101 for the
	 * no-network dialog.
	 */
	private void checkNetwork() {
		progressDialog.show();
		new Thread(new Runnable(){
        	@Override
    		public void run(){
        		Message msgSendMessage;
                if(NetworkUtils.prepareOss(app, SystemSelfcheckActivity.this) > 0){

                	deviceId = NetworkUtils.refreshPublicIp();
                	Message uiMsg = handler.obtainMessage(SystemSelfcheckActivity.MSG_COLLECT_DATA);
            		handler.sendMessage(uiMsg);

                }else{
                	msgSendMessage = handler.obtainMessage(101);
            		handler.sendMessage(msgSendMessage);
                }
        	}
        }).start();
		return;
	}

	final static private int MSG_COLLECT_DATA = 109;
	final static private int MSG_SHOW_AFTER_SENDMAIL = 110;
	/**
	 * Every message first hides the spinner. 101 shows the no-network dialog and 102 does nothing
	 * more. 107 and 108 show send success or failure. MSG_COLLECT_DATA starts collectAndUpload and
	 * MSG_SHOW_AFTER_SENDMAIL starts sendEmail. Other codes only hide the spinner.
	 */
	final private Handler handler = new Handler()
	{
		// Shared by all cases; it only holds the dialog text for the current message.
		String str = null;
		public void handleMessage(Message msg)
		{
			if(progressDialog != null){
				if(progressDialog.isShowing()){
                    progressDialog.dismiss();
                }
			}
			switch(msg.what)
            {
				case 102:
					return;
				case 101:
					str = getString(R.string.user_notconnectnet);
					showDialog(str);
					break;
				case MSG_SHOW_AFTER_SENDMAIL:
                    sendEmail();
								break;

				case MSG_COLLECT_DATA:
					collectAndUpload();
					break;
				case 107:
					str = getString(R.string.feedback_sendemail_ok);
					showDialog(str);
					break;
				case 108:
					str = getString(R.string.feedback_sendemail_fail);
					showDialog(str);
					break;
            }
		}
    };

    /**
     * Called on the UI thread after collection finishes; the network work runs on a worker
     * thread. Only the suggestionUploader submission reports back, as message 107 or 108; the
     * mailService send has no callback here.
     */
    private void sendEmail(){
		// Shown again because the handler hid it before calling here; skipped once the activity is
		// finishing.
		if (!isFinishing()) progressDialog.show();

		new Thread(new Runnable(){
			@Override
			public void run(){
		// Rechecks the connection; without one it posts 101 instead of sending.
		if(NetworkUtils.prepareOss(app, SystemSelfcheckActivity.this) > 0){
			String mEmail = "selfcheck@mail.example";
			String description = report;

			// Both onSuccess forms post 107 and onError posts 108, so the result dialog appears on
			// the main thread whatever thread calls back.
			ResultCallback<Integer> callback = new ResultCallback<Integer>() {
				@Override
				public void onSuccess(Integer result) {
					Message msg = handler.obtainMessage(107);
					handler.sendMessage(msg);
					System.out.println("ASYNC: HTML email has been sent");
				}

				@Override
				public void onSuccess(Integer result, int more) {
					Message msg = handler.obtainMessage(107);
					handler.sendMessage(msg);
					System.out.println("ASYNC: HTML email has been sent");
				}

				@Override
				public void onError(ServerError error) {
					Message msg = handler.obtainMessage(108);
				    handler.sendMessage(msg);
					System.out.println("Server returned an error "+error.getErrorInfo());
				}
			};

			String tag = "Selfcheck";

			DiagReport diagReport = new DiagReport();
			diagReport.setDescription(description);
		    AppInitializer.suggestionUploader.upload(diagReport, callback);
		    AppInitializer.mailService.sendMail(tag, description, mEmail);
		}else{
        	Message sendMessage = handler.obtainMessage(101);
    		handler.sendMessage(sendMessage);
		}
			}
		}).start();
    }

	/**
	 * On a worker thread this builds the report and hands the log file to the reporter. Pending
	 * files and the files for reportKey are handled only when that call returns 1. Without a
	 * backup directory it posts 100, which just hides the spinner. Unless the upload found no
	 * network, MSG_SHOW_AFTER_SENDMAIL follows, which leads to sendEmail.
	 */
	private void collectAndUpload(){
		// Reshown for the same reason as in sendEmail: the handler hid it before dispatching
		// MSG_COLLECT_DATA.
		if (!isFinishing()) progressDialog.show();

		new Thread(new Runnable(){
            @Override
            public void run(){
            	Message message;

            	if(AppConfig.autodiagBackupDir == null){
                    message = handler.obtainMessage(100);
                }else{
                    // Runs off the UI thread and fills report, reportKey, summary and
                    // attachmentPath, which the upload below and sendEmail then read.
                    buildReport();
                    int reportResult = reporter.downloadSingleFile(handler, summary, attachmentPath);
                    if(reportResult == 1){
                    	reporter.downloadPendingFiles(handler);
                    	reporter.downloadFilesToDir(handler, reportKey);
                    }
                    // -1 has already posted 101 (no network), so the mail step is skipped.
                    if(reportResult < 0){
                    	return;
                    }
                    message = handler.obtainMessage(MSG_SHOW_AFTER_SENDMAIL);
                }
    			handler.sendMessage(message);
            }
        }).start();
	}
}
