/*
 * Tests for the scan box connector jobs: reading the connector's information, reset, and firmware
 * update, with the VCI paired through VciHost and the object store in a temporary directory named
 * by the "objects" system property. setUp starts Host and sets the AppConfig fields the screens
 * read. tearDown stops Host, puts back the chat service and clears VciDevice's static instance.
 * Most jobs follow the same order: a screen asks for a link, link walks the Bluetooth screens and
 * returns the intent that sends control back, and the screen is built again from that intent to do
 * its work. Results are checked through waitFor, which polls the main looper until an alert dialog
 * whose message starts with the expected text is showing.
 */
package com.ralbevex.scanbox;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.ContextWrapper;
import android.content.Intent;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.os.AsyncTask;
import android.os.Looper;
import android.widget.ListView;

import com.jalbenor.buddy2.Host;
import com.jalbenor.buddy2.MainActivity;
import com.jalbenor.buddy2.R;
import com.ralbevex.bluetooth.BluetoothActivity;
import com.ralbevex.bluetooth.BluetoothChatService;
import com.ralbevex.bluetooth.classic.AutoLinkBTActivity;
import com.ralbevex.bluetooth.classic.BluetoothClassicMainActivity;
import com.ralbevex.config.AppConfig;

import java.io.File;
import java.lang.reflect.Field;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.Map;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowPausedAsyncTask;

import standin.vci.VciDevice;
import standin.vci.VciHost;

/** The connector jobs from the scan box menu, with the stand-in VCI paired and the stand-in object store. */
@RunWith(RobolectricTestRunner.class)
public class ConnectorJobsTest {
	/**
	 * The paired serial; it is also the record file name and appears in the expected messages.
	 */
	private static final String SN = "LM1600001001";
	/**
	 * Folder for version.ini, under the temporary root.
	 */
	private File download;
	/**
	 * Read when the test instance is made, so tearDown can put back the chat service the test
	 * started with.
	 */
	private BluetoothChatService chat = AppConfig.chatService;

	@Before
	public void setUp() throws Exception {
		File root = Files.createTempDirectory("root").toFile();
		// The object store sits under the test's root; put and remote write their keys below
		// Host.objects.
		System.setProperty("objects", new File(root, "objects").getPath());
		Host.start(RuntimeEnvironment.getApplication(), root.toPath());
		// Pairs a classic Bluetooth VCI with serial SN, which the info list shows in row 0.
		VciHost.pairClassic(SN);
		AppConfig.autodiagBackupDir = root.getPath();
		download = new File(root, AppConfig.updateDownloadDir);
		AppConfig.recordFileName = SN;
		AppConfig.vehicleFavorite = true;
		AppConfig.appClass = MainActivity.class;
		// Objects are written under Host.objects/docCacheDir, so with this folder the keys written
		// by put are found by the app.
		AppConfig.docCacheDir = AppConfig.hkServerName;
		AppConfig.diagApkJsonUrl = null;
		// Bluetooth state 0 and no connect task, so each test's link starts from nothing held over
		// from an earlier one.
		AppConfig.bluetoothState = 0;
		AppConfig.classicConnectTask = null;
		// reader tasks of earlier links never end: the new link's task must not queue behind them
		ShadowPausedAsyncTask.overrideExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
	}

	@After
	public void tearDown() throws Exception {
		Host.stop();
		AppConfig.chatService = chat;
		System.clearProperty("vci.name");
		System.clearProperty("objects");
		// later tests meet the stand-in VCI as it comes (firmware V03.00, not in its boot loader)
		Field device = VciDevice.class.getDeclaredField("instance");
		device.setAccessible(true);
		device.set(null, null);
	}

	@Test
	public void infoListsThePairedVciAndShowsItsSerial() throws Exception {
		ListView list = menu(0).findViewById(R.id.scanboxsn_list);
		// Each adapter item is a map; the serial is under "sn_name".
		assertEquals(SN, ((Map<?, ?>) list.getAdapter().getItem(0)).get("sn_name"));

		list.performItemClick(null, 0, 0);
		// The first reader has no link yet and starts the Bluetooth screens; the second reader,
		// built from the intent that link returns, reads the connector.
		Activity reader = Robolectric.buildActivity(ReadConnectorInforActivity.class, next(list.getContext())).setup().get();
		Robolectric.buildActivity(ReadConnectorInforActivity.class, link(next(reader))).setup();
		// The info message begins with the serial and a comma.
		waitFor(SN + ",");
	}

