/*
 * Asks the user to confirm a one-key cleanup, then runs the cleanup on a background thread behind
 * a horizontal progress dialog. The thread deletes old vehicle software versions, optionally
 * deletes two native library files from each local package, clears version directories whose names
 * are known secondary aliases, removes files not matching the default language, empties the cache
 * and crash directories, and records the free space. The result goes to a main-thread Handler as a
 * message code, and the Handler shows either a finish dialog or an error dialog. Cancel, back, and
 * the OK button of those dialogs all call returnToMain, which reopens SelfcheckMainActivity and
 * finishes this activity.
 */
package com.ralbevex.selfcheck;

import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.Log;
import android.view.KeyEvent;

import com.ralbevex.base.BaseActivity;
import com.ralbevex.config.AppConfig;
import com.ralbevex.diag.DawApp;
import com.ralbevex.diag.vehicles.VehicleBrandUtils;
import com.ralbevex.diag.vehicles.VehicleInfo;
import com.ralbevex.diag.vehicles.VehicleSoftwareScanner;
import com.ralbevex.diag.vehicles.VersionInfo;
import com.ralbevex.util.StorageHelper;
import com.jalbenor.buddy2.R;
import com.prilelor.services.codes.ProductCatalog;
import com.prilelor.util.FileUtil;

import java.io.File;
import java.util.ArrayList;

public class OneKeyDeletActivity extends BaseActivity 
{
	private final String logTag = "OneKeyDeletActivity";
	private boolean debug = false;
	private VehicleSoftwareScanner vehicleManager;
	/**
	 * Reassigned by the worker thread: first to the listOldVersions result, then to the
	 * listLocalPackages result.
	 */
	private ArrayList<VehicleInfo> vehicleDirs = new ArrayList<VehicleInfo>();

	/**
	 * Shared loop counter for the worker thread's two passes over vehicleEntries.
	 */
	int index = 0;
	int counter = 0;
	
	private ProgressDialog progressDialog = null;
	/**
	 * Message codes for handler.what; the worker posts msgFinish, msgNoSdCard or msgNoVehicle.
	 */
	private final int msgClose = 1;
	private final int msgFinish = 2;
	private final int msgNoSdCard = 3;
	private final int msgNoVehicle = 4;

	//编译后的SO文件名
	private String firstLibName = "libDIAG1.so";
	/**
	 * Deleted from every local package directory only when the library check in startDelete
	 * returns 1.
	 */
	private String secondLibName = "libDIAG2.so";
	
	private ArrayList<VersionInfo> vehicleEntries = new ArrayList<VersionInfo>();

	
	/**
	 * A Handler built without a Looper binds to the thread that constructs it, which is the main
	 * thread during activity creation, so handleMessage may safely build dialogs.
	 */
	private final Handler handler = new Handler()
    {
		@Override
		public void handleMessage(Message msg) 
		{
			// A result that arrives after the activity has started finishing shows nothing.
			if(isFinishing())
			{
				return;
			}
			// Dismissing here, before the switch, means every outcome removes the progress dialog
			// before its result dialog appears.
			if((progressDialog != null) && (progressDialog.isShowing()))
			{
				progressDialog.dismiss();
			}
			
			switch(msg.what)
			{
				case msgClose:
					dismissProgress();
					break;
					
				case msgFinish:
					showFinishDialog();
					break;
				
				case msgNoSdCard:
					String message = OneKeyDeletActivity.this.getString(R.string.vehicle_delete_nosd);
					showMessage(message);					
					break;
				
				case msgNoVehicle:
					String message1 = OneKeyDeletActivity.this.getString(R.string.vehicle_delete_novehicle);
					showMessage(message1);
					break;
			}
		}
    };
	
	//确认是否中断读取数据
	private  DialogInterface.OnKeyListener keyListener = new DialogInterface.OnKeyListener()
	{
		@Override
		public boolean onKey(DialogInterface dialog, int keyCode, android.view.KeyEvent event)
		{			
			// Returning false leaves the default back handling in place, so the cancelable
			// progress dialog also closes. The worker thread keeps running, and its result still
			// shows unless the activity is finishing.
			if (keyCode == KeyEvent.KEYCODE_BACK && event.getAction() == KeyEvent.ACTION_DOWN)
            {
            	dismissProgress();			
            }
			return false;
		}
	};
	
