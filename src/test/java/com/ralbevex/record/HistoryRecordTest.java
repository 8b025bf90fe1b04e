/*
 * Tests for the history screens: each test starts with two diagnosis sessions stored through
 * DiagDataManager, then drives the screens with Robolectric. Each session is a row in the main
 * index plus a data database of its own. storeSessions runs before each test; it points the backup
 * directory at a new temporary directory and calls session twice. open taps an entry of the
 * history menu and returns the screen that entry starts. dialog and message read the latest alert
 * dialog, where the screens show record contents and results. One test checks that the sessions
 * are listed and that a trouble code is shown; the other deletes a session and checks its file,
 * the index and the list.
 */
package com.ralbevex.record;

import com.jalbenor.buddy2.Host;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Looper;
import android.widget.ListView;
import android.widget.TextView;

import com.jalbenor.buddy2.MainActivity;
import com.jalbenor.buddy2.R;
import com.prilelor.data.DiagDataManager;
import com.prilelor.services.logs.diaglog.DiagDataRecordDBHelper;
import com.prilelor.services.logs.diaglog.DiagMainRecord;
import com.prilelor.services.logs.diaglog.DiagMainRecordDBHelper;
import com.ralbevex.config.AppConfig;
import com.ralbevex.record.diagrecord.DiagRecordDeletInSDActivity;
import com.ralbevex.record.diagrecord.DiagRecordShowActivity;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;

import java.io.File;
import java.nio.file.Files;
import java.util.function.BooleanSupplier;

/** History tile: sessions written as a diagnosis writes them are listed, shown and deleted. */
@RunWith(RobolectricTestRunner.class)
public class HistoryRecordTest {

	@Before
	public void storeSessions() throws Exception {
		AppConfig.vehicleFavorite = true; // the home screen has run
		AppConfig.appClass = MainActivity.class;
		// Fixed record file name, so every run writes under the same name.
		AppConfig.recordFileName = "BD1234567890";
		// A new temporary directory for each test, so sessions from an earlier test do not add to
		// the counts checked below.
		AppConfig.autodiagBackupDir = Files.createTempDirectory("sd").toString();
		// Two sessions with different times, vehicles and codes, so the list order and the kept
		// row can be told apart.
		session("20240102030405", "HONDA", "P0300");
		session("20240203040506", "TOYOTA", "P0171");
	}

	// what DiagMainActivity and the DTC screen write for one session
	private static void session(String date, String vehicle, String code) {
		// CurrentDiagMain hands back one shared record that is reused for every session.
		DiagMainRecord main = DiagDataManager.CurrentDiagMain();
		// Clearing it first keeps fields of the previous session out of this one's row.
		main.clear();
		main.diag_date = date;
		main.diag_vehicle = vehicle;
		// The data name is the time, the lower-cased vehicle and "01"; for the first session it
		// gives the file name that the delete test checks exists.
		main.diag_dataname = date + vehicle.toLowerCase() + "01";
		// The id that insert returns for the main row is kept in the current data, which ties the
		// data rows written next to this session.
		DiagDataManager.CurrentDiagData().idInMain = DiagDataManager.CurrentDiagMainHelper().insert(main);
		DiagDataManager.CurrentDiagData().dbName = main.diag_dataname + ".db";
		// Opens or creates the session's own database under autodiagDataPath, using the name just
		// set; the writes below go through this helper.
		DiagDataManager.initCurrentDiagDataHelper(AppConfig.autodiagDataPath, DiagDataManager.CurrentDiagData().dbName);
		DiagDataRecordDBHelper w = DiagDataManager.CurrentDiagDataHelper();
		w.setDate(date);
		// One menu action and one read-codes action give the two rows that the show screen lists;
		// the code written after them is what the second row's button shows.
		w.insertMenuAction("Engine; ", 0);
		w.insertReadTCodeAction(1);
		w.insertTCode(code, "Misfire", "current");
	}

