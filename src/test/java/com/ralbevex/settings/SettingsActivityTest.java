/*
 * Checks the settings screen's record-time entry: the test types a value into the dialog's edit
 * field and confirms it, a value over 3600 is refused with a toast and leaves the shown time as it
 * was, and a valid value is shown with " S" and saved as text in the preferences.
 */
package com.ralbevex.settings;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.TextView;

import com.jalbenor.buddy2.R;
import com.ralbevex.config.AppConfig;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

/** The settings screen: the data-stream record time is capped at 3600 seconds. */
@RunWith(RobolectricTestRunner.class)
public class SettingsActivityTest {

	@Test
	public void recordTimeOverTheCapIsRefusedAndAValidOneIsSaved() {
		AppConfig.vehicleFavorite = true; // the home screen has run
		SettingsActivity activity = Robolectric.setupActivity(SettingsActivity.class);
		TextView value = activity.findViewById(R.id.set_dsrecord_time_value);
		// Kept to show that a refused value changes nothing.
		String before = value.getText().toString();

		// 4000 is over the 3600-second cap.
		enterRecordTime(activity, "4000");
		assertEquals(activity.getString(R.string.set_dsrecord_cannt7200), ShadowToast.getTextOfLatestToast());
		assertEquals(before, value.getText().toString());

		enterRecordTime(activity, "45");
		// An accepted value is shown with " S" after it.
		assertEquals("45 S", value.getText().toString());
		// The value is stored as text under "DSRecordMaxTime".
		assertEquals("45", activity.getSharedPreferences("JalbenorSettingsInfo", 0).getString("DSRecordMaxTime", ""));
	}

	private void enterRecordTime(SettingsActivity activity, String text) {
		activity.findViewById(R.id.set_dsrecord_time).performClick();
		AlertDialog dialog = (AlertDialog) ShadowAlertDialog.getLatestDialog();
		// The dialog's edit field is found by walking its views rather than by id.
		findEdit(dialog.getWindow().getDecorView()).setText(text);
		dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		// Runs pending main-thread work so the toast and the label update before the checks.
		shadowOf(Looper.getMainLooper()).idle();
	}

	private static EditText findEdit(View v) {
		// Depth-first search that returns the first EditText found, or null if there is none.
		if (v instanceof EditText) return (EditText) v;
		if (v instanceof ViewGroup) {
			for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) {
				EditText e = findEdit(((ViewGroup) v).getChildAt(i));
				if (e != null) return e;
			}
		}
		return null;
	}
}
