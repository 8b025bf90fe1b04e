// Stand-in for the Wi-Fi printer SDK's PrinterParams (not served): shared printer flags.
package com.torvirel.zkc.printer.wifi;

public class PrinterParams {
    public static boolean bufferFull = false;
    public static int printableWidth = 48;
}