	@Test
	public void storedSessionIsListedAndDisplayed() {
		// Entry 1 of the history menu opens the list of stored sessions.
		HistoryRecordDisplayActivity list = (HistoryRecordDisplayActivity) open(1);
		final ListView rows = list.findViewById(R.id.sortlist);
		// The adapter is set only once the sessions are loaded, so the test waits for it before
		// counting rows.
		Host.waitFor(() -> rows.getAdapter() != null);
		assertEquals(2, rows.getAdapter().getCount());

		rows.performItemClick(rows.getAdapter().getView(1, null, rows), 1, 1); // newest first: HONDA is second
		// The tap starts the show screen; Host.next builds the activity that the list started.
		DiagRecordShowActivity show = (DiagRecordShowActivity) Host.next(list);
		ListView actions = show.findViewById(R.id.lv);
		// Two rows: the menu action and the read-codes action written by session.
		assertEquals(2, actions.getAdapter().getCount());
		actions.getAdapter().getView(1, null, actions).findViewById(R.id.record_diag_show_button).performClick();
		// The code row is shown as code, text and state joined by commas, with a newline at the
		// end.
		assertEquals("P0300,Misfire,current\n", message());
	}

	@Test
	public void deletingASessionRemovesItFromTheListAndTheDatabase() {
		// Entry 2 of the history menu opens the delete screen.
		DiagRecordDeletInSDActivity delete = (DiagRecordDeletInSDActivity) open(2);
		final ListView rows = delete.findViewById(R.id.lv);
		Host.waitFor(() -> rows.getAdapter() != null);
		File honda = new File(AppConfig.autodiagDataPath + "20240102030405honda01.db");
		assertTrue(honda.exists());

		// Row 0 of the delete screen is the first stored session: after the delete, its file is
		// gone and only the other vehicle is left in the index.
		rows.performItemClick(rows.getAdapter().getView(0, null, rows), 0, 0);
		delete.findViewById(R.id.bt_delete).performClick();
		// The delete asks for confirmation first; the positive button goes ahead.
		dialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		// Deleting runs in the background, so the test waits for the finish message, which is
		// formatted with AppConfig.freeSpaceMb.
		Host.waitFor(() -> message().equals(delete.getString(R.string.record_delete_finish, AppConfig.freeSpaceMb)));

		assertFalse(honda.exists());
		// A new helper reads the main index as stored, independent of the helper held by
		// DiagDataManager.
		DiagMainRecordDBHelper index = new DiagMainRecordDBHelper(new DbPathContextWrapper(RuntimeEnvironment.getApplication()));
		assertEquals(1, index.getCount());
		assertEquals("TOYOTA", index.getDiagRecordList().get(0).diag_vehicle);
		// Opening the history list again shows that it is rebuilt from the index with one row
		// left.
		HistoryRecordDisplayActivity list = (HistoryRecordDisplayActivity) open(1);
		final ListView left = list.findViewById(R.id.sortlist);
		Host.waitFor(() -> left.getAdapter() != null);
		assertEquals(1, left.getAdapter().getCount());
	}

	// taps an entry of the history menu and starts the screen it opens
	private static Activity open(int entry) {
		HistoryRecordMainActivity menu = Robolectric.setupActivity(HistoryRecordMainActivity.class);
		ListView items = menu.findViewById(R.id.scanboxmenu_list);
		// No item view is passed; the position and id alone pick the entry.
		items.performItemClick(null, entry, entry);
		// Returns the activity built from the intent that the menu started.
		return Host.next(menu);
	}

	private static AlertDialog dialog() {
		// Takes the most recent dialog of any kind and casts it, so the caller must know that the
		// last dialog shown is an AlertDialog.
		return (AlertDialog) ShadowAlertDialog.getLatestDialog();
	}

	private static String message() {
		// The dialog's text is read from the standard android.R.id.message view.
		return ((TextView) dialog().findViewById(android.R.id.message)).getText().toString();
	}
}
