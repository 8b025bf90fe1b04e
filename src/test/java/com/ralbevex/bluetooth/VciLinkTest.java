/*
 * Runs the app's links to a VCI against VciHost and its VciDevice: classic Bluetooth, BLE and USB
 * through FTDI. Each Bluetooth test starts a chat service and waits for AppConfig.bluetoothState
 * to reach 3. It then sets AppConfig.connectionMode and the matching service field, so
 * UsbPacketCodec.sendAndReceive sends the packet over that link. AutoLinkBTActivity is checked on
 * how it picks a paired device by the serial in AppConfig.recordFileName. The AppConfig fields and
 * the vci.name property are static and shared, so tearDown resets them after each test.
 */
package com.ralbevex.bluetooth;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.bluetooth.BluetoothAdapter;
import android.os.Handler;
import android.os.Looper;

import com.ralbevex.bluetooth.ble.BluetoothBLEChatService;
import com.ralbevex.bluetooth.classic.AutoLinkBTActivity;
import com.ralbevex.bluetooth.classic.BluetoothClassicChatService;
import com.ralbevex.bluetooth.classic.ClassicBTConnectAsyncTask;
import com.ralbevex.config.AppConfig;
import com.ralbevex.diag.usb.UsbFtdiPacketIo;
import com.ralbevex.diag.usb.UsbPacketCodec;
import com.ralbevex.ftdijavad2xx.FtdiDeviceActivity;

import java.nio.charset.StandardCharsets;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLooper;

import standin.vci.VciHost;

/** The link to the VCI (classic, BLE, USB) with the stand-in VCI behind it. */
@RunWith(RobolectricTestRunner.class)
public class VciLinkTest
{
	/**
	 * Main-looper handler passed to the chat services. waitForState idles the main looper so that
	 * messages posted here get run.
	 */
	private final Handler handler = new Handler(Looper.getMainLooper());

	@After
	public void tearDown()
	{
		System.clearProperty("vci.name");
		AppConfig.recordFileName = null;
		AppConfig.bluetoothState = 0;
	}

	private static void waitForState(int state) throws InterruptedException
	{
		// Polls up to 400 times with 5 ms sleeps, about 2 seconds, and stops early once the state
		// matches.
		for (int i = 0; i < 400 && AppConfig.bluetoothState != state; i++)
		{
			Thread.sleep(5);
		}
		// Runs any pending main-looper work before the final check.
		ShadowLooper.idleMainLooper();
		assertEquals(state, AppConfig.bluetoothState);
	}

	@Test
	public void classicLinkReadsTheSerialInAFrame() throws Exception
	{
		VciHost.pairClassic("LM1600001001");
		BluetoothClassicChatService service = new BluetoothClassicChatService(RuntimeEnvironment.getApplication(), handler);
		// The device is looked up by VciDevice.ADDRESS, the address of the VCI that was just
		// paired.
		service.connect(BluetoothAdapter.getDefaultAdapter().getRemoteDevice(standin.vci.VciDevice.ADDRESS));
		waitForState(3);
		AppConfig.connectionMode = 1;
		AppConfig.classicChatService = service;
		// The task starts only after the service is in state 3 and registered in AppConfig.
		new ClassicBTConnectAsyncTask().execute();

		byte[] reply = new byte[64];
		// Sends 3 bytes, with a 64-byte reply buffer and a 3000 ms timeout, and gets back the
		// reply length. The reply must be 24 bytes, with the 12-character serial as ASCII from
		// offset 4.
		int n = UsbPacketCodec.sendAndReceive(new byte[] {(byte) 0x80, 0x04, 0x01}, 3, reply, 64, 3000);

		assertEquals(24, n);
		assertEquals("LM1600001001", new String(reply, 4, 12, StandardCharsets.US_ASCII));
	}

	@Test
	public void autoLinkReturnsThePairedVciNamedAsTheSerial() throws Exception
	{
		VciHost.pairClassic("BD1601000002");
		// The serial to match is the same as the paired name, so the activity finishes with
		// RESULT_OK and the device address.
		AppConfig.recordFileName = "BD1601000002";

		Activity activity = Robolectric.buildActivity(AutoLinkBTActivity.class).create().get();

		assertEquals(Activity.RESULT_OK, shadowOf(activity).getResultCode());
		assertEquals(standin.vci.VciDevice.ADDRESS,
				shadowOf(activity).getResultIntent().getStringExtra(AutoLinkBTActivity.EXTRA_DEVICE_ADDRESS));
	}

	@Test
	public void autoLinkWithoutAMatchingPairedDeviceAsksForTheDeviceList() throws Exception
	{
		VciHost.pairClassic("BD1601000002");
		// This serial differs from the paired name, and the activity is expected to finish with
		// result code 3.
		AppConfig.recordFileName = "BD1601000003";

		Activity activity = Robolectric.buildActivity(AutoLinkBTActivity.class).create().get();

		assertEquals(3, shadowOf(activity).getResultCode());
	}

	@Test
	public void bleLinkFindsTheVciBySerialAndReadsItsFirmware() throws Exception
	{
		System.setProperty("vci.name", "BD1601000007");
		// recordFileName matches the vci.name property, so the BLE service finds the VCI by
		// serial.
		AppConfig.recordFileName = "BD1601000007";
		BluetoothBLEChatService service = new BluetoothBLEChatService(RuntimeEnvironment.getApplication(), handler);
		service.start();
		waitForState(3);
		AppConfig.connectionMode = 2;
		AppConfig.bleChatService = service;

		byte[] reply = new byte[64];
		// The firmware reply must be 8 bytes long, with 3 at offset 6.
		int n = UsbPacketCodec.sendAndReceive(new byte[] {(byte) 0x80, 0x02, 0x02}, 3, reply, 64, 3000);

		assertEquals(8, n);
		assertEquals(3, reply[6]);
	}

	@Test
	public void bleScanWithoutTheVciReportsTheFailure() throws Exception
	{
		System.setProperty("vci.name", "BD1601000007");
		AppConfig.recordFileName = "BD1601000008";
		// The failure text has a %s slot. No wait is needed, because the state is already 1 when
		// start returns.
		AppConfig.btCannotConnectText = "Cannot connect %s";
		BluetoothBLEChatService service = new BluetoothBLEChatService(RuntimeEnvironment.getApplication(), handler);

		service.start();

		assertEquals(1, AppConfig.bluetoothState);
	}

	@Test
	public void usbPortCarriesTheDeviceCode()
	{
		// Creating the activity sets up the USB port that UsbFtdiPacketIo uses. The reply must be
		// 6 bytes long, with 0x41 at offset 3.
		Robolectric.buildActivity(FtdiDeviceActivity.class).create();

		byte[] reply = new byte[64];
		int n = UsbFtdiPacketIo.sendAndReceive(new byte[] {(byte) 0x80, 0x09, 0x01}, 3, reply, 64, 1000);

		assertEquals(6, n);
		assertEquals(0x41, reply[3]);
	}
}
