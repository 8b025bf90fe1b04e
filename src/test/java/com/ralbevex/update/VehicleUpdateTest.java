package com.ralbevex.update;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.ComponentName;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Looper;
import android.view.KeyEvent;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import com.alibaba.fastjson.JSONObject;
import com.jalbenor.buddy2.Host;
import com.jalbenor.buddy2.MainActivity;
import com.jalbenor.buddy2.R;
import com.prilelor.AppInitializer;
import com.ralbevex.config.AppConfig;
import com.ralbevex.diag.DawApp;
import com.ralbevex.diag.vehiclecoverage.VehicleCoverageMainActivity;
import com.ralbevex.diag.vehiclecoverage.VehicleCoverageShowActivity;
import com.ralbevex.diag.vehicles.DownloadVehiclesVersionActivity;
import com.ralbevex.diag.vehicles.ShowVehiclesVersionListActivity;
import com.ralbevex.network.NetworkUtils;
import com.ralbevex.util.StorageHelper;
import com.ralbevex.version.VehicleVersionShowActivity;
import com.ralbevex.version.VersionMainActivity;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowStatFs;

import java.io.File;
import java.io.FileOutputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.function.BooleanSupplier;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

/** The update centre and the version news, against the stand-in object store. */
@RunWith(RobolectricTestRunner.class)
public class VehicleUpdateTest {
	@Rule
	public TemporaryFolder tmp = new TemporaryFolder();
	private DawApp app;
	private File kia;
	// where a finished run uploads its log
	private File logs;

	@Before
	public void setUp() throws Exception {
		app = (DawApp) RuntimeEnvironment.getApplication();
		ShadowEnvironment.setExternalStorageDirectory(tmp.newFolder("sdcard").toPath());
		System.setProperty("objects", tmp.newFolder("objects").getPath());
		Host.start(app, tmp.getRoot().toPath());
		AppInitializer.initialized = false;
		AppInitializer.initApp(app, "buddy2", "key", "V1.0");
		// as the home's start does
		AppConfig.autodiagBackupDir = null;
		StorageHelper.selectStorageVolume(Robolectric.setupActivity(Activity.class));
		ShadowStatFs.registerStats(AppConfig.autodiagBackupDir, 100000, 100000, 100000);
		AppConfig.docCacheDir = AppConfig.hkServerName;
		AppConfig.diagApkJsonUrl = null;
		AppConfig.defaultLanguageName = "EN";
		AppConfig.languageDisplayName = "EN";
		AppConfig.vehicleFavorite = true;
		AppConfig.appClass = MainActivity.class;
		app.ossClient = null;
		put(AppConfig.buddyUpdateUrlFile, "{\"verCode\":\"3\",\"DiagApkJsonUrl\":\"buddy2/apk.json\",\"DownloadBinJsonUrl\":\"b\","
				+ "\"BootBinJsonUrl\":\"c\",\"VehiclesListJsonUrl\":\"buddy2/vehicles.json\","
				+ "\"VehiclesVersionJsonUrlHead\":\"buddy2/versions/\",\"VehiclesLibsJsonUrl\":\"f\"}");
		kia = new File(AppConfig.autodiagBackupDir + AppConfig.vehicleDataDir, "kia");
		logs = new File(Host.objects, AppConfig.docCacheDir + "/" + AppConfig.buddyLogDir + "all/BD1234567890");
	}

	@After
	public void tearDown() throws Exception {
		Host.stop();
		System.clearProperty("objects");
	}

