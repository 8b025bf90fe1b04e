/*
 * Stores and reads rows of the session index table. Rows are found in two ways: by record_id for
 * setUploadFlag and delete, and by position in record_id order for getUploadFlag and getDataName.
 * After a delete, the positions of later rows drop by one, while their ids stay the same.
 */
package com.prilelor.services.logs.diaglog;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.DatabaseUtils;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import java.util.ArrayList;

/**
 * The session index "DiagRecordDBv1.db": one row per diagnosis session, with its upload flag.
 * Positions (getUploadFlag, getDataName) count rows in insertion order from 0; ids are record_id.
 */
public class DiagMainRecordDBHelper extends SQLiteOpenHelper {
    private static final String TABLE = "diagrecord";

    public DiagMainRecordDBHelper(Context context) {
        super(context, "DiagRecordDBv1.db", null, 1);
    }

    @Override
    public void onCreate(SQLiteDatabase db) {
        // upload_flag defaults to 0 and insert never writes it, so every new row holds 0 until
        // setUploadFlag runs.
        db.execSQL("CREATE TABLE " + TABLE + " (record_id INTEGER PRIMARY KEY AUTOINCREMENT, diag_date TEXT,"
                + " diag_vehicle TEXT, diag_dataname TEXT, diag_sn TEXT, upload_flag INTEGER DEFAULT 0)");
    }

    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
    }

    /**
     * record.record_id is ignored; SQLite assigns the id and this returns it, or -1 if the row
     * could not be written.
     */
    public long insert(DiagMainRecord record) {
        ContentValues values = new ContentValues();
        values.put("diag_date", record.diag_date);
        values.put("diag_vehicle", record.diag_vehicle);
        values.put("diag_dataname", record.diag_dataname);
        values.put("diag_sn", record.diag_sn);
        return getWritableDatabase().insert(TABLE, null, values);
    }

    public ArrayList<DiagMainRecord> getDiagRecordList() {
        ArrayList<DiagMainRecord> list = new ArrayList<DiagMainRecord>();
        Cursor c = getReadableDatabase().query(TABLE, null, null, null, null, null, "record_id");
        while (c.moveToNext()) {
            DiagMainRecord r = new DiagMainRecord();
            r.record_id = c.getInt(c.getColumnIndexOrThrow("record_id"));
            r.diag_date = c.getString(c.getColumnIndexOrThrow("diag_date"));
            r.diag_vehicle = c.getString(c.getColumnIndexOrThrow("diag_vehicle"));
            r.diag_dataname = c.getString(c.getColumnIndexOrThrow("diag_dataname"));
            r.diag_sn = c.getString(c.getColumnIndexOrThrow("diag_sn"));
            list.add(r);
        }
        c.close();
        return list;
    }

    public long getCount() {
        return DatabaseUtils.queryNumEntries(getReadableDatabase(), TABLE);
    }

    public int getUploadFlag(int position) {
        Cursor c = rowAt(position, "upload_flag");
        // -1 stands for a position with no row, e.g. position 5 in a table of 5 rows.
        int flag = c.moveToFirst() ? c.getInt(0) : -1;
        c.close();
        return flag;
    }

    public String getDataName(int position) {
        Cursor c = rowAt(position, "diag_dataname");
        // Gives null for a position past the end, the same as for a row whose name is null.
        String name = c.moveToFirst() ? c.getString(0) : null;
        c.close();
        return name;
    }

    public void setUploadFlag(int id, int flag) {
        ContentValues values = new ContentValues();
        values.put("upload_flag", flag);
        // Matches by id, not by position; an unknown id changes nothing.
        getWritableDatabase().update(TABLE, values, "record_id = ?", new String[]{String.valueOf(id)});
    }

    public void delete(int id) {
        getWritableDatabase().delete(TABLE, "record_id = ?", new String[]{String.valueOf(id)});
    }

    /**
     * The column name is pasted into the SQL, so it must be a fixed column name; the position
     * becomes the OFFSET, e.g. 2 skips the first two rows in id order.
     */
    private Cursor rowAt(int position, String column) {
        return getReadableDatabase().rawQuery("SELECT " + column + " FROM " + TABLE
                + " ORDER BY record_id LIMIT 1 OFFSET ?", new String[]{String.valueOf(position)});
    }
}
