/* Stand-in for FastBle (com.clj.fastble, not served): only the members the app calls. It reaches the stand-in VCI (standin.vci.VciDevice) directly. */
package com.clj.fastble;

import android.app.Application;

import com.clj.fastble.callback.BleGattCallback;
import com.clj.fastble.callback.BleMtuChangedCallback;
import com.clj.fastble.callback.BleNotifyCallback;
import com.clj.fastble.callback.BleScanCallback;
import com.clj.fastble.callback.BleWriteCallback;
import com.clj.fastble.data.BleDevice;
import com.clj.fastble.exception.BleException;
import com.clj.fastble.scan.BleScanRuleConfig;

import java.util.ArrayList;
import java.util.List;

import standin.vci.VciDevice;

public class BleManager
{
	private static final BleManager INSTANCE = new BleManager();

	private BleScanRuleConfig scanRule = new BleScanRuleConfig.Builder().build();
	private VciDevice.Link link;
	private BleNotifyCallback notifyCallback;

	public static BleManager getInstance()
	{
		return INSTANCE;
	}

	public void init(Application app)
	{
	}

	public BleManager enableLog(boolean enable)
	{
		return this;
	}

	/**
	 * These setters ignore their arguments, unlike FastBle, which applies them.
	 */
	public BleManager setReConnectCount(int count, long interval)
	{
		return this;
	}

	public BleManager setConnectOverTime(long time)
	{
		return this;
	}

	public BleManager setOperateTimeout(int time)
	{
		return this;
	}

	public void initScanRule(BleScanRuleConfig config)
	{
		scanRule = config;
	}

	/** Finds the stand-in VCI when it is on (its name set) and its name passes the scan rule. */
	public void scan(BleScanCallback callback)
	{
		// Callbacks run at once on the caller's thread, not later as in FastBle.
		callback.onScanStarted(true);
		List<BleDevice> found = new ArrayList<>();
		String name = VciDevice.name();
		if (name != null && scanRule.accepts(name))
		{
			BleDevice device = new BleDevice(name);
			found.add(device);
			callback.onLeScan(device);
			callback.onScanning(device);
		}
		callback.onScanFinished(found);
	}

	public void cancelScan()
	{
	}

	public synchronized void connect(BleDevice device, BleGattCallback callback)
	{
		callback.onStartConnect();
		if (device.getName().equals(VciDevice.name()))
		{
			link = new VciDevice.Link();
			// The gatt here is null, unlike FastBle, which passes the connected BluetoothGatt.
			callback.onConnectSuccess(device, null, 0);
		}
		else
		{
			callback.onConnectFail(device, new BleException("device not found"));
		}
	}

	public synchronized void notify(BleDevice device, String serviceUuid, String notifyUuid, BleNotifyCallback callback)
	{
		if (link == null)
		{
			callback.onNotifyFailure(new BleException("not connected"));
			return;
		}
		notifyCallback = callback;
		callback.onNotifySuccess();
	}

	/** Writes to the VCI; each whole request frame it answers comes back as one notification. */
	public void write(BleDevice device, String serviceUuid, String writeUuid, byte[] data, BleWriteCallback callback)
	{
		VciDevice.Link l;
		BleNotifyCallback n;
		synchronized (this)
		{
			l = link;
			n = notifyCallback;
		}
		if (l == null)
		{
			callback.onWriteFailure(new BleException("not connected"));
			return;
		}
		byte[] reply = l.feed(data, 0, data.length);
		// One packet of one; FastBle by default splits writes into 20-byte packets.
		callback.onWriteSuccess(1, 1, data);
		if (reply.length > 0 && n != null)
		{
			n.onCharacteristicChanged(reply);
		}
	}

	public void setMtu(BleDevice device, int mtu, BleMtuChangedCallback callback)
	{
		callback.onMtuChanged(Math.min(mtu, 512));
	}
}
