/*
 * Checks a remote JSON descriptor for a newer app build and, if the user accepts, reports the
 * update, downloads the APK from object storage and hands it to the system installer. onCreate
 * fetches the descriptor and compares version codes to pick one of two dialogs. Accepting runs a
 * free-space check, then a background status report that posts message 205 to the handler, which
 * starts the download thread. That thread posts 201 on success or 400 on failure, and the handler
 * then installs the file or returns to the main screen. versionCode, versionName, apkName and
 * apkUrl are filled once by checkForUpdate and read by every later step.
 */
package com.ralbevex.update;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.ResolveInfo;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.provider.Settings;
import android.support.annotation.RequiresApi;
import android.support.v4.content.FileProvider;
import android.util.Log;
import android.view.KeyEvent;

import com.alibaba.sdk.android.oss.ClientException;
import com.alibaba.sdk.android.oss.ServiceException;
import com.alibaba.sdk.android.oss.model.GetObjectRequest;
import com.alibaba.sdk.android.oss.model.GetObjectResult;
import com.ralbevex.base.BaseActivity;
import com.ralbevex.diag.DawApp;
import com.ralbevex.diag.activity.ActivityState;
import com.ralbevex.network.NetworkUtils;
import com.jalbenor.buddy2.R;
import com.prilelor.AppInitializer;
import com.prilelor.services.registration.RegisterRecord;
import com.prilelor.services.cache.UpdateInfo;
import com.prilelor.services.user.User;
import com.novacore.network.NetWorkGet;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.List;

import org.json.JSONObject;

public class UpdateApkActivity extends BaseActivity {
    /**
     * Extras of the launching intent. finishWithResult writes into this same bundle and forwards
     * it, so it has to be read in onCreate before any dialog can finish the activity.
     */
    private Bundle extras;
    private String title = "";
    private String statusText = "";
    DawApp app;
    String versionName = "";
    /**
     * Stays -1 if fetching or parsing the descriptor fails. -1 is never above the installed code,
     * so the user then sees the no-update dialog rather than a download prompt.
     */
    int versionCode = -1;
    ProgressDialog progressDialog = null;
    /**
     * Object key of the version descriptor, read from the bucket named by AppConfig.docCacheDir.
     */
    String configObjectKey = com.ralbevex.config.AppConfig.diagApkJsonUrl;
    /**
     * Used as the object key of the APK in that same bucket, not as a web address.
     */
    String apkUrl;
    /**
     * File name under the backup APK directory, and always checked by resolveApkFile before use.
     */
    String apkName;
    JSONObject versionInfo = new JSONObject();
    /**
     * Only gates the log line in onStart.
     */
    private static boolean debugLogEnabled = true;
        
    /**
     * Opens the per-app "install unknown apps" settings screen, which exists from API 26. The
     * new-task flag lets it start from any context.
     */
    @RequiresApi(api = Build.VERSION_CODES.O)
	private void openInstallPermissionSettings(Activity activity) {
        Intent intent = new Intent(Settings.ACTION_MANAGE_UNKNOWN_APP_SOURCES);
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        activity.startActivity(intent);
    }
    

    private void readExtras() {
        extras = getIntent().getExtras();
		    
        return;
    }
    /**
     * The descriptor fields are read in order inside one try block, so a missing key stops the
     * reads there. For example, a missing ApkName leaves apkName and apkUrl unset while
     * versionCode and versionName are already filled. With a remote VerCode of "42", installed
     * code 41 leads to the update dialog, and installed code 42 leads to the latest-version
     * dialog.
     */
    private void checkForUpdate() {
        //update version checking
        NetWorkGet netWorkGet = new NetWorkGet();
        try {
            versionInfo = netWorkGet.getJsonFileByOSS(app.ossClient, com.ralbevex.config.AppConfig.docCacheDir, configObjectKey);
          	versionCode = Integer.parseInt(versionInfo.getString("VerCode"));
          	versionName = versionInfo.getString("VerName");
            apkName = versionInfo.getString("ApkName");
            apkUrl = versionInfo.getString("ApkUrl");
        } catch (Exception e) {
          	e.printStackTrace();
        }
        //checking
        int ver = VersionUtils.getAppVersionCode(UpdateApkActivity.this);

        if(versionCode > ver) {
            //show update dialog
            showUpdateAvailableDialog();
        }else {
            //just show latest version
            showLatestVersionDialog();
        }
        
    }
    
