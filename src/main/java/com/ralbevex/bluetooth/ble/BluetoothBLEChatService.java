package com.ralbevex.bluetooth.ble;

import android.bluetooth.BluetoothGatt;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.Log;

import com.clj.fastble.BleManager;
import com.clj.fastble.callback.BleGattCallback;
import com.clj.fastble.callback.BleMtuChangedCallback;
import com.clj.fastble.callback.BleNotifyCallback;
import com.clj.fastble.callback.BleScanCallback;
import com.clj.fastble.callback.BleWriteCallback;
import com.clj.fastble.data.BleDevice;
import com.clj.fastble.exception.BleException;
import com.clj.fastble.scan.BleScanRuleConfig;
import com.ralbevex.bluetooth.BluetoothActivity;
import com.ralbevex.config.AppConfig;
import com.prilelor.log.Logger;

import java.util.List;
import java.util.Timer;
import java.util.UUID;

/**
 * Manages the BLE connection to the device: scanning, connecting and
 * exchanging data.
 */
public class BluetoothBLEChatService
{
	// Debugging
	private static final String TAG = "BluetoothBLEChatService";
	private final boolean debugEnabled = AppConfig.logVerbose;

	// Name for the SDP record when creating server socket
	private static final String NAME = "BluetoothChat";

	// UUID（全球唯一标识）:
	private static final UUID MY_UUID = UUID.fromString("00001101-0000-1000-8000-00805F9B34FB");

	public static StringBuffer hexString = new StringBuffer();
	public static Timer timer;
	public static boolean bRun = true;

	public static long maxWaitTime = 500L;
	public static byte[] receiveBuffer = null;
	public static int iReceiveLen = 0;
	public static Boolean iReceiveFlag = false;

	// constants
	public static final int STATE_NONE = 0; // we're doing nothing
	public static final int STATE_LISTEN = 1; // now listening for incoming connections
	public static final int STATE_CONNECTING = 2; // now initiating an outgoing connection
	public static final int STATE_CONNECTED = 3; // now connected to a remote device

	public static final int STATE_BREAKOFF = 4; // connection break off

	// Member fields
	private final Handler mHandler;
	private ConnectThread mConnectThread;

	/**
	 * setState also copies this value into AppConfig.bluetoothState.
	 */
	private int mState; // current state

	private BleDevice mChatDevice = null;

	/**
	 * Constructor. Prepares a new BluetoothChat session.
	 *
	 * @param context The UI Activity Context
	 * @param handler A Handler to send messages back to the UI Activity
	 */
	public BluetoothBLEChatService(Context context, Handler handler)
	{
		mState = STATE_NONE;
		mHandler = handler;
	}

	/**
	 * Set the current state of the chat connection
	 *
	 * @param state An integer defining the current connection state
	 */
	public synchronized void setState(int state)
	{
		if (debugEnabled)
		{
			Log.d(TAG, "setState() " + mState + " -> " + state);
		}
		mState = state;
		AppConfig.bluetoothState = state;
		// BREAKOFF goes out as a "BLUETOOTH_BREAKOFF" local broadcast instead of to the handler.
		// Every other state reaches the handler as MESSAGE_STATE_CHANGE with arg1 = state.
		if (state == STATE_BREAKOFF)
		{
			Intent bluetoothBreakOffIntent = new Intent("BLUETOOTH_BREAKOFF");
			bluetoothBreakOffIntent.setFlags(Intent.FLAG_INCLUDE_STOPPED_PACKAGES);
			BluetoothActivity.BluetoothSendBoardcast(bluetoothBreakOffIntent);
		}
		else
		{
			// Give the new state to the Handler so the UI Activity can update
			mHandler.obtainMessage(BluetoothActivity.MESSAGE_STATE_CHANGE, state, -1).sendToTarget();
		}
	}

	/**
	 * Return the current connection state.
	 */
	public synchronized int getState()
	{
		return mState;
	}

