/*
 * Manages one RFCOMM link. connect starts a ConnectThread, which passes its socket to connected on
 * success or calls connectionFailed on failure. Both callbacks are synchronized and ignore a
 * thread that has since been cancelled or replaced. The open socket lives in the static
 * remoteSocket, shared by all instances. WriteAndReadData writes through it, then polls until
 * readEnd turns true after readData and totalLength have been filled from outside this class.
 * Every state change goes through setState, which mirrors it into AppConfig.bluetoothState.
 */
package com.ralbevex.bluetooth.classic;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothSocket;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;

import com.ralbevex.bluetooth.BluetoothActivity;
import com.ralbevex.config.AppConfig;

import java.io.IOException;
import java.util.UUID;

/**
 * Connects to the VCI over the Serial Port Profile and exchanges frames with it. Replies are read
 * by ClassicBTConnectAsyncTask into readData.
 */
public class BluetoothClassicChatService
{
	/**
	 * Service UUID passed to createRfcommSocketToServiceRecord in ConnectThread.
	 */
	private static final UUID MY_UUID = UUID.fromString("00001101-0000-1000-8000-00805F9B34FB");

	public static final int STATE_NONE = 0;
	public static final int STATE_LISTEN = 1;
	public static final int STATE_CONNECTING = 2;
	public static final int STATE_CONNECTED = 3;
	public static final int STATE_BREAKOFF = 4;

	public static BluetoothSocket remoteSocket;

	public byte[] readData;
	public int totalLength;
	/**
	 * Set outside this class while WriteAndReadData polls it; volatile makes the change visible to
	 * the polling thread.
	 */
	public volatile boolean readEnd;

	private final Handler mHandler;
	private ConnectThread mConnectThread;
	private int mState;

	public BluetoothClassicChatService(Context context, Handler handler)
	{
		mState = STATE_NONE;
		mHandler = handler;
	}

	/**
	 * Also copied into AppConfig.bluetoothState. BREAKOFF goes out as the "BLUETOOTH_BREAKOFF"
	 * broadcast, every other state to the handler.
	 */
	public synchronized void setState(int state)
	{
		mState = state;
		AppConfig.bluetoothState = state;
		if (state == STATE_BREAKOFF)
		{
			Intent intent = new Intent("BLUETOOTH_BREAKOFF");
			intent.setFlags(Intent.FLAG_INCLUDE_STOPPED_PACKAGES);
			BluetoothActivity.BluetoothSendBoardcast(intent);
		}
		else
		{
			mHandler.obtainMessage(BluetoothActivity.MESSAGE_STATE_CHANGE, state, -1).sendToTarget();
		}
	}

	public synchronized int getState()
	{
		return mState;
	}

	public synchronized void start()
	{
		// Drops any pending connect attempt but leaves remoteSocket open.
		cancelConnect();
		setState(STATE_LISTEN);
	}

	public synchronized void connect(BluetoothDevice device)
	{
		// Cancelling first keeps at most one ConnectThread. The old thread's later callbacks are
		// ignored because mConnectThread no longer refers to it.
		cancelConnect();
		setState(STATE_CONNECTING);
		mConnectThread = new ConnectThread(device);
		mConnectThread.start();
	}

	public synchronized void stop()
	{
		cancelConnect();
		closeSocket(remoteSocket);
		setState(STATE_NONE);
	}

	/**
	 * Writes one frame and waits up to wait ms for the reader task to hand over the reply. Copies
	 * at most readLength bytes and returns the reply length (0 on timeout).
	 */
	public int WriteAndReadData(byte[] writeData, int writeLength, byte[] readBuffer, int readLength, int wait)
	{
		readData = new byte[readLength];
		totalLength = 0;
		// Reset before writing, so the wait below ends only on a reply flagged for this frame.
		readEnd = false;
		// bluetoothEnabled stays false for the whole exchange and is set back to true on both exit
		// paths.
		AppConfig.bluetoothEnabled = false;
		try
		{
			remoteSocket.getOutputStream().write(writeData, 0, writeLength);
			// Polls every 5 ms, so the wait rounds up to a multiple of 5. With wait 12 it sleeps
			// at waited 0, 5 and 10, about 15 ms in all; with wait 0 it does not wait.
			for (int waited = 0; !readEnd && waited < wait; waited += 5)
			{
				Thread.sleep(5);
			}
		}
		catch (IOException | InterruptedException e)
		{
			AppConfig.bluetoothEnabled = true;
			return 0;
		}
		// When no data arrived, totalLength stays 0 and nothing is copied. A reply longer than
		// readLength is cut to readLength bytes, yet its full length is returned.
		System.arraycopy(readData, 0, readBuffer, 0, Math.min(readLength, totalLength));
		AppConfig.bluetoothEnabled = true;
		return totalLength;
	}

	private void cancelConnect()
	{
		if (mConnectThread != null)
		{
			mConnectThread.cancel();
			mConnectThread = null;
		}
	}

	private static void closeSocket(BluetoothSocket socket)
	{
		try
		{
			if (socket != null)
			{
				socket.close();
			}
		}
		catch (IOException e)
		{
		}
	}

	private synchronized void connected(BluetoothSocket socket, BluetoothDevice device)
	{
		// A thread that was cancelled or superseded by a newer connect no longer matches
		// mConnectThread, so its socket is closed rather than adopted.
		if (mConnectThread != Thread.currentThread())
		{
			closeSocket(socket);
			return;
		}
		mConnectThread = null;
		// Closes the previous link before replacing it, unless it is the very same socket.
		if (remoteSocket != socket)
		{
			closeSocket(remoteSocket);
		}
		remoteSocket = socket;
		Message msg = mHandler.obtainMessage(BluetoothActivity.MESSAGE_DEVICE_NAME);
		Bundle bundle = new Bundle();
		bundle.putString(BluetoothActivity.DEVICE_NAME, device.getName());
		msg.setData(bundle);
		mHandler.sendMessage(msg);
		setState(STATE_CONNECTED);
	}

	private synchronized void connectionFailed()
	{
		// Failures of a superseded thread, including those caused by cancel closing its socket,
		// are dropped without a state change or toast.
		if (mConnectThread != Thread.currentThread())
		{
			return;
		}
		mConnectThread = null;
		setState(STATE_LISTEN);
		Message msg = mHandler.obtainMessage(BluetoothActivity.MESSAGE_TOAST);
		Bundle bundle = new Bundle();
		bundle.putString(BluetoothActivity.TOAST, String.format(AppConfig.btCannotConnectText,
				AppConfig.recordFileName == null ? " " : AppConfig.recordFileName));
		msg.setData(bundle);
		mHandler.sendMessage(msg);
	}

	private class ConnectThread extends Thread
	{
		private final BluetoothDevice mmDevice;
		private volatile BluetoothSocket mmSocket;

		ConnectThread(BluetoothDevice device)
		{
			super("ConnectThread");
			mmDevice = device;
		}

		@Override
		public void run()
		{
			// Discovery is stopped first because a running discovery slows down a connection
			// attempt.
			BluetoothAdapter.getDefaultAdapter().cancelDiscovery();
			try
			{
				// mmSocket is volatile so that cancel, called from another thread, sees the socket
				// and can close it, which aborts the blocking connect.
				mmSocket = mmDevice.createRfcommSocketToServiceRecord(MY_UUID);
				mmSocket.connect();
			}
			catch (IOException e)
			{
				closeSocket(mmSocket);
				connectionFailed();
				return;
			}
			connected(mmSocket, mmDevice);
		}

		void cancel()
		{
			interrupt();
			closeSocket(mmSocket);
		}
	}
}
