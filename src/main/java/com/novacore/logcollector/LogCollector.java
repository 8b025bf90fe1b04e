package com.novacore.logcollector;

import android.util.Log;

import com.prilelor.services.logs.CrashLogService;

/**
 * Keeps error reports in the app's log file (CrashLogService).
 */
public class LogCollector {
    public static void saveFalseLogFile(String text) {
        Log.e("LogCollector", text);
        CrashLogService.getInstance().logWriteString("ERROR", text);
    }
}