	/**
	 * Start the chat service: reset the state and begin scanning for the device.
	 */
	public synchronized void start()
	{
		if (debugEnabled)
		{
			Log.d(TAG, "start");
		}

		// Cancel any thread attempting to make a connection
		if (mConnectThread != null)
		{
			mConnectThread.cancel();
			mConnectThread = null;
		}

		// Listeners get two messages: the reset to NONE, then CONNECTING.
		setState(STATE_NONE);
		setState(STATE_CONNECTING);
		// The scan either connects to the first matching device or reports a failure.
		startScan();
	}

	/**
	 * Start the ConnectThread to initiate a connection to a remote device.
	 *
	 * @param bleDevice The BleDevice to connect
	 */
	public synchronized void connect(BleDevice bleDevice)
	{
		if (debugEnabled)
		{
			Log.d(TAG, "connect to: " + bleDevice);
		}

		// Cancel any thread attempting to make a connection
		if (mState == STATE_CONNECTING)
		{
			if (mConnectThread != null)
			{
				mConnectThread.cancel();
				mConnectThread = null;
			}
		}
		// Start the thread to connect with the given device
		mConnectThread = new ConnectThread(bleDevice);
		mConnectThread.start();
	}

	/**
	 * This thread starts the connection attempt to a device.
	 */
	private class ConnectThread extends Thread
	{
		private final BleDevice mmDevice;

		public ConnectThread(BleDevice bleDevice)
		{
			mmDevice = bleDevice;
		}

		@Override
		public void run()
		{
			setName("ConnectThread");
			connectToBleDevice(mmDevice);
		}

		public void cancel()
		{
		}
	}

	private void connectToBleDevice(BleDevice bleDevice)
	{
		BleManager.getInstance().connect(bleDevice, new BleGattCallback()
		{

			@Override
			public void onConnectFail(BleDevice bleDevice, BleException exception)
			{
				connectionFailed();
			}

			@Override
			public void onConnectSuccess(BleDevice bleDevice, BluetoothGatt gatt, int status)
			{

				// 512 is requested. The result is only logged, so later writes go ahead with
				// whatever MTU is negotiated.
				BluetoothBLEChatService.this.setMtu(bleDevice, 512);
				setState(STATE_CONNECTED);
				// Later notify and write calls target this device.
				mChatDevice = bleDevice;
				// BaseDiagActivity shows this value in screen titles.
				AppConfig.bluetoothPairingCode = bleDevice.getName();
			}

			@Override
			public void onDisConnected(boolean isActiveDisConnected, BleDevice device, BluetoothGatt gatt, int status)
			{
				// Any disconnect, active or not, becomes a BREAKOFF broadcast.
				setState(STATE_BREAKOFF);
			}

			@Override
			public void onStartConnect()
			{

			}
		});

	}

	private void setScanRule()
	{
		// Matches devices by AppConfig.recordFileName and stops the scan after 10000 ms (10 s).
		BleScanRuleConfig scanRuleConfig = new BleScanRuleConfig.Builder()
				.setDeviceName(true, AppConfig.recordFileName)
				.setScanTimeOut(10000)               // set the scan timeout
				.build();
		BleManager.getInstance().initScanRule(scanRuleConfig);
	}

	private void startScan()
	{
		setScanRule();
		BleManager.getInstance().scan(new BleScanCallback()
		{
			@Override
			public void onScanStarted(boolean success)
			{
			}

			@Override
			public void onScanning(BleDevice result)
			{
				// The first matching device ends the scan; onScanFinished then connects to element
				// 0.
				BleManager.getInstance().cancelScan();
			}

			@Override
			public void onScanFinished(List<BleDevice> deviceList)
			{
				if (debugEnabled)
				{
					Logger.log(TAG, "onDestroy");
				}

				// An empty list, such as a timeout with no match, counts as a failed connection.
				if (deviceList.size() == 0)
				{
					connectionFailed();
				}
				else
				{
					connect(deviceList.get(0));
				}
			}

			@Override
			public void onLeScan(BleDevice bleDevice)
			{
				super.onLeScan(bleDevice);
			}
		});

	}

