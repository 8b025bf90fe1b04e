package com.jalbenor.buddy2;

import static org.robolectric.Shadows.shadowOf;

import android.net.wifi.WifiConfiguration;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowWifiInfo;
import org.robolectric.shadows.ShadowWifiManager;

/**
 * The host's Wi-Fi stack (robolectric.properties): Robolectric's WifiManager keeps the networks the
 * app adds but joins none; here enabling a network with attemptConnect joins it.
 */
@Implements(WifiManager.class)
public class HostWifi extends ShadowWifiManager {

    @Implementation
    @Override
    protected boolean enableNetwork(int netId, boolean attemptConnect) {
        boolean enabled = super.enableNetwork(netId, attemptConnect);
        for (WifiConfiguration c : getConfiguredNetworks()) {
            if (attemptConnect && c.networkId == netId) {
                WifiInfo info = ShadowWifiInfo.newInstance();
                shadowOf(info).setSSID(c.SSID.replace("\"", ""));
                setConnectionInfo(info);
            }
        }
        return enabled;
    }
}
