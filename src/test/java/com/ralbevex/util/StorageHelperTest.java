package com.ralbevex.util;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.os.Environment;

import com.jalbenor.buddy2.Host;
import com.ralbevex.config.AppConfig;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

/** Choosing the storage root at start (the host's primary volume). */
@RunWith(RobolectricTestRunner.class)
public class StorageHelperTest {
	private Activity activity;
	private String sd;

	@Before
	public void setUp() {
		activity = Robolectric.setupActivity(Activity.class);
		sd = Environment.getExternalStorageDirectory().getPath();
		AppConfig.autodiagBackupDir = null;
		Host.mountStorage(RuntimeEnvironment.getApplication());
	}

	@Test
	public void firstStartUnpacksTheAppTreeOntoExternalStorage() {
		assertEquals(0, StorageHelper.selectStorageVolume(activity));
		assertEquals(sd, AppConfig.autodiagBackupDir);
		assertTrue(new File(sd + AppConfig.vehiclesDir).isDirectory());
		assertFalse(new File(sd, AppConfig.buddyZipName).exists());
	}

	@Test
	public void laterStartKeepsTheVolumeThatHoldsTheVehicles() {
		new File(sd + AppConfig.vehiclesDir).mkdirs();
		assertEquals(1, StorageHelper.selectStorageVolume(activity));
		assertEquals(sd, AppConfig.autodiagBackupDir);
		assertEquals(1, StorageHelper.updateBinaries(activity));
		assertTrue(new File(sd + AppConfig.downloadBinDir + "version.ini").isFile());
	}

	@Test
	public void anInstalledVersionFileWithoutItsVersionCountsAsNoValidVersion() throws Exception {
		AppConfig.autodiagBackupDir = sd;
		File ini = new File(sd + AppConfig.downloadBinDir + "version.ini");
		ini.getParentFile().mkdirs();
		Files.write(ini.toPath(), "[Version]\nBuildDate=2024-01-01\n".getBytes(StandardCharsets.UTF_8));
		assertEquals(0, StorageHelper.updateBinaries(activity));
	}
}
