/*
 * Time of one recorded sample, as getDSValueIndexList returns it.
 */
package com.prilelor.services.logs.diaglog;

public class DiagDataRecordDSValueIndex {
    public String ds_date;
}
