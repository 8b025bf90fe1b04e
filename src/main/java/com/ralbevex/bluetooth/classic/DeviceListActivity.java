/*
 * Shows a dialog-sized picker that lets the user choose a classic Bluetooth device and returns the
 * chosen address to the calling activity. onCreate fills the upper list from bonded devices that
 * pass a name filter and registers one receiver for discovery broadcasts. The scan button starts
 * and stops discovery, and the receiver appends each unbonded device that passes the same filter
 * to the lower list. Each list's ArrayAdapter holds display text, and a parallel ArrayList holds
 * addresses in the same order, so a clicked position indexes the address. A pick finishes with
 * RESULT_OK and the address; back finishes with a custom result code.
 */
package com.ralbevex.bluetooth.classic;

import android.app.Activity;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageManager;
import android.os.Build;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.Window;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.ListView;
import android.widget.TextView;

import com.ralbevex.bluetooth.BluetoothActivity;
import com.ralbevex.base.BaseActivity;
import com.ralbevex.config.AppConfig;
import com.ralbevex.diag.util.DialogSizer;
import com.ralbevex.util.PermissionHelper;
import com.jalbenor.buddy2.R;
import com.prilelor.log.Logger;

import java.util.ArrayList;
import java.util.Set;

public class DeviceListActivity extends BaseActivity {
    
    private static final String TAG = "DeviceListActivity";
    private static final boolean debugEnabled = AppConfig.logVerbose;
    
    /**
     * Extra key under which the selected device address is put into the RESULT_OK intent.
     */
    public static String EXTRA_DEVICE_ADDRESS = "device_address";
    private BluetoothAdapter mBtAdapter;
    private ArrayAdapter<String> mPairedDevicesArrayAdapter;
    private ArrayAdapter<String> mNewDevicesArrayAdapter;
    private ArrayList<String> newDevicesAddressList;
    private ArrayList<String> pairedDevicesAddressList;
    /**
     * Scan button state: 1 means the next click starts discovery, 2 means it stops it. Each click
     * flips it, and it is forced back to 1 once a scan has ended on its own.
     */
    private int click_falg = 1;
    private Button scanButton;
    private Button backButton;
    
    /**
     * Result code for leaving through the back button or back key, kept apart from RESULT_OK and
     * RESULT_CANCELED so the caller can tell the two exits apart.
     */
    private static final int RESULT_BACKTOMAIN = 11;
    
    /**
     * Set once in onCreate from the BLE feature check.
     */
    private boolean isBTBLE = false;
    
    /**
     * Handles taps on the bonded list; the position indexes pairedDevicesAddressList, which was
     * filled in step with the adapter.
     */
    private AdapterView.OnItemClickListener mPairedDeviceClickListener = new AdapterView.OnItemClickListener() {
        public void onItemClick(AdapterView<?> av, View v, int arg2, long arg3) {
            // Stops any running scan so it does not continue after the choice is returned.
            mBtAdapter.cancelDiscovery();
            
            String info = ((TextView) v).getText().toString();
            String unpair = getResources().getText(R.string.none_paired).toString();
            // 如果选中的不是设备
            if (info.equals(getResources().getText(R.string.none_found).toString()) || info.equals(unpair)
                    || pairedDevicesAddressList.size() == 0) {
                // A placeholder row has no address behind it, so a tap on it must not index the
                // address list.
                return; // 返回
            }
            
            // arg2 is the tapped row; rows and addresses were added together, so row 0 maps to the
            // first stored address.
            String address = pairedDevicesAddressList.get(arg2);
            Intent intent = new Intent();
            intent.putExtra(EXTRA_DEVICE_ADDRESS, address);
            
            setResult(Activity.RESULT_OK, intent);
            finish();
        }
    };
 
    /**
     * Set by the DISCOVERY_FINISHED broadcast and cleared when a new scan starts; the scan button
     * reads it to know a scan ended without a second click.
     */
    private boolean isScanFinish = false;
    /**
     * Handles taps on the discovered list in the same way as the bonded list, using
     * newDevicesAddressList.
     */
    private AdapterView.OnItemClickListener mNewDeviceClickListener = new AdapterView.OnItemClickListener() {
        public void onItemClick(AdapterView<?> av, View v, int arg2, long arg3) {
            // True only while the lower list shows just the none_found placeholder, so its tap is
            // ignored before any other check.
            if (findBTNone) {
                return;
            }
            mBtAdapter.cancelDiscovery();
            
            String info = ((TextView) v).getText().toString();
            String unpair = getResources().getText(R.string.none_paired).toString();
            
            if (info.equals(getResources().getText(R.string.none_found).toString()) || info.equals(unpair)
                    || newDevicesAddressList.size() == 0) {
                return;
            }
            
            String address = newDevicesAddressList.get(arg2);
            Intent intent = new Intent();
            intent.putExtra(EXTRA_DEVICE_ADDRESS, address);
            
            setResult(Activity.RESULT_OK, intent);
            finish();
        }
    };
 
