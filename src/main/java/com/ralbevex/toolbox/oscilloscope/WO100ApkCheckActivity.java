/*
 * Decides on a worker thread, behind a progress dialog that cannot be cancelled, where the user
 * goes next for the package named by AppConfig.wo100PackageName. If the package is installed, its
 * version code is stored in AppConfig. When OssUpdateConfig.syncUpdateConfig then returns a
 * positive result, that code is compared with AppConfig.wo100VerCode to pick the update screen or
 * the open screen. If the package is missing, message 202 goes to the handler, which dismisses the
 * progress dialog and asks whether to install. The three navigation methods pass the same extras
 * and finish this activity.
 */
package com.ralbevex.toolbox.oscilloscope;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.Log;
import android.view.KeyEvent;

import com.ralbevex.base.BaseActivity;
import com.ralbevex.config.AppConfig;
import com.ralbevex.diag.DawApp;
import com.jalbenor.buddy2.R;
import com.prilelor.log.Logger;

public class WO100ApkCheckActivity extends BaseActivity
{
	private final String tag = "WO100CheckApkActivity";
	/**
	 * Only controls the lifecycle log lines in onCreate, onStart and onDestroy.
	 */
	private boolean debug = AppConfig.logTimestamps;
	private ProgressDialog progressDialog;
	private DawApp dawApp;

	/**
	 * Created in a field initializer, so it is bound to the main looper. Every message first
	 * dismisses the progress dialog. Only what 202 goes on to the install prompt, so the error
	 * path's message 0 just closes the dialog.
	 */
	private Handler handler = new Handler()
	{
		@Override
		public void handleMessage(Message msg) {

			if (progressDialog != null && progressDialog.isShowing())
				progressDialog.dismiss();
			if(msg.what == 202){
				showInstallDialog();
			}
		}
	};

	private void startApkCheck(Context context) {
		progressDialog = ProgressDialog.show(context,
				context.getString(R.string.notice_readdata_title),
				context.getString(R.string.notice_readdata_text));

		progressDialog.setCanceledOnTouchOutside(false);
		progressDialog.setCancelable(false);

		// The package lookup and the sync run off the main thread. The open and update methods are
		// called directly from this thread, while the not-installed case goes through the handler
		// so its dialog is built on the main thread.
		new Thread(new Runnable() {
			@Override
			public void run() {
				try {

					Message msg = new Message();
					if (isPackageInstalled(AppConfig.wo100PackageName)) {
						// Stored in shared AppConfig so the comparison below reads the installed
						// value. Example: installed 5 and wo100VerCode 6 opens the update screen,
						// while wo100VerCode 5 opens the app.
						AppConfig.wo100VersionCode = getVersionCode(AppConfig.wo100PackageName);

						// A sync result of zero or less skips the version comparison and opens the
						// app directly.
						if (OssUpdateConfig.syncUpdateConfig(dawApp,context) > 0) {
							// The update screen opens only when wo100VerCode is strictly
							// greater than the installed version code; equal values open the app.
							if(AppConfig.wo100VerCode > AppConfig.wo100VersionCode) {
								openApkUpdateActivity();
							} else {
								openApkOpenActivity();
							}
						} else {
							openApkOpenActivity();
						}
					} else {
						msg = handler.obtainMessage(202);
					
						handler.sendMessage(msg);
					}
				
		         } catch (Exception e) {  
		        	 e.printStackTrace();
		        	 Log.e(tag, "error : ", e);
		        	 // Message 0 only dismisses the progress dialog and nothing else happens, so
		        	 // the user stays on this screen with back and menu blocked.
		        	 handler.sendEmptyMessage(0);
		        }
			}
		}).start();
	}

	/**
	 * check if the packageName installed
	 */
	private boolean isPackageInstalled(String packageName)
	{
		PackageManager pm = getPackageManager();

		try
		{
			// Only the package's presence matters here; a NameNotFoundException is the signal that
			// it is not installed.
			pm.getPackageInfo(packageName, PackageManager.GET_ACTIVITIES);
		} catch (PackageManager.NameNotFoundException e)
		{
			return false;
		}

		return true;
	}
	
