/*
 * Trouble-code row as getTCodeList returns it, without its date.
 */
package com.prilelor.services.logs.diaglog;

public class DiagDataRecordDTC {
    public String dtc_pcbu;
    public String dtc_describe;
    public String dtc_status;
}
