/*
 * Writes one diagnostic session through DiagDataManager's shared current objects, then reads it
 * back with new helpers. The main record goes into an index database through the main helper. Its
 * insert id and a session file name (dataname plus ".db") are put on the current data object
 * before initCurrentDiagDataHelper opens that file. The data helper then logs actions in order,
 * with setDate stamping those that follow, and creates each DS table before rows go in. Fresh
 * DiagMainRecordDBHelper and DiagDataRecordDBHelper instances over the same folder must then see
 * the same index row, actions, codes and samples.
 */
package com.prilelor.services;

import static org.junit.Assert.assertEquals;

import android.content.Context;
import android.content.ContextWrapper;

import com.prilelor.data.DiagDataManager;
import com.prilelor.services.logs.diaglog.DiagDataRecordAction;
import com.prilelor.services.logs.diaglog.DiagDataRecordDBHelper;
import com.prilelor.services.logs.diaglog.DiagMainRecord;
import com.prilelor.services.logs.diaglog.DiagMainRecordDBHelper;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;

@RunWith(RobolectricTestRunner.class)
public class DiagDataManagerTest {

    @Test
    public void sessionIsWrittenAndReadBack() throws Exception {
        // A new temporary folder for each run keeps the index count at exactly 1.
        final File dir = Files.createTempDirectory("records").toFile();
        // the record folder, as the screens' DbPathContextWrapper gives it
        Context records = new ContextWrapper(RuntimeEnvironment.getApplication()) {
            @Override
            public File getDatabasePath(String name) {
                // Every database name resolves inside the temporary folder, so the index and the
                // session file both land there.
                return new File(dir, name);
            }
        };
        DiagDataManager.init(records);
        DiagMainRecord main = DiagDataManager.CurrentDiagMain();
        // main is the manager's shared current record, so it is cleared before it is filled.
        main.clear();
        main.diag_date = "20240102030405";
        main.diag_vehicle = "HONDA";
        main.diag_dataname = "20240102030405honda01";
        main.diag_sn = "BD1234567890";
        // The id returned by insert links the session data to its index row and is used again for
        // setUploadFlag.
        DiagDataManager.CurrentDiagData().idInMain = DiagDataManager.CurrentDiagMainHelper().insert(main);
        DiagDataManager.CurrentDiagData().dbName = main.diag_dataname + ".db";
        // This has to come after dbName is set, because that name is passed in to open the session
        // file.
        DiagDataManager.initCurrentDiagDataHelper(null, DiagDataManager.CurrentDiagData().dbName);

        DiagDataRecordDBHelper w = DiagDataManager.CurrentDiagDataHelper();
        w.setDate("20240102030410");
        // Four actions are logged: select menu, read codes, read DS and record DS. The read-back
        // expects them in that order.
        w.insertMenuAction("Engine; ", 2);
        w.insertReadTCodeAction(1);
        w.insertTCode("P0300", "Misfire", "current");
        w.setDate("20240102030420");
        w.insertReadDSAction(2);
        // The DS name table has to exist before insertDS, and the value table before the index and
        // value rows.
        w.createDSTable();
        w.insertDS("RPM", "800", "rpm");
        w.insertDS("Speed", "0", "km/h");
        w.insertRecordDSAction(2);
        w.createDSValueTable();
        // Each sample is an index row (sample number and time) followed by its value list, which
        // has one entry per DS name in the order they were inserted.
        w.insertDSValueIndex(1, "03:04:21");
        w.insertDSValue(new ArrayList<String>(Arrays.asList("810", "0")));
        w.insertDSValueIndex(2, "03:04:22");
        w.insertDSValue(new ArrayList<String>(Arrays.asList("820", "5")));
        DiagDataManager.CurrentDiagMainHelper().setUploadFlag((int) DiagDataManager.CurrentDiagData().idInMain, 1);

        // A new helper is used instead of the manager's, so the checks go through the files that
        // were written.
        DiagMainRecordDBHelper index = new DiagMainRecordDBHelper(records);
        assertEquals(1, index.getCount());
        assertEquals("HONDA", index.getDiagRecordList().get(0).diag_vehicle);
        assertEquals(1, index.getUploadFlag(0));

        DiagDataRecordDBHelper r = new DiagDataRecordDBHelper(records, index.getDataName(0) + ".db");
        ArrayList<DiagDataRecordAction> actions = r.getActionList();
        assertEquals(4, actions.size());
        assertEquals(DiagDataRecordAction.Type.SELECTMENU.name(), actions.get(0).action_name);
        // The trouble codes are looked up by the date of the read-codes action, the second action.
        assertEquals("Misfire", r.getTCodeList(actions.get(1).action_date).get(0).dtc_describe);
        DiagDataRecordAction recorded = actions.get(3);
        // The DS table names are built from the record action's data and must be set before
        // getDSList and the value queries.
        r.setDSTableName(r.makeDSTableName(recorded.action_data));
        r.setDSValueTableName(r.makeDSValueTableName(recorded.action_data));
        assertEquals("Speed", r.getDSList().get(1).ds_name);
        assertEquals("03:04:22", r.getDSValueIndexList(2).get(1).ds_date);
        // The second sample's values are expected to come back in insertion order.
        assertEquals(Arrays.asList("820", "5"), r.getDSValueList(1, 2));
    }
}
