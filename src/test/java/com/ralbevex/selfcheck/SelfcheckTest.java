/*
 * Tests for the self-check screens: the system report sent to the server, and the SD-card clean-up
 * that removes .apk files. storage runs before each test and points the backup directory at a new
 * temporary root. open taps an entry of the self-check menu and returns the screen it starts. The
 * report test starts Host over that root and sets the app up as the home screen would before it
 * sends. The clean-up test builds a file tree under the root and checks which files the clean-up
 * keeps.
 */
package com.ralbevex.selfcheck;

import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Looper;
import android.view.KeyEvent;
import android.widget.ListView;

import com.jalbenor.buddy2.Host;
import com.jalbenor.buddy2.MainActivity;
import com.jalbenor.buddy2.R;
import com.prilelor.AppInitializer;
import com.ralbevex.config.AppConfig;
import com.ralbevex.diag.DawApp;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowStatFs;

import java.io.File;
import java.nio.file.Files;

/** Self-check tile: the system report and the SD-card clean-up. */
@RunWith(RobolectricTestRunner.class)
public class SelfcheckTest {
	/**
	 * The temporary root that stands for the SD card in each test.
	 */
	private File root;

	@Before
	public void storage() throws Exception {
		AppConfig.vehicleFavorite = true; // the home screen has run
		AppConfig.appClass = MainActivity.class;
		root = Files.createTempDirectory("sd").toFile();
		AppConfig.autodiagBackupDir = root.getPath();
	}

	@Test
	public void systemReportHoldsTheAppVersionAndStorageFiguresAndIsSent() throws Exception {
		DawApp app = (DawApp) RuntimeEnvironment.getApplication();
		// The server and object store under the root live until the finally block stops them.
		Host.start(app, root.toPath());
		try {
			// 76800 free blocks of 4096 bytes is 314572800 bytes, which is 300 MB; the report is
			// expected to state that figure after the root's path.
			ShadowStatFs.registerStats(root, 100000, 76800, 76800); // 300 MB free in 4 KB blocks
			// as the home screen's start: services, object-store config, user folder
			AppInitializer.initialized = false;
			AppInitializer.initApp(app, "JALBENOR", "BUDDY2", "V1.0");
			AppInitializer.sessionManager.clearUser(); // no product registered
			AppConfig.docCacheDir = AppConfig.hkServerName;
			AppConfig.autodiagUserDir = root.getPath() + "/shared_prefs/";
			// Writes the config file into the object store under docCacheDir.
			File config = new File(Host.objects, AppConfig.docCacheDir + "/" + AppConfig.buddyUpdateUrlFile);
			config.getParentFile().mkdirs();
			Files.write(config.toPath(), "{\"verCode\":\"1\",\"DiagApkJsonUrl\":\"a\",\"DownloadBinJsonUrl\":\"b\",\"BootBinJsonUrl\":\"c\",\"VehiclesListJsonUrl\":\"d\",\"VehiclesVersionJsonUrlHead\":\"e\",\"VehiclesLibsJsonUrl\":\"f\"}".getBytes());

			SystemSelfcheckActivity check = (SystemSelfcheckActivity) open(0);
			// Feedback sends the system report and shows a progress dialog while it does.
			check.findViewById(R.id.bt_feedback).performClick();
			// the user leaves while it is sent: the send goes on, with no dialog on the gone screen
			Dialog spinner = ShadowDialog.getLatestDialog();
			check.onKeyDown(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
			// Waits until the server has a request on "other/addsug".
			Host.waitFor(() -> !Host.server.received("other/addsug").isEmpty());
			// A short pause and a looper turn give any late dialog time to show; the latest dialog
			// must still be the progress one.
			Thread.sleep(500);
			shadowOf(Looper.getMainLooper()).idle();
			assertSame(spinner, ShadowDialog.getLatestDialog());
			String report = Host.server.received("other/addsug").get(0).getString("description");
			// The report holds the app name, package and version name, joined by commas and ended
			// by a semicolon.
			assertTrue(report, report.contains(check.getString(R.string.app_name) + ",com.jalbenor.buddy2,1.0;"));
			assertTrue(report, report.contains(root.getPath() + ",300;"));
		} finally {
			Host.stop();
		}
	}

	@Test
	public void sdCleanUpDeletesTheApkFilesOfEveryDownloadFolder() throws Exception {
		// Four files: an .apk and a text file in the root's download folder, an .apk in a nested
		// download folder, and an .apk in a folder not named download.
		File apk = file("download/old.apk");
		File other = file("download/notes.txt");
		File nested = file("jalbenor/download/new.apk");
		File elsewhere = file("jalbenor/kept/kept.apk");
		SDSelfcheckActivity check = (SDSelfcheckActivity) open(1);
		final ListView rows = check.findViewById(R.id.all_lv);
		// The screen lists storage once loaded; the test waits for that before optimising.
		Host.waitFor(() -> rows.getAdapter() != null);

		check.findViewById(R.id.bt_optimize).performClick();
		dialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		// Both .apk files inside download folders go; the text file and the .apk outside any
		// download folder stay.
		Host.waitFor(() -> !apk.exists() && !nested.exists());
		assertTrue(other.exists());
		assertTrue(elsewhere.exists());
	}

	private File file(String path) throws Exception {
		File f = new File(root, path);
		f.getParentFile().mkdirs();
		// Each file holds 1024 zero bytes; parent folders are made first.
		Files.write(f.toPath(), new byte[1024]);
		return f;
	}

	// taps an entry of the self-check menu and starts the screen it opens
	private static Activity open(int entry) {
		SelfcheckMainActivity menu = Robolectric.setupActivity(SelfcheckMainActivity.class);
		ListView items = menu.findViewById(R.id.scanboxmenu_list);
		// The menu entry is picked by position alone, with no item view.
		items.performItemClick(null, entry, entry);
		return Host.next(menu);
	}

	private static AlertDialog dialog() {
		return (AlertDialog) ShadowAlertDialog.getLatestDialog();
	}
}
