/*
 * Checks a remote update config on a worker thread and, when a newer WO100 package is listed,
 * offers to download and install it. onCreate shows a horizontal progress dialog and starts
 * checkForUpdate, which reports back through the handler with result codes: 100 for no storage
 * directory, 101 for a sync or network failure, 203 for no update, 204 for an update available and
 * 201 for a finished download. The handler dismisses the progress dialog before acting on any
 * code. Accepting the update shows the same progress dialog again and runs
 * downloadUpdateInBackground. That method fetches and unzips a support archive when its directory
 * is missing, then streams the package file and posts 201 to open the system installer. Most
 * dialog buttons leave through returnToMain.
 */
package com.ralbevex.toolbox.oscilloscope;

import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.Log;
import android.view.KeyEvent;

import com.alibaba.sdk.android.oss.ClientException;
import com.alibaba.sdk.android.oss.ServiceException;
import com.alibaba.sdk.android.oss.model.GetObjectRequest;
import com.alibaba.sdk.android.oss.model.GetObjectResult;
import com.ralbevex.base.BaseActivity;
import com.ralbevex.config.AppConfig;
import com.ralbevex.diag.DawApp;
import com.ralbevex.diag.activity.ActivityState;
import com.ralbevex.update.VersionUtils;
import com.ralbevex.zip.FileUnzipper;
import com.jalbenor.buddy2.R;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;

import org.json.JSONObject;

public class WO100ApkUpdateActivity extends BaseActivity{
	
	/**
	 * When true, onStart writes an error-level log line on each start.
	 */
	private static boolean isDebug = true;
	private Bundle extras;	
	private String dialogTitle = "";
	private String versionName = "";
	private String downloadUrl = "";
	private int latestVersionCode = -1;
	private ProgressDialog progressDialog = null;
	private String defaultPath = AppConfig.wo100ApkJsonUrl;
	private JSONObject jsonData = new JSONObject();
	private DawApp dawApp;
	/**
	 * Starts at 0 and is only advanced by downloadObject, so its value is the number of 1/95 steps
	 * counted so far; it is never reset here.
	 */
	private int progressCounter = 0;

	/**
	 * Built during activity construction on the UI thread, so handleMessage runs there while the
	 * worker threads only post codes to it.
	 */
	private final Handler handler = new Handler(){
		private String remoteObject = null;
		private String message = null;

		@Override
		public void handleMessage(Message msg) {
			// Every result code ends the wait, so the follow-up dialog or installer never appears
			// with the progress bar still over it.
			if(progressDialog != null && progressDialog.isShowing()){
				progressDialog.dismiss();
			}
			switch(msg.what){
			case 100:
				showNoSdCardDialog();
				break;
			case 101:
				showNoNetworkDialog();
				break;
			case 201:
				installApk();
				break;
			case 203:
				showNoUpdateDialog();
				break;
			case 204:
				showUpdateAvailableDialog();
				break;
			default:
				break;
			}
		}
	};
	
	/**
	 * Downloads objName from the AppConfig.docCacheDir bucket to localPath/localName, unzips it
	 * into autodiagBackupDir plus jalbenorRootDir and then deletes the archive. Returns 1 on
	 * success, -1 when there is no content stream, -2 on a client error, -3 on a service error and
	 * -4 on an I/O error. It does not move the progress bar or post to the handler, and its caller
	 * ignores the result.
	 */
	private int downloadAndCopy(boolean showProgress,String objName,String localPath,String localName){
		
		int receivedCount = 0;
		
		GetObjectRequest getObjectRequest = new GetObjectRequest(AppConfig.docCacheDir, objName);
		
		try {
			GetObjectResult result = dawApp.ossClient.getObject(getObjectRequest);
			long total_size = result.getContentLength();					
			InputStream inputStream  = result.getObjectContent();
			if(inputStream!=null){
				File saveFile = new File(localPath, localName);
				FileOutputStream outstream = null;
				try {
				outstream = new FileOutputStream(saveFile);
				byte[] buffer = new byte[1024];
				int ch = 0;
				while ((ch = inputStream.read(buffer)) != -1) {
	                outstream.write(buffer, 0, ch);
	                receivedCount += ch;
	                
	                if(showProgress && (receivedCount/(total_size/95))>0){
	                	receivedCount = 0;
	                }
	            }
				outstream.flush();
				} finally {
					try {
						if(outstream != null){
							outstream.close();
						}
					} finally {
						inputStream.close();
					}
				}
				
				// This is the same file saveFile pointed to, built here by string concatenation.
				File zipFile = new File(localPath+"/"+localName);
				FileUnzipper.unzip(zipFile,AppConfig.autodiagBackupDir+AppConfig.jalbenorRootDir);
				zipFile.delete();
				return 1;
			}else{
				return -1;
			}
		} catch (ClientException e) {
			e.printStackTrace();
			return -2;
		} catch (ServiceException e) {
			Log.e("RequestId", e.getRequestId());
			Log.e("ErrorCode", e.getErrorCode());
			Log.e("HostId", e.getHostId());
			Log.e("RawMessage", e.getRawMessage());
			return -3;
		}
		catch (IOException e) {
			e.printStackTrace();
			return -4;
		}		
	}	
	
