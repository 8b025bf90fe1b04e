/* Stand-in for FTDI's D2xx FT_Device (com.ftdi.j2xx, not served): only the members the app calls,
 * wired to the stand-in VCI (standin.vci.VciDevice) as if it sat on the USB cable. */
package com.ftdi.j2xx;

import java.io.ByteArrayOutputStream;

import standin.vci.VciDevice;

public class FT_Device
{
	private static final int READ_TIMEOUT = 5000;

	private final VciDevice.Link link = new VciDevice.Link();
	private byte[] rx = new byte[0];
	private int rxPos;

	public int write(byte[] data, int length)
	{
		byte[] reply = link.feed(data, 0, length);
		synchronized (this)
		{
			ByteArrayOutputStream b = new ByteArrayOutputStream();
			b.write(rx, rxPos, rx.length - rxPos);
			b.write(reply, 0, reply.length);
			rx = b.toByteArray();
			rxPos = 0;
			notifyAll();
		}
		return length;
	}

	public int read(byte[] data, int length)
	{
		return read(data, length, READ_TIMEOUT);
	}

	/** Blocks until length bytes came or timeout ms passed; returns the number of bytes read. */
	public synchronized int read(byte[] data, int length, int timeout)
	{
		long end = System.currentTimeMillis() + timeout;
		while (rx.length - rxPos < length && System.currentTimeMillis() < end)
		{
			try
			{
				wait(Math.max(1, end - System.currentTimeMillis()));
			}
			catch (InterruptedException e)
			{
				Thread.currentThread().interrupt();
				break;
			}
		}
		int n = Math.min(length, rx.length - rxPos);
		System.arraycopy(rx, rxPos, data, 0, n);
		rxPos += n;
		return n;
	}
}
