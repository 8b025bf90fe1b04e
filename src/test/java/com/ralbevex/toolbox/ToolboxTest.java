/*
 * Tests for the toolbox screens: WO100ApkCheckActivity gets its app from the object store, opens
 * the installed app once the Wi-Fi link to the device is made, and EO100Activity joins its own
 * network. setUp starts Host over a JUnit temporary folder, with the object store under it and a
 * separate sdcard folder as the backup directory. tearDown stops Host and clears the "objects"
 * property. awaitDialog waits for the next showing alert dialog that is not a progress dialog; the
 * tests accept most such dialogs with Host.ok.
 */
package com.ralbevex.toolbox;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.net.wifi.WifiManager;

import com.jalbenor.buddy2.Host;
import com.jalbenor.buddy2.MainActivity;
import com.jalbenor.buddy2.R;
import com.ralbevex.config.AppConfig;
import com.ralbevex.diag.DawApp;
import com.ralbevex.toolbox.oscilloscope.WO100ApkCheckActivity;
import com.ralbevex.toolbox.oscilloscope.WO100ReadDocActivity;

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

import java.io.File;
import java.nio.file.Files;

/** The toolbox: the WO100 app from the object store, the app opened on its Wi-Fi network, EO100 joining its own. */
@RunWith(RobolectricTestRunner.class)
public class ToolboxTest {
	@Rule
	public TemporaryFolder tmp = new TemporaryFolder();
	/**
	 * The application under test, cast to DawApp so its fields can be set.
	 */
	private DawApp app;

	@Before
	public void setUp() throws Exception {
		app = (DawApp) RuntimeEnvironment.getApplication();
		System.setProperty("objects", new File(tmp.getRoot(), "objects").getPath()); // seeded from stubs/objects
		Host.start(app, tmp.getRoot().toPath());
		app.ossClient = null;
		AppConfig.docCacheDir = AppConfig.hkServerName;
		AppConfig.autodiagBackupDir = tmp.newFolder("sdcard").getPath();
		AppConfig.appClass = MainActivity.class;
		AppConfig.vehicleFavorite = true;
		AppConfig.wo100VersionCode = 0; // as at the app's start
	}

	@After
	public void tearDown() throws Exception {
		Host.stop();
		System.clearProperty("objects");
	}

	private static AlertDialog awaitDialog() {
		// ProgressDialog extends AlertDialog, so it is excluded; otherwise a spinner would be
		// returned in place of the question that follows it.
		Host.waitFor(() -> ShadowAlertDialog.getLatestAlertDialog() != null
				&& ShadowAlertDialog.getLatestAlertDialog().isShowing()
				&& !(ShadowAlertDialog.getLatestAlertDialog() instanceof ProgressDialog));
		return ShadowAlertDialog.getLatestAlertDialog();
	}

	@Test
	public void missingAppIsDownloadedFromTheObjectStoreThenTheManualCheckOffersItsVersion() throws Exception {
		AppConfig.freeSpaceMb = 2048; // the free space (MB), as the update centre measured it
		Activity check = Robolectric.setupActivity(WO100ApkCheckActivity.class);
		Host.ok(awaitDialog()); // not installed: install it
		// Accepting the install starts the update screen, which then offers the version from the
		// store.
		Activity update = Host.next(check);
		AlertDialog offer = awaitDialog();
		// The offer names version code 2.
		assertTrue(shadowOf(offer).getMessage().toString().contains(app.getString(R.string.updateapk_findnewver) + "2"));
		Host.ok(offer);

		// Once the download completes, the update screen starts an install intent.
		Host.waitFor(() -> shadowOf(update).peekNextStartedActivity() != null);
		Intent install = shadowOf(update).getNextStartedActivity();
		// The install intent is a VIEW whose data path is the downloaded file.
		assertEquals(Intent.ACTION_VIEW, install.getAction());
		File apk = new File(install.getData().getPath());
		assertEquals(new File(AppConfig.autodiagBackupDir + "/jalbenor/wo100/apk/wo100.apk"), apk);
		// The file on the sdcard is the same size as the package in the store.
		assertEquals(Files.size(new File(Host.objects, "sjf-hk/wo100/apk/wo100.apk").toPath()), apk.length());

		Robolectric.setupActivity(WO100ReadDocActivity.class); // the manual: version 2.0 in the store
		// The manual screen reports version 2.0 from the store.
		assertTrue(shadowOf(awaitDialog()).getMessage().toString().contains("2.0"));
	}

	@Test
	public void failedDownloadClosesTheProgressWithTheNetworkDialog() throws Exception {
		AppConfig.freeSpaceMb = 2048;
		// With the package gone from the store, the download that follows fails.
		assertTrue(new File(Host.objects, "sjf-hk/wo100/apk/wo100.apk").delete()); // the package is gone from the store
		Activity check = Robolectric.setupActivity(WO100ApkCheckActivity.class);
		Host.ok(awaitDialog()); // not installed: install it
		Host.next(check);
		Host.ok(awaitDialog()); // the offered version: update
		// The failure is shown as the "no network" dialog, which comes after the progress dialog
		// has closed.
		assertEquals(app.getString(R.string.user_notconnectnet), shadowOf(awaitDialog()).getMessage().toString());
	}

	@Test
	public void installedAppIsOpenedOnItsWifiNetwork() throws Exception {
		// With version 2 installed and the WO100 network in range, the check skips the download
		// and starts the screen that opens the app.
		Host.install(app, AppConfig.wo100PackageName, 2);
		Host.wifiInRange(app, "IDSO_WO100");
		Activity check = Robolectric.setupActivity(WO100ApkCheckActivity.class);
		Host.waitFor(() -> shadowOf(check).peekNextStartedActivity() != null);
		Activity open = Host.next(check);
		Host.ok(awaitDialog()); // the WO100 is on

		Host.waitFor(() -> shadowOf(open).peekNextStartedActivity() != null);
		// The app is started by package name, and the phone is joined to the WO100 network.
		assertEquals(AppConfig.wo100PackageName, shadowOf(open).getNextStartedActivity().getComponent().getPackageName());
		// WifiInfo gives the SSID of a UTF-8 network inside double quotes.
		assertEquals("\"IDSO_WO100\"", ((WifiManager) app.getSystemService(Context.WIFI_SERVICE)).getConnectionInfo().getSSID());
	}

	@Test
	public void eo100JoinsItsWifiNetwork() {
		// An unrelated network is also in range, so the test checks that EO100Activity joins its
		// own network and not the other one.
		Host.wifiInRange(app, "Garage");
		Host.wifiInRange(app, "SYZZ_EO100");
		Robolectric.setupActivity(EO100Activity.class);
		WifiManager wifi = (WifiManager) app.getSystemService(Context.WIFI_SERVICE);
		Host.waitFor(() -> wifi.getConnectionInfo().getSSID().equals("\"SYZZ_EO100\""));
	}
}