	/**
	 * Works like downloadAndCopy, but keeps the downloaded file as it is, moves the progress bar
	 * while reading and posts 201 once the file is written. The error return codes are the same:
	 * -1, -2, -3 and -4.
	 */
	private int downloadObject(boolean showProgress,String objName,String localPath,String localName){
		
		Message msg = new Message();
		int receivedCount = 0;
		
		GetObjectRequest getObjectRequest = new GetObjectRequest(AppConfig.docCacheDir, objName);
		
		try {
			GetObjectResult result = dawApp.ossClient.getObject(getObjectRequest);
			long total_size = result.getContentLength();					
			InputStream inputStream  = result.getObjectContent();
			if(inputStream!=null){
				File saveFile = new File(localPath, localName);
				FileOutputStream outstream = null;
				try {
				outstream = new FileOutputStream(saveFile);
				byte[] buffer = new byte[1024];
				int ch = 0;
				while ((ch = inputStream.read(buffer)) != -1) {
	                outstream.write(buffer, 0, ch);
	                receivedCount += ch;
	                
	                // advance the bar by one step per received 1/95 of the file
	                if(showProgress && (receivedCount/(total_size/95))>0){
	                	// For example, with total_size 9,500,000 the step is 100,000 bytes. Each
	                	// time the running count reaches it, the bar moves up one and the count
	                	// goes back to 0, so about 95 steps are made toward the maximum of 100.
	                	// Bytes past the step in that read are dropped from the count.
	                	progressDialog.setProgress(progressCounter++);
	                	receivedCount = 0;
	                }
	            }
				outstream.flush();
				} finally {
					try {
						if(outstream != null){
							outstream.close();
						}
					} finally {
						inputStream.close();
					}
				}
				// Code 201 makes the UI thread dismiss the progress dialog and call installApk.
				msg = handler.obtainMessage(201);
			    handler.sendMessage(msg);
				return 1;
			}else{
				return -1;
			}
		} catch (ClientException e) {
			e.printStackTrace();
			return -2;
		} catch (ServiceException e) {
			Log.e("RequestId", e.getRequestId());
			Log.e("ErrorCode", e.getErrorCode());
			Log.e("HostId", e.getHostId());
			Log.e("RawMessage", e.getRawMessage());
			return -3;
		}
		catch (IOException e) {
			e.printStackTrace();
			return -4;
		}		
	}	
	    
    /**
     * progressDialog must already exist. onCreate makes sure of this by calling showProgressDialog
     * first.
     */
    private void checkForUpdate(final Context context){   
    	progressDialog.show();    	
        new Thread(new Runnable(){ 
            public void run(){ 
                try { 
                    Message msg = new Message();
                    
                    // The OSS client is created only when it is first needed, before any request
                    // uses it.
                    if(dawApp.ossClient == null){
                    	dawApp.initOss();
                    }
                    
                    // A null backup directory is reported as missing storage (code 100), and the
                    // check stops there.
                    if(AppConfig.autodiagBackupDir ==null){
                    	msg = handler.obtainMessage(100);
                    	handler.sendMessage(msg);
                    	return;
                    }
                    
                    // A positive result means the remote config was loaded into the AppConfig
                    // fields read below. Any other result is reported as code 101.
                    if(OssUpdateConfig.syncUpdateConfig(dawApp,context)>0){            
	                	// A remote version code of 0 or a missing manual URL is treated as nothing
	                	// to offer.
	                	if((AppConfig.wo100VerCode == 0)||(AppConfig.wo100ManualUrl == null)){
	                		msg = handler.obtainMessage(203);
	                		handler.sendMessage(msg);
	                		return;
	                	}
	                	
	                    latestVersionCode = AppConfig.wo100VerCode;
	                    downloadUrl = AppConfig.wo100VerName;
	                    // For example, remote code 12 against installed 11 posts 204. Equal or
	                    // lower codes post 203.
	                    if(latestVersionCode > AppConfig.wo100VersionCode){
	                    	msg = handler.obtainMessage(204);
	                    	handler.sendMessage(msg);
	                    }else{                    	
	                    	msg = handler.obtainMessage(203);
	                    	handler.sendMessage(msg);
	                    }
                    }
                    else{
                		msg = handler.obtainMessage(101);
            			handler.sendMessage(msg);
                    }
                }catch(Exception e) {
                    e.printStackTrace(); 
                    Log.e("UpdateApkActivity", "error : ", e);
                    handler.sendEmptyMessage(101);
                } 
            } 
        } 
        ).start(); 
    }
    
