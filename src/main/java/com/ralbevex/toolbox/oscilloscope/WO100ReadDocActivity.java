/*
 * Checks for and downloads a newer apk from OSS. onCreate fetches a version json from OSS
 * synchronously, compares its version code with the installed one and shows either an update or a
 * no-update dialog. Accepting the update checks free space, opens a progress dialog and streams
 * the apk on a worker thread into the backup directory. Success and each caught download failure
 * post an empty message to updateHandler, which dismisses the progress dialog and returns to the
 * main activity. checkForUpdate fills versionName, apkName and apkUrl, and the dialogs and
 * download read them later.
 */
package com.ralbevex.toolbox.oscilloscope;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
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
import com.jalbenor.buddy2.R;
import com.novacore.network.NetWorkGet;

import java.io.Closeable;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;

import org.json.JSONObject;

public class WO100ReadDocActivity extends BaseActivity {



	/**
	 * Only gates the log line in onStart.
	 */
	private static boolean logEnabled = true;
	private Bundle intentExtras;
	private String dialogTitle = "";
	
	private String pendingMessage = "";
	
	/**
	 * Filled by checkForUpdate: apkName becomes the local file name under the backup directory,
	 * and apkUrl is the OSS object key to download.
	 */
	String apkName,apkUrl;
	
	DawApp app;
	String versionName = "";
	/**
	 * Stays -1 if the fetch or parsing fails, so the comparison in checkForUpdate then falls to
	 * the no-update dialog for any installed code of zero or more.
	 */
	int versionCode = -1;
	
	ProgressDialog progressDialog = null;
	
	/**
	 * Copied when the activity instance is built, so later changes to AppConfig.wo100ApkJsonUrl
	 * are not seen by this instance.
	 */
	String apkJsonUrl = AppConfig.wo100ApkJsonUrl;
	JSONObject configJson = new JSONObject();

	
	private void readIntentExtras() {
		intentExtras = getIntent().getExtras();
	}	
	
	/**
	 * The trailing separator stops prefix matches on sibling names: with base "/data/apk/",
	 * "/data/apk/x.apk" passes but "/data/apkold/x.apk" fails. Canonical paths resolve ".." first,
	 * so a name like "../x.apk" resolves outside the base and fails too.
	 */
	private static boolean isInsideDir(File dir, File file) throws IOException {
		String base = dir.getCanonicalPath();
		if (!base.endsWith(File.separator)) {
			base += File.separator;
		}
		return file.getCanonicalPath().startsWith(base);
	}

	/**
	 * Null-tolerant, and a close failure is only logged, so the finally block in downloadApk can
	 * call it on both streams unconditionally.
	 */
	private static void closeQuietly(Closeable c) {
		if (c == null) {
			return;
		}
		try {
			c.close();
		} catch (IOException e) {
			e.printStackTrace();
		}
	}
	
	
	