	/**
	 * Indicate that the connection attempt failed and notify the UI Activity.
	 */
	private void connectionFailed()
	{
		setState(STATE_LISTEN);
		// Send a failure message back to the Activity
		String str = String.format(AppConfig.btCannotConnectText, AppConfig.recordFileName == null ? " " : AppConfig.recordFileName);
		Message msg = mHandler.obtainMessage(BluetoothActivity.MESSAGE_TOAST);
		// Data Bundle
		Bundle bundle = new Bundle();
		bundle.putString(BluetoothActivity.TOAST, str);
		msg.setData(bundle);
		mHandler.sendMessage(msg);

	}

	/**
	 * Indicate that the connection was lost and notify the UI Activity.
	 */
	private void connectionLost()
	{
		setState(STATE_LISTEN);

		String str = AppConfig.btLostConnectText;
		// Send a failure message back to the Activity
		Message msg = mHandler.obtainMessage(BluetoothActivity.MESSAGE_TOAST);
		Bundle bundle = new Bundle();
		bundle.putString(BluetoothActivity.TOAST, str);
		msg.setData(bundle);
		mHandler.sendMessage(msg);

	}

	public void firstConnectionFailed()
	{
		setState(STATE_LISTEN);
		// Send a failure message back to the Activity
		Message msg = mHandler.obtainMessage(8);
		mHandler.sendMessage(msg);
	}

	/**
	 * Set the maximum wait time for a write and read exchange.
	 */
	public void setWaitTime(int waitTime)
	{
		DELAY = waitTime;
	}

	public static long DELAY = 0;

	public static byte[] readData;

	/**
	 * Blocks the caller until the reply arrives or the wait budget runs out. Returns the full
	 * reply length, which can exceed readLength: with readLength 20 and a 32-byte reply, 20 bytes
	 * are copied and 32 is returned.
	 */
	public int WriteAndReadData(byte[] writeData, int writeLength, byte[] readData, int readLength, int waittingTime)
	{
		byte[] wirteData = new byte[writeLength];
		// The result travels through static fields, so only one exchange can run at a time.
		BluetoothBLEChatService.readData = new byte[readLength];
		totalLength = 0;
		// When not connected, returns 0 before any flags change.
		if (mState != STATE_CONNECTED)
		{
			return 0;
		}

		// bluetoothEnabled stays false for the whole exchange and is set back to true at the end.
		AppConfig.bluetoothEnabled = false;
		// Requires writeLength ≤ writeData.length and readLength ≤ readData.length.
		for (int i = 0; i < writeLength; i++)
		{
			wirteData[i] = writeData[i];
		}

		BluetoothBLEChatService.readEnd = false;
		BluetoothBLEChatService.writeEnd = false;
		setWaitTime(waittingTime);
		WriteAndReadThread workThread = new WriteAndReadThread(wirteData, writeLength);
		try
		{
			workThread.start();
			workThread.join();
		}
		catch (Exception e)
		{
			Log.e(TAG, (new StringBuilder("Exception during ")).append("WriteAndRead").append("Thread").toString(), e);
		}

		// Copies min(readLength, totalLength) bytes. A timeout leaves totalLength at 0, so nothing
		// is copied.
		if (readLength < totalLength)
		{
			for (int i = 0; i < readLength; i++)
			{
				readData[i] = BluetoothBLEChatService.readData[i];
			}
		}
		else
		{
			for (int i = 0; i < totalLength; i++)
			{
				readData[i] = BluetoothBLEChatService.readData[i];
			}
		}
		BluetoothBLEChatService.readData = null;

		AppConfig.bluetoothEnabled = true;

		return totalLength;
	}

	public static volatile boolean notifyOK = false;
	public static volatile boolean readEnd = false;
	public static volatile boolean writeEnd = false;
	public static volatile int totalLength = 0;

