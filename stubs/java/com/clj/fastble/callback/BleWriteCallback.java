/* Stand-in for FastBle (com.clj.fastble, not served): only the members the app calls. It reaches the stand-in VCI (standin.vci.VciDevice) directly. */
package com.clj.fastble.callback;

import com.clj.fastble.exception.BleException;

public abstract class BleWriteCallback
{
	public abstract void onWriteSuccess(int current, int total, byte[] justWrite);

	public abstract void onWriteFailure(BleException exception);
}
