package com.torvirel.zkc.pinter.activity;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;

import com.ralbevex.base.BaseActivity;
import com.ralbevex.settings2.SettingsStore;

/**
 * Connects the shared WiFi printer service: "position" 0 to the saved printer, 1 to the printer
 * chosen in WiFiPrintSettingActivity.
 */
public class WiFiPrintActivity extends BaseActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        if (getIntent().getIntExtra("position", 0) == 0) {
            connect(this, SettingsStore.getPrinterSsid(this), SettingsStore.getPrinterMacAddress(this));
            finish();
        } else {
            startActivityForResult(new Intent(this, WiFiPrintSettingActivity.class), 0);
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        finish();
    }

    /**
     * Connects the service to the printer at address and saves it as the paired printer.
     */
    static void connect(Context context, String ssid, String address) {
        WiFiPrinterMainActivity.printer.connect(address);
        SettingsStore.savePrinterInfo(context, "WiFi", ssid, address);
    }
}
