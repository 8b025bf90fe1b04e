/*
 * Drives the feedback screen end to end. A local Host serves object storage, the web API and mail;
 * the test seeds the remote config object, initialises the app, signs in a serial-number record
 * and then sends feedback twice. It checks that the web API got the description, that a mail
 * arrived and that one report was uploaded under the feedback folder. After the second send, no
 * report may hold the self-check block twice.
 */
package com.ralbevex.feedback;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import android.widget.EditText;

import com.alibaba.fastjson.JSONObject;
import com.jalbenor.buddy2.Host;
import com.jalbenor.buddy2.MainActivity;
import com.jalbenor.buddy2.R;
import com.prilelor.AppInitializer;
import com.ralbevex.config.AppConfig;
import com.ralbevex.diag.DawApp;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.List;

/** The feedback tile: a sent feedback reaches the object store, the web API and the mail server; a second send too. */
@RunWith(RobolectricTestRunner.class)
public class FeedbackSelectTypeActivityTest {

	@After
	public void tearDown() throws Exception {
		// Host is static, so each test stops it and frees it for the next.
		Host.stop();
	}

	@Test
	public void sentFeedbackReachesObjectStoreWebApiAndMail() throws Exception {
		DawApp app = (DawApp) RuntimeEnvironment.getApplication();
		File root = Files.createTempDirectory("sd").toFile();
		// Object store root for Host, set before it starts.
		System.setProperty("objects", new File(root, "objects").getPath());
		Host.start(app, root.toPath());
		AppConfig.autodiagBackupDir = root.getPath();
		new File(root, AppConfig.crashDir).mkdirs();
		AppConfig.autodiagUserDir = app.getApplicationInfo().dataDir + "/shared_prefs/"; // as the start sets it
		AppConfig.docCacheDir = AppConfig.hkServerName;
		AppConfig.serverHost = AppConfig.hkServerHost;
		// Remote config object, placed where Host serves object storage.
		File config = new File(Host.objects, "sjf-hk/" + AppConfig.buddyUpdateUrlFile);
		config.getParentFile().mkdirs();
		Files.write(config.toPath(), ("{verCode:'1',DiagApkJsonUrl:'a',DownloadBinJsonUrl:'b',BootBinJsonUrl:'c',"
				+ "VehiclesListJsonUrl:'d',VehiclesVersionJsonUrlHead:'e',VehiclesLibsJsonUrl:'f'}").getBytes(StandardCharsets.UTF_8));
		// Clearing the flag forces initApp to run again with this Host in place.
		AppInitializer.initialized = false;
		AppInitializer.initApp(app, "JALBENOR", "BUDDY2", "V1.0");
		JSONObject sn = JSONObject.parseObject("{productid:'410101',sn:'BD1234567890',dealercode:'D1',email:'ann@mail.example',"
				+ "registerdate:'2024-01-01',duedate:'2099-01-01',diagasia:'0',diageuro:'0',diagamer:'0',diagchina:'0',"
				+ "diagspec:'0',diaglang:'EN',updated:'2024-01-01 00:00:00'}");
		// The server holds the serial record that fetchSnInfo then returns as the session user.
		Host.server.putSn(sn);
		AppInitializer.sessionManager.setUser(AppInitializer.sessionManager.fetchSnInfo("BD1234567890"));
		AppConfig.vehicleFavorite = true; // the home screen has run
		AppConfig.appClass = MainActivity.class;

		FeedbackSelectTypeActivity activity = Robolectric.setupActivity(FeedbackSelectTypeActivity.class);
		// Selects the performance feedback type before typing the problem.
		activity.findViewById(R.id.bt_performance).performClick();
		((EditText) activity.findViewById(R.id.et_feedback_problem)).setText("Slow start");
		activity.findViewById(R.id.bt_feedback).performClick();

		List<JSONObject> sent = Host.server.received("other/addsug");
		// Polls up to 100 times 100 ms, ten seconds, until there is both an API request and a mail
		// with the text.
		for (int i = 0; i < 100 && (sent.isEmpty() || !Host.mails().toString().contains("Slow start")); i++) {
			Thread.sleep(100);
			shadowOf(Looper.getMainLooper()).idle();
			sent = Host.server.received("other/addsug");
		}
		assertTrue(sent.get(0).getString("description").contains("Slow start"));
		String mail = Host.mails().get(Host.mails().size() - 1);
		assertTrue(mail.startsWith("Feedback: "));
		assertTrue(mail.contains("Slow start"));
		// Only files count, so subfolders of the feedback folder do not.
		File[] uploaded = new File(Host.objects, "sjf-hk/" + AppConfig.buddyLogDir + "feedback").listFiles(File::isFile);
		assertEquals(1, uploaded.length);
		// The name starts with the serial followed by the FB_T1_ marker.
		assertTrue(uploaded[0].getName().startsWith("BD1234567890_FB_T1_"));
		assertTrue(new String(Files.readAllBytes(uploaded[0].toPath()), StandardCharsets.UTF_8).contains("Slow start"));

		// a second send from the same screen: its report holds the self-check block once
		activity.findViewById(R.id.bt_feedback).performClick();
		// Waits for the second API request before the reports are read.
		Host.waitFor(() -> Host.server.received("other/addsug").size() == 2);
		String title = activity.getString(R.string.selfcheck_system);
		for (File report : uploaded[0].getParentFile().listFiles(File::isFile)) {
			String text = new String(Files.readAllBytes(report.toPath()), StandardCharsets.UTF_8);
			// indexOf equals lastIndexOf only when the title appears at most once; on failure the
			// report text is shown.
			assertEquals(text, text.indexOf(title), text.lastIndexOf(title));
		}
	}
}
