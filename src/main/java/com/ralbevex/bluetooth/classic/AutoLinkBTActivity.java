/*
 * Scans the bonded Bluetooth devices once in onCreate and finishes at once without showing
 * anything. The caller gets the address of the first matching device, or the preset result when
 * none matches.
 */
package com.ralbevex.bluetooth.classic;

import android.app.Activity;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.content.Intent;
import android.os.Bundle;

import com.ralbevex.config.AppConfig;

/**
 * Links silently to a paired VCI: returns RESULT_OK with its address, or RESULT_NOPAIREDBT (3)
 * when no paired device passes the name rule of DeviceListActivity.
 */
public class AutoLinkBTActivity extends Activity
{
	public static String EXTRA_DEVICE_ADDRESS = "device_address";

	private static final int RESULT_NOPAIREDBT = 3;

	@Override
	protected void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		// Set before the loop, so any exit without a match, including an empty bonded set, reports
		// result 3.
		setResult(RESULT_NOPAIREDBT);
		for (BluetoothDevice device : BluetoothAdapter.getDefaultAdapter().getBondedDevices())
		{
			String name = device.getName();
			if (name == null)
			{
				continue;
			}
			// With AppConfig.recordFileName set, only an exact name match counts. Otherwise the
			// name must contain one of four markers and be AppConfig.snLength long; with snLength
			// 12, a 12-character name containing BD matches.
			boolean match = AppConfig.recordFileName != null ? name.equals(AppConfig.recordFileName)
					: (name.contains("LM16") || name.contains("BD") || name.contains("AD") || name.contains("KD"))
							&& name.length() == AppConfig.snLength;
			if (match)
			{
				Intent intent = new Intent();
				intent.putExtra(EXTRA_DEVICE_ADDRESS, device.getAddress());
				setResult(Activity.RESULT_OK, intent);
				// break keeps the first match in the bond set's iteration order.
				break;
			}
		}
		finish();
	}
}
