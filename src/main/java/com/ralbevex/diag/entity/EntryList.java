/*
 * Serializable list of DataRecord entries with a separate count; the count is set on its own and
 * is not derived from the list size. getEntries hands out the live list, and setEntries stores the
 * given reference.
 */
package com.ralbevex.diag.entity;

import java.io.Serializable;
import java.util.ArrayList;

public class EntryList implements Serializable {
    private ArrayList<DataRecord> entries = new ArrayList<DataRecord>();
    private int count = 0;

    public ArrayList<DataRecord> getEntries() {
        return entries;
    }

    public void setCount(int count) {
        this.count = count;
    }

    public void setEntries(ArrayList<DataRecord> entries) {
        this.entries = entries;
    }

    public int getCount() {
        return count;
    }
}