    private void readIntentExtras(){
    	extras = getIntent().getExtras();
    	if(extras != null){
        }
    }  
    
    /**
     * Shown when free space is under 20. The OK button is the only way out and returns to the main
     * screen.
     */
    private void showLowStorageDialog(){
    	AlertDialog.Builder dialog = new AlertDialog.Builder(this);
		dialog.setIcon(R.drawable.icon);
		dialog.setTitle(getString(R.string.updateapk_title));
		dialog.setMessage(String.format(getString(R.string.sdcard_availablesize_caution),AppConfig.freeSpaceMb));
		dialog.setPositiveButton(getString(R.string.bt_ok_Text),new DialogInterface.OnClickListener(){
			@Override
			public void onClick(DialogInterface arg0, int arg1){
				returnToMain();
			}
		});
		
		AlertDialog dlg = dialog.show();
		dlg.setCancelable(false);
		dlg.setCanceledOnTouchOutside(false);
    }
    
    /**
     * Shown for code 100. It can only be left through OK, which returns to the main screen.
     */
    private void showNoSdCardDialog(){
		Dialog dlg = new AlertDialog.Builder(this)  
        .setTitle(getString(R.string.find_sdcard_title))
        .setMessage(getString(R.string.not_find_sdcard_text))
        .setPositiveButton(getString(R.string.bt_ok_Text), new DialogInterface.OnClickListener() {  
            public void onClick(DialogInterface dialog, int id) {  
            	dialog.dismiss();
            	returnToMain();
            }  
        }).create();
		dlg.show();
		dlg.setCanceledOnTouchOutside(false);
		dlg.setCancelable(false);
	}
    
    
	/**
	 * Starts AppConfig.appClass with Action set to ReturnToMain and finishes this activity, so it
	 * does not stay on the back stack.
	 */
	private void returnToMain(){
		Intent intent = new Intent(this,AppConfig.appClass);
		Bundle bundle = new Bundle();
		bundle.putString("Action","ReturnToMain");
		intent.putExtras(bundle);
		startActivity(intent);
		finish();
		overridePendingTransition(android.R.anim.fade_in,android.R.anim.fade_out);
	}
	
	/**
	 * Builds the single progress dialog that checkForUpdate and downloadUpdateInBackground show
	 * again later. It runs from 0 to 100 and the user cannot cancel it.
	 */
	private void showProgressDialog(){		
		String pdTitle = this.getString(R.string.updateapk_downloadapk);
		String pdMessage = this.getString(R.string.updateapk_wait);
		progressDialog = new ProgressDialog(this);
		progressDialog.setProgressStyle(ProgressDialog.STYLE_HORIZONTAL);
		progressDialog.setTitle(pdTitle);
		progressDialog.setMessage(pdMessage);
		progressDialog.setMax(100);
		progressDialog.setProgress(0);
		progressDialog.setIndeterminate(false);
		progressDialog.setCancelable(false);
		progressDialog.show();
		progressDialog.setCanceledOnTouchOutside(false);
	}
	
    /**
     * Shown for code 101. OK opens general settings when SDK_INT is above 10 and wireless settings
     * on older versions, then returns to the main screen.
     */
    private void showNoNetworkDialog(){
    	String title = this.getString(R.string.mainpage_title);
    	String message = this.getString(R.string.user_notconnectnet);
    	AlertDialog.Builder dialog = new AlertDialog.Builder(this);
		dialog.setIcon(R.drawable.icon);
		dialog.setTitle(title);
		dialog.setMessage(message);
		dialog.setPositiveButton(getString(R.string.bt_ok_Text),new DialogInterface.OnClickListener(){
			@Override
			public void onClick(DialogInterface arg0, int arg1){
				if(android.os.Build.VERSION.SDK_INT > 10 ) {
					startActivity( new Intent(android.provider.Settings. ACTION_SETTINGS));
			    } else {
			    	startActivity( new Intent(android.provider.Settings. ACTION_WIRELESS_SETTINGS));
			    }
				returnToMain();
			}
		});
		
		AlertDialog dlg = dialog.show();
		dlg.setCancelable(false);
		dlg.setCanceledOnTouchOutside(false);
	}


