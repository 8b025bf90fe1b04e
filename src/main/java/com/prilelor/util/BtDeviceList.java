package com.prilelor.util;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;

import java.util.ArrayList;

/**
 * Names of the paired connector boxes.
 */
public class BtDeviceList {
    /**
     * @return the bonded devices whose name contains "LM16", "BD", "AD" or "KD" and is 12 long, or null when none
     */
    public static String[] getDeviceNames() {
        BluetoothAdapter adapter = BluetoothAdapter.getDefaultAdapter();
        if (adapter == null) return null;
        ArrayList<String> names = new ArrayList<String>();
        for (BluetoothDevice device : adapter.getBondedDevices()) {
            String name = device.getName();
            if (name != null && name.length() == 12 && (name.contains("LM16") || name.contains("BD")
                    || name.contains("AD") || name.contains("KD"))) {
                names.add(name);
            }
        }
        return names.isEmpty() ? null : names.toArray(new String[0]);
    }
}
