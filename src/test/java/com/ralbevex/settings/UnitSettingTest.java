/*
 * Checks that choosing US units in settings and going home makes DataStreamAdapter convert a value
 * in litres to US gallons. The test sets the settings defaults, picks the US entry in the unit
 * dialog and leaves through the title-bar button. It then starts the home screen from the intent
 * that button sent and waits for the start's progress dialog to close. The adapter is built with
 * one row, and its unit and value lists are checked afterwards. After the test, the unit index is
 * set back to 1.
 */
package com.ralbevex.settings;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Looper;

import com.jalbenor.buddy2.MainActivity;
import com.jalbenor.buddy2.R;
import com.ralbevex.config.AppConfig;
import com.ralbevex.diag.DawApp;
import com.ralbevex.diag.activity.DataStreamAdapter;
import com.ralbevex.settings2.SettingsStore;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;

import java.util.ArrayList;
import java.util.Arrays;

/** The unit setting: after choosing US units and going home, data-stream litres show as US gallons. */
@RunWith(RobolectricTestRunner.class)
public class UnitSettingTest {

	@After
	public void restoreDefaultUnits() {
		// unitSystemIndex is a static field, so it is set back to 1 for the tests that run later.
		AppConfig.unitSystemIndex = 1;
	}

	@Test
	public void usUnitsConvertDataStreamLitresToUsGallons() throws Exception {
		((DawApp) RuntimeEnvironment.getApplication()).offline = true;
		AppConfig.vehicleFavorite = true; // the home screen has run
		AppConfig.appClass = MainActivity.class;
		// Settings defaults are set as the home screen sets them, before the settings screen reads
		// them.
		SettingsStore.initSettingsDefaults(RuntimeEnvironment.getApplication()); // as the home screen does
		SettingsActivity settings = Robolectric.setupActivity(SettingsActivity.class);
		settings.findViewById(R.id.set_unit).performClick();
		AlertDialog dialog = (AlertDialog) ShadowAlertDialog.getLatestDialog();
		// Item 2 of the unit list is US; the positive button confirms it.
		shadowOf(dialog).clickOnItem(2); // US
		dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		shadowOf(Looper.getMainLooper()).idle();
		// The title bar's left button leaves settings and starts the home screen.
		settings.findViewById(R.id.title_bar_btn_left).performClick();

		Intent home = shadowOf(settings).getNextStartedActivity();
		Robolectric.buildActivity(MainActivity.class, home).setup();
		Dialog start = ShadowDialog.getLatestDialog(); // the start's progress dialog
		// Waits up to about ten seconds (100 turns of 100 ms) for the start to close its progress
		// dialog.
		for (int i = 0; i < 100 && start.isShowing(); i++) {
			Thread.sleep(100);
			shadowOf(Looper.getMainLooper()).idle();
		}

		// The lists are mutable because the adapter's constructor rewrites the value and the unit
		// in place.
		ArrayList<String> values = new ArrayList<>(Arrays.asList("10"));
		ArrayList<String> unitsShown = new ArrayList<>(Arrays.asList("L"));
		new DataStreamAdapter(new ArrayList<>(Arrays.asList("Fuel")), values, unitsShown, settings);
		assertEquals("USgal", unitsShown.get(0));
		// 10 litres is 2.64172 US gallons; expecting exactly 2.642 within 1e-9 means the value is
		// rounded to three decimals.
		assertEquals(2.642, Double.parseDouble(values.get(0)), 1e-9);
	}
}