	private class WriteAndReadThread extends Thread
	{
		private byte[] writeData = null;
		private int length = 0;

		int waitTime = 0;

		public WriteAndReadThread(byte[] data, int len)
		{
			this.writeData = data;
			this.length = len;
		}

		@Override
		public void run()
		{
			// The three waits share one waitTime budget in 50 ms steps. With DELAY 500, the budget
			// ends after 11 sleeps (550 ms) in total. If the notify wait uses 200 ms, the write
			// and read share what remains.
			AppConfig.bluetoothConnected = true;
			notifyOK = false;
			writeEnd = false;
			readEnd = false;
			// The notification is subscribed before writing, so the reply is not missed.
			readFromBleByNotify();
			while (!notifyOK)
			{
				try
				{
					Thread.sleep(50);
					waitTime = waitTime + 50;
				}
				catch (InterruptedException ex)
				{
					ex.printStackTrace();
				}
				if (waitTime > DELAY)
				{
					AppConfig.bluetoothEnabled = true;
					break;
				}
			}
			// The write is sent even if the notify wait timed out.
			writeToBle(writeData, length);
			AppConfig.bluetoothConnected = false;
			// After an earlier timeout, waitTime already exceeds DELAY, so each later loop exits
			// after one sleep.
			while (!writeEnd)
			{
				try
				{
					Thread.sleep(50);
					waitTime = waitTime + 50;
				}
				catch (InterruptedException ex)
				{
					ex.printStackTrace();
				}
				if (waitTime > DELAY)
				{
					AppConfig.bluetoothEnabled = true;
					break;
				}
			}
			while (!readEnd)
			{
				try
				{
					Thread.sleep(50);
					waitTime = waitTime + 50;
				}
				catch (InterruptedException ex)
				{
					ex.printStackTrace();
				}
				if (waitTime > DELAY)
				{
					AppConfig.bluetoothEnabled = true;
					break;
				}
			}
		}
	}

	private void readFromBleByNotify()
	{
		// Notifications come from this fixed service/characteristic pair; writeToBle uses a
		// different pair.
		String serviceId = "0000ffe0-0000-1000-8000-00805f9b34fb";
		String characteristicId = "0000ffe4-0000-1000-8000-00805f9b34fb";
		BleManager.getInstance().notify(mChatDevice, serviceId, characteristicId, new BleNotifyCallback()
		{
			@Override
			public void onNotifySuccess()
			{
				notifyOK = true;
			}

			@Override
			public void onNotifyFailure(BleException exception)
			{
			}

			@Override
			public void onCharacteristicChanged(byte[] d)
			{
				// A single notification ends the read, and its whole payload becomes the reply.
				readData = d;
				totalLength = d.length;
				readEnd = true;
			}
		});

	}

	private void setMtu(BleDevice bleDevice, int m)
	{
		BleManager.getInstance().setMtu(bleDevice, m, new BleMtuChangedCallback()
		{
			@Override
			public void onSetMTUFailure(BleException exception)
			{
				Log.i(TAG, "onsetMTUFailure" + exception.toString());
			}

			@Override
			public void onMtuChanged(int i)
			{
				Log.i(TAG, "onMtuChanged: " + i);
			}

		});
	}

	private void writeToBle(byte[] data, int len)
	{
		// Sends only the first len bytes; len must not exceed data.length.
		byte[] d = new byte[len];
		for (int i = 0; i < len; i++)
		{
			d[i] = data[i];
		}
		BleManager.getInstance().write(mChatDevice, "0000ffe5-0000-1000-8000-00805f9b34fb", "0000ffe9-0000-1000-8000-00805f9b34fb", d, new BleWriteCallback()
		{
			@Override
			public void onWriteSuccess(int current, int total, byte[] justWrite)
			{
				// A write failure leaves writeEnd false, so the write wait runs until the budget
				// is used up.
				writeEnd = true;
			}

			@Override
			public void onWriteFailure(BleException exception)
			{

			}
		});
	}
}
