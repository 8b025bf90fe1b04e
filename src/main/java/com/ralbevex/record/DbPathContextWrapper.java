/*
 * Redirects the app's SQLite databases from the default private location to a folder under the
 * configured backup directory. getDatabasePath builds that folder from AppConfig fields and stores
 * it in AppConfig.autodiagDataPath, where other code reads it. It then creates the folder and an
 * empty database file. Both openOrCreateDatabase overrides open the returned file directly, so any
 * helper built on this wrapper reads and writes there.
 */
package com.ralbevex.record;

import android.content.Context;
import android.content.ContextWrapper;
import android.database.DatabaseErrorHandler;
import android.database.sqlite.SQLiteDatabase;

import com.ralbevex.config.AppConfig;

import java.io.File;
import java.io.IOException;

public class DbPathContextWrapper extends ContextWrapper {
    public DbPathContextWrapper(Context base) {
        super(base);
    }

    @Override
    public File getDatabasePath(String name) {
        // Without a backup directory there is nowhere to put the database, so null is returned
        // before autodiagDataPath is touched.
        if (AppConfig.autodiagBackupDir == null) {
            return null;
        }

        // Databases are kept in a per-SN folder when the SN is known
        if (AppConfig.recordFileName != null) {
            StringBuilder new_dir = new StringBuilder();
            new_dir.append(AppConfig.autodiagBackupDir);
            new_dir.append(AppConfig.autodiagDataDir);
            // Example: backup dir 'root/', data dir 'data/' and SN 'abc' give 'root/data/abc/'.
            // The pieces are joined with no separators, so the first two must already end in a
            // slash.
            new_dir.append(AppConfig.recordFileName);
            new_dir.append("/");
            AppConfig.autodiagDataPath = new_dir.toString();
        } else {
            StringBuilder new_dir = new StringBuilder();
            new_dir.append(AppConfig.autodiagBackupDir);
            new_dir.append(AppConfig.autodiagDataDir);
            AppConfig.autodiagDataPath = new_dir.toString();
        }
        String dirPath = AppConfig.autodiagDataPath;
        // The name is appended as is, so 'x.db' becomes 'root/data/abc/x.db'.
        String fn = dirPath + name;

        // Create the database folder if needed
        File dbdir = new File(dirPath);
        if (!dbdir.exists())
            dbdir.mkdirs();
        boolean isFileCreateSuccess = false;
        File f = new File(fn);
        if (!f.exists()) {
            try {
                isFileCreateSuccess = f.createNewFile();
            } catch (IOException e) {
                e.printStackTrace();
            }
        } else {
            isFileCreateSuccess = true;
        }
        if (isFileCreateSuccess) {
            return f;
        } else {
            return null;
        }
        
    }

    @Override
    public SQLiteDatabase openOrCreateDatabase(String name, int mode, SQLiteDatabase.CursorFactory factory) {
        // Opens the redirected file directly; the mode, cursor factory and error handler arguments
        // are not passed on.
        return SQLiteDatabase.openOrCreateDatabase(getDatabasePath(name), null);
    }

    @Override
    public SQLiteDatabase openOrCreateDatabase(String name, int mode, SQLiteDatabase.CursorFactory factory, DatabaseErrorHandler errorHandler) {
        return SQLiteDatabase.openOrCreateDatabase(getDatabasePath(name), null);
    }
}
