/* Stand-in for FastBle (com.clj.fastble, not served): only the members the app calls. It reaches the stand-in VCI (standin.vci.VciDevice) directly. */
package com.clj.fastble.data;

public class BleDevice
{
	private final String name;

	public BleDevice(String name)
	{
		this.name = name;
	}

	public String getName()
	{
		return name;
	}
}