	/**
	 * get packageName version code
	 */
	private int getVersionCode(String packageName)
	{
		// Returns 0 when the package is not found, so any positive wo100VerCode would compare
		// as greater.
		PackageManager pm = getPackageManager();
		PackageInfo packageInfo = null;
		int versionCode = 0;

		try
		{
			packageInfo = pm.getPackageInfo(packageName, PackageManager.GET_ACTIVITIES);
			versionCode = packageInfo.versionCode;
		} catch (PackageManager.NameNotFoundException e)
		{
			// not installed: version code stays 0
		}

		return versionCode;
	}

	/**
	 * Each navigation method starts its target with Action=StartUpdate and CommWay=BT, finishes
	 * this activity so it leaves the back stack, and then sets a fade transition.
	 */
	public void openMainActivity()
	{
		Intent intent = new Intent(this, WO100MainActivity.class);
		Bundle bundle = new Bundle();
		bundle.putString("Action", "StartUpdate");
		bundle.putString("CommWay", "BT");
		intent.putExtras(bundle);

		startActivity(intent);
		finish();
		this.overridePendingTransition(android.R.anim.fade_in,
				android.R.anim.fade_out);
	}

	public void openApkOpenActivity()
	{
		Intent intent = new Intent(this, WO100ApkOpenActivity.class);
		Bundle bundle = new Bundle();
		bundle.putString("Action", "StartUpdate");
		bundle.putString("CommWay", "BT");
		intent.putExtras(bundle);

		startActivity(intent);
		finish();
		this.overridePendingTransition(android.R.anim.fade_in,
				android.R.anim.fade_out);
	}

	public void openApkUpdateActivity()
	{
		Intent intent = new Intent(this, WO100ApkUpdateActivity.class);
		Bundle bundle = new Bundle();
		bundle.putString("Action", "StartUpdate");
		bundle.putString("CommWay", "BT");
		intent.putExtras(bundle);

		startActivity(intent);
		finish();
		this.overridePendingTransition(android.R.anim.fade_in,
				android.R.anim.fade_out);
	}
	
	/**
	 * OK leads to the update screen and Cancel to the main screen. Back and outside taps are
	 * disabled, so one of the two buttons must be chosen.
	 */
	public void showInstallDialog()
	{
		AlertDialog.Builder dialog = new AlertDialog.Builder(this);
		dialog.setIcon(R.drawable.icon);
		dialog.setTitle(getString(R.string.wo100_title));
		dialog.setMessage(getString(R.string.wo100_ifinstallapk));
		dialog.setPositiveButton(getString(R.string.bt_ok_Text),
				new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int which) {
						openApkUpdateActivity();
					}
				});

		dialog.setNegativeButton(getString(R.string.bt_cancel_Text),
				new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int which) {
						openMainActivity();
					}
				});

		AlertDialog alert= dialog.show();
		alert.setCancelable(false);
		alert.setCanceledOnTouchOutside(false);
	}
	
	@Override
	public void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);

		if (debug)
			Logger.log(tag, "onCreate");

		// The sync call in startApkCheck needs this, so it must be set before the check starts.
		dawApp = (DawApp) this.getApplication();
		startApkCheck(this);
	}
	
	@Override
	protected void onDestroy()
	{
		// Dismissing here keeps the progress dialog from outliving the activity if it is destroyed
		// while the check is still running.
		if (progressDialog != null && progressDialog.isShowing())
			progressDialog.dismiss();
		super.onDestroy();
		if (debug)
			Logger.log(tag, "onDestroy");
	}

	/**
	 * Consuming both keys means this screen can only be left through the dialog buttons or the
	 * automatic navigation.
	 */
	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		//屏蔽 (返回键)和Menu键
		if( keyCode==KeyEvent.KEYCODE_BACK ) { return true; }
		if( keyCode==KeyEvent.KEYCODE_MENU ) { return true; }
		return super.onKeyDown( keyCode, event );
	}
	
	@Override
	protected void onStart()
	{
		super.onStart();
		if (debug)
			Logger.log(tag, "onStart");
	}
}