	//开始删除旧的软件版本
	private void startDelete(final int backup)
	{
		// progressDialog must already exist, so showProgressDialog has to run first, as the
		// confirm button does.
		progressDialog.show();
		Thread deleteThread = new Thread(new Runnable()
		{
			@Override
			public void run() 
			{
				Message msg = new Message();
				
				// With no backup directory, nothing is deleted and only the no-SD-card message is
				// posted.
				if(AppConfig.autodiagBackupDir == null)	//SDCard路径未找到
				{
					msg = handler.obtainMessage(msgNoSdCard);
				}
				else
				{
					//查找已有车型文件夹
					vehicleDirs = vehicleManager.listOldVersions(AppConfig.autodiagBackupDir + AppConfig.vehicleDataDir);
					// Only a null list counts as "no vehicle"; an empty list still runs every
					// later cleanup step.
					if(vehicleDirs == null)	//没有车型文件夹
					{
						msg = handler.obtainMessage(msgNoVehicle);
					}
					else
					{
						//删除旧版本目录
						for (int j = 0; j < vehicleDirs.size(); j++)
						{
							// getEngineCode is used here as the path of the directory to delete.
							StorageHelper.deleteDirectory(vehicleDirs.get(j).getEngineCode());
						}
						
						//通过库版本判断是否需要删除指定目录下so库文件
						int libFlag = ProductCatalog.isSupported(AppConfig.pidFuelStatusCode);
						
						// Any flag value other than 1 leaves the library files in place.
						if(libFlag == 1)	//需要删除so文件
						{
							//继续查找，删除第一级下的so
							vehicleDirs.clear();
							vehicleDirs = vehicleManager.listLocalPackages(AppConfig.autodiagBackupDir + AppConfig.vehicleDataDir);
							
							for (int j = 0; j < vehicleDirs.size(); j++)
							{
								String firstLibPath = vehicleDirs.get(j).getEngineCode()+ "/" + firstLibName;
								File firstLibFile = new File(firstLibPath);
								if (firstLibFile.exists()) 
								{
									firstLibFile.delete();
								}
								String secondLibPath = vehicleDirs.get(j).getEngineCode()+ "/" + secondLibName;
								File secondLibFile = new File(secondLibPath);
								if (secondLibFile.exists()) 
								{
									secondLibFile.delete();
								}
							}
						}
						
						//清除无效的软件版本和无效文件
						vehicleEntries.clear();
						vehicleEntries = vehicleManager.listVersionDirs(AppConfig.autodiagBackupDir + AppConfig.vehicleDataDir);
						
						for(index = 0; index < vehicleEntries.size(); index++)
						{
							if(VehicleBrandUtils.isKnownSecondaryAlias(vehicleEntries.get(index).getName()))
							{
								vehicleManager.clearVersionDirs(OneKeyDeletActivity.this, vehicleEntries.get(index).getNotice());
							}
						}
						
						//重新获取所有软件版本
						vehicleEntries.clear();
						// The list is fetched again so that the language pruning below skips
						// entries that clearVersionDirs just removed.
						vehicleEntries = vehicleManager.listVersionDirs(AppConfig.autodiagBackupDir+AppConfig.vehicleDataDir);		
					
						
						//删除其他语言
						for(index = 0; index < vehicleEntries.size(); index++)
						{
							vehicleManager.cleanUnmatchedFiles(vehicleEntries.get(index).getNotice(), AppConfig.defaultLanguageName, AppConfig.defaultLanguageCode);
						}
						//清空数据
						clearCacheDirs();
						clearDataDir();

						// This free-space figure is taken after clearCacheDirs and clearDataDir
						// run, so space they free is counted in the number shown on the finish
						// dialog.
						AppConfig.freeSpaceMb = StorageHelper.getFreeSpaceMb(AppConfig.autodiagBackupDir);

						msg = handler.obtainMessage(msgFinish);
					}
				}
				handler.sendMessage(msg);
			}
		});		
		deleteThread.start();
	}
	
