/*
 * Runs a diagnosis session of a demo vehicle under Robolectric. Setup copies the vehicle files and
 * native library into a temporary tree and fills the AppConfig statics that earlier screens would
 * set. startSession opens the BLE link and launches DiagMainActivity, and await pumps the main
 * looper, building each activity the engine starts until one of the wanted type appears. Tests
 * then pick menu rows and read the resulting screens through freshly built adapter rows. AppConfig
 * and ActivityState are static and outlive a test, so teardown ends the engine worker and puts
 * back the values the tests change.
 */
package com.ralbevex.diag.activity;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.app.ProgressDialog;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Handler;
import android.os.Looper;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import com.jalbenor.buddy2.R;
import com.prilelor.AppInitializer;
import com.ralbevex.bluetooth.ble.BluetoothBLEChatService;
import com.ralbevex.config.AppConfig;
import com.ralbevex.diag.DawApp;
import com.ralbevex.diag.entity.ModelInfo;
import com.ralbevex.diag.vehicles.ShowVehiclesVersionListActivity;
import com.ralbevex.diag.vehicles.VehicleInfo;
import com.ralbevex.settings2.SettingsStore;
import com.torvirel.zkc.pinter.activity.WiFiPrinterMainActivity;
import com.torvirel.zkc.printer.wifi.PrinterServiceFactory;

import printer.sdk.core.PrintOutput;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/** A diagnosis session of the demo vehicle: the stand-in engine in its folder, the stand-in VCI over BLE. */
@RunWith(RobolectricTestRunner.class)
public class DiagnosisSessionTest {
	/**
	 * Serial used as the vci.name property, as the record file name and as the last folder of the
	 * record data path.
	 */
	private static final String SN = "BD1601000021";
	private Application app;
	/**
	 * Controllers of every live screen, including screens the test never asked for; await destroys
	 * and drops those that finish.
	 */
	private final List<ActivityController<? extends Activity>> screens = new ArrayList<>();
	/**
	 * Set only by startSession, so teardown touches the engine worker only when a session was
	 * started.
	 */
	private boolean session;
	/**
	 * Vehicle folder path with a trailing slash, later handed to the engine as the vehicle's
	 * engine code.
	 */
	private String folder;

	@Before
	public void layTheDemoVehicle() throws Exception {
		app = RuntimeEnvironment.getApplication();
		String root = Files.createTempDirectory("sd").toString();
		File dir = new File(root + AppConfig.vehicleDataDir + "DEMO/V1.00/");
		dir.mkdirs();
		// These paths are relative to the working directory, so the tests must run from the
		// project root where stubs/ and target/native/ exist; listFiles returns null there and the
		// loop throws if the stub folder is absent.
		for (File f : new File("stubs/vehicle/DEMO/V1.00").listFiles())
			Files.copy(f.toPath(), new File(dir, f.getName()).toPath());
		Files.copy(Paths.get("target/native/libDIAG.so"), new File(dir, "libDIAG.so").toPath());
		folder = dir.getPath() + "/";
		// what the home screen, the Bluetooth screen and the vehicle screens leave behind
		AppConfig.vehicleFavorite = true;
		AppConfig.recordPaused = false;
		AppConfig.autodiagBackupDir = root;
		AppConfig.autodiagDataPath = root + AppConfig.autodiagDataDir + SN + "/";
		AppConfig.autodiagCacheDir = app.getApplicationInfo().dataDir + AppConfig.autodiagDir;
		AppConfig.appLibDir = app.getApplicationInfo().dataDir + "/lib/";
		AppConfig.cpuAbiFamily = 1;
		AppConfig.recordFileName = SN;
		AppConfig.diagVehicleName = "demo";
		AppConfig.diagVehicleVersion = "V1.00";
		AppConfig.languageDisplayName = (String) SettingsStore.getSettingValue(app, 2);
	}

	/** The Bluetooth screen's link to the VCI, then DiagMainActivity as the version list's OK opens it. */
	private void startSession() throws Exception {
		session = true;
		ActivityState.lastMessage = "BT";
		// Set before the link is built and started, and cleared again in teardown.
		System.setProperty("vci.name", SN);
		BluetoothBLEChatService link = new BluetoothBLEChatService(app, new Handler(Looper.getMainLooper()));
		link.start();
		// Polls up to 400 times 5 ms, about two seconds, for bluetoothState 3; on timeout the loop
		// just ends and the session goes on.
		for (int i = 0; i < 400 && AppConfig.bluetoothState != 3; i++) Thread.sleep(5);
		AppConfig.connectionMode = 2;
		// The link is published in AppConfig only after its start, together with connection mode
		// 2.
		AppConfig.bleChatService = link;
		VehicleInfo demo = new VehicleInfo();
		demo.setModel("SD");
		demo.setMake("demo");
		demo.setLabel("demo");
		demo.setPlate("demo");
		demo.setSerial("V1.00");
		// The engine code carries the vehicle folder laid out in setup.
		demo.setEngineCode(folder);
		demo.setRegion("EN");
		Intent start = new Intent(app, DiagMainActivity.class).putExtra("Action", "StartDiagFunc").putExtra("SelectedVerItem", demo);
		// setup() takes the activity through create, start and resume, so await only has to
		// collect the screens started after it.
		screens.add(Robolectric.buildActivity(DiagMainActivity.class, start).setup());
	}

