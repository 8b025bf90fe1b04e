// Stand-in for the Wi-Fi printer SDK's service factory (not served): makes the stand-in service and
// reports the one printer it offers to the device handler (what=1, obj=DeviceItem).
package com.torvirel.zkc.printer.wifi;

import android.content.Context;
import android.os.Handler;

public class PrinterServiceFactory {

    public static WifiPrinterService create(int type, Context context, Handler stateHandler, Handler deviceHandler) {
        DeviceItem item = new DeviceItem();
        item.name = "WiFi printer";
        item.address = "printer.txt";
        deviceHandler.obtainMessage(1, item).sendToTarget();
        return new WifiPrinterService(stateHandler);
    }
}
