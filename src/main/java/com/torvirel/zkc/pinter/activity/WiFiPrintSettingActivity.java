package com.torvirel.zkc.pinter.activity;

import android.os.Bundle;
import android.view.View;
import android.widget.ListView;
import android.widget.SimpleAdapter;

import com.ralbevex.base.BaseListActivity;
import com.ralbevex.network.WifiConnector;
import com.torvirel.zkc.printer.wifi.DeviceItem;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Lists the printers the service reported. A tap connects that printer on the current network and
 * returns result 0; Back returns RESULT_OK, on which the device list closes the printer.
 */
public class WiFiPrintSettingActivity extends BaseListActivity {

    /**
     * Filled by WiFiPrinterMainActivity's device handler.
     */
    public static List<DeviceItem> devices;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        List<Map<String, String>> items = new ArrayList<Map<String, String>>();
        for (int i = 0; devices != null && i < devices.size(); i++) {
            Map<String, String> item = new HashMap<String, String>();
            item.put("title", devices.get(i).name);
            item.put("description", devices.get(i).address);
            items.add(item);
        }
        setListAdapter(new SimpleAdapter(this, items, android.R.layout.simple_list_item_2,
                new String[]{"title", "description"}, new int[]{android.R.id.text1, android.R.id.text2}));
    }

    @Override
    protected void onListItemClick(ListView l, View v, int position, long id) {
        String ssid = new WifiConnector(this).getCurrentSsid().replace("\"", "");
        WiFiPrintActivity.connect(this, ssid, devices.get(position).address);
        setResult(0);
        finish();
    }

    @Override
    public void onBackPressed() {
        setResult(RESULT_OK);
        finish();
    }
}
