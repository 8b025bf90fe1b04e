/*
 * Robolectric tests of the launcher screen. Each test builds MainActivity and waits for its
 * start-up progress dialog to close. The tests then check the backup folder setting, the Back
 * prompt, what each of the twelve grid tiles opens, and that a start against unreachable servers
 * still ends and leaves the grid working. Static AppConfig fields are reset before each test so
 * that each start sets them afresh.
 */
package com.jalbenor.buddy2;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.os.Environment;
import android.os.Looper;
import android.view.KeyEvent;
import android.widget.GridView;
import android.widget.TextView;

import com.ralbevex.config.AppConfig;
import com.ralbevex.diag.DawApp;
import com.ralbevex.faq.FaqShowActivity;
import com.ralbevex.feedback.FeedbackSelectTypeActivity;
import com.ralbevex.record.HistoryRecordMainActivity;
import com.ralbevex.scanbox.ScanboxMainActivity;
import com.ralbevex.selfcheck.SelfcheckMainActivity;
import com.ralbevex.settings.SettingsActivity;
import com.ralbevex.update.VehicleUpdateMainActivity;
import com.ralbevex.user.MemberCenterActivity;
import com.ralbevex.version.VersionMainActivity;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;

/** The launcher: start-up, the twelve tiles, Back, and a start with the servers out of reach. */
@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {
	private DawApp app;

	@Before
	public void setUp() {
		// Each test sets this application's offline flag before calling start().
		app = (DawApp) RuntimeEnvironment.getApplication();
		AppConfig.autodiagBackupDir = null;
		AppConfig.pidRequested = false;
		// The storage volume has to exist before start(), since the first test expects start-up to
		// take the external storage directory as the backup folder.
		Host.mountStorage(app);
	}

	private MainActivity start() throws Exception {
		MainActivity home = Robolectric.buildActivity(MainActivity.class).setup().get();
		// Waits while the latest dialog is a showing ProgressDialog, for at most 150 rounds of 100
		// ms (about 15 s). The looper is idled each round so that results posted from worker
		// threads get handled.
		for (int i = 0; i < 150 && ShadowDialog.getLatestDialog() instanceof ProgressDialog
				&& ShadowDialog.getLatestDialog().isShowing(); i++) {
			Thread.sleep(100);
			shadowOf(Looper.getMainLooper()).idle();
		}
		return home;
	}

	private Class<?> tap(MainActivity home, int tile) {
		GridView grid = home.findViewById(R.id.logogrid);
		// Position and id are both the tile index. The returned class is null when the tap started
		// no activity, as happens for the dialog tiles.
		grid.performItemClick(grid.getChildAt(tile), tile, tile);
		shadowOf(Looper.getMainLooper()).idle();
		Intent next = shadowOf(home).getNextStartedActivity();
		return next == null ? null : classOf(next);
	}

	private static Class<?> classOf(Intent intent) {
		try {
			return Class.forName(intent.getComponent().getClassName());
		} catch (ClassNotFoundException e) {
			throw new AssertionError(e);
		}
	}

	private static String message(Dialog dialog) {
		TextView text = dialog.findViewById(android.R.id.message);
		// Gives an empty string when the dialog has no standard message view.
		return text == null ? "" : text.getText().toString();
	}

	@Test
	public void startSetsTheStorageRootAndBackAsksToExitTheApp() throws Exception {
		app.offline = true;
		MainActivity home = start();
		assertEquals(Environment.getExternalStorageDirectory().getPath(), AppConfig.autodiagBackupDir);

		// Back is sent straight to onKeyDown; the exit question has to be the latest dialog
		// afterwards.
		home.onKeyDown(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
		AlertDialog dialog = (AlertDialog) ShadowAlertDialog.getLatestDialog();
		assertEquals(home.getString(R.string.exitapp_Text), message(dialog));
	}

	@Test
	public void twelveTilesEachOpenTheirScreenOrDialog() throws Exception {
		app.offline = true;
		MainActivity home = start();
		GridView grid = home.findViewById(R.id.logogrid);
		assertEquals(12, grid.getAdapter().getCount());
		// Tiles 0, 3 and 11 are null here because they open a dialog instead of a screen.
		Class<?>[] screens = {null, ScanboxMainActivity.class, VehicleUpdateMainActivity.class, null,
				HistoryRecordMainActivity.class, VersionMainActivity.class, MemberCenterActivity.class,
				SettingsActivity.class, FeedbackSelectTypeActivity.class, SelfcheckMainActivity.class,
				FaqShowActivity.class, null};
		for (int tile = 0; tile < 12; tile++) {
			// The dialog that was latest before the tap is kept, so the check below can tell that
			// a new dialog appeared rather than finding an old one.
			Dialog before = ShadowDialog.getLatestDialog();
			Class<?> opened = tap(home, tile);
			if (screens[tile] != null) {
				assertEquals("tile " + tile, screens[tile], opened);
			} else {
				// Diagnose (first tap: the cautions to agree to), Demo (confirm) and Cautions open dialogs
				Dialog dialog = ShadowDialog.getLatestDialog();
				assertTrue("tile " + tile, dialog != before && dialog.isShowing());
				// Dismissed so that it does not cover the next tile's tap.
				dialog.dismiss();
			}
		}
	}

	@Test
	public void withTheServersOutOfReachTheStartEndsAndTheHomeStaysUsable() throws Exception {
		app.offline = false;
		// Port 1 on loopback; every server setting below points there.
		String closed = "http://127.0.0.1:1/";
		app.getSharedPreferences("JalbenorSettingsInfo", Context.MODE_PRIVATE).edit()
				.putString("ServerUrl", closed + "webapi/").putString("OssEndpoint", closed)
				.putString("PublicIpUrl", closed + "cityjson").putString("NetDateUrl", closed).commit();
		MainActivity home = start();
		// Start-up has to end on its own rather than keep its progress dialog up for the whole 15
		// s that start() waits.
		assertFalse(ShadowDialog.getLatestDialog() instanceof ProgressDialog
				&& ShadowDialog.getLatestDialog().isShowing());
		assertNotNull(AppConfig.autodiagBackupDir);
		// Tile 7 still opening SettingsActivity shows that the grid responds after the failed
		// start.
		assertEquals(SettingsActivity.class, tap(home, 7));
	}
}