    /**
     * The support archive is fetched only when the package directory is missing, and its result is
     * not checked. The package is then downloaded into that directory.
     */
    private void downloadUpdateInBackground() {
    	progressDialog.show();    	
        new Thread(new Runnable(){ 
            public void run(){ 
            	File src = new File(AppConfig.autodiagBackupDir+AppConfig.wo100ApkDir);
            	if(!src.exists()){
	            	downloadAndCopy(false,AppConfig.wo100ZipUrl,AppConfig.autodiagBackupDir,AppConfig.wo100ZipName);
            	}
            	// a failed download closes the progress bar with the network dialog
            	if(downloadObject(true,AppConfig.wo100ApkUrl,AppConfig.autodiagBackupDir+AppConfig.wo100ApkDir,AppConfig.wo100ApkName) < 0){
            		handler.sendEmptyMessage(101);
            	}
            }
        } 
        ).start();   	
    }    
    
    /**
     * The message puts the installed version code next to the remote one. OK returns to the main
     * screen.
     */
    public void showNoUpdateDialog(){
        VersionUtils.getAppVersionName(this);
        VersionUtils.getAppVersionCode(this);
        String currentVersionCodeString = getString(R.string.updateapk_currentver) + AppConfig.wo100VersionCode
        		+ getString(R.string.updateapk_currentcode) + AppConfig.wo100VerCode
        		+ getString(R.string.updateapk_noneedupdate);

        dialogTitle = getString(R.string.updateapk_title);
        new AlertDialog.Builder(this).setTitle(dialogTitle)
                .setMessage(currentVersionCodeString.toString())
                .setPositiveButton(getString(R.string.bt_ok_Text),new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
			            dialog.dismiss();
			        	returnToMain();						
					}
                })
                .setCancelable(false)
                .create()
                .show();
    }
    
    /**
     * Yes starts the download only when there is enough free space. No returns to the main screen.
     */
    public void showUpdateAvailableDialog(){
        VersionUtils.getAppVersionName(this);
        VersionUtils.getAppVersionCode(this);
    	String currentVersionCodeString = getString(R.string.updateapk_currentver) + AppConfig.wo100VersionCode
        		+ getString(R.string.updateapk_findnewver) + AppConfig.wo100VerCode
        		+ getString(R.string.updateapk_ifupdate);
        dialogTitle = getString(R.string.updateapk_title);
        new AlertDialog.Builder(this).setTitle(dialogTitle)
                .setMessage(currentVersionCodeString.toString())
                .setPositiveButton(getString(R.string.updateapk_updateyes),new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog,int whichButton){
                    	// For example, freeSpaceMb of 15 shows the low-storage dialog and nothing
                    	// is downloaded.
                    	if(AppConfig.freeSpaceMb < 20){
                    		showLowStorageDialog();
                    	}else{
                    		downloadUpdateInBackground();
                    	}
                    }
                })
                .setNegativeButton(getString(R.string.updateapk_updateno),new DialogInterface.OnClickListener(){
                	public void onClick(DialogInterface dialog,int whichButton){
                		dialog.dismiss();
                    	returnToMain();
                 	}
                }
                )
                .setCancelable(false)
                .create()
                .show();
    }

    
    /**
     * Opens the package installer on the downloaded file in a new task and then kills this app's
     * process right after starting it.
     */
    public void installApk(){
    	Intent intent = new Intent(Intent.ACTION_VIEW);
        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        
        File file= new File(AppConfig.autodiagBackupDir+AppConfig.wo100ApkDir,AppConfig.wo100ApkName);
        intent.setDataAndType(Uri.fromFile(file),
                "application/vnd.android.package-archive");
        startActivity(intent);
        android.os.Process.killProcess(android.os.Process.myPid());
    }
    
    @Override
	public void onCreate(Bundle saveBundle){
		super.onCreate(saveBundle);
		dawApp = (DawApp) getApplication();
		readIntentExtras();
        setContentView(R.layout.mainmenu_activity);  
		showProgressDialog();
		checkForUpdate(this);
	}
	
    @Override
    public void onDestroy() 
    { 
        super.onDestroy();
    }
    
    /**
     * Back and Menu are swallowed, so the screen can only be left through its dialog buttons.
     */
    @Override
	public boolean onKeyDown(int keyCode, KeyEvent event){
    	if(keyCode == KeyEvent.KEYCODE_BACK ){
    		return true;
    	}
    	
    	if(keyCode == KeyEvent.KEYCODE_MENU){
    		return true;
    	}
		return super.onKeyDown(keyCode, event);
	}

	@Override 
	protected void onStart() 
	{ 
		super.onStart();
		// Records this screen as the current activity in ActivityState.
		ActivityState.setCurrentActivity(ActivityState.ActivityId.UpdateApkActivity);
		
		if(isDebug){Log.e("UpdateApkActivity", "start onStart~~~");}		
	}
}
