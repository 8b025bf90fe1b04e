// Stand-in for the Wi-Fi printer SDK's DeviceItem (not served): a printer found on the network.
package com.torvirel.zkc.printer.wifi;

public class DeviceItem {
    public String name;
    public String address;
}
