/*
 * The fields match the diagrecord columns except upload_flag; clear resets every field to 0 or
 * null.
 */
package com.prilelor.services.logs.diaglog;

/**
 * One diagnosis session in the session index (DiagRecordDBv1.db).
 */
public class DiagMainRecord {
    public int record_id;
    public String diag_date;
    public String diag_vehicle;
    public String diag_dataname;
    public String diag_sn;

    public void clear() {
        record_id = 0;
        diag_date = null;
        diag_vehicle = null;
        diag_dataname = null;
        diag_sn = null;
    }
}
