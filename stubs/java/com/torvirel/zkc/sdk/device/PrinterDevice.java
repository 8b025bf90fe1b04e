// Stand-in for the printer SDK's PrinterDevice (not served): name and address of a listed printer.
package com.torvirel.zkc.sdk.device;

public class PrinterDevice {
    public String name;
    public String address;
}
