package com.prilelor.data;

import android.content.Context;
import android.content.ContextWrapper;

import com.prilelor.services.logs.diaglog.DiagDataRecordDBHelper;
import com.prilelor.services.logs.diaglog.DiagMainRecord;
import com.prilelor.services.logs.diaglog.DiagMainRecordDBHelper;

import java.io.File;

/**
 * The current diagnosis session: its index row (DiagMainRecord in DiagRecordDBv1.db) and its own
 * database. Databases open in the record folder of the context given to init.
 */
public class DiagDataManager {
    private static final DiagDataManager instance = new DiagDataManager();
    private static Context dbContext;
    private static final DiagMainRecord diagMain = new DiagMainRecord();
    private static DiagMainRecordDBHelper diagMainHelper;
    private static final DiagData diagData = new DiagData();
    private static DiagDataRecordDBHelper diagDataHelper;

    public static class DiagData {
        public long idInMain;
        public String dbName;

        public void clear() {
            idInMain = 0;
            dbName = null;
        }
    }

    public static DiagDataManager getInstance() {
        return instance;
    }

    // context whose database path is the record folder
    public static synchronized void init(Context context) {
        dbContext = context;
        diagMainHelper = null;
    }

    public static DiagMainRecord CurrentDiagMain() {
        return diagMain;
    }

    public static synchronized DiagMainRecordDBHelper CurrentDiagMainHelper() {
        if (diagMainHelper == null) diagMainHelper = new DiagMainRecordDBHelper(dbContext);
        return diagMainHelper;
    }

    public static DiagData CurrentDiagData() {
        return diagData;
    }

    // opens the session database dbName, in dir when one is given
    public static synchronized void initCurrentDiagDataHelper(final String dir, String dbName) {
        Context context = dir == null ? dbContext : new ContextWrapper(dbContext) {
            @Override
            public File getDatabasePath(String name) {
                return new File(dir, name);
            }
        };
        if (diagDataHelper != null) diagDataHelper.close();
        diagDataHelper = new DiagDataRecordDBHelper(context, dbName);
    }

    public static DiagDataRecordDBHelper CurrentDiagDataHelper() {
        return diagDataHelper;
    }
}
