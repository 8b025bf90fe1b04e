/* Stand-in for FastBle (com.clj.fastble, not served): only the members the app calls. It reaches the stand-in VCI (standin.vci.VciDevice) directly. */
package com.clj.fastble.callback;

import com.clj.fastble.exception.BleException;

public abstract class BleMtuChangedCallback
{
	public abstract void onSetMTUFailure(BleException exception);

	public abstract void onMtuChanged(int mtu);
}