    /**
     * Shown when free space is under the threshold. The message formats the freshly measured
     * freeSpaceMb into the string resource. The dialog can't be cancelled, so OK is the only way
     * out: it clears app.updating and goes back to the main screen.
     */
    private void showLowSpaceWarning() {
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setIcon(R.drawable.icon);
        builder.setTitle(getString(R.string.updateapk_title));
        builder.setMessage(String.format(getString(R.string.sdcard_availablesize_caution),  com.ralbevex.config.AppConfig.freeSpaceMb));
        builder.setPositiveButton(getString(R.string.bt_ok_Text), new DialogInterface.OnClickListener() {
          public void onClick(DialogInterface dialog, int whichButton) {
          	app.updating = false;
          	returnToMain();
          }
        });
        AlertDialog dialog = builder.show();
        dialog.setCancelable(false);
        dialog.setCanceledOnTouchOutside(false);      
    }
    
    /**
     * Builds a fresh bundle with Action set to ReturnToMain rather than reusing the launch extras.
     * It then finishes this activity so it doesn't stay on the back stack.
     */
    private void returnToMain() {
        Intent updateActivity = new Intent(UpdateApkActivity.this,com.ralbevex.config.AppConfig.appClass);
        Bundle extras = new Bundle();
        extras.putString("Action", "ReturnToMain");
        updateActivity.putExtras(extras);
      	startActivity(updateActivity);
      	this.finish();
        overridePendingTransition(android.R.anim.fade_in, android.R.anim.fade_out);
    }
    
    private void showDownloadProgress() { 
        // Style 1 is the horizontal bar style of ProgressDialog. The download loop steps it once
        // per roughly 1/95 of the file, so it ends near, not exactly at, the maximum of 100.
        int Style = 1;

        String title = getString(R.string.updateapk_downloadapk);
        String message = getString(R.string.updateapk_wait);
        progressDialog = new ProgressDialog(this);
        progressDialog.setProgressStyle(Style);
        progressDialog.setTitle(title);
        progressDialog.setMessage(message);
        progressDialog.setMax(100);
        progressDialog.setProgress(0);
        progressDialog.setIndeterminate(false);
        progressDialog.setCancelable(false);
        progressDialog.show();
        progressDialog.setCanceledOnTouchOutside(false);
    }

    /**
     * Fills the in-memory user and session from their persisted copies. It does so only when the
     * in-memory value is absent and the stored email or serial is non-empty. It runs on the report
     * thread, so the stored data is loaded off the UI thread.
     */
    private void initNebulaInfo() {
      	//initial nebula service info
        if(AppInitializer.userService.getUser() == null) {
          User user = AppInitializer.userPrefs.loadUser();
          if(user.getEmail() != null && !user.getEmail().isEmpty()) {
            AppInitializer.userService.updateUser(user);
          }
        }
      	if(AppInitializer.sessionManager.getUser() == null) {
        	RegisterRecord regRecord = AppInitializer.dataService.loadSn();
          if(regRecord.getSn() != null && !regRecord.getSn().isEmpty()) {
            AppInitializer.sessionManager.setUser(regRecord);
          }
        }
    }
    