	/**
	 * Clears two directories and returns 0 or 1. If the first directory exists but lists as null
	 * or empty, the method returns 0 at once and the autodiagDataPath directory is not cleaned. It
	 * returns 1 otherwise, including when neither directory exists.
	 */
	private int clearCacheDirs()
	{
		String dataDirPath = AppConfig.autodiagBackupDir + AppConfig.autodiagDataDir;
		File dataDir = new File(dataDirPath);
		if(dataDir.exists())
		{
			File contents[] = dataDir.listFiles();
			if(contents == null)
			{
				return 0;
			}
			if(contents.length == 0)
			{
				return 0;
			}
			for(int i = 0; i < contents.length; i++)
			{
				File path;
				if(contents[i].isDirectory())
				{
					//保留当前记录目录
					if(AppConfig.recordFileName != null && contents[i].getName().equals(AppConfig.recordFileName))
					{
						// Only a directory with the record name is kept; a plain file with that
						// name falls to the else branch and is deleted.
						continue;
					}
					else
					{
						path = contents[i];
					}
				}
				else
				{
					path = contents[i];
				}
				FileUtil.deleteRecursively(path.getPath());
			}		
		}		
		
		// In this directory, subdirectories are deleted whole and plain files are deleted unless
		// their names end in ".json".
		if(AppConfig.autodiagDataPath != null)
		{
			File dataDir1 = new File(AppConfig.autodiagDataPath);
			if(dataDir1.exists())
			{
				File contents[] = dataDir1.listFiles();
				if(contents == null)
				{
					return 0;
				}
				if(contents.length == 0)
				{
					return 0;
				}
				for(int i = 0; i < contents.length; i++)
				{
					File path;
					if(contents[i].isDirectory())
					{
						path = contents[i];
						FileUtil.deleteRecursively(path.getPath());
					}
					else
					{			
						// The match is case-sensitive, so "a.json" is kept and "a.JSON" is
						// deleted.
						if(contents[i].getName().endsWith(".json"))	  
						{
							continue;
						}
						
						path = contents[i];
						FileUtil.deleteRecursively(path.getPath());
					}
				}	
			}
		}
		return 1;
	}
	
	/**
	 * Deletes every entry in the crash directory, since both branches pick the same file. It
	 * returns 0 when the listing is null or empty, and returns 1 otherwise, including when the
	 * directory does not exist.
	 */
	private int clearDataDir()
	{
		//清空crash目录下的所有文件
		String crashPath = AppConfig.autodiagBackupDir + AppConfig.crashDir;
		File crashDirFile = new File(crashPath);
		if(crashDirFile.exists())
		{
			File contents[] = crashDirFile.listFiles();
			if(contents == null)
			{
				return 0;
			}
			if(contents.length == 0)
			{
				return 0;
			}
			for(int i = 0; i < contents.length; i++)
			{
				File path;
				if(contents[i].isDirectory())
				{
					path = contents[i];
				}
				else
				{
					path = contents[i];
				}
				FileUtil.deleteRecursively(path.getPath());
			}
		}
		return 1;
	}
	
	private void showFinishDialog()
    {
    	AlertDialog.Builder dlg = new AlertDialog.Builder(this);
        dlg.setIcon(R.drawable.icon);
        dlg.setTitle(getString(R.string.selfcheck_onekeydelete));
        // freeSpaceMb is filled by the worker before msgFinish is posted, so the figure reflects
        // the finished cleanup.
        dlg.setMessage(String.format(getString(R.string.vehicle_delete_finish), AppConfig.freeSpaceMb));
        dlg.setPositiveButton(getString(R.string.bt_ok_Text), new DialogInterface.OnClickListener()
        {
			@Override
			public void onClick(DialogInterface dialog, int whichButton) 
			{
				returnToMain();
			}
        });
        AlertDialog dialogView = dlg.show();
		// Cancelable is set false after show so that back cannot dismiss the dialog; only OK
		// leaves it.
		dialogView.setCancelable(false);		
		dialogView.setCanceledOnTouchOutside(false);
    }
	
	private void returnToMain()
    {
    	// The "Action" extra with value "ReturnToMain" tells the main self-check screen how it was
    	// reached.
    	Intent mainIntent = new Intent(this, SelfcheckMainActivity.class);
        Bundle extras = new Bundle();
        extras.putString("Action", "ReturnToMain");
        mainIntent.putExtras(extras);
        startActivity(mainIntent);
        finish();
        // Called after finish so that the fade animations replace the default transition.
        overridePendingTransition(android.R.anim.fade_in, android.R.anim.fade_out);	        
    }
	
