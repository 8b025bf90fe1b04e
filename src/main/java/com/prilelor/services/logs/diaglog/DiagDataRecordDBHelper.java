/*
 * Writes and reads one diagnosis session's SQLite records. Call setDate first: its value stamps
 * every action and trouble-code row and names the tables that createDSTable and createDSValueTable
 * make. Data-stream reads use whatever table names the create or set methods last left in the
 * fields. Samples are stored flat: insertDSValueIndex fixes an index and a time, insertDSValue
 * writes one row per value, and the readers split the rows back into samples by the number of
 * streams.
 */
package com.prilelor.services.logs.diaglog;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import java.util.ArrayList;

/**
 * One session's database: its actions, the trouble codes read, and per recorded data stream a
 * table of the streams (ds_<date>) and a table of the recorded values (dsvalue_<date>, one row per
 * value, dsCount rows per sample).
 */
public class DiagDataRecordDBHelper extends SQLiteOpenHelper {
    /**
     * Starts empty, so actions written before setDate carry an empty date, and tables created then
     * are named ds_ and dsvalue_.
     */
    private String date = "";
    private String dsTableName;
    private String dsValueTableName;
    /**
     * Index and time stamped on every value row of the next insertDSValue call; both stay until
     * insertDSValueIndex runs again.
     */
    private int valueIndex;
    private String valueDate;

    public DiagDataRecordDBHelper(Context context, String dbName) {
        super(context, dbName, null, 1);
    }

