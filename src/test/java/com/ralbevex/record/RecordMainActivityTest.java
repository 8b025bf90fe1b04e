/*
 * Starts the record settings screen from an explicit intent and checks that its on/off button
 * offers a choice list whose second item is the "record off" string.
 */
package com.ralbevex.record;

import static org.junit.Assert.assertEquals;

import android.app.AlertDialog;
import android.content.Intent;

import com.jalbenor.buddy2.R;
import com.ralbevex.config.AppConfig;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;

/** Record settings: nothing starts the screen, it opens by intent. */
@RunWith(RobolectricTestRunner.class)
public class RecordMainActivityTest {

	@Test
	public void opensByIntentAndOffersRecordingOnAndOff() {
		AppConfig.vehicleFavorite = true; // the home screen has run
		// An explicit intent naming the class, with no extras.
		Intent intent = new Intent(RuntimeEnvironment.getApplication(), RecordMainActivity.class);
		// setup runs create, start and resume, so the views can be clicked right away.
		RecordMainActivity settings = Robolectric.buildActivity(RecordMainActivity.class, intent).setup().get();
		settings.findViewById(R.id.set_record_onoff).performClick();
		AlertDialog dialog = (AlertDialog) ShadowAlertDialog.getLatestDialog();
		// Index 1 of the choice list is the "off" entry; the test does not check index 0.
		assertEquals(settings.getString(R.string.set_record_off), dialog.getListView().getAdapter().getItem(1));
	}
}
