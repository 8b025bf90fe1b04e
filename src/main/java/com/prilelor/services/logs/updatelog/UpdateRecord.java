package com.prilelor.services.logs.updatelog;

/**
 * One row of the update log: a vehicle software (DIAG) or connector firmware (VCI) update.
 */
public class UpdateRecord {
    public enum Type {DIAG, VCI}

    public String date;
    public String sn;
    public String type;
    public String name;
    public String version;
    public String newversion;
    public String result;
}