	private void checkForUpdate() {
		NetWorkGet netWorkGet = new NetWorkGet();
		try{
				// Runs on the thread that called onCreate and waits for the fetch. Any exception,
				// including a missing key, skips the remaining assignments and leaves earlier
				// defaults in place.
				configJson = netWorkGet.getJsonFileByOSS(app.ossClient, AppConfig.docCacheDir, apkJsonUrl);

				// Reading with getString and then parseInt accepts the code whether it is stored
				// as a JSON number or a numeric string.
				versionCode        = Integer.parseInt(configJson.getString("VerCode"));//update to the version number.
				versionName      = configJson.getString("VerName");
				apkName = configJson.getString("ApkName");
				apkUrl = configJson.getString("ApkUrl");
		}catch(Exception e){
			
			e.printStackTrace();
		}
		

		
		int currentVerCode = VersionUtils.getAppVersionCode(this);
		// Strictly greater, so an equal remote code counts as no update.
		if(versionCode > currentVerCode){
			showUpdateDialog();
			
		}
		else{
			showNoUpdateDialog();
			
		}
	}
	
	
	private void showSdcardWarning() {
		
		AlertDialog.Builder dlg = new AlertDialog.Builder(this);
		dlg.setIcon(R.drawable.icon);
		dlg.setTitle(getString(R.string.updateapk_title));
		dlg.setMessage(String.format(
				getString(R.string.sdcard_availablesize_caution), AppConfig.freeSpaceMb));
		dlg.setPositiveButton(getString(R.string.bt_ok_Text),
				new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int which) {
						// Clears the app-wide caution flag before leaving, since the download is
						// abandoned here.
						app.sdcardCautionEnabled = false;
						returnToMain();
					}
				});
		AlertDialog alert = dlg.show();
		alert.setCancelable(false);
		alert.setCanceledOnTouchOutside(false);
		
	}
	
	
	private void returnToMain(){
		// The main activity receives Action=ReturnToMain in its extras.
		Intent returnIntent = new Intent(this, AppConfig.appClass);
		Bundle returnExtras = new Bundle();
		returnExtras.putString("Action", "ReturnToMain");
		returnIntent.putExtras(returnExtras);
		startActivity(returnIntent);
		finish();
		// Called after startActivity and finish so the fade applies to this transition.
		overridePendingTransition(android.R.anim.fade_in, android.R.anim.fade_out);
		
	}
	
	/**
	 * Must run before downloadApk, which calls show() on progressDialog without a null check. The
	 * range is 0..100 and it starts at 0.
	 */
	private void showDownloadProgress(){
		String title = getString(R.string.updateapk_downloadapk);
		String msg = getString(R.string.updateapk_wait);
		 //创建ProgressDialog对象      
        progressDialog = new ProgressDialog(this);   
		
	           //设置进度条风格 
		progressDialog.setProgressStyle(ProgressDialog.STYLE_HORIZONTAL); 
	           //设置ProgressDialog 标题 
		progressDialog.setTitle(title);      
	           //设置ProgressDialog 提示信息 
		progressDialog.setMessage(msg);      
	           //设置ProgressDialog 进度条进度 
		progressDialog.setMax(100);
		progressDialog.setProgress(0);
	           //设置ProgressDialog 是否为不明确的状态 
		progressDialog.setIndeterminate(false);
	           //设置ProgressDialog 是否可以取消 
		progressDialog.setCancelable(false);
	   
	           //让ProgressDialog显示      
		progressDialog.show();
		progressDialog.setCanceledOnTouchOutside(false); 

	}
	
	
	
	public void showNoUpdateDialog() {

		int currentVerCode = VersionUtils.getAppVersionCode(this);
		String currentVerName = VersionUtils.getAppVersionName(this);
		StringBuffer s=new StringBuffer();
		s.append(getString(R.string.updateapk_currentver))
		 .append(currentVerName)
		.append(getString(R.string.updateapk_currentcode))
		.append(currentVerCode)
		.append(getString(R.string.updateapk_noneedupdate));
		
		dialogTitle = getString(R.string.updateapk_title);

		new AlertDialog.Builder(this)
				.setTitle(dialogTitle)
				.setMessage(s.toString())// 设置内容
				.setPositiveButton(getString(R.string.bt_ok_Text),
						new DialogInterface.OnClickListener() {
							public void onClick(DialogInterface dialog, int which) {
								dialog.dismiss();
								returnToMain();
							}
						})
				
				.setCancelable(false).create().show();

	}
	
	
	
		public void downloadApk(final String apkUrl){
			// Shows the dialog again and then does all network and file work off the main thread.
			progressDialog.show();
			
	           new Thread(){
	    		 @Override

	    		    public void run() {    			    		   

	    		    	// 从OSS下载object到本地文件            
	    		    	 
	    		    	 GetObjectRequest get = new GetObjectRequest(AppConfig.docCacheDir, apkUrl);
	    		    	 InputStream in = null;
	    		    	 FileOutputStream fout = null;
	    		    	 try {    			    		 

	    		    		  // Requests the object with AppConfig.docCacheDir as the bucket and
	    		    		  // apkUrl as the key.
	    		    		  GetObjectResult getResult = app.ossClient.getObject(get);
	    		    	      long objSize = getResult.getContentLength();//get object size

	    		    	      in = getResult.getObjectContent();    
	    		    	      
	    		    	      fout = null;
	    		    	      if (in != null) {
	    		    	    	  File backupDir = new File(AppConfig.autodiagBackupDir  + AppConfig.wo100ApkDir);
	    		    	    	  File zipFile = new File(backupDir, apkName);
	    		    	    	  // Rejects an apkName from the remote json that would resolve
	    		    	    	  // outside backupDir. The IOException is handled by the catch
	    		    	    	  // below like any other write failure.
	    		    	    	  if (!isInsideDir(backupDir, zipFile)) {
	    		    	    		  throw new IOException("Invalid apk file name: " + apkName);
	    		    	    	  }
	    			    	      fout = new FileOutputStream(zipFile);
	    			    	      
	    			    	      
	    			    	      byte[] buffer = new byte[1024];    
	    			    	      int len = 0;    
	    			    	      int g = 0;
	    			    	      int lastProgress = 0;
	    			    	      
	    			    	      while((len = in.read(buffer)) != -1){  
	    			    	    	 
	    			    	          fout.write(buffer, 0, len);    
	    			    	          g = g+len;    			    	          
	    			    	          // g counts bytes since the last tick, and the step is
	    			    	          // objSize/95. For example, with 95000 bytes the step is
	    			    	          // 1000, so each full 1024-byte read gives prog 1, advances
	    			    	          // the bar by one and resets g.
	    			    	          long prog = g/(objSize/95l);
	    			    	          if(prog>0){    			    	        	  
	    			    	        	  // The post-increment passes the old value, so the first
	    			    	        	  // tick sets 0.
	    			    	        	  progressDialog.setProgress(lastProgress++);    			    	        	  
	    			    	        	  g = 0; 
	    			    	          }
	    			    	          
	    			    	      }  
	    		    	      }   		    	      
	    		    	      if (fout != null) {
	    		    	            fout.flush();
	    		    	            // Closing here as well as in finally is harmless, because a
	    		    	            // second close of a FileOutputStream does nothing.
	    		    	            fout.close();
	    		    	      }   
	    		    	      // Reached whether or not the stream was null, so an empty result
	    		    	      // still leaves the screen.
	    		    	      notifyDownloadDone();
	    		    	      } 
	    		    	  catch (ClientException e) {
	    		    			e.printStackTrace();
	    		    			notifyDownloadDone();
	    		    	      } catch (ServiceException e) {
	    		    			e.printStackTrace();
	    		    			notifyDownloadDone();
	    		    		  } catch (IOException e) {
	    		    			e.printStackTrace();
	    		    			notifyDownloadDone();
	    				  } finally {
	    		    			closeQuietly(in);
	    		    			closeQuietly(fout);
	    				  }
	    		   
	    		 }  			
	           }.start();  
	}
	
	
	public void showUpdateDialog() {

		int currentVerCode = VersionUtils.getAppVersionCode(this);
		String currentVerName = VersionUtils.getAppVersionName(this);
		StringBuffer s=new StringBuffer();
		s.append(getString(R.string.updateapk_currentver))
		 .append(currentVerName)
		 .append(getString(R.string.updateapk_findnewver))
		 .append(versionName)
		 .append(getString(R.string.updateapk_ifupdate));
		
		dialogTitle = getString(R.string.updateapk_title);

		new AlertDialog.Builder(this)
				.setTitle(dialogTitle)
				.setMessage(s.toString())// 设置内容
				.setPositiveButton(getString(R.string.updateapk_updateyes),
						new DialogInterface.OnClickListener() {
							public void onClick(DialogInterface dialog, int which) {

				       		// Below 20 MB free, the warning dialog is shown and no download
				       		// starts.
				       		if(AppConfig.freeSpaceMb < 20L){
				    			showSdcardWarning();
				    		}
				    		else{
				    			showDownloadProgress();
				    			downloadApk(apkUrl);

				    		}
							
							}
						})
				.setNegativeButton(getString(R.string.updateapk_updateno),
				
						new DialogInterface.OnClickListener() {
							public void onClick(DialogInterface dialog, int which) {
								dialog.dismiss();
								returnToMain();
							}
						}
				).setCancelable(false).create().show();

	}
	
	
	/**
	 * Sends the message from a fresh thread, which lets the download thread and others call this.
	 * The handler then does the UI work on its own thread.
	 */
	public void notifyDownloadDone(){
		new Thread(){
   		 @Override

   		    public void run() {
   			 
   			Message m = updateHandler.obtainMessage();
   			updateHandler.sendMessage(m);
   			
   			}

		}.start();
	}
		
		
	/**
	 * Created during field initialisation on the thread that builds the activity, so handleMessage
	 * runs there. Any message, whatever its content, ends the screen.
	 */
	Handler updateHandler = new Handler(){
	
		 public void handleMessage(Message msg) {
			 super.handleMessage(msg);

			 // The check covers the case where the dialog was never created or was already closed.
			 if(progressDialog!=null && progressDialog.isShowing()){
				 progressDialog.dismiss();
			 }
			 returnToMain();

		 }
	};

	
	@Override
	public void onCreate(Bundle savedInstanceState) {

		super.onCreate(savedInstanceState);
		app = (DawApp) getApplication();
		
		readIntentExtras();
		setContentView(R.layout.mainmenu_activity);
		checkForUpdate();
		
		
	}

	
	@Override
	public void onDestroy() {
		super.onDestroy();

	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {

		// Back and Menu are consumed, so only the dialog buttons or a finished download leave this
		// screen.
		if (keyCode == KeyEvent.KEYCODE_BACK) {
			
			return true;

		}
		if (keyCode == KeyEvent.KEYCODE_MENU) {
			
			return true;
		}

		return super.onKeyDown(keyCode, event);
	}

	@Override
	protected void onStart() {
		super.onStart();
		// Records this screen as the current activity in the shared ActivityState.
		ActivityState.setCurrentActivity(ActivityState.ActivityId.UpdateApkActivity);		
		if (logEnabled)	Log.e("UpdateApkActivity", "start onStart~~~");
	}

}
