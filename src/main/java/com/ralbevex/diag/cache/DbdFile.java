/*
 * Holds the decoded DBD header and the entry list of the open file. reset empties that list in
 * place, so any holder of the list sees it cleared.
 */
package com.ralbevex.diag.cache;

import java.util.ArrayList;

public class DbdFile {
    public String path = null;
    public String fullPath = null;
    public String signature = null;
    public int fileSize = 0;
    public int entryCount = 0;
    public ArrayList<DbdEntry> entries = null;

    public void reset() {
        path = null;
        fullPath = null;
        signature = null;
        fileSize = 0;
        entryCount = 0;
        if (null != entries) {
            entries.clear();
        }
    }

    public String getPath() {
        return path;
    }
}