	@Test
	public void newerVersionInTheStoreIsDownloadedIntoTheVehicleFolder() throws Exception {
		Intent next = downloadIntent();
		VehicleUpdateShowActivity show;
		// the worker's first web API call waits for this block
		synchronized (Host.server) {
			show = Robolectric.buildActivity(VehicleUpdateShowActivity.class, next).create().get();
			// the cancel button, answered with Cancel, keeps the download running
			show.findViewById(R.id.bt_canceldownload).performClick();
			((AlertDialog) ShadowAlertDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_NEUTRAL).performClick();
			shadowOf(Looper.getMainLooper()).idle();
		}
		final ListView rows = show.findViewById(R.id.lv);
		final String finished = show.getString(R.string.vehicle_status_finish);
		// the run ends with its log uploaded
		Host.waitFor(() -> new File(logs, VehicleUpdateRecorder.updatedJsonName).exists());
		assertTrue(logs.list((dir, name) -> name.startsWith("VehicleDL") && name.endsWith("_OK")).length == 1);
		assertEquals(finished, ((TextView) rows.getAdapter().getView(0, null, rows).findViewById(R.id.download_status)).getText());
		File ini = new File(kia, "V10.20/KIA_EN.ini");
		assertEquals("KIA_EN.ini", new String(Files.readAllBytes(ini.toPath()), StandardCharsets.UTF_8));
		assertTrue(new File(kia, "V10.10/KIA_EN.ini").exists());
	}