	@Test
	public void noLinkOnTheBtWayReturnsToTheMenuWithoutReading() throws Exception {
		ListView list = menu(0).findViewById(R.id.scanboxsn_list);
		list.performItemClick(null, 0, 0);
		Intent intent = link(next(Robolectric.buildActivity(ReadConnectorInforActivity.class, next(list.getContext())).setup().get()));
		// An "OpenBTCommPort" of 0 makes the intent look as if no link was made.
		intent.putExtra("OpenBTCommPort", 0);
		Activity reader = Robolectric.buildActivity(ReadConnectorInforActivity.class, intent).setup().get();
		// Without a link the reader goes straight back to the scan box menu.
		assertEquals(ScanboxMainActivity.class.getName(), next(reader).getComponent().getClassName());
		// About three seconds of looper turns, so any delayed dialog from the reader would have
		// time to show.
		for (int i = 0; i < 30; i++) {
			shadowOf(Looper.getMainLooper()).idle();
			Thread.sleep(100);
		}
		for (Dialog d : ShadowDialog.getShownDialogs()) {
			// No dialog may still be showing on the reader screen.
			assertFalse(d.isShowing() && ((ContextWrapper) d.getContext()).getBaseContext() == reader);
		}
	}

	@Test
	public void resetSendsTheBootCommandAndOpensTheFlashScreen() throws Exception {
		// The version.ini that the reset offers to flash: software version V03.10.
		write("version.ini", "[Version]\nHWVersion=V01.00\nSWVersion=V03.10\n");
		Intent back = link(next(Robolectric.buildActivity(ResetConnectorActivity.class).setup().get()));
		// The firmware code holds major and minor as code / 100 and code % 100; for example 310
		// gives 3 and 10.
		int fw = DeviceInfo.readFirmwareCode();
		Activity reset = Robolectric.buildActivity(ResetConnectorActivity.class, back).setup().get();
		// The confirmation names the serial, the current version and the file's version 3.10; the
		// power-cycle prompt comes after it.
		Host.ok(waitFor(text(R.string.updateconnector_confirm, SN, fw / 100, fw % 100, 3, 10)));
		Host.ok(waitFor(text(R.string.scanbox_power_offon)));

		// Once confirmed, reset moves on to the flash screen.
		assertEquals(UpdateConnectorActivity.class.getName(), next(reset).getComponent().getClassName());
	}

	@Test
	public void equalVersionsNeedNoUpdate() throws Exception {
		remote("2");
		// Row 1 confirms the update first; then the download screen asks for a link.
		Intent back = link(next(menu(1)));
		int fw = DeviceInfo.readFirmwareCode();
		// version.ini is written with the device's own version, for example code 300 gives
		// "V03.00", and with VerCode 2, the same as the remote description.
		write("version.ini", String.format("[Version]\nHWVersion=V01.00\nSWVersion=V%02d.%02d\nVerCode=2\n", fw / 100, fw % 100));
		flashScreen(next(Robolectric.buildActivity(UpdateDownloadActivity.class, back).setup().get()));

		waitFor(text(R.string.updateconnector_noneedupdate, SN, fw / 100, fw % 100));
	}

	@Test
	public void missingUpdateDescriptionShowsTheNetworkError() throws Exception {
		// With vci.json removed, the DownloadBinJsonUrl key points at nothing, so the description
		// cannot be fetched.
		remote("3");
		new File(Host.objects, AppConfig.docCacheDir + "/vci/vci.json").delete();
		Intent back = link(next(menu(1)));
		Robolectric.buildActivity(UpdateDownloadActivity.class, back).setup();

		waitFor(text(R.string.httpnet_tryagain));
	}

	@Test
	public void newerFirmwareIsDownloadedAndFlashed() throws Exception {
		// A 300-byte image filled with 0x5A, with the version text "V03.20" at bytes 16 to 21.
		byte[] bin = new byte[300];
		Arrays.fill(bin, (byte) 0x5A);
		System.arraycopy("V03.20".getBytes(StandardCharsets.US_ASCII), 0, bin, 16, 6);
		remote("3");
		// The ini and the image go under the keys that vci.json names as IniUrl and BinUrl.
		put("vci/ini", "[Version]\nHWVersion=V01.00\nSWVersion=V03.20\nVerCode=3\n".getBytes());
		put("vci/bin", bin);

		Intent back = link(next(menu(1)));
		Activity loader = Robolectric.buildActivity(UpdateDownloadActivity.class, back).setup().get();
		// The download is confirmed, then its success, before the flash screen opens.
		Host.ok(waitFor(text(R.string.updatedownload_confirm, 3, 10, "V03.20")));
		Host.ok(waitFor(text(R.string.updatedownload_ok)));
		flashScreen(next(loader));
		// After the reset in tearDown the device reports 3.00, and the target is 3.20.
		Host.ok(waitFor(text(R.string.updateconnector_confirm, SN, 3, 0, 3, 20)));

		waitFor(text(R.string.updateconnector_updateok, 3, 20));
		// Flag 0 opens the update record database for reading and writing; its first row must
		// record the serial, the type VCI and success.
		try (SQLiteDatabase db = SQLiteDatabase.openDatabase(AppConfig.autodiagDataPath + "UpdateRecordDBv1.db", null, 0);
				Cursor c = db.rawQuery("SELECT sn, type, result FROM updaterecord", null)) {
			c.moveToFirst();
			assertEquals(SN + " VCI SUCCEED", c.getString(0) + " " + c.getString(1) + " " + c.getString(2));
		}
	}