	@After
	public void stopSession() throws Exception {
		// Without a session no engine worker was started, so there is nothing to stop.
		if (!session) return;
		// The state code, the two 0xFF bytes and the enabled flag are written before the join, and
		// the join waits at most five seconds so a stuck worker cannot hang the suite.
		ActivityState.stdJni.setStateCode(1);
		ActivityState.buffer[0] = ActivityState.buffer[1] = (byte) 0xFF;
		ActivityState.enabled = true;
		ActivityState.worker.join(5000);
		System.clearProperty("vci.name");
		// Puts back the static values tests change, including the fuel status code the printer
		// test switches.
		AppConfig.bluetoothState = 0;
		AppConfig.pidFuelStatusCode = "410101";
		WiFiPrinterMainActivity.printer = null;
	}

	/** Plays the main thread until the engine has opened a screen of this type; a finished screen goes away. */
	private <T extends Activity> T await(Class<T> type) throws Exception {
		// At most 300 rounds; with a 20 ms sleep on each empty round that is roughly six seconds
		// of waiting.
		for (int i = 0; i < 300; i++) {
			// Idling runs all work posted to the main looper before finished screens and new
			// intents are checked.
			shadowOf(Looper.getMainLooper()).idle();
			// Iterates over a copy because screens is changed inside the loop.
			for (ActivityController<? extends Activity> c : new ArrayList<>(screens))
				if (c.get().isFinishing()) {
					c.pause().stop().destroy();
					screens.remove(c);
				}
			// Each started intent is taken once; screens of other types are still built and kept,
			// and the loop goes on.
			Intent next = shadowOf(app).getNextStartedActivity();
			if (next == null) {
				// No new screen yet, so the worker gets time before the looper is idled again.
				Thread.sleep(20);
				continue;
			}
			ActivityController<? extends Activity> c = Robolectric.buildActivity(
					Class.forName(next.getComponent().getClassName()).asSubclass(Activity.class), next).setup();
			screens.add(c);
			if (type.isInstance(c.get())) return type.cast(c.get());
		}
		throw new AssertionError("no " + type.getSimpleName());
	}

	private static String text(ListView list, int row, int id) {
		// Builds a fresh row view with no convertView and reads the TextView by id, so any row can
		// be read whether it is on screen or not.
		return ((TextView) list.getAdapter().getView(row, null, list).findViewById(id)).getText().toString();
	}

	private static void pick(Activity screen, int listId, int row) {
		ListView list = screen.findViewById(listId);
		// Clicks a freshly built row view, with the row index used as both position and id.
		list.performItemClick(list.getAdapter().getView(row, null, list), row, row);
	}

	@Test
	public void troubleCodesOfTheVciAreShownWithTheirTexts() throws Exception {
		startSession();
		MenuShowActivity menu = await(MenuShowActivity.class);
		// Row 0 of the demo menu leads to the trouble-code list.
		pick(menu, R.id.menu_show_list, 0);

		ListView codes = await(DTCShowActivity.class).findViewById(R.id.lv);
		assertEquals(3, codes.getAdapter().getCount());
		assertEquals("P0301", text(codes, 0, R.id.dtc_show_code));
		assertEquals("Cylinder 1 misfire detected", text(codes, 0, R.id.dtc_show_describe));
		// Index 2 is the third and last of the three rows.
		assertEquals("P0171", text(codes, 2, R.id.dtc_show_code));
	}

	@Test
	public void dataStreamValuesChangeBetweenTwoRefreshes() throws Exception {
		startSession();
		pick(await(MenuShowActivity.class), R.id.menu_show_list, 1);
		DataStreamSelectActivity select = await(DataStreamSelectActivity.class);
		select.findViewById(R.id.bt_selectall).performClick();
		select.findViewById(R.id.bt_ok).performClick();

		ListView values = await(DataStreamShowActivity.class).findViewById(R.id.lv);
		assertEquals("Engine speed", text(values, 0, R.id.ds_show_name));
		String first = text(values, 0, R.id.ds_show_value);
		// Polls up to 100 times 50 ms, five seconds, for the first row's value to differ from the
		// first reading.
		for (int i = 0; i < 100 && text(values, 0, R.id.ds_show_value).equals(first); i++) {
			Thread.sleep(50);
			shadowOf(Looper.getMainLooper()).idle();
		}
		assertNotEquals(first, text(values, 0, R.id.ds_show_value));
	}

