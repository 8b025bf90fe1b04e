/*
 * Tests the start-up network steps of NetworkUtils against a StandInServer on a free port. Setup
 * points the app's settings for the object-store endpoint, the public IP and the network date at
 * that server and clears the APK config URL. Each test calls prepareOss and checks its return code
 * and the AppConfig values it fills, and the server is stopped after each test.
 */
package com.ralbevex.network;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.Context;

import com.ralbevex.config.AppConfig;
import com.ralbevex.diag.DawApp;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.text.SimpleDateFormat;
import java.util.Date;

import standin.StandInServer;

/** Start-up network steps against the stand-in server, reached through the app's settings. */
@RunWith(RobolectricTestRunner.class)
public class NetworkUtilsTest {
	private StandInServer server;
	private File objects;
	private DawApp app;

	@Before
	public void setUp() throws Exception {
		objects = Files.createTempDirectory("objects").toFile();
		// Port 0 lets the system pick a free port, and objects holds the files the server serves.
		server = new StandInServer(0, objects);
		String base = "http://127.0.0.1:" + server.getPort() + "/";
		app = (DawApp) RuntimeEnvironment.getApplication();
		app.getSharedPreferences("JalbenorSettingsInfo", Context.MODE_PRIVATE).edit()
				.putString("OssEndpoint", base).putString("PublicIpUrl", base + "cityjson?ie=utf-8")
				.putString("NetDateUrl", base).commit();
		AppConfig.docCacheDir = AppConfig.hkServerName;
		AppConfig.serverHost = AppConfig.hkServerHost;
		// Cleared so the assertion shows the value was loaded by this call.
		AppConfig.diagApkJsonUrl = null;
	}

	@After
	public void tearDown() {
		server.stop();
	}

	@Test
	public void prepareOssLoadsRemoteConfigFromTheObjectStore() throws Exception {
		File json = new File(objects, "sjf-hk/" + AppConfig.buddyUpdateUrlFile);
		json.getParentFile().mkdirs();
		Files.write(json.toPath(), ("{\"verCode\":\"3\",\"DiagApkJsonUrl\":\"buddy2/apk.json\",\"DownloadBinJsonUrl\":\"b\","
				+ "\"BootBinJsonUrl\":\"c\",\"VehiclesListJsonUrl\":\"d\",\"VehiclesVersionJsonUrlHead\":\"e\","
				+ "\"VehiclesLibsJsonUrl\":\"f\"}").getBytes(StandardCharsets.UTF_8));

		// 1 means the config object was found, and its fields land in AppConfig.
		assertEquals(1, NetworkUtils.prepareOss(app, app));
		assertEquals("buddy2/apk.json", AppConfig.diagApkJsonUrl);
		assertEquals("f", AppConfig.vehiclesLibsJsonUrl);
	}

	@Test
	public void prepareOssWithoutTheConfigObjectFails() {
		// Without the object the call returns -1.
		assertEquals(-1, NetworkUtils.prepareOss(app, app));
	}

	@Test
	public void offlineStartReadsNetworkDateAndPublicIpFromTheSettings() {
		app.offline = true;
		try {
			// Offline the call returns 0, and the date and IP are then read through the URLs in
			// the settings.
			assertEquals(0, NetworkUtils.prepareOss(app, app));
			// The expected value is today's local date in yyyy-MM-dd.
			assertEquals(new SimpleDateFormat("yyyy-MM-dd").format(new Date()), NetworkUtils.fetchNetworkDate());
			assertTrue(NetworkUtils.refreshPublicIp().startsWith("127.0.0.1(00LOOPBACK)"));
		} finally {
			// Reset in finally so a failed assertion does not leave the app offline.
			app.offline = false;
		}
	}
}