    /**
     * Receives the three discovery broadcasts registered in onCreate and writes into the lower
     * list's adapter and address list, which must already exist.
     */
    private final BroadcastReceiver mReceiver = new BroadcastReceiver() {
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if (BluetoothDevice.ACTION_FOUND.equals(action)) {
                if (debugEnabled)
                    Logger.log(TAG, "FOUND");
                BluetoothDevice device = intent.getParcelableExtra(BluetoothDevice.EXTRA_DEVICE);
                if (device == null) {
                    if (debugEnabled)
                        Logger.log(TAG, "device null");
                    return;
                }
                // Unnamed devices are dropped here because the filter below matches on the name.
                if (device.getName() == null || device.getName().length() == 0) {
                    if (debugEnabled)
                        Logger.log(TAG, "Name null");
                    return;
                }
                // Bonded devices already appear in the upper list from onCreate, so only unbonded
                // ones are added here.
                if (device.getBondState() != BluetoothDevice.BOND_BONDED) {
                    // Without a configured name, accept known prefixes with the expected name length
                    if (AppConfig.recordFileName == null) {
                        // The name must contain one of the four strings anywhere and have exactly
                        // snLength characters; with snLength 12, "BD1234567890" passes while
                        // "BD12" fails the length test.
                        if ((device.getName().contains("LM16")
                                    || device.getName().contains("BD")
                                    || device.getName().contains("AD")
                                    || device.getName().contains("KD"))
                                    && device.getName().length() ==
                                        AppConfig.snLength) {
                                // The address is stored before the row text so both lists grow
                                // together and keep matching positions.
                                newDevicesAddressList.add(device.getAddress());
                                String deviceInfo = device.getName() + "\n" + device.getAddress();
                                // getType exists from API 18, so it is only called above 17; the
                                // Throwable catch keeps one bad device from stopping the broadcast
                                // handling.
                                if (Build.VERSION.SDK_INT > 17) {
                                    try {
                                        int type = device.getType();
                                        // Types 1, 2 and 3 are the platform's classic, LE and dual
                                        // constants; each appends the same text straight after the
                                        // address, giving "name\naddressMode2" for LE, while an
                                        // unknown type adds nothing.
                                        if (type == 1) {
                                            deviceInfo = deviceInfo + "Mode"
                                                    + Integer.toString(type);
                                        } else if (type == 2) {
                                            deviceInfo = deviceInfo + "Mode"
                                                    + Integer.toString(type);
                                        } else if (type == 3) {
                                            deviceInfo = deviceInfo + "Mode"
                                                    + Integer.toString(type);
                                        }
                                    } catch (Throwable e) {
                                        e.printStackTrace();
                                    }
                                }
                                mNewDevicesArrayAdapter.add(deviceInfo);
                            }
                    } else {
                        // With a configured name only an exact, case-sensitive match is listed,
                        // and no length check applies.
                        if (device.getName().equals(AppConfig.recordFileName)) {
                            newDevicesAddressList.add(device.getAddress());
                            String deviceInfo = device.getName() + "\n" + device.getAddress();
                            if (Build.VERSION.SDK_INT > 17) {
                                try {
                                    int type = device.getType();
                                    if (type == 1) {
                                        deviceInfo = deviceInfo + "Mode"
                                                + Integer.toString(type);
                                    } else if (type == 2) {
                                        deviceInfo = deviceInfo + "Mode"
                                                + Integer.toString(type);
                                    } else if (type == 3) {
                                        deviceInfo = deviceInfo + "Mode"
                                                + Integer.toString(type);
                                    }
                                } catch (Throwable e) {
                                    e.printStackTrace();
                                }
                            }
                            mNewDevicesArrayAdapter.add(deviceInfo);
                        }
                    }
                }
            } else if (BluetoothAdapter.ACTION_DISCOVERY_FINISHED.equals(action)) {
                if (debugEnabled)
                    Logger.log(TAG, "FINISHED");
                // Discovery ended, either by itself or after a cancel, so the progress indicator,
                // title and button label go back to their idle state.
                setProgressBarIndeterminateVisibility(false);
                setTitle(R.string.select_device);
                scanButton.setText(getString(R.string.button_scan));
                // An empty result gets the none_found row with no matching address, and findBTNone
                // makes its tap a no-op.
                if (mNewDevicesArrayAdapter.getCount() == 0) {
                    String noDevices = getResources().getText(R.string.none_found).toString();
                    mNewDevicesArrayAdapter.add(noDevices);
                    findBTNone = true;
                }
                isScanFinish = true;
            } else if (BluetoothAdapter.ACTION_DISCOVERY_STARTED.equals(action)) {
                if (debugEnabled)
                    Logger.log(TAG, "STARTED");
            }
        }
    };
    
    private boolean findBTNone = false;
    
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        if (debugEnabled)
            Logger.log(TAG, "onCreate");
        // Also triggers the location permission request as a side effect.
        isBTBLE = isBluetoothBle();
        // Window features must be requested before setContentView, so this order is required.
        requestWindowFeature(Window.FEATURE_INDETERMINATE_PROGRESS);
        setContentView(R.layout.bt_device_list);
        DialogSizer.resizeDialog(this);
        // Set result CANCELED in case the user backs out
        setResult(Activity.RESULT_CANCELED);
        scanButton = (Button) findViewById(R.id.bt_btn_scan);
        scanButton.setOnClickListener(new OnClickListener() {
            
            public void onClick(View arg0) {
                // After a scan finished on its own, click_falg can still be 2; resetting it makes
                // this click start a new scan instead of cancelling nothing.
                if (isScanFinish) {
                    click_falg = 1;
                }
                switch (click_falg) {
                    case 1:
                        isScanFinish = false;
                        findBTNone = false;
                        // Both the rows and the addresses are cleared together so positions stay
                        // aligned for the next scan.
                        mNewDevicesArrayAdapter.clear();
                        newDevicesAddressList.clear();
                        scanButton.setText(getString(R.string.scanning));
                        doDiscovery();
                        click_falg = 2;
                        break;
                    case 2:
                        if (!isScanFinish) {
                            scanButton.setText(getString(R.string.button_scan));
                        }
                        // Stopping also resets progress and title; setting click_falg to 1 makes
                        // the next click scan again.
                        cancelDiscovery();
                        click_falg = 1;
                        break;
                    
                    default:
                        break;
                }
            }
        });
        
        backButton = (Button) findViewById(R.id.bt_btn_back);
        backButton.setOnClickListener(new OnClickListener() {
            
            public void onClick(View v) {
                BackToBluetoothActivity();
            }
        });
        
        // The adapters and address lists are built before the receiver is registered, since the
        // receiver writes into them.
        mPairedDevicesArrayAdapter = new ArrayAdapter<String>(this, R.layout.bt_device_name);
        mNewDevicesArrayAdapter = new ArrayAdapter<String>(this, R.layout.bt_device_name);
        newDevicesAddressList = new ArrayList<String>();
        pairedDevicesAddressList = new ArrayList<String>();
        ListView pairedListView = (ListView) findViewById(R.id.paired_devices);
        pairedListView.setAdapter(mPairedDevicesArrayAdapter);
        pairedListView.setOnItemClickListener(mPairedDeviceClickListener);
        ListView newDevicesListView = (ListView) findViewById(R.id.new_devices);
        newDevicesListView.setAdapter(mNewDevicesArrayAdapter);
        newDevicesListView.setOnItemClickListener(mNewDeviceClickListener);
        // The same receiver is registered once per action; the single unregisterReceiver call in
        // onDestroy removes all three.
        IntentFilter filter = new IntentFilter(BluetoothDevice.ACTION_FOUND);
        this.registerReceiver(mReceiver, filter);
        filter = new IntentFilter(BluetoothAdapter.ACTION_DISCOVERY_FINISHED);
        this.registerReceiver(mReceiver, filter);
        filter = new IntentFilter(BluetoothAdapter.ACTION_DISCOVERY_STARTED);
        this.registerReceiver(mReceiver, filter);
        mBtAdapter = BluetoothAdapter.getDefaultAdapter();
        Set<BluetoothDevice> pairedDevices = mBtAdapter.getBondedDevices();
        // Two placeholders: none_paired when nothing is bonded, none_found when bonded devices
        // exist but none pass the filter.
        if (pairedDevices.size() > 0) {
            for (BluetoothDevice device : pairedDevices) {
                // Bonded devices without a name are skipped because the filter calls methods on
                // the name.
                if (device.getName() == null) {
                    continue;
                }
                if (AppConfig.recordFileName == null) {
                    // Same name filter as the discovery receiver, so both lists accept the same
                    // devices.
                    if ((device.getName().contains("LM16")
                            || device.getName().contains("BD")
                            || device.getName().contains("AD")
                            || device.getName().contains("KD"))
                            && device.getName().length() == AppConfig.snLength) {
                        mPairedDevicesArrayAdapter.add(device.getName() + "\n" + device.getAddress());
                        pairedDevicesAddressList.add(device.getAddress());
                    }
                } else {
                    if (device.getName().equals(AppConfig.recordFileName)) {
                        mPairedDevicesArrayAdapter.add(device.getName() + "\n" + device.getAddress());
                        pairedDevicesAddressList.add(device.getAddress());
                    }
                }
            }
            if (mPairedDevicesArrayAdapter.isEmpty()) {
                String noDevices = getResources().getText(R.string.none_found).toString();
                mPairedDevicesArrayAdapter.add(noDevices);
            }
        } else {
            String noDevices = getResources().getText(R.string.none_paired).toString();
            mPairedDevicesArrayAdapter.add(noDevices);
        }
        
        initHint();
    }
    
    /**
     * vci_toscan is a format string with one argument: the configured device name, or an empty
     * argument when none is set.
     */
    private void initHint() {
        String text = getResources().getString(
                R.string.vci_toscan);
        if (AppConfig.recordFileName != null) {
            text = String.format(text, AppConfig.recordFileName);
        } else {
            text = String.format(text, "");
        }

        ((TextView)findViewById(R.id.bt_hint)).setText(text);
    }
    
    /**
     * Stops any running scan and unregisters the receiver so no broadcast reaches the destroyed
     * activity.
     */
    protected void onDestroy() {
        super.onDestroy();
        if (debugEnabled)
            Logger.log(TAG, "onDestroy");
        // Checked because onDestroy should not fail if the adapter was never obtained.
        if (mBtAdapter != null) {
            mBtAdapter.cancelDiscovery();
        }
        this.unregisterReceiver(mReceiver);
    }
    
    /**
     * Shows progress and the scanning title, and cancels an active scan first so startDiscovery
     * begins a fresh one.
     */
    private void doDiscovery() {
        if (debugEnabled)
            Logger.log(TAG, "doDiscovery()");
        setProgressBarIndeterminateVisibility(true);
        setTitle(R.string.scanning);
        if (mBtAdapter.isDiscovering()) {
            mBtAdapter.cancelDiscovery();
        }
        mBtAdapter.startDiscovery();
    }
    
    /**
     * Restores the idle UI and cancels discovery only if it is running.
     */
    private void cancelDiscovery() {
        if (debugEnabled)
            Logger.log(TAG, "cancelDiscovery()");
        setProgressBarIndeterminateVisibility(false);
        setTitle(R.string.select_device);
        if (mBtAdapter.isDiscovering()) {
            mBtAdapter.cancelDiscovery();
        }
    }
    
    /**
     * Back is routed through BackToBluetoothActivity so the caller gets RESULT_BACKTOMAIN rather
     * than RESULT_CANCELED; the menu key is consumed and does nothing.
     */
    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        switch (keyCode) {
            case KeyEvent.KEYCODE_BACK: {
                BackToBluetoothActivity();
                return true;
            }
            case KeyEvent.KEYCODE_MENU: {
                return true;
            }
        }
        return super.onKeyDown(keyCode, event);
    }
    
    /**
     * Sets the custom result with an intent naming BluetoothActivity, finishes, and replaces the
     * close animation with a fade.
     */
    public void BackToBluetoothActivity() {
        Intent intent = new Intent(this, BluetoothActivity.class);
        setResult(RESULT_BACKTOMAIN, intent);
        finish();
        overridePendingTransition(android.R.anim.fade_in, android.R.anim.fade_out);
    }
    
    /**
     * Returns whether the device reports the Bluetooth LE feature; it also requests location
     * permission, which discovery results need on many Android versions.
     */
    public boolean isBluetoothBle() {
        PermissionHelper.requestLocationPermission(this);
        PackageManager packageManager = getPackageManager();
        if (!packageManager.hasSystemFeature(PackageManager.FEATURE_BLUETOOTH_LE)) {
            return false;
        }
        return true;
    }
}