    @Override
    public void onCreate(SQLiteDatabase db) {
        // action holds the user steps; a dtc row is linked to its READDTC action only by sharing
        // the same action_date text.
        db.execSQL("CREATE TABLE action (record_id INTEGER PRIMARY KEY AUTOINCREMENT, action_name TEXT,"
                + " action_data TEXT, action_ex_int1 INTEGER, action_date TEXT)");
        db.execSQL("CREATE TABLE dtc (id INTEGER PRIMARY KEY AUTOINCREMENT, action_date TEXT, dtc_pcbu TEXT,"
                + " dtc_describe TEXT, dtc_status TEXT)");
    }

    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
    }

    public void setDate(String date) {
        this.date = date;
    }

    /**
     * Every action row gets the current date; exInt is a menu position or a count, and 0 when
     * unused.
     */
    private void insertAction(DiagDataRecordAction.Type type, String data, int exInt) {
        ContentValues values = new ContentValues();
        values.put("action_name", type.name());
        values.put("action_data", data);
        values.put("action_ex_int1", exInt);
        values.put("action_date", date);
        getWritableDatabase().insert("action", null, values);
    }

    public void insertMenuAction(String menu, int position) {
        insertAction(DiagDataRecordAction.Type.SELECTMENU, menu, position);
    }

    public void insertInputAction(String input) {
        insertAction(DiagDataRecordAction.Type.INPUT, input, 0);
    }

    public void insertDiagRemarkAction(String remark) {
        insertAction(DiagDataRecordAction.Type.REMARK, remark, 0);
    }

    public void insertReadTCodeAction(int count) {
        // Stores the date as the data too; passing that action_data to getTCodeList returns the
        // codes inserted under the same date.
        insertAction(DiagDataRecordAction.Type.READDTC, date, count);
    }

    public void insertTCode(String code, String describe, String status) {
        ContentValues values = new ContentValues();
        values.put("action_date", date);
        values.put("dtc_pcbu", code);
        values.put("dtc_describe", describe);
        values.put("dtc_status", status);
        getWritableDatabase().insert("dtc", null, values);
    }

    public void insertReadDSAction(int count) {
        // The data is the date, the suffix that makeDSTableName turns into this reading's table
        // name.
        insertAction(DiagDataRecordAction.Type.READDS, date, count);
    }

    public void insertRecordDSAction(int count) {
        // Likewise, makeDSValueTableName(action_data) names the table the values went to, as long
        // as the date did not change in between.
        insertAction(DiagDataRecordAction.Type.RECORDDS, date, count);
    }

    public String makeDSTableName(String actionData) {
        // E.g. data "x" gives ds_x; the name is double-quoted in the SQL, so a date with spaces or
        // dashes still makes a usable name.
        return "ds_" + actionData;
    }

    public String makeDSValueTableName(String actionData) {
        return "dsvalue_" + actionData;
    }

    public void setDSTableName(String name) {
        dsTableName = name;
    }

    public void setDSValueTableName(String name) {
        dsValueTableName = name;
    }

    public void createDSTable() {
        // Derives the name from the current date and overwrites any name set before; IF NOT EXISTS
        // makes a second call on the same date reuse the table.
        dsTableName = makeDSTableName(date);
        getWritableDatabase().execSQL("CREATE TABLE IF NOT EXISTS \"" + dsTableName
                + "\" (id INTEGER PRIMARY KEY AUTOINCREMENT, ds_name TEXT, ds_value TEXT, ds_unit TEXT)");
    }

    public void insertDS(String name, String value, String unit) {
        ContentValues values = new ContentValues();
        values.put("ds_name", name);
        values.put("ds_value", value);
        values.put("ds_unit", unit);
        getWritableDatabase().insert("\"" + dsTableName + "\"", null, values);
    }

    public void createDSValueTable() {
        dsValueTableName = makeDSValueTableName(date);
        getWritableDatabase().execSQL("CREATE TABLE IF NOT EXISTS \"" + dsValueTableName
                + "\" (id INTEGER PRIMARY KEY AUTOINCREMENT, ds_index INTEGER, ds_date TEXT, ds_value TEXT)");
    }

    public void insertDSValueIndex(int index, String time) {
        valueIndex = index;
        valueDate = time;
    }

    /**
     * Writes one sample: each string becomes a row with the same index and time, in list order, so
     * ascending ids keep the stream order within a sample.
     */
    public void insertDSValue(ArrayList<String> dsValues) {
        SQLiteDatabase db = getWritableDatabase();
        // One transaction commits the sample's rows together instead of one commit per row.
        db.beginTransaction();
        try {
            for (String v : dsValues) {
                ContentValues values = new ContentValues();
                values.put("ds_index", valueIndex);
                values.put("ds_date", valueDate);
                values.put("ds_value", v);
                db.insert("\"" + dsValueTableName + "\"", null, values);
            }
            db.setTransactionSuccessful();
        } finally {
            db.endTransaction();
        }
    }

    public ArrayList<DiagDataRecordAction> getActionList() {
        ArrayList<DiagDataRecordAction> list = new ArrayList<DiagDataRecordAction>();
        Cursor c = getReadableDatabase().query("action", null, null, null, null, null, "record_id");
        while (c.moveToNext()) {
            DiagDataRecordAction a = new DiagDataRecordAction();
            a.record_id = c.getInt(c.getColumnIndexOrThrow("record_id"));
            a.action_name = c.getString(c.getColumnIndexOrThrow("action_name"));
            a.action_data = c.getString(c.getColumnIndexOrThrow("action_data"));
            a.action_ex_int1 = c.getInt(c.getColumnIndexOrThrow("action_ex_int1"));
            a.action_date = c.getString(c.getColumnIndexOrThrow("action_date"));
            list.add(a);
        }
        c.close();
        return list;
    }

    public ArrayList<DiagDataRecordDTC> getTCodeList(String actionDate) {
        ArrayList<DiagDataRecordDTC> list = new ArrayList<DiagDataRecordDTC>();
        // Matches the date text exactly; a date that never had trouble codes gives an empty list.
        Cursor c = getReadableDatabase().query("dtc", null, "action_date = ?", new String[]{actionDate},
                null, null, "id");
        while (c.moveToNext()) {
            DiagDataRecordDTC d = new DiagDataRecordDTC();
            d.dtc_pcbu = c.getString(c.getColumnIndexOrThrow("dtc_pcbu"));
            d.dtc_describe = c.getString(c.getColumnIndexOrThrow("dtc_describe"));
            d.dtc_status = c.getString(c.getColumnIndexOrThrow("dtc_status"));
            list.add(d);
        }
        c.close();
        return list;
    }

    public ArrayList<DiagDataRecordDS> getDSList() {
        ArrayList<DiagDataRecordDS> list = new ArrayList<DiagDataRecordDS>();
        // Reads the table named in dsTableName, so set it first, e.g.
        // setDSTableName(makeDSTableName(action.action_data)).
        Cursor c = getReadableDatabase().query("\"" + dsTableName + "\"", null, null, null, null, null, "id");
        while (c.moveToNext()) {
            DiagDataRecordDS d = new DiagDataRecordDS();
            d.ds_name = c.getString(c.getColumnIndexOrThrow("ds_name"));
            d.ds_value = c.getString(c.getColumnIndexOrThrow("ds_value"));
            d.ds_unit = c.getString(c.getColumnIndexOrThrow("ds_unit"));
            list.add(d);
        }
        c.close();
        return list;
    }

    // one entry per recorded sample: the date of its first value
    public ArrayList<DiagDataRecordDSValueIndex> getDSValueIndexList(int dsCount) {
        ArrayList<DiagDataRecordDSValueIndex> list = new ArrayList<DiagDataRecordDSValueIndex>();
        // With a count of 0 the loop below would stay on row 0 forever, so non-positive counts
        // return an empty list.
        if (dsCount <= 0) return list;
        Cursor c = getReadableDatabase().query("\"" + dsValueTableName + "\"", new String[]{"ds_date"},
                null, null, null, null, "id");
        // Jumps dsCount rows at a time to the first row of each sample. E.g. 3 streams and 7 rows
        // visit rows 0, 3 and 6, so a trailing partial sample still gets an entry.
        for (int row = 0; c.moveToPosition(row); row += dsCount) {
            DiagDataRecordDSValueIndex d = new DiagDataRecordDSValueIndex();
            d.ds_date = c.getString(0);
            list.add(d);
        }
        c.close();
        return list;
    }

    public ArrayList<String> getDSValueList(int sample, int dsCount) {
        ArrayList<String> list = new ArrayList<String>();
        // Sample n is dsCount rows starting at row n*dsCount in id order, e.g. sample 2 with 3
        // streams is OFFSET 6 LIMIT 3. Past the end the list is empty, and a partial last sample
        // gives fewer values.
        Cursor c = getReadableDatabase().rawQuery("SELECT ds_value FROM \"" + dsValueTableName
                + "\" ORDER BY id LIMIT ? OFFSET ?", new String[]{String.valueOf(dsCount), String.valueOf(sample * dsCount)});
        while (c.moveToNext()) list.add(c.getString(0));
        c.close();
        return list;
    }
}
