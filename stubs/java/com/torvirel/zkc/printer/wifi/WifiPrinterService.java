// Stand-in for the Wi-Fi printer SDK's printer service (not served). States: 0 idle, 2 connecting,
// 3 connected, 5 failed, 8 stopped. It posts what=1 (arg1 2 connecting, 6 connected, 5 failed) and
// what=2 (the printer's reply, "580" to the 1B 2B query) to the state handler; what it prints is
// appended to the stand-in printer file.
package com.torvirel.zkc.printer.wifi;

import android.os.Handler;

import printer.sdk.core.PrintOutput;

public class WifiPrinterService {

    private final Handler handler;
    private int state = 0;

    WifiPrinterService(Handler handler) {
        this.handler = handler;
    }

    public void connect(final String address) {
        state = 2;
        handler.obtainMessage(1, 2, -1).sendToTarget();
        handler.postDelayed(new Runnable() {
            @Override
            public void run() {
                state = (address == null || address.isEmpty()) ? 5 : 3;
                handler.obtainMessage(1, state == 3 ? 6 : 5, -1).sendToTarget();
            }
        }, 500);
    }

    public int getState() {
        return state;
    }

    public int getStatus() {
        return state;
    }

    public boolean sendData(String text) {
        return state == 3 && PrintOutput.append(text);
    }

    public void write(byte[] data) {
        if (state != 3) {
            return;
        }
        if (data.length == 2 && data[0] == 0x1b && data[1] == 0x2b) {
            byte[] reply = "580".getBytes();
            handler.obtainMessage(2, reply.length, -1, reply).sendToTarget();
        } else {
            PrintOutput.append(data);
        }
    }

    public void stop() {
        state = 8;
    }

    public void close() {
        state = 0;
    }
}
