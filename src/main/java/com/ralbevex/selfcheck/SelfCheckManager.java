/*
 * Uploads stored diagnostic and feedback files through NetworkUtils once the remote storage client
 * is prepared, and writes self-check logs into the crash backup folder that the pending-file
 * upload scans. init must run first, because the uploads and the log-name fallback use the context
 * and app it stores. The upload methods post a numbered message to the caller's handler when a
 * folder is missing or preparation fails, and return 0, -1 or 1. Each log writer leaves its name
 * and full path in the public logName and logPath fields, and each call overwrites them.
 */
package com.ralbevex.selfcheck;

import android.content.Context;
import android.os.Build;
import android.os.Handler;
import android.os.Message;

import com.ralbevex.config.AppConfig;
import com.ralbevex.diag.DawApp;
import com.ralbevex.diag.util.FileUtil;
import com.ralbevex.network.NetworkUtils;
import com.ralbevex.util.DeviceInfo;
import com.ralbevex.util.StorageHelper;
import com.prilelor.AppInitializer;

import java.io.File;
import java.util.ArrayList;

public class SelfCheckManager {
    private Context context;
    private DawApp app;
    public String logName;
    public String logPath;
    public void init(Context context, DawApp app)
    {
        this.context = context;
        this.app = app;
    }

    public int downloadPendingFiles(Handler mUiHandler) {
        Message msg = new Message();
        String path = AppConfig.autodiagBackupDir + AppConfig.crashDir;

        // A missing folder posts 102 and returns 0, but an existing empty folder returns 0 without
        // posting anything.
        int exist = StorageHelper.fileExists(path);
        if (exist == 0) {
            msg = mUiHandler.obtainMessage(102);
            mUiHandler.sendMessage(msg);
            return 0;
        }
        ArrayList<String> filePaths = StorageHelper.listFilePaths(path);
        if (filePaths.size() == 0)
            return 0;

        // A result of zero or below posts 101 and returns -1 before any file is touched.
        int result = NetworkUtils.prepareOss(app,context);
        if (result <= 0) {
            msg = mUiHandler.obtainMessage(101);
            mUiHandler.sendMessage(msg);
            return -1;
        } else {
            for (int i = 0; i < filePaths.size(); i++) {
                // Listed entries are relative to the folder, so concatenating them gives the full
                // path. An entry that starts with a slash has index 0 in the slash test and is
                // uploaded as a crash file.
                String filePath = path + filePaths.get(i);
                File file = new File(filePath);
                int uploadRes;
                // entries inside a subfolder go through the diag upload, top-level ones through the crash upload
                if(filePaths.get(i).indexOf("/") > 0)
                    uploadRes = NetworkUtils.uploadDiag(app,filePaths.get(i), filePath);
                else
                    uploadRes = NetworkUtils.uploadCrash(app,AppConfig.recordFileName, filePaths.get(i), filePath);
                // Only a result of exactly 1 deletes the local file, so a file whose upload fails
                // stays for the next call. The method still returns 1 whatever the individual
                // results were.
                if (uploadRes == 1) {
                    file.delete();
                }
            }
        }
        return 1;
    }

    public int downloadFilesToDir(Handler mUiHandler, String dir) {
        Message msg = new Message();
        String path = AppConfig.autodiagUserDir;
        int exist = StorageHelper.fileExists(path);
        if (exist == 0) {
            msg = mUiHandler.obtainMessage(103);
            mUiHandler.sendMessage(msg);
            return 0;
        }
        ArrayList<String> filePaths = StorageHelper.listFilePaths(path);
        if (filePaths.size() == 0)
            return 0;

        int result = NetworkUtils.prepareOss(app,context);
        if (result <= 0) {
            msg = mUiHandler.obtainMessage(101);
            mUiHandler.sendMessage(msg);
            return -1;
        } else {
            for (int i = 0; i < filePaths.size(); i++) {
                String filePath = path + filePaths.get(i);
                // Upload results are ignored and no file is deleted, so repeated calls send the
                // same files again.
                NetworkUtils.uploadFeedbackWithDevice(app,filePaths.get(i), filePath,dir);
            }
        }
        return 1;
    }

    public int downloadSingleFile(Handler mUiHandler, String title,String path) {
        Message msg = new Message();
        int uploadRes = 0;

        // The existence check is on the crash backup folder, not on the given path; that path is
        // uploaded under the given title.
        int exist = StorageHelper.fileExists(AppConfig.autodiagBackupDir + AppConfig.crashDir);
        if (exist == 0) {
            msg = mUiHandler.obtainMessage(102);
            mUiHandler.sendMessage(msg);
            return 0;
        }

        int result = NetworkUtils.prepareOss(app,context);
        if (result <= 0) {
            msg = mUiHandler.obtainMessage(101);
            mUiHandler.sendMessage(msg);
            return -1;
        } else {
            File file = new File(path);
            uploadRes = NetworkUtils.uploadFeedback(app,title, path);
            if (uploadRes == 1) {
                file.delete();
            }
        }
        return 1;
    }

    public String createSystemLog(String content, String extName)
    {
        // With a user present, the name is the user's getSn value plus the tag and extension, so
        // sn A1 with extName .txt gives A1_SYSTEMCK_.txt. Without a user, the name uses
        // manufacturer and model, with the device id appended directly after the model.
        if(AppInitializer.sessionManager.getUser() != null)
            logName = AppInitializer.sessionManager.getUser().getSn() + "_SYSTEMCK_" + extName;
        else
            logName = "SYSTEMCK_" + Build.MANUFACTURER + "_" + Build.MODEL  +  DeviceInfo.getDeviceIdPrimary(context) + extName;
        // The log's own name becomes the last line of the content, ending in a semicolon.
        content += logName + ";\n";
        logPath = AppConfig.autodiagBackupDir + AppConfig.crashDir + logName;
        FileUtil.writeLog(content, logPath);
        return logPath;
    }

    public String createSdckLog(String content, String extName)
    {
        // Same naming scheme as createSystemLog but with the SDCK tag, writing to the same crash
        // folder that downloadPendingFiles scans.
        if(AppInitializer.sessionManager.getUser() != null)
            logName = AppInitializer.sessionManager.getUser().getSn() + "_SDCK_" + extName;
        else
            logName = "SDCK_" + Build.MANUFACTURER + "_" + Build.MODEL  +  DeviceInfo.getDeviceIdPrimary(context) + extName;
        content += logName + ";\n";
        logPath = AppConfig.autodiagBackupDir + AppConfig.crashDir + logName;
        FileUtil.writeLog(content, logPath);
        return logPath;
    }
}
