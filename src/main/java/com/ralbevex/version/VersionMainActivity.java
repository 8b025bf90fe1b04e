/*
 * Shows the version-information menu with three fixed text entries and acts on the tapped
 * position. initMenuItems must fill items before MenuListAdapter is built in onCreate. The click
 * handler maps position 0 to the installed app version dialog, 1 to VehicleVersionShowActivity and
 * 2 to the VCI information dialog. The title-bar left button and the hardware back key both leave
 * for AppConfig.appClass and finish this activity.
 */
package com.ralbevex.version;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.util.Log;
import android.view.KeyEvent;
import android.view.View;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.ListView;
import android.widget.TextView;

import com.ralbevex.base.BaseActivity;
import com.ralbevex.config.AppConfig;
import com.ralbevex.diag.activity.MenuListAdapter;
import com.jalbenor.buddy2.R;

import java.util.ArrayList;

public class VersionMainActivity extends BaseActivity {

    // Debugging
    private final String TAG = "VehicleUpdateMenuActivity";
    private boolean debug = false;

    // Title bar data
    private TextView titleBarTitle;
    private Button leftButton;

    // Menu Data
    private ArrayList<String> items;

    public ListView listView = null;
    public MenuListAdapter adapter;

    /**
     * The order of these three adds defines positions 0, 1 and 2, which the click switch in
     * onCreate relies on; reordering them needs the same change there.
     */
    private void initMenuItems() {
        items = new ArrayList<String>();

        items.add (getString(R.string.version_menu_apk));
        items.add (getString(R.string.version_menu_vehilce));
        items.add (getString(R.string.version_menu_vci));
    }

    private void returnToMain() {
        // Passes Action=ReturnToMain in the extras, then finishes this activity and fades, so it
        // is not left behind.
        Intent intent = new Intent(VersionMainActivity.this, AppConfig.appClass);
        Bundle bundle = new Bundle();
        bundle.putString("Action", "ReturnToMain");
        intent.putExtras(bundle);
        startActivity(intent);
        finish();
        overridePendingTransition(android.R.anim.fade_in, android.R.anim.fade_out);
    }

    /**
     * Finishes this menu after starting the vehicle list, so that screen's Back and OK buttons
     * start a fresh VersionMainActivity rather than returning to this one.
     */
    private void openVehicleVersion() {
        Intent intent = new Intent(VersionMainActivity.this, VehicleVersionShowActivity.class);
        Bundle bundle = new Bundle();
        bundle.putString("Action", "ReturnToMain");
        intent.putExtras(bundle);
        startActivity(intent);
        finish();
        overridePendingTransition(android.R.anim.fade_in, android.R.anim.fade_out);
    }

    /**
     * Reads versionName of the package named by AppConfig.buddyPackageName, which need not be this
     * app. If that package is not installed, the exception is printed and null is passed to
     * String.format.
     */
    private void showApkVersionDialog() {
        String apkVersion = null;

        try {
            PackageInfo packageInfo = this.getPackageManager().getPackageInfo(AppConfig.buddyPackageName, 0);
            apkVersion = packageInfo.versionName;
        } catch (PackageManager.NameNotFoundException e) {
            e.printStackTrace();
        }

        String msgTitle = getString(R.string.user_aboutapp);
        String strMsg = getString(R.string.app_verinfo_txt);
        String updateMsgData = getString(R.string.app_updateinfor_txt);
        String strAbout = String.format(strMsg, apkVersion);
        // The formatted version line comes first, with the update information text appended
        // directly after it.
        String updateMsg = strAbout + updateMsgData;

        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setTitle(msgTitle);
        builder.setMessage(updateMsg);
        builder.setPositiveButton(getString(R.string.bt_ok_Text),
                new DialogInterface.OnClickListener() {

                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                    }
                });
        // Made non-cancelable and immune to outside touches after show, so only OK closes the
        // dialog; the empty listener still lets the button dismiss it.
        AlertDialog dialog = builder.show();
        dialog.setCanceledOnTouchOutside(false);
        dialog.setCancelable(false);
    }

    private void showVciDialog() {
        String title = getString(R.string.version_menu_vci);
        String msg = getString(R.string.version_vci_infor);
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setTitle(title);
        builder.setMessage(msg);
        builder.setPositiveButton(getString(R.string.bt_ok_Text),
                new DialogInterface.OnClickListener() {

                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                    }
                });
        // Same closing rules as the version dialog: only OK closes it.
        AlertDialog dialog = builder.show();
        dialog.setCanceledOnTouchOutside(false);
        dialog.setCancelable(false);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        if (debug) Log.i(TAG, "onCreate called.");

        setContentView(R.layout.scanbox_main);

        titleBarTitle = (TextView) findViewById(R.id.title_bar_title);
        titleBarTitle.setText(getResources().getString(R.string.menu_verinfor));

        leftButton = (Button) findViewById(R.id.title_bar_btn_left);
        leftButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                returnToMain();
            }
        });

        // Sets the window title as well as the custom title-bar text, both from menu_verinfor.
        setTitle(getString(R.string.menu_verinfor));

        initMenuItems();

        listView = (ListView) findViewById(R.id.scanboxmenu_list);
        adapter = new MenuListAdapter(this, items);
        listView.setAdapter(adapter);

        listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                // Positions follow the add order in initMenuItems, and any other position does
                // nothing.
                switch (position) {
                    case 0: {
                        showApkVersionDialog();
                        break;
                    }
                    case 1: {
                        openVehicleVersion();
                        break;
                    }
                    case 2: {
                        showVciDialog();
                        break;
                    }
                }
            }
        });
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();

        if (debug) Log.i(TAG, "onDestroy called.");
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // Back goes to AppConfig.appClass instead of the previous screen; the menu key is consumed
        // without action.
        if (keyCode == KeyEvent.KEYCODE_BACK) {
            returnToMain();
            return true;
        } else if (keyCode == KeyEvent.KEYCODE_MENU) {
            return true;
        }

        return super.onKeyDown(keyCode, event);
    }

    @Override
    protected void onStart() {
        super.onStart();

        if (debug) Log.i(TAG, "onStart called.");
    }
}
