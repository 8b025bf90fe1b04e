/*
 * Holds one record from a DBD header: the stored and short names, and the record's offset and
 * size. Once getText first uses the record, it also holds the 256-byte key table and the key bytes
 * that decrypt uses to decode text. reset returns every field to its default so the object can be
 * cleared when another DBD is opened.
 */
package com.ralbevex.diag.cache;

public class DbdEntry {
    public int nameLength = 0;
    public String name = null;
    public String shortName = null;
    public long offset = 0;
    public long size = 0;
    public int flags = 0;
    public byte[] keyTable = null;
    public int keyLength = 0;
    public byte[] keyBytes = null;

    public void reset() {
        nameLength = 0;
        name = null;
        shortName = null;
        offset = 0;
        size = 0;
        flags = 0;
        if (null != keyTable) {
            keyTable = null;
        }
        keyLength = 0;
        if (null != keyBytes) {
            keyBytes = null;
        }
    }

    public void setNameLength(int value) {
        nameLength = value;
    }

    public void setOffset(long value) {
        offset = value;
    }

    public void setShortName(String name) {
        shortName = name;
    }

    public String getName() {
        return this.name;
    }

    public void setSize(long s) {
        size = s;
    }

    public void setName(String s) {
        name = s;
    }

    public long getOffset() {
        return offset;
    }

}