	@Test
	public void answeringTheMessageBoxBringsBackTheMenu() throws Exception {
		startSession();
		pick(await(MenuShowActivity.class), R.id.menu_show_list, 7);
		await(ShowMessageBoxActivity.class);
		AlertDialog box = ShadowAlertDialog.getLatestAlertDialog();
		assertEquals("Clear the trouble codes of the engine?", shadowOf(box).getMessage().toString());
		// The negative button ends the box, and await then waits for the menu to be started again.
		box.getButton(DialogInterface.BUTTON_NEGATIVE).performClick();

		ListView menu = await(MenuShowActivity.class).findViewById(R.id.menu_show_list);
		assertEquals("Read trouble codes", menu.getAdapter().getItem(0));
	}

	@Test
	public void theInputBoxShowsTheEnginesPromptAndRefusesANumberPastTheIntRange() throws Exception {
		startSession();
		pick(await(MenuShowActivity.class), R.id.menu_show_list, 6);
		Activity box = await(InputBoxActivity.class);
		TextView prompt = box.findViewById(R.id.inputbox_msg_Text);
		assertEquals("Enter a number", prompt.getText().toString());
		((EditText) box.findViewById(R.id.inputbox_edittext)).setText("99999999999");
		box.findViewById(R.id.bt_ok).performClick();
		assertEquals(app.getString(R.string.input_numeric_error), ShadowToast.getTextOfLatestToast());
	}

	@Test
	public void aTextReplyCarriesItsLengthInBytes() {
		AppConfig.recordPaused = true; // demo: the press is not recorded
		ModelInfo text = new ModelInfo();
		text.setSize(8);
		text.setName("");
		text.setCode("Name");
		Activity box = Robolectric.buildActivity(InputBoxActivity.class,
				new Intent(app, InputBoxActivity.class).putExtra("SPT_INPUTBOX_TEXT", text)).setup().get();
		ActivityState.enabled = false;
		((EditText) box.findViewById(R.id.inputbox_edittext)).setText("Müller");
		box.findViewById(R.id.bt_ok).performClick();
		// getBytes uses the platform charset; under UTF-8 the non-ASCII letter takes two bytes, so
		// six letters give seven bytes and the check counts bytes, not characters.
		byte[] sent = "Müller".getBytes();
		// Byte 1 of the buffer holds the byte count, and the text follows from byte 2.
		assertEquals(sent.length, ActivityState.buffer[1]);
		assertArrayEquals(sent, Arrays.copyOfRange(ActivityState.buffer, 2, 2 + sent.length));
	}

	@Test
	public void theMenuIsPrintedOnTheConnectedPrinter() throws Exception {
		AppConfig.pidFuelStatusCode = "110001"; // a product with the Wi-Fi printer; this one (410101) has none
		Handler main = new Handler(Looper.getMainLooper());
		WiFiPrinterMainActivity.printer = PrinterServiceFactory.create(1, app, main, main);
		WiFiPrinterMainActivity.printer.connect("printer.txt");
		// Idling the looper for one second lets the connection's main-thread callbacks run before
		// the session starts.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
		startSession();
		await(MenuShowActivity.class).findViewById(R.id.menu_bt_print).performClick();

		String printed = new String(Files.readAllBytes(PrintOutput.file().toPath()));
		// The menu's first entry must appear as a CRLF-terminated line; on failure the message
		// shows the whole output.
		assertTrue(printed, printed.contains("Read trouble codes\r\n"));
	}

	@Test
	public void versionListRefusesTheVehicleWithoutAnAuthorisingRecord() throws Exception {
		// Clearing the flag makes initApp run again with this test's values.
		AppInitializer.initialized = false;
		AppInitializer.initApp(app, "buddy2", "key", "V1.0");
		// No signed-in user and offline mode leave the version list without an authorising record.
		AppInitializer.sessionManager.clearUser();
		((DawApp) app).offline = true;
		Intent open = new Intent(app, ShowVehiclesVersionListActivity.class).putExtra("Action", "StartShowVehiclesVersion")
				.putExtra("Region", "demo").putExtra("VehicleName", "DEMO");
		Robolectric.buildActivity(ShowVehiclesVersionListActivity.class, open).setup();
		// Waits up to 100 times 20 ms while the newest dialog is still a progress dialog, then
		// reads the dialog that replaced it.
		for (int i = 0; i < 100 && ShadowAlertDialog.getLatestAlertDialog() instanceof ProgressDialog; i++) {
			Thread.sleep(20);
			shadowOf(Looper.getMainLooper()).idle();
		}
		assertEquals(app.getString(R.string.svc_error_1007), shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString());
	}
}
