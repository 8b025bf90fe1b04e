/*
 * Saves a feedback report as a file in the crash backup directory and uploads it. saveReportFile
 * builds the name, writes the file and leaves the name and path in the public fields; the caller
 * reads those fields and hands them back to uploadReport.
 */
package com.ralbevex.feedback;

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

public class ReportUploader {

    private DawApp app;
    private Context context;
    public String filePath = null;
    public String fileName = null;

    public void init(Context mContext, DawApp myApp) {
        this.context = mContext;
        this.app = myApp;
    }

    /**
     * Returns 0 and posts 102 when the backup directory check returns 0, and -1 with 101 when
     * prepareOss reports no network. Otherwise it returns 1, deleting the local file only when
     * uploadFeedback returns 1.
     */
    public int uploadReport(Handler handler, String fileName, String filePath) {
        String bkRootPath = AppConfig.autodiagBackupDir + AppConfig.crashDir;

        if (StorageHelper.fileExists(bkRootPath) == 0) {
        	handler.sendMessage(handler.obtainMessage(102));
            return 0;
        }

        if (NetworkUtils.prepareOss(app, context) <= 0) {
            handler.sendMessage(handler.obtainMessage(101));
            return -1;
        }

        File fileTmp = new File(filePath);
        int uploadStatus = NetworkUtils.uploadFeedback(app, fileName, filePath);

        if (uploadStatus == 1) {
        	fileTmp.delete();
        }

        return 1;
    }

	public String saveReportFile(String report, int mode, String timestamp) {
		if (AppInitializer.sessionManager.getUser() != null) {
		    // Example: mode 1 with a session user gives the serial, then _FB_T1_, then the
		    // timestamp; without one the name is FB_T1_, the manufacturer, an underscore, the
		    // model, the device id and the timestamp, with no separators between the last three.
		    fileName = AppInitializer.sessionManager.getUser().getSn() + "_FB_T" + Integer.toString(mode) + "_";
		} else {
		    fileName = "FB_T" + Integer.toString(mode) + "_" + Build.MANUFACTURER + "_" + Build.MODEL + DeviceInfo.getDeviceIdPrimary(context);
		}
		fileName += timestamp;

		// The file's own name is appended as the report's last line before it is written.
		report += fileName + ";\n";
		filePath = AppConfig.autodiagBackupDir + AppConfig.crashDir + fileName;

		FileUtil.writeFile(filePath, report);
	    return filePath;
	}

}
