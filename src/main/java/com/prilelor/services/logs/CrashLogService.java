/*
 * Appends timestamped lines to a single log file. creatLogFileSD must succeed first to set the
 * path; until then logWriteString drops every line.
 */
package com.prilelor.services.logs;

import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.Date;

/**
 * The app's log file on storage: one file per process, lines "time tag: text".
 */
public class CrashLogService {
    private static final CrashLogService instance = new CrashLogService();
    public String logFilePath = null;
    private String appDatadirSpPath = null;

    public static CrashLogService getInstance() {
        return instance;
    }

    public void creatLogFileDirectory(String dirPath) {
        new File(dirPath).mkdirs();
    }

    public void creatLogFileSD(String fileName) {
        try {
            File file = new File(fileName);
            // An existing file is kept as it is. If creation fails the path keeps its old value,
            // so later lines go to the previous file or are dropped.
            if (file.exists() || file.createNewFile()) logFilePath = fileName;
        } catch (IOException e) {
            e.printStackTrace();
        }
    }

    public void setAppDatadirSpPath(String path) {
        appDatadirSpPath = path;
    }

    public synchronized void logWriteString(String tag, String text) {
        if (logFilePath == null) return;
        // A fresh formatter is built for each line; the time is local, with second precision.
        String time = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss").format(new Date());
        // Opened in append mode and closed after every line, so each line is flushed to the file
        // before the method returns.
        try (FileWriter out = new FileWriter(logFilePath, true)) {
            out.write(time + " " + tag + ": " + text + "\n");
        } catch (IOException e) {
            e.printStackTrace();
        }
    }
}
