/* Stand-in for FastBle (com.clj.fastble, not served): only the members the app calls. It reaches the stand-in VCI (standin.vci.VciDevice) directly. */
package com.clj.fastble.callback;

import com.clj.fastble.data.BleDevice;

import java.util.List;

public abstract class BleScanCallback
{
	public abstract void onScanStarted(boolean success);

	public abstract void onScanning(BleDevice bleDevice);

	public abstract void onScanFinished(List<BleDevice> scanResultList);

	public void onLeScan(BleDevice bleDevice)
	{
	}
}
