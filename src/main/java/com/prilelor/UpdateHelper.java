/*
 * Keeps update results in a SQLite table. init must run first to build the open helper; insert
 * then writes one UpdateRecord as a row. getInstance and CurrentUpdateHelper return the same
 * object, but the helper is static, so a later init replaces it for every caller.
 */
package com.prilelor;

import android.content.ContentValues;
import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import com.prilelor.services.logs.updatelog.UpdateRecord;

/**
 * The update log, SQLite "UpdateRecordDBv1.db" in the record folder of the context given to init.
 */
public class UpdateHelper {
    private static final UpdateHelper instance = new UpdateHelper();
    private static SQLiteOpenHelper db;

    public static UpdateHelper getInstance() {
        return instance;
    }

    // context whose database path is the record folder
    public static synchronized void init(Context context) {
        // Schema version 1; the table is created the first time the database is opened.
        db = new SQLiteOpenHelper(context, "UpdateRecordDBv1.db", null, 1) {
            @Override
            public void onCreate(SQLiteDatabase d) {
                d.execSQL("CREATE TABLE updaterecord (record_id INTEGER PRIMARY KEY AUTOINCREMENT, date TEXT,"
                        + " sn TEXT, type TEXT, name TEXT, version TEXT, newversion TEXT, result TEXT)");
            }

            @Override
            public void onUpgrade(SQLiteDatabase d, int oldVersion, int newVersion) {
            }
        };
    }

    public static UpdateHelper CurrentUpdateHelper() {
        return instance;
    }

    public synchronized long insert(UpdateRecord record) {
        ContentValues values = new ContentValues();
        values.put("date", record.date);
        values.put("sn", record.sn);
        values.put("type", record.type);
        values.put("name", record.name);
        values.put("version", record.version);
        values.put("newversion", record.newversion);
        values.put("result", record.result);
        // Throws a NullPointerException if init was never called; SQLite's insert returns the new
        // row id, or -1 when the row could not be written.
        return db.getWritableDatabase().insert("updaterecord", null, values);
    }
}
