package com.jalbenor.buddy2;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.os.Environment;
import android.os.Looper;
import android.view.KeyEvent;
import android.widget.TextView;

import com.ralbevex.config.AppConfig;
import com.ralbevex.diag.DawApp;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;

/** The home screen: start-up lays the storage root; Back asks to leave the app. */
@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {

	@Test
	public void startSetsTheStorageRootAndBackAsksToExitTheApp() throws Exception {
		((DawApp) RuntimeEnvironment.getApplication()).offline = true;
		AppConfig.autodiagBackupDir = null;
		AppConfig.recordStartTime = 0;
		MainActivity home = Robolectric.buildActivity(MainActivity.class).setup().get();
		for (int i = 0; i < 100 && AppConfig.recordStartTime == 0; i++) {
			Thread.sleep(100);
			shadowOf(Looper.getMainLooper()).idle();
		}
		assertEquals(Environment.getExternalStorageDirectory().getPath(), AppConfig.autodiagBackupDir);

		home.onKeyDown(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
		AlertDialog dialog = (AlertDialog) ShadowAlertDialog.getLatestDialog();
		assertEquals(home.getString(R.string.exitapp_Text),
				((TextView) dialog.findViewById(android.R.id.message)).getText().toString());
	}
}
