/*
 * Shows a prompt with an edit box and returns the typed value, or a cancellation, through
 * ActivityState.buffer and ActivityState.enabled. readArguments takes the prompt text and an input
 * type from the "SPT_INPUTBOX_TEXT" ModelInfo extra, and the type picks how the OK button encodes
 * the text. Both buttons show a progress dialog first and write a reply only while
 * ActivityState.enabled is false, so a reply already pending is not overwritten. The soft keyboard
 * is raised shortly after creation by a timer.
 */
package com.ralbevex.diag.activity;

import android.app.ProgressDialog;
import android.content.Intent;
import android.os.Bundle;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import com.ralbevex.base.BaseDiagActivity;
import com.ralbevex.config.AppConfig;
import com.ralbevex.diag.entity.ModelInfo;
import com.ralbevex.diag.entity.ReceiverRegistrar;
import com.ralbevex.diag.util.DateUtil;
import com.ralbevex.diag.util.ExitDialogs;
import com.jalbenor.buddy2.R;
import com.prilelor.data.DiagDataManager;
import com.prilelor.log.Logger;

import java.util.Timer;
import java.util.TimerTask;

public class InputBoxActivity extends BaseDiagActivity {
	private final static String tag = InputBoxActivity.class.getSimpleName();
	private boolean debugEnabled = AppConfig.logTimestamps;
	private EditText inputEdit;
	private ProgressDialog progressDialog;
	private Button okButton, cancelButton;
	ModelInfo inputInfo;
	private ReceiverRegistrar mReceiverRegister = new ReceiverRegistrar();
	private String unitName = "";
	private String message = "";
	/**
	 * Input type read from ModelInfo.getSize; 7, 8, 15 and 16 are handled, and any other value
	 * makes both buttons return without replying.
	 */
	private int inputType = 0;
	private Bundle extras;

	/**
	 * Requires the SPT_INPUTBOX_TEXT extra; a missing extras bundle or ModelInfo throws
	 * NullPointerException here.
	 */
	private void readArguments() {
		Intent intent = getIntent();
		extras = intent.getExtras();
		inputInfo = (ModelInfo) extras.getSerializable("SPT_INPUTBOX_TEXT");
		inputType = inputInfo.getSize();
		unitName = inputInfo.getName();
		message = inputInfo.getCode();
	}

	/** 初始化进度条对话框 */
	private void initProgressDialog() {
		// A new dialog is built on each call, so it is configured here but not shown; the buttons
		// show it on click.
		progressDialog = new ProgressDialog(this);
		if (progressDialog != null) {
			if (progressDialog.isShowing() == true) {
				return;
			}
			// 设置进度条风格，风格为圆形，旋转的
			progressDialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
			// 设置ProgressDialog 标题
			progressDialog.setTitle(getString(R.string.waitting_title));
			// 设置ProgressDialog提示信息
			progressDialog.setMessage(getString(R.string.waitting_Text));
			// 设置ProgressDialog的进度条是否不明确
			progressDialog.setIndeterminate(false);
			// 设置ProgressDialog 是否可以按退回按键取消
			progressDialog.setCancelable(true);
			// 设置ProgressDialog 点击外部不会取消      
			progressDialog.setCanceledOnTouchOutside(false);
		}

	}

	/**
	 * Requests the soft keyboard for inputEdit after 998 ms on a java.util.Timer background thread
	 * rather than during onCreate.
	 */
	public void showKeyboard() {  
		new Timer().schedule(new TimerTask() {  
            @Override
            public void run() {  
                InputMethodManager inputManager = (InputMethodManager) inputEdit.getContext().getSystemService(INPUT_METHOD_SERVICE);  
                inputManager.showSoftInput(inputEdit,0);   
            }  
        }, 998);  
    }  
	
	/**
	 * Accepts only ASCII digits: empty or blank text, signs, spaces and decimal points give false,
	 * so "-5" and " 5" are rejected while "007" passes.
	 */
	public boolean isNumeric(String str){ 
		if (str.trim().length() == 0){
			return false;
		}
		for (int i = 0; i < str.length(); i++){
			char ch = str.charAt(i);
			if(ch < '0' || ch > '9'){
				return false;
			}			
		}
		return true;		 
	} 
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		if (debugEnabled) {
			Logger.log(tag, "onCreate");
		}
		readArguments();
		setContentView(R.layout.diag_inputbox);
		initProgressDialog();

		TextView msgTextView = (TextView) findViewById(R.id.inputbox_msg_Text);
		msgTextView.setText(message);
		inputEdit = (EditText) findViewById(R.id.inputbox_edittext);
		inputEdit.setFocusableInTouchMode(true);
		inputEdit.requestFocus();
		
		okButton = (Button) findViewById(R.id.bt_ok);
		cancelButton = (Button) findViewById(R.id.bt_cancel);

		okButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {

				progressDialog.show();

				String strInputString = inputEdit.getText().toString();
				// Records the raw input with a timestamp before any validation, so rejected input
				// is recorded too.
				if (!AppConfig.recordPaused) {
					DiagDataManager.CurrentDiagDataHelper()
							.setDate(DateUtil.currentCompactTimestamp());
					DiagDataManager.CurrentDiagDataHelper()
							.insertInputAction(strInputString);
				}
				// Replies only when no earlier reply is pending.
				if (ActivityState.enabled == false) {

					if (inputType == 7) {
						boolean numeric = isNumeric(strInputString);
						if (numeric) {
							try {
								// A digit string can still exceed int range, e.g. "3000000000", so
								// parsing is tried to reject it.
								Integer.valueOf(strInputString);
							} catch (NumberFormatException e) {
								numeric = false;
							}
						}
						if (!numeric) {
							if (progressDialog != null
									&& progressDialog.isShowing()) {
								progressDialog.dismiss();
							}
							String notnumericstr = getString(R.string.input_numeric_error);
							Toast toast = Toast.makeText(InputBoxActivity.this, notnumericstr,
							Toast.LENGTH_SHORT);
							toast.setGravity(Gravity.CENTER, 0, 0);
							toast.show();
							return;
						}
						else{
							int nRet = Integer
									.valueOf(strInputString);
							// Fixed length 4, then the value big-endian: 258 gives 00 04 00 00 01
							// 02.
							ActivityState.buffer[0] = (byte) (0x00);
							ActivityState.buffer[1] = (byte) (0x04);
							ActivityState.buffer[2] = (byte) ((nRet >> 24) & 0xFF);
							ActivityState.buffer[3] = (byte) ((nRet >> 16) & 0xFF);
							ActivityState.buffer[4] = (byte) ((nRet >> 8) & 0xFF);
							ActivityState.buffer[5] = (byte) (nRet & 0xFF);
						}
					}
					else if (inputType == 8) {
						// Text is encoded in the platform default charset; the buffer gets two
						// big-endian length bytes, then those bytes.
						byte[] byData = strInputString.getBytes();
						// Length counts encoded bytes, as for type 15.
						int len = byData.length;
						ActivityState.buffer[0] = (byte) ((len >> 8) & 0xFF);
						ActivityState.buffer[1] = (byte) (len & 0xFF);
						for (int i = 0; i < len; i++) {
							ActivityState.buffer[2 + i] = byData[i];
						}
					}
					else if (inputType == 15) {
						// Same layout as type 8; "abc" gives 00 03 61 62 63.
						byte[] byData = strInputString.getBytes();
						int len = byData.length;
						ActivityState.buffer[0] = (byte) ((len >> 8) & 0xFF);
						ActivityState.buffer[1] = (byte) (len & 0xFF);
						for (int i = 0; i < len; i++) {
							ActivityState.buffer[2 + i] = byData[i];
						}
					}
					else if (inputType == 16) {
						byte[] byData = strInputString.getBytes();
						int len = byData.length;
						ActivityState.buffer[0] = (byte) ((len >> 8) & 0xFF);
						ActivityState.buffer[1] = (byte) (len & 0xFF);
						for (int i = 0; i < len; i++) {
							ActivityState.buffer[2 + i] = byData[i];
						}
					} 
					else {
						return;
					}
					// Raised only after the buffer is written, so the flag marks a complete reply.
					ActivityState.enabled = true;
				}
			}
		});

		cancelButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {

				progressDialog.show();

				String strInputString = inputEdit.getText().toString();

				// Cancel replies with a zero length for every handled type, leaving the rest of
				// the buffer as it was.
				if (ActivityState.enabled == false) {
					if(inputType == 7 || inputType == 8 || inputType == 16){
						ActivityState.buffer[0] = (byte) 0x0;
						ActivityState.buffer[1] = (byte) 0x0;
					}
					else if(inputType == 15){
						ActivityState.buffer[0] = (byte) 0x0;
						ActivityState.buffer[1] = (byte) 0x0;
					}
					else{
						return;
					}
					ActivityState.enabled = true;
				}
			}
		});
		// Paired with unregister in onDestroy.
		mReceiverRegister.register(this);
		showKeyboard();
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		if (debugEnabled) {
			Logger.log(tag, "onDestroy");
		}
		mReceiverRegister.unregister();
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		// Back opens the result dialog instead of closing the screen; the menu key is swallowed.
		if (keyCode == KeyEvent.KEYCODE_BACK) {
			ExitDialogs.openResultDialog(this, null);

			return true;
		} else if (keyCode == KeyEvent.KEYCODE_MENU) {
			return true;
		} else
			return super.onKeyDown(keyCode, event);
	}

	@Override
	protected void onStart() {
		super.onStart();
		// 记录当前启动的activity
		ActivityState.setCurrentActivity(ActivityState.ActivityId.InputBoxActivity);

		if (debugEnabled) {
			Logger.log(tag, "onStart");
		}
	}
}