	public void showProgressDialog()
	{
		String dialogTitle = getString(R.string.notice_readdata_title);
		String dialogText = getString(R.string.notice_readdata_text );
		int progressStyle = ProgressDialog.STYLE_HORIZONTAL;
		
		progressDialog = new ProgressDialog(this);
		progressDialog.setProgressStyle(progressStyle);
		progressDialog.setTitle(dialogTitle);
		progressDialog.setMessage(dialogText);
		// The worker never calls setProgress, so the bar stays at 0 of 500 for the whole run.
		progressDialog.setMax(500);
		progressDialog.setProgress(0);
		progressDialog.setIndeterminate(false);
		// Cancelable, so back closes the dialog; keyListener also calls dismissProgress on the
		// back key-down.
		progressDialog.setCancelable(true);
		progressDialog.show();
		progressDialog.setCanceledOnTouchOutside(false);
		progressDialog.setOnKeyListener(keyListener);
	}
	
	public void showMessage(String message)
	{
		String title = this.getString(R.string.selfcheck_onekeydelete);
		String confirm = this.getString(R.string.bt_ok_Text);
		Dialog dialog = new AlertDialog.Builder(this).setTitle(title).setMessage(message).setPositiveButton(confirm, new DialogInterface.OnClickListener()
		{
			@Override
			public void onClick(DialogInterface dialog, int which) 
			{
				dialog.dismiss();	
				returnToMain();
			}	
		}).create();
		dialog.show();
		dialog.setCanceledOnTouchOutside(false);
	}
	
	public void dismissProgress()
	{
		// Skips dialog work once the activity is finishing, when dismissing could act on a
		// torn-down window.
		if(isFinishing())
		{
			return;
		}
	 
		if((progressDialog != null) && (progressDialog.isShowing()))
		{
			progressDialog.dismiss();
		}
	}
	
    public void showConfirmDialog()
    {
        AlertDialog.Builder dlg = new AlertDialog.Builder(this);
        dlg.setIcon(R.drawable.icon);
        dlg.setTitle(getString(R.string.selfcheck_onekeydelete));
        dlg.setMessage(getString(R.string.selfcheck_onekeydelete_confirm));
        dlg.setPositiveButton(getString(R.string.bt_ok_Text), new DialogInterface.OnClickListener()
        {
			@Override
			public void onClick(DialogInterface dialog, int whichButton) 
			{
				showProgressDialog();
				// Builds the progress dialog first because startDelete calls show on it right
				// away.
				startDelete(2);
			}	
        });  
        dlg.setNegativeButton(getString(R.string.bt_cancel_Text), new DialogInterface.OnClickListener()
        {
			@Override
			public void onClick(DialogInterface dialog, int whichButton)
			{
				returnToMain();
			}	
        });  
        AlertDialog dialogView = dlg.show();
		// Neither back nor an outside touch closes the confirmation, so the user must pick OK or
		// Cancel.
		dialogView.setCancelable(false);		
		dialogView.setCanceledOnTouchOutside(false);
    }
	
	@Override
	public void onCreate(Bundle savedInstanceState) 
	{
		super.onCreate(savedInstanceState);
		if(debug)Log.i(logTag, "onCreate called.");
		
		DawApp application = (DawApp)this.getApplication();

		vehicleManager = new VehicleSoftwareScanner();
		// The scanner is initialized before showConfirmDialog, so it is ready before any button
		// can start the worker.
		vehicleManager.initialize(this, application.ossClient);
		
		showConfirmDialog();
	}
	
	
	@Override
	protected void onDestroy() 
	{
		super.onDestroy();
		if(debug)Log.i(logTag, "onDestroy called.");
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) 
	{
		// Back always returns to the main screen and is consumed; Menu is consumed and does
		// nothing.
		if (keyCode == KeyEvent.KEYCODE_BACK)
    	{		
			returnToMain();
			return true;
    	}
		
		if (keyCode == KeyEvent.KEYCODE_MENU)
		{
			return true;		
		}
		return super.onKeyDown(keyCode, event);
	}
	
	@Override
	protected void onStart() 
	{
		super.onStart();
		if(debug)Log.i(logTag, "onStart called.");
	}
}