	@Test
	public void backAnsweredWithOkStopsTheDownload() throws Exception {
		Intent next = downloadIntent();
		synchronized (Host.server) {
			VehicleUpdateShowActivity show = Robolectric.buildActivity(VehicleUpdateShowActivity.class, next).create().get();
			show.onKeyDown(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
			ok();
			shadowOf(Looper.getMainLooper()).idle();
		}
		Thread.sleep(2000);
		assertFalse(new File(logs, VehicleUpdateRecorder.updatedJsonName).exists());
	}

	@Test
	public void checkedDownloadedVersionIsDeleted() throws Exception {
		version("V10.10");
		version("V10.20");
		new File(kia, "V10.10/Pictures").mkdir(); // an empty folder goes with its version
		VehicleDeletInSDActivity screen = Robolectric.buildActivity(VehicleDeletInSDActivity.class).setup().get();
		final ListView list = screen.findViewById(R.id.lv);
		Host.waitFor(() -> list.getAdapter() != null);
		assertEquals(2, list.getAdapter().getCount());
		list.performItemClick(list.getAdapter().getView(0, null, list), 0, 0);
		screen.findViewById(R.id.bt_delete).performClick();
		ok();

		Host.waitFor(() -> !new File(kia, "V10.10").exists());
		assertTrue(new File(kia, "V10.20/KIA_EN.ini").exists());
	}

	@Test
	public void deletingOldVersionsKeepsTheNewestOfEachVehicle() throws Exception {
		version("V10.9");
		version("V10.20");
		new File(kia, "V10.20/KIA_DE.ini").createNewFile();
		Robolectric.buildActivity(VehicleDeletOldVersionActivity.class).setup();
		ok();

		Host.waitFor(() -> !new File(kia, "V10.20/KIA_DE.ini").exists()); // other languages go last
		assertFalse(new File(kia, "V10.9").exists());
		assertTrue(new File(kia, "V10.20/KIA_EN.ini").exists());
	}

	@Test
	public void versionNewsAreListed() throws Exception {
		put("jalbenor/version/vehicle_en_version.json",
				"{\"VerList\":[{\"Date\":\"2024-05-01\",\"Vehicle\":\"KIA\",\"VerName\":\"V10.20\",\"Update\":\"New menu\"}]}");
		VersionMainActivity menu = Robolectric.buildActivity(VersionMainActivity.class).setup().get();
		ListView items = menu.findViewById(R.id.scanboxmenu_list);
		items.performItemClick(null, 1, 1);

		Activity news = Robolectric.buildActivity(VehicleVersionShowActivity.class, shadowOf(menu).getNextStartedActivity()).setup().get();
		final ListView list = news.findViewById(R.id.lv);
		Host.waitFor(() -> list.getAdapter() != null);
		assertEquals(1, list.getAdapter().getCount());
		TextView update = list.getAdapter().getView(0, null, list).findViewById(R.id.vehicle_update);
		assertEquals("New menu", update.getText().toString());
	}

	@Test
	public void netVersionFromTheVersionListIsDownloaded() throws Exception {
		user();
		version("V10.10");
		newerInStore();
		NetworkUtils.prepareOss(app, app); // as the home's start does
		Intent open = new Intent().putExtra("Action", "StartShowVehiclesVersion").putExtra("Region", "asia").putExtra("VehicleName", "kia");
		ShowVehiclesVersionListActivity versions = Robolectric.buildActivity(ShowVehiclesVersionListActivity.class, open).setup().get();
		final ListView list = versions.getListView();
		Host.waitFor(() -> list.getAdapter() != null);
		assertEquals(2, list.getAdapter().getCount()); // the newer net version, then the local one
		list.performItemClick(null, 0, 0);

		Activity download = Robolectric.buildActivity(DownloadVehiclesVersionActivity.class, shadowOf(versions).getNextStartedActivity()).setup().get();
		ok();
		final String finished = download.getString(R.string.download_vehiclesver_finish);
		Host.waitFor(() -> finished.equals(String.valueOf(shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage())));
		assertEquals("KIA_EN.ini", new String(Files.readAllBytes(new File(kia, "V10.20/KIA_EN.ini").toPath()), StandardCharsets.UTF_8));
	}

	@Test
	public void newerAppIsDownloadedAndHandedToTheInstaller() throws Exception {
		put("buddy2/apk.json", "{\"VerCode\":\"2\",\"VerName\":\"V2.0\",\"ApkName\":\"buddy2.apk\",\"ApkUrl\":\"buddy2/buddy2_V2.0.apk\"}");
		Files.write(new File(Host.objects, AppConfig.docCacheDir + "/buddy2/buddy2_V2.0.apk").toPath(), new byte[4096]);
		ComponentName installer = new ComponentName("installer", "installer.Install");
		shadowOf(app.getPackageManager()).addActivityIfNotPresent(installer);
		shadowOf(app.getPackageManager()).addIntentFilterForActivity(installer,
				IntentFilter.create(Intent.ACTION_VIEW, "application/vnd.android.package-archive"));
		shadowOf(app.getPackageManager()).setCanRequestPackageInstalls(true);
		NetworkUtils.prepareOss(app, app); // as the member centre's check does
		Intent open = new Intent().putExtra("Action", "StartUpadateApk");
		UpdateApkActivity update = Robolectric.buildActivity(UpdateApkActivity.class, open).setup().get();
		ok(); // update now

		Host.waitFor(() -> shadowOf(update).peekNextStartedActivity() != null);
		Intent install = shadowOf(update).getNextStartedActivity();
		assertEquals(Intent.ACTION_VIEW, install.getAction());
		assertEquals("com.jalbenor.buddy2.provider", install.getData().getAuthority());
		assertEquals(4096, new File(AppConfig.autodiagBackupDir + AppConfig.apkDir, "buddy2.apk").length());
	}

	@Test
	public void coverageTableIsFilteredByTheTypedText() throws Exception {
		put("jalbenor/coverage/coverage_daewoo_en.json", "{\"ColumnNum\":2,\"RowNum\":3,\"Item\":["
				+ "{\"M0\":\"Model\",\"M1\":\"ABS\"},{\"M0\":\"Lanos\",\"M1\":\"u2714\"},{\"M0\":\"Matiz\",\"M1\":\"-\"}]}");
		VehicleCoverageMainActivity menu = Robolectric.buildActivity(VehicleCoverageMainActivity.class).setup().get();
		((ListView) menu.findViewById(R.id.scanboxmenu_list)).performItemClick(null, 0, 0);
		ok();

		Activity table = Robolectric.buildActivity(VehicleCoverageShowActivity.class, shadowOf(menu).getNextStartedActivity()).setup().get();
		final ListView rows = table.findViewById(R.id.id_lv_content);
		Host.waitFor(() -> rows.getAdapter() != null);
		assertEquals(2, rows.getAdapter().getCount());
		((EditText) table.findViewById(R.id.filter_edit)).setText("mat");
		shadowOf(Looper.getMainLooper()).idle();
		assertEquals(1, rows.getAdapter().getCount());
		assertEquals("Matiz", ((TextView) ((ViewGroup) rows.getAdapter().getView(0, null, rows)).getChildAt(0)).getText().toString());
	}

	// kia V10.10 in storage, V10.20 in the store: selects all and opens the download screen
	private Intent downloadIntent() throws Exception {
		user();
		version("V10.10");
		put("buddy2/vehicles.json", "{\"Rgeion\":[\"asia\"],\"asia\":[\"kia\"]}");
		newerInStore();

		VehicleUpdateSelectActivity select = Robolectric.buildActivity(VehicleUpdateSelectActivity.class).setup().get();
		final ListView list = select.findViewById(R.id.lv);
		Host.waitFor(() -> list.getAdapter() != null);
		assertEquals(1, list.getAdapter().getCount());
		select.findViewById(R.id.bt_selectall).performClick();
		select.findViewById(R.id.bt_ok).performClick();
		return shadowOf(select).getNextStartedActivity();
	}

	// the SN record behind the licence gate, with kia (asia) in its mask
	private void user() throws Exception {
		AppInitializer.sessionManager.clearUser(); // the record of an earlier test
		JSONObject sn = new JSONObject();
		sn.put("productid", "410101");
		sn.put("sn", "BD1234567890");
		sn.put("dealercode", "D1");
		sn.put("email", "gil@mail.example");
		sn.put("registerdate", "2024-01-01");
		sn.put("duedate", "2099-01-01");
		sn.put("diagasia", "00000001000000000000000");
		sn.put("diageuro", "000000000000000000000000000000000");
		sn.put("diagamer", "0000");
		sn.put("diagchina", "000000000000000000000000000000000000000000000");
		sn.put("diagspec", "000000000000000");
		sn.put("diaglang", "EN");
		sn.put("updated", "2024-01-01 00:00:00");
		Host.server.putSn(sn);
		AppInitializer.sessionManager.setUser(AppInitializer.sessionManager.fetchSnInfo("BD1234567890"));
	}

	// version V10.20 of kia in the object store: its version JSON and zip
	private void newerInStore() throws Exception {
		put("buddy2/versions/asia/kia/kia_en_version.json",
				"{\"VerList\":[{\"VerName\":\"V10.20\",\"VerCode\":\"20\",\"ZipUrl\":\"kia_V10.20.zip\"}]}");
		File zip = new File(Host.objects, AppConfig.docCacheDir + "/buddy2/versions/asia/kia/kia_V10.20.zip");
		try (ZipOutputStream out = new ZipOutputStream(new FileOutputStream(zip))) {
			for (String name : new String[] {"KIA_EN.ini", "cfg_EN.ini"}) {
				out.putNextEntry(new ZipEntry(name));
				out.write(name.getBytes(StandardCharsets.UTF_8));
			}
		}
	}

	// a local version folder of the vehicle, as a download leaves it
	private void version(String name) throws Exception {
		File dir = new File(kia, name);
		dir.mkdirs();
		Files.write(new File(dir, "KIA_EN.ini").toPath(), name.getBytes(StandardCharsets.UTF_8));
		Files.write(new File(dir, "cfg_EN.ini").toPath(), name.getBytes(StandardCharsets.UTF_8));
	}

	private void put(String key, String json) throws Exception {
		File file = new File(Host.objects, AppConfig.docCacheDir + "/" + key);
		file.getParentFile().mkdirs();
		Files.write(file.toPath(), json.getBytes(StandardCharsets.UTF_8));
	}

	private void ok() {
		AlertDialog dialog = (AlertDialog) ShadowAlertDialog.getLatestDialog();
		dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
	}
}
