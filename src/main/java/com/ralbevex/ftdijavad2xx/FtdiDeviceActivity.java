package com.ralbevex.ftdijavad2xx;

import android.app.Activity;
import android.os.Bundle;

import com.ftdi.j2xx.FT_Device;

/**
 * Opens the FTDI port that UsbFtdiPacketIo reads and writes, and closes itself.
 */
public class FtdiDeviceActivity extends Activity
{
	public static FT_Device ftdiPort;

	@Override
	protected void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		if (ftdiPort == null)
		{
			ftdiPort = new FT_Device();
		}
		finish();
	}
}
