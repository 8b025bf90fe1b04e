/*
 * Plain row of the action table, as read back by getActionList; action_name holds the name of a
 * Type constant.
 */
package com.prilelor.services.logs.diaglog;

/**
 * One user action of a session.
 */
public class DiagDataRecordAction {
    public enum Type {SELECTMENU, READDTC, READDS, RECORDDS, INPUT, REMARK}

    public int record_id;
    public String action_name;
    public String action_data;
    public Integer action_ex_int1;
    public String action_date;
}