	// the scan box menu's row (0 Info, 1 Update after its confirmation) and the screen it opens
	private Activity menu(int row) {
		ScanboxMainActivity menu = Robolectric.buildActivity(ScanboxMainActivity.class).setup().get();
		menu.menuList.performItemClick(null, row, 0);
		if (row == 1) {
			// The Update row asks for confirmation before it starts its screen.
			Host.ok(ShadowAlertDialog.getLatestAlertDialog());
		}
		Class<? extends Activity> screen = row == 1 ? UpdateDownloadActivity.class : ScanboxInforActivity.class;
		// Builds the screen that the menu started, from the menu's own intent.
		return Robolectric.buildActivity(screen, next(menu)).setup().get();
	}

	// the Bluetooth screens link the stand-in VCI and start the screen that asked for it
	private Intent link(Intent openBt) throws Exception {
		// BluetoothActivity is only created, not resumed: creating it is enough for it to start
		// the classic screen, which is then fully set up.
		Activity classic = Robolectric.buildActivity(BluetoothClassicMainActivity.class,
				next(Robolectric.buildActivity(BluetoothActivity.class, openBt).create().get())).setup().get();
		// The classic screen asks for a device for a result; the auto-link screen's result is
		// handed back to it as if the user had picked.
		ShadowActivity.IntentForResult pick = shadowOf(classic).getNextStartedActivityForResult();
		Activity auto = Robolectric.buildActivity(AutoLinkBTActivity.class, pick.intent).create().get();
		shadowOf(classic).receiveResult(pick.intent, shadowOf(auto).getResultCode(), shadowOf(auto).getResultIntent());
		// Polls for up to about five seconds (100 turns of 50 ms) until the classic screen starts
		// the screen that asked for the link.
		for (int i = 0; i < 100; i++) {
			shadowOf(Looper.getMainLooper()).idle();
			Intent back = shadowOf(classic).getNextStartedActivity();
			if (back != null) {
				return back;
			}
			Thread.sleep(50);
		}
		throw new AssertionError("no link");
	}

	// the flash screen and its power-on prompt
	private void flashScreen(Intent intent) throws Exception {
		Robolectric.buildActivity(UpdateConnectorActivity.class, intent).setup();
		Host.ok(waitFor(text(R.string.updateconnector_vcipoweron)));
	}

	private static Intent next(android.content.Context activity) {
		// getNextStartedActivity takes the intent off the queue, so a second call for the same
		// activity returns the next one or null.
		return shadowOf((Activity) activity).getNextStartedActivity();
	}

	// the update files' description in the object store, as the app finds it
	private void remote(String verCode) throws Exception {
		// The app's config file; of its URLs, only DownloadBinJsonUrl names a key that this test
		// writes.
		put(AppConfig.buddyUpdateUrlFile, ("{\"verCode\":\"1\",\"DiagApkJsonUrl\":\"a\",\"DownloadBinJsonUrl\":\"vci/vci.json\","
				+ "\"BootBinJsonUrl\":\"c\",\"VehiclesListJsonUrl\":\"d\",\"VehiclesVersionJsonUrlHead\":\"e\",\"VehiclesLibsJsonUrl\":\"f\"}").getBytes());
		// The update description: the tests pair VerCode 2 with a local VerCode 2 to get no
		// update, and 3 to get the download offer.
		put("vci/vci.json", ("{\"VerCode\":\"" + verCode + "\",\"VerName\":\"V03.20\",\"BinUrl\":\"vci/bin\",\"IniUrl\":\"vci/ini\","
				+ "\"IniName\":\"version.ini\",\"BinName\":\"DOWNLOAD.BIN\"}").getBytes());
	}

	private void put(String key, byte[] data) throws Exception {
		// Keys are paths under Host.objects/docCacheDir; parent folders are made as needed.
		File f = new File(Host.objects, AppConfig.docCacheDir + "/" + key);
		f.getParentFile().mkdirs();
		Files.write(f.toPath(), data);
	}

	private void write(String name, String text) throws Exception {
		download.mkdirs();
		// Written as ASCII, the encoding used for version.ini here.
		Files.write(new File(download, name).toPath(), text.getBytes(StandardCharsets.US_ASCII));
	}

	private static String text(int id, Object... args) {
		// Formats a string resource with its arguments, as the screens do for their messages.
		return String.format(RuntimeEnvironment.getApplication().getString(id), args);
	}

	// waits (up to 60 s, the flash sleeps ~20 s) for the dialog whose message begins so
	private static AlertDialog waitFor(String message) throws Exception {
		for (int i = 0; i < 600; i++) {
			shadowOf(Looper.getMainLooper()).idle();
			AlertDialog d = ShadowAlertDialog.getLatestAlertDialog();
			// Matches on the start of the message, so callers pass only the part they know.
			if (d != null && d.isShowing() && String.valueOf(shadowOf(d).getMessage()).startsWith(message)) {
				return d;
			}
			Thread.sleep(100);
		}
		// On timeout the failure shows the latest dialog's message; the return after fail is never
		// reached.
		fail("no dialog: " + message + " (latest: " + shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage() + ")");
		return null;
	}
}
