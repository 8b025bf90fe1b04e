/*
 * Presents the Wi-Fi printer settings screen as a three-row menu: reconnect to the saved printer,
 * connect a new one, or show manual setup text. A background thread polls the shared static
 * printer service every 500 ms and shows its state on the UI thread. When that state becomes 4 or
 * 5, the thread opens the device list. The printer service is created lazily on the first connect
 * click, together with two handlers. One handler turns connection and status messages into toasts
 * and shared printer parameters; the other collects discovered devices into a shared list without
 * duplicate addresses.
 */
package com.torvirel.zkc.pinter.activity;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.Log;
import android.view.KeyEvent;
import android.view.View;
import android.widget.Button;
import android.widget.ListView;
import android.widget.SimpleAdapter;
import android.widget.TextView;
import android.widget.Toast;

import com.ralbevex.base.BaseListActivity;
import com.ralbevex.config.AppConfig;
import com.ralbevex.diag.DawApp;
import com.ralbevex.settings2.SettingsStore;
import com.jalbenor.buddy2.R;
import com.torvirel.zkc.printer.wifi.DeviceItem;
import com.torvirel.zkc.printer.wifi.net.WifiHelper;
import com.torvirel.zkc.printer.wifi.PrinterParams;
import com.torvirel.zkc.printer.wifi.WifiPrinterService;
import com.torvirel.zkc.printer.wifi.PrinterServiceFactory;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class WiFiPrinterMainActivity extends BaseListActivity {
    private DawApp dawApp;
    private Button leftButton;
    private TextView titleText;

    /**
     * Static, so other screens and later instances share one service. It stays null until a
     * connect row is first clicked, and the poller updates nothing while it is null.
     */
    public static WifiPrinterService printer;
    /**
     * Gates the poller. It is cleared when state 4 or 5 opens the device list, so the list opens
     * only once, and it is set again by onRestart and by each list click.
     */
    public static boolean refreshEnabled = true;
    private WifiHelper printHelper;

    /**
     * Both handlers are built by initHandlers just before the service is created and are passed to
     * it, so they exist only from the first connect click that creates the service.
     */
    Handler connectHandler = null;
    Handler deviceHandler = null;
    private AlertDialog alertDialog;

    TextView stateText;

    private Thread stateThread;
    /**
     * Builds three rows in the order that onListItemClick relies on: position 0 connects the saved
     * printer, 1 a new one, and 2 shows manual text. The keys title and description match the
     * adapter's from-array, so they map to text1 and text2.
     */
    private List<Map<String, String>> buildMenuItems(String category) {
        List<Map<String, String>> items = new ArrayList<Map<String, String>>();

        Map<String, String> temp = new HashMap<String, String>();
        temp.put("title", getResources().getString(R.string.str_printer_connectpaired));
        temp.put("description", "");
        items.add(temp);

        temp = new HashMap<String, String>();
        temp.put("title", getResources().getString(R.string.str_printer_connectnew));
        temp.put("description", "");
        items.add(temp);

        temp = new HashMap<String, String>();
        temp.put("title", getResources().getString(R.string.str_wifi_manual));
        temp.put("description", "");
        items.add(temp);

        return items;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        dawApp = (DawApp) getApplication();
        SettingsStore.initPrinterDefaults(this);
        printHelper = new WifiHelper(this);
        setContentView(R.layout.zkc_activity_main_items);
        titleText = (TextView) this.findViewById(R.id.title_bar_title);
        titleText.setText(getResources().getString(R.string.menu_printersetting));
        leftButton = (Button) this.findViewById(R.id.title_bar_btn_left);
        leftButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                returnToMain();
            }
        });
        stateText = (TextView) findViewById(R.id.textView_state);
        SimpleAdapter adapter = new SimpleAdapter(this, buildMenuItems("simple-list-item-2"),
                android.R.layout.simple_list_item_2, new String[]{"title", "description"},
                        new int[]{android.R.id.text1, android.R.id.text2});
        setListAdapter(adapter);

        // Polls the printer state every 500 ms and shows it in the state text, until onDestroy
        stateThread = new Thread() {

            @Override
            public void run() {
                while (true) {
                    try {
                        Thread.sleep(500L);
                    } catch (InterruptedException e) {
                        // onDestroy interrupts the thread: polling ends with this screen
                        return;
                    }
                    // Checked on the worker thread, so no UI update is posted while refreshEnabled
                    // is false, though the loop keeps sleeping and waking.
                    if (refreshEnabled) {
                        // Views may only be touched on the UI thread, so the state check and text
                        // update are posted through the view.
                        stateText.post(new Runnable() {

                            @Override
                            public void run() {
                                if (printer != null) {
                                    // State 3 shows the connected text and state 2 the connecting
                                    // text; any other state except 4 and 5 shows disconnected.
                                    if (printer.getState() == 3) {
                                        stateText.setText(getResources().getString(R.string.str_connected));

                                    } else if (printer.getState() == 2) {
                                        stateText.setText(getResources().getString(R.string.str_connecting));

                                    } else if (printer.getState() == 4
                                            || printer.getState() == 5) {
                                        // Cleared before starting the device list so the following
                                        // ticks, 500 ms apart, do not start it again while the
                                        // state stays 4 or 5.
                                        refreshEnabled = false;
                                        stateText.setText(getResources().getString(
                                                R.string.str_disconnected));
                                        Intent intent = new Intent();
                                        intent.setClass(WiFiPrinterMainActivity.this,
                                                WiFiPrintDeviceListActivity.class);
                                        // Brings an existing device list activity forward instead
                                        // of stacking a new copy of it.
                                        intent.addFlags(Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);
                                        WiFiPrinterMainActivity.this.startActivity(intent);
                                    } else {
                                        stateText.setText(getResources().getString(
                                                R.string.str_disconnected));
                                    }
                                }
                            }
                        });
                    }
                }
            }
        };
        stateThread.start();
    }

    /**
     * Creates fresh handlers on each call. It is only called right before a new service is
     * created, so each service gets its own pair.
     */
    private void initHandlers() {
        connectHandler = new Handler() {
            @Override
            public void handleMessage(Message msg) {
                switch (msg.what) {
                    case 1: // connection state changed
                        switch (msg.arg1) {
                            case 6:
                                // On state 6 a fixed two-byte command is written to the printer
                                // before the success toast.
                                printer.write(new byte[]{0x1b, 0x2b});
                                Toast.makeText(getApplicationContext(), "SUCCESS_CONNECT",
                                        Toast.LENGTH_SHORT).show();
                                break;
                            case 2:
                                Toast.makeText(getApplicationContext(), "STATE_CONNECTING",
                                        Toast.LENGTH_SHORT).show();
                                break;
                            case 5:
                                Toast.makeText(getApplicationContext(), "FAILED_CONNECT",
                                        Toast.LENGTH_SHORT).show();
                                break;
                            case 4:
                                Toast.makeText(getApplicationContext(), "LOSE_CONNECT",
                                        Toast.LENGTH_SHORT).show();
                                break;
                        }
                        break;
                    case 2: // data read from the printer
                        // The first byte is checked as a single status code. Only when it matches
                        // none of them is the buffer read as text of msg.arg1 bytes.
                        byte[] readBuf = (byte[]) msg.obj;
                        Log.i("MainActivity", "readBuf:" + readBuf[0]);
                        if (readBuf[0] == 0x13) {
                            // PrinterParams.bufferFull is shared state: 0x13 sets it and 0x11
                            // clears it, while the other status codes leave it unchanged.
                            PrinterParams.bufferFull = true;
                            showToast(getResources().getString(R.string.str_printer_state) + ":"
                                    + getResources().getString(R.string.str_printer_bufferfull));
                        } else if (readBuf[0] == 0x11) {
                            PrinterParams.bufferFull = false;
                            showToast(getResources().getString(R.string.str_printer_state) + ":"
                                    + getResources().getString(R.string.str_printer_buffernull));
                        } else if (readBuf[0] == 0x08) {
                            showToast(getResources().getString(R.string.str_printer_state) + ":"
                                    + getResources().getString(R.string.str_printer_nopaper));
                        } else if (readBuf[0] == 0x01) {
                            // status 0x01 is not reported
                        } else if (readBuf[0] == 0x04) {
                            showToast(getResources().getString(R.string.str_printer_state) + ":"
                                    + getResources().getString(R.string.str_printer_hightemperature));
                        } else if (readBuf[0] == 0x02) {
                            showToast(getResources().getString(R.string.str_printer_state) + ":"
                                    + getResources().getString(R.string.str_printer_lowpower));
                        } else {
                            String readMessage = new String(readBuf, 0, msg.arg1);
                            // Text containing 800 sets a printable width of 72, and text
                            // containing 580 sets 48; text with neither leaves the width
                            // unchanged. The 800 check runs first, so text containing both gives
                            // 72.
                            if (readMessage.contains("800")) {
                                PrinterParams.printableWidth = 72;
                                Toast.makeText(getApplicationContext(), "80mm", Toast.LENGTH_SHORT).show();
                            } else if (readMessage.contains("580")) {
                                PrinterParams.printableWidth = 48;
                                Toast.makeText(getApplicationContext(), "58mm", Toast.LENGTH_SHORT).show();
                            }
                        }
                        break;
                }
                super.handleMessage(msg);
            }

        };
        deviceHandler = new Handler() {
            @Override
            public void handleMessage(Message msg) {
                super.handleMessage(msg);
                switch (msg.what) {
                    case 1: // Add device
                        // A null item is ignored. Otherwise the shared list is created on first
                        // use, and the item is added only when no entry has the same address.
                        DeviceItem item = (DeviceItem) msg.obj;
                        if (item != null) {
                            if (WiFiPrintSettingActivity.devices == null) {
                                WiFiPrintSettingActivity.devices = new ArrayList<DeviceItem>();
                            }
                            boolean flag = containsDevice(WiFiPrintSettingActivity.devices, item);
                            if (!flag) {
                                WiFiPrintSettingActivity.devices.add(item);
                            }
                        }
                        break;
                }
            }
        };
    }

    /**
     * The OK listener dismisses through the alertDialog field, which builder.show() has just set.
     * Cancelling by touch or back is disabled, so OK is the only way to close the dialog.
     */
    private void showDialog(String mess_title, String mess_content) {
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setTitle(mess_title);
        builder.setMessage(mess_content);
        builder.setPositiveButton(getString(R.string.bt_ok_Text), new AlertDialog.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                alertDialog.dismiss();
            }
        });
        alertDialog = builder.show();
        alertDialog.setCanceledOnTouchOutside(false);
        alertDialog.setCancelable(false);
    }

    @Override
    protected void onListItemClick(ListView l, View v, int position, long id) {
        // Re-enables polling so that a later state change can open the device list again.
        refreshEnabled = true;
        Intent intent = new Intent();
        // The clicked row goes to WiFiPrintActivity as the position extra. Only rows 0 and 1 reach
        // startActivity; the other rows return first.
        intent.putExtra("position", position);
        intent.setClass(this, WiFiPrintActivity.class);
        switch (position) {
            case 0:// Connect paired device
                String ssid = SettingsStore.getPrinterSsid(this);
                SettingsStore.getPrinterType(this);
                String macid = SettingsStore.getPrinterMacAddress(this);
                // The saved SSID and MAC are copied into the application object, where the null
                // check below reads the SSID.
                dawApp.printerSsid = ssid;
                dawApp.printerMacAddress = macid;
                // With an existing service, state 3 reports the SSID as already connected, and any
                // state other than 0 or 8 reports it as not found. A missing SSID reports that
                // nothing is paired. Each of these cases returns without starting the print
                // screen.
                if (printer != null) {
                    int state = printer.getState();
                    if (state == 3) {
                        showDialog(getString(R.string.str_printer_connectpaired),
                                String.format(getString(R.string.str_printer_connected), ssid));

                        return;
                    }
                    if (state != 0 && state != 8) {
                        showDialog(getString(R.string.str_printer_connectpaired),
                                String.format(getString(R.string.str_printer_nofind), ssid));
                        return;
                    }
                    if (dawApp.printerSsid == null) {
                        showDialog(getString(R.string.str_printer_connectpaired),
                                getString(R.string.str_printer_nopaired));
                        return;
                    }
                } else {
                    // Without a service, a missing SSID stops here, before any service or handlers
                    // are created.
                    if (dawApp.printerSsid == null) {
                        showDialog(getString(R.string.str_printer_connectpaired),
                                getString(R.string.str_printer_nopaired));
                        return;
                    }
                    initHandlers();
                    printer = PrinterServiceFactory.create(1, this, connectHandler, deviceHandler);
                }
                // Wi-Fi is enabled, a scan is started and a network for the saved SSID is added.
                // The break then leads to startActivity.
                printHelper.enableWifi();
                printHelper.scanWifi();
                printHelper.addNetwork(printHelper.buildConfig(ssid, "", 1));
                break;
            case 1: // Connect new device
                if (printer != null) {
                    // A connected service is stopped and Wi-Fi is disconnected before the print
                    // screen opens. In other states the existing service is reused as it is.
                    if (printer.getState() == 3) {
                        printer.stop();
                        printHelper.disconnect();
                    }
                } else {
                    initHandlers();
                    printer = PrinterServiceFactory.create(1, this, connectHandler, deviceHandler);
                }
                break;
            case 2:// Connect Manual input
                String mess_title = getResources().getString(R.string.str_wifi_manual);
                String mess_content = getResources().getString(R.string.str_wifi_manualtext);
                showDialog(mess_title, mess_content);
                return;

            default:
                return;
        }

        startActivity(intent);
    }

    /**
     * Scans the list linearly, comparing address strings with equals. It returns true at the first
     * match and false for an empty list.
     */
    private boolean containsDevice(List<DeviceItem> dlist, DeviceItem device) {
        boolean flag = false;
        for (DeviceItem d : dlist) {
            if (d.address.equals(device.address)) {
                flag = true;
                break;
            }
        }
        return flag;
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        switch (keyCode) {
            // Back goes through returnToMain instead of only finishing this screen; the menu key
            // is consumed and does nothing.
            case KeyEvent.KEYCODE_BACK:
                returnToMain();
                return true;
            case KeyEvent.KEYCODE_MENU:

                return true;
            default:
                return super.onKeyDown(keyCode, event);
        }
    }

    /**
     * Starts the app's main class with Action set to ReturnToMain, then finishes this screen. The
     * fade transition is set after finish so it applies to the closing animation.
     */
    private void returnToMain() {
        Intent intent = new Intent(this, AppConfig.appClass);
        Bundle bundle = new Bundle();
        bundle.putString("Action", "ReturnToMain");
        intent.putExtras(bundle);
        startActivity(intent);
        WiFiPrinterMainActivity.this.finish();
        overridePendingTransition(android.R.anim.fade_in, android.R.anim.fade_out);
    }

    private void showToast(String text) {
        Toast.makeText(WiFiPrinterMainActivity.this.getApplicationContext(), text,
                Toast.LENGTH_SHORT).show();
    }

    @Override
    protected void onRestart() {
        // Polling may have been stopped when the device list opened, so coming back to this screen
        // turns it on again.
        refreshEnabled = true;
        super.onRestart();
    }

    @Override
    public void onDestroy() {
        // Interrupting ends the poll loop at its next sleep, so no more updates are posted to this
        // screen's views.
        stateThread.interrupt();
        super.onDestroy();
    }

}
