package com.torvirel;

import com.jalbenor.buddy2.Host;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.ListActivity;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ListView;

import com.jalbenor.buddy2.MainActivity;
import com.jalbenor.buddy2.R;
import com.ralbevex.config.AppConfig;
import com.torvirel.zkc.pinter.activity.WiFiPrinterMainActivity;

import printer.sdk.core.PrintOutput;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;

import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.time.Duration;
import java.util.Arrays;

/** Printing: the Wi-Fi printer screens connect the printer, then the printer header is saved and printed. */
@RunWith(RobolectricTestRunner.class)
public class PrinterSettingsActivityTest {

	@After
	public void restoreProductId() {
		AppConfig.pidFuelStatusCode = "410101";
		WiFiPrinterMainActivity.printer = null;
	}

	@Test
	public void headerIsSavedAndPrintedOnTheConnectedWifiPrinter() throws Exception {
		AppConfig.vehicleFavorite = true; // the home screen has run
		AppConfig.appClass = MainActivity.class;
		AppConfig.autodiagBackupDir = Files.createTempDirectory("sd").toString();
		AppConfig.pidFuelStatusCode = "110001"; // a product with the Wi-Fi printer

		ActivityController<WiFiPrinterMainActivity> menu = Robolectric.buildActivity(WiFiPrinterMainActivity.class).setup();
		Activity screen = menu.get();
		clickRow(screen, 1); // connect a new printer
		screen = Host.next(screen); // WiFiPrintActivity
		screen = Host.next(screen); // WiFiPrintSettingActivity, the printers found
		clickRow(screen, 0);
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
		assertEquals(3, PrinterController.queryConnectionState());

		screen = Robolectric.setupActivity(PrinterMainActivity.class);
		((ListView) screen.findViewById(R.id.scanboxmenu_list)).performItemClick(null, 0, 0);
		screen = Host.next(screen); // PrinterSettingsActivity
		((ListView) screen.findViewById(R.id.scanboxmenu_list)).performItemClick(null, 0, 0);
		Host.ok((AlertDialog) ShadowAlertDialog.getLatestDialog()); // show the header, change it
		findEdit(ShadowAlertDialog.getLatestDialog().getWindow().getDecorView()).setText("Garage Ann, 12 Main St");
		Host.ok((AlertDialog) ShadowAlertDialog.getLatestDialog());

		assertEquals("Garage Ann, 12 Main St\n", PrinterSettingsStore.loadSettings());
		String printed = new String(Files.readAllBytes(PrintOutput.file().toPath()),
				StandardCharsets.UTF_8);
		assertEquals("\r\nGarage Ann, 12 Main St\r\n", printed);

		// leaving the menu screen ends its state polling
		menu.destroy();
		Host.waitFor(() -> Thread.getAllStackTraces().values().stream().noneMatch(
				stack -> Arrays.toString(stack).contains(WiFiPrinterMainActivity.class.getName() + "$")));
	}

	private static void clickRow(Activity list, int position) {
		((ListActivity) list).getListView().performItemClick(null, position, position);
		shadowOf(Looper.getMainLooper()).idle();
	}

	private static EditText findEdit(View v) {
		if (v instanceof EditText) return (EditText) v;
		for (int i = 0; v instanceof ViewGroup && i < ((ViewGroup) v).getChildCount(); i++) {
			EditText e = findEdit(((ViewGroup) v).getChildAt(i));
			if (e != null) return e;
		}
		return null;
	}
}
