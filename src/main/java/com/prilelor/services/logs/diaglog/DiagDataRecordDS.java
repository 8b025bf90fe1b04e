/*
 * Row of a ds_ table, as getDSList returns it.
 */
package com.prilelor.services.logs.diaglog;

public class DiagDataRecordDS {
    public String ds_name;
    public String ds_value;
    public String ds_unit;
}