    /**
     * Shows the installed version name and code with a no-update message. OK is the only button
     * and leads to finishWithResult.
     */
    public void showLatestVersionDialog() {
        int appVercode = VersionUtils.getAppVersionCode(this);
        String appVername = VersionUtils.getAppVersionName(this);
        StringBuffer sb = new StringBuffer();
        sb.append(getString(R.string.updateapk_currentver))
            .append(appVername)
            .append(getString(R.string.updateapk_currentcode))
            .append(appVercode)
            .append(getString(R.string.updateapk_noneedupdate));
        title = getString(R.string.updateapk_title);
        new AlertDialog.Builder(this).setTitle(title)
                .setMessage(sb.toString())
                .setPositiveButton(getString(R.string.bt_ok_Text), new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        dialog.dismiss();
                        finishWithResult(1);
                    }
                }).setCancelable(false).create().show();
    }
    
    /**
     * Clears app.updating, sets Action to UpdateApkOK in the original launch extras and reopens
     * the app class with a fade.
     */
    public void finishWithResult(int res) {
        app.updating = false;
        Intent updateActivity = new Intent(UpdateApkActivity.this,com.ralbevex.config.AppConfig.appClass);
        extras.putString("Action", "UpdateApkOK");
        updateActivity.putExtras(extras);
        startActivity(updateActivity);
        finish();
        overridePendingTransition(android.R.anim.fade_in, android.R.anim.fade_out);
    }


    /**
     * Installs the APK only when the resolved file exists. Afterwards the app's own process is
     * killed whether or not an installer activity was started, so the running app closes and the
     * installer can replace it.
     */
    public void installApk(Activity activity) {
        String retDir = com.ralbevex.config.AppConfig.autodiagBackupDir + com.ralbevex.config.AppConfig.apkDir;
        File fileApk;
        try {
            fileApk = resolveApkFile(apkName);
        } catch (IOException e) {
            e.printStackTrace();
            return;
        }
        if (fileApk.exists()) {
            try {
                Intent intent = new Intent(Intent.ACTION_VIEW);
                // From API 24 the file is shared as a content URI from the FileProvider with
                // authority "<package>.provider", together with a read grant. Below API 24 a plain
                // file URI and a new-task flag are used.
                if (Build.VERSION.SDK_INT >= 24) {
                    // 设置flag
                    intent.setFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
                    Uri contentUri = FileProvider.getUriForFile(activity, activity.getPackageName() + ".provider", fileApk);
                    intent.setDataAndType(contentUri, "application/vnd.android.package-archive");
                    // On API 26 and above, missing install permission only opens the settings
                    // screen. The install intent is still started afterwards.
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                        boolean canInstallFromSources = activity.getPackageManager().canRequestPackageInstalls();
                            if (!canInstallFromSources) openInstallPermissionSettings(this);
                        }
                    } else {
                        intent.setDataAndType(Uri.fromFile(fileApk),
                        "application/vnd.android.package-archive");
                        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                    }
                    // The intent is started only if at least one activity can handle the
                    // package-archive type.
                    List<ResolveInfo> resInfoList = activity.getPackageManager().queryIntentActivities(
                    intent, 0);
                    if (resInfoList.size() > 0) {
                        activity.startActivity(intent);
                    }
                    } catch (Throwable e) {
                        e.printStackTrace();
                        }
            //stop running and close software
            android.os.Process.killProcess(android.os.Process.myPid());
        }
    }

    /**
     * Resolves the name against the canonical APK directory and rejects any result outside it. For
     * example, with base /data/apk, "app.apk" gives /data/apk/app.apk and passes. "../x.apk" gives
     * /data/x.apk, which fails the prefix check. A trailing separator is appended so that a
     * sibling such as /data/apkold can't match the prefix.
     */
    private static File resolveApkFile(String name) throws IOException {
        File baseDir = new File(com.ralbevex.config.AppConfig.autodiagBackupDir + com.ralbevex.config.AppConfig.apkDir).getCanonicalFile();
        File file = new File(baseDir, name).getCanonicalFile();
        String basePath = baseDir.getPath();
        if (!basePath.endsWith(File.separator)) {
            basePath = basePath + File.separator;
        }
        if (!file.getPath().startsWith(basePath)) {
            throw new IOException("Invalid apk file name: " + name);
        }
        return file;
    }

    /**
     * Shows the progress dialog again, because the handler dismissed it when it received 205. It
     * then streams the object into the resolved APK file on a new thread and reports the result to
     * the handler.
     */
    public void downloadApk(final String url) {
        progressDialog.show();
        new Thread() { 
            public void run() {
                GetObjectRequest get = new GetObjectRequest(com.ralbevex.config.AppConfig.docCacheDir, url);
                InputStream inputStream = null;
                FileOutputStream fos = null;
                try {
                    GetObjectResult ossObject = app.ossClient.getObject(get);
                    long total = ossObject.getContentLength();
                    int perReadLen = 0;
                    int len = 0;
                    inputStream = ossObject.getObjectContent();
                    if (inputStream != null) {
                        File fileApk = resolveApkFile(apkName);
                        fos = new FileOutputStream(fileApk);
                        byte[] buffer = new byte[1024];
                        int pos = 0;
                        while ((len = inputStream.read(buffer)) != -1) {
                            fos.write(buffer, 0, len);
                            pos += len;
                            // For a 9,500,000-byte APK, total / 95 is 100,000. After 98 reads of
                            // 1024 bytes, pos is 100,352, so the bar moves one step and pos
                            // restarts at 0, dropping the extra 352 bytes. The first step sets 0,
                            // because perReadLen is incremented after it is used.
                            if (pos / (total / 95) > 0) {
                                progressDialog.setProgress(perReadLen);
                                perReadLen += 1;
                                pos = 0;
                            }
                        }
                    }
                    // The file is flushed and closed before 201 is posted, so the installer reads
                    // a complete file. The finally block closes it again, and any error from that
                    // second close is ignored.
                    if (fos != null) {
                        fos.flush();
                        fos.close();
                    }
                    Message msg = handler.obtainMessage(201);
                    msg.arg1 = 1;
                    handler.sendMessage(msg);
                } catch (ClientException e) {
                    e.printStackTrace();
                    handler.sendEmptyMessage(400);
                } catch (ServiceException e) {
                    handler.sendEmptyMessage(400);
                } catch (IOException e) {
                    e.printStackTrace();
                    Message msg = handler.obtainMessage(400);
                    msg.arg1 = 1;
                    handler.sendMessage(msg);
                } finally {
                    if (fos != null) {
                        try { fos.close(); } catch (IOException e) { }
                    }
                    if (inputStream != null) {
                        try { inputStream.close(); } catch (IOException e) { }
                    }
                }
            }
        }.start();
    }
    
    Handler handler = new Handler() { 
        // The progress dialog is dismissed for every message before the switch, so each step that
        // needs it has to show it again.
        public void handleMessage(Message msg) {
            super.handleMessage(msg);
            if(progressDialog != null) {
                if(progressDialog.isShowing())  progressDialog.dismiss();
            }
            switch(msg.what) {
            case 201: //download complete
                installDownloadedApk();
                break;
            case 205: //download new APP
                // 205 comes from reportUpdateStatus once the report attempt has ended.
                downloadApk(apkUrl);
                break;
            case 400: //complete with false
            	// On failure, storage permission is requested before returning to the main screen,
            	// and app.updating is cleared.
            	com.ralbevex.util.PermissionHelper.requestStoragePermission(UpdateApkActivity.this);
            	app.updating = false;
            	returnToMain();
                break;
            }
        }
    };
    
    /**
     * Shows the installed version name next to the remote versionName. "Yes" measures free space
     * first, and "No" finishes through finishWithResult.
     */
    public void showUpdateAvailableDialog() {
        int appVercode = VersionUtils.getAppVersionCode(this);
        String appVername = VersionUtils.getAppVersionName(this);
        StringBuffer sb = new StringBuffer();
        sb.append(getString(R.string.updateapk_currentver))
            .append(appVername)
            .append(getString(R.string.updateapk_findnewver))
            .append(versionName)
            .append(getString(R.string.updateapk_ifupdate));
        title = getString(R.string.updateapk_title);
        new AlertDialog.Builder(this).setTitle(title)
                .setMessage(sb.toString())
                .setPositiveButton(getString(R.string.updateapk_updateyes), new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        com.ralbevex.config.AppConfig.freeSpaceMb = com.ralbevex.util.StorageHelper.getFreeSpaceMb(com.ralbevex.config.AppConfig.autodiagBackupDir);
                        // Below 20 MB the download is refused. Otherwise the progress dialog opens
                        // and the status report runs, and the report then triggers the download.
                        if(com.ralbevex.config.AppConfig.freeSpaceMb < 20) {
                            showLowSpaceWarning();
                        }else {
                            showDownloadProgress();
                            reportUpdateStatus();
                        }
                    }
                })
                .setNegativeButton(getString(R.string.updateapk_updateno), new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        dialog.dismiss();
                        finishWithResult(2);
                    }
                }).setCancelable(false).create().show();
    }
    /**
     * Any exception while reporting is swallowed. 205 is posted either way, so the download goes
     * ahead even when the report fails.
     */
    public void reportUpdateStatus() {
        progressDialog.show();
        new Thread() { 
            public void run() {
                try {
                  	//init user info
                    initNebulaInfo();
                    UpdateInfo updInfo = new UpdateInfo();
                  	if(AppInitializer.sessionManager.getUser() != null) {
                      updInfo.setTerminalProductid(AppInitializer.sessionManager.getUser().getProductId());
                      updInfo.setTerminalSn(AppInitializer.sessionManager.getUser().getSn());
                    }
                  	if(AppInitializer.userService.getUser() != null) {
                      	updInfo.setUserEmail(AppInitializer.userService.getUser().getEmail());
                    }
                    String packageName = getPackageName();
                    // This local variable shadows the field, so the installed version is sent as
                    // the old version. The remote version read into the field is sent as the new
                    // one.
                    String versionName = getPackageManager().getPackageInfo(packageName, 0).versionName;
                  
                  	updInfo.setPackagename(packageName);
                    updInfo.setOldversion(versionName);
                    updInfo.setNewversion(UpdateApkActivity.this.versionName);
                    updInfo.setCip(NetworkUtils.refreshPublicIp());
                    AppInitializer.apiService.updateApp(updInfo);
                } catch (Exception e) {
                    
                }
                
                Message msg = handler.obtainMessage(205);
                msg.arg1 = 1;
                handler.sendMessage(msg);
            }
        }.start();
    }
    
    public void installDownloadedApk() {
        installApk(this);
    }
    
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // app must be set before checkForUpdate, because the descriptor fetch uses app.ossClient.
        app = (DawApp) getApplication();
        readExtras();
        setContentView(R.layout.mainmenu_activity);
        checkForUpdate();
    }
    
    @Override
    public void onDestroy() {
        super.onDestroy();
    
    }
    /**
     * Back and Menu are consumed, so the user can leave only through the dialog buttons.
     */
    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        
        if (keyCode == KeyEvent.KEYCODE_BACK) {
            return true;
        }
        if (keyCode == KeyEvent.KEYCODE_MENU) {
            return true;
        }
        
        return super.onKeyDown(keyCode, event);
    }
    
    /**
     * Records this screen as the current activity each time it becomes visible.
     */
    protected void onStart() {
        super.onStart();
        ActivityState.setCurrentActivity(ActivityState.ActivityId.UpdateApkActivity);
        
        if (debugLogEnabled) {
            Log.e("UpdateApkActivity", "start onStart~~~");
        }
    }
    
}
