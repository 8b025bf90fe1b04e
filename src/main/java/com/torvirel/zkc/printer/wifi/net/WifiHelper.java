/*
 * Adds to WifiConnector the steps to describe a network, register it with the system's WifiManager
 * and ask to join it, and to drop the current link.
 */
package com.torvirel.zkc.printer.wifi.net;

import android.content.Context;
import android.net.wifi.WifiConfiguration;
import android.net.wifi.WifiManager;

import com.ralbevex.network.WifiConnector;

/**
 * WifiConnector plus the config builder, add-and-join and disconnect the printer screens use.
 */
public class WifiHelper extends WifiConnector {

	private WifiManager wifiManager;

	public WifiHelper(Context context) {
		super(context);
		this.wifiManager = (WifiManager) context.getSystemService(Context.WIFI_SERVICE);
	}

	// type 1 = open network, otherwise WPA with the given key
	public WifiConfiguration buildConfig(String ssid, String password, int type) {
		// The SSID and the key are wrapped in double quotes, the form WifiConfiguration expects
		// for text values. Type 1 leaves the key unset.
		WifiConfiguration config = new WifiConfiguration();
		config.SSID = "\"" + ssid + "\"";
		if (type == 1) {
			config.allowedKeyManagement.set(WifiConfiguration.KeyMgmt.NONE);
		} else {
			config.preSharedKey = "\"" + password + "\"";
			config.allowedKeyManagement.set(WifiConfiguration.KeyMgmt.WPA_PSK);
		}
		return config;
	}

	public boolean addNetwork(WifiConfiguration config) {
		int networkId = wifiManager.addNetwork(config);
		// False when the system rejects the configuration (id -1) or refuses to enable it; true
		// only means the join was requested.
		return networkId != -1 && wifiManager.enableNetwork(networkId, true);
	}

	public void disconnect() {
		wifiManager.disconnect();
	}
}
