/* Stand-in for FastBle (com.clj.fastble, not served): only the members the app calls. It reaches the stand-in VCI (standin.vci.VciDevice) directly. */
package com.clj.fastble.scan;

public class BleScanRuleConfig
{
	private String[] names;
	private boolean fuzzy;

	/** True when a device of this name passes the rule (no names, or a null one, lets every name pass). */
	public boolean accepts(String name)
	{
		if (names == null || names.length == 0)
		{
			return true;
		}
		for (String n : names)
		{
			if (n == null || (fuzzy ? name.contains(n) : name.equals(n)))
			{
				return true;
			}
		}
		return false;
	}

	public static class Builder
	{
		private final BleScanRuleConfig config = new BleScanRuleConfig();

		public Builder setDeviceName(boolean fuzzy, String... names)
		{
			config.fuzzy = fuzzy;
			config.names = names;
			return this;
		}

		public Builder setScanTimeOut(long timeOut)
		{
			return this;
		}

		public BleScanRuleConfig build()
		{
			return config;
		}
	}
}
