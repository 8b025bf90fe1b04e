/*
 * Forwards WriteAndReadData to AppConfig.classicChatService in connection mode 1 or to
 * AppConfig.bleChatService in mode 2 and returns their result; for BLE this is the number of bytes
 * received, or 0 when not connected. Any other mode returns 0. The remaining methods do no I/O.
 */
package com.ralbevex.bluetooth;

import com.ralbevex.config.AppConfig;

/**
 * Forwards data exchange to the classic or BLE chat service, depending on the connection mode.
 */
public class BluetoothChatService
{

	public int WriteData(byte[] out, int length)
	{
		return length;
	}

	public int ReadData(byte[] buffer, int length)
	{
		return 0;
	}

	public int WriteAndReadData(byte[] writeData, int writeLength, byte[] readBuffer, int readLength, int waitTime)
	{
		if (AppConfig.connectionMode == 1)
		{
			return AppConfig.classicChatService.WriteAndReadData(writeData, writeLength, readBuffer, readLength, waitTime);

		}
		else if (AppConfig.connectionMode == 2)
		{
			return AppConfig.bleChatService.WriteAndReadData(writeData, writeLength, readBuffer, readLength, waitTime);
		}
		else
		{
			return 0;
		}
	}

	public int ReadDataWaitTime(byte[] buffer, int length, int waitingtime)
	{
		return 0;

	}

	public synchronized void stop()
	{

	}

}
