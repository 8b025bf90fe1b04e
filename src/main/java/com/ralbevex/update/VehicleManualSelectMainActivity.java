/*
 * Shows a two-entry menu under the update center title: the first entry opens
 * VehicleUpdateSelectActivity, the second VehicleDeletInSDActivity. The title-bar button and the
 * back key return to VehicleUpdateMainActivity. Each move starts its target with an Action extra
 * of "ReturnToMain", finishes this activity and fades.
 */
package com.ralbevex.update;

import android.content.Intent;
import android.os.Bundle;
import android.util.Log;
import android.view.KeyEvent;
import android.view.View;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.ListView;
import android.widget.TextView;

import com.ralbevex.base.BaseActivity;
import com.ralbevex.diag.activity.MenuListAdapter;
import com.jalbenor.buddy2.R;

import java.util.ArrayList;

public class VehicleManualSelectMainActivity extends BaseActivity {

    /**
     * Read only by the lifecycle Log.i calls, which run only when debugEnabled is true.
     */
    private final String logTag = "VehicleUpdateMenuActivity";
    private boolean debugEnabled = false;
    private Button leftButton;
    private TextView titleView;
    private ArrayList<String> menuItems;
    public MenuListAdapter adapter;
    public ListView menuList = null;

    /**
     * The order of these entries fixes the list positions that the click switch in onCreate maps
     * to screens.
     */
    private void loadMenuItems() {
        menuItems = new ArrayList<String>();
        menuItems.add(getString(R.string.vehicle_downloadnew_menu));
        menuItems.add(getString(R.string.vehicle_downloaded_menu));
    }

    /**
     * Target of both the title-bar button and the back key.
     */
    private void returnToMain() {
        Intent intent = new Intent(this, VehicleUpdateMainActivity.class);
        Bundle bundle = new Bundle();
        bundle.putString("Action", "ReturnToMain");
        intent.putExtras(bundle);
        startActivity(intent);
        this.finish();
        overridePendingTransition(android.R.anim.fade_in, android.R.anim.fade_out);
    }

    private void openUpdateSelect() {
        Intent intent = new Intent(this, VehicleUpdateSelectActivity.class);
        Bundle bundle = new Bundle();
        bundle.putString("Action", "ReturnToMain");
        intent.putExtras(bundle);
        startActivity(intent);
        this.finish();
        overridePendingTransition(android.R.anim.fade_in, android.R.anim.fade_out);
    }

    private void openDeleteInSd() {
        Intent intent = new Intent(this, VehicleDeletInSDActivity.class);
        Bundle bundle = new Bundle();
        bundle.putString("Action", "ReturnToMain");
        intent.putExtras(bundle);
        startActivity(intent);
        this.finish();
        overridePendingTransition(android.R.anim.fade_in, android.R.anim.fade_out);
    }

    /**
     * The layout must provide the title text, the left title-bar button and the menu list; a
     * missing id makes findViewById return null and the next call throw.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        if (debugEnabled) Log.i(logTag, "onCreate called.");

        setContentView(R.layout.scanbox_main);

        titleView = (TextView) findViewById(R.id.title_bar_title);
        titleView.setText(getResources().getString(R.string.menu_updatecenter));

        leftButton = (Button) findViewById(R.id.title_bar_btn_left);
        leftButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                returnToMain();
            }
        });

        setTitle(getString(R.string.menu_updatecenter));
        // Must run before the adapter is built, because the adapter is given menuItems.
        loadMenuItems();

        menuList = (ListView) findViewById(R.id.scanboxmenu_list);
        adapter = new MenuListAdapter(this, menuItems);
        menuList.setAdapter(adapter);

        menuList.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> adapterView, View view, int location, long id) {
                // Position 0 is the download-new entry and 1 the downloaded entry, matching
                // loadMenuItems; any other position is ignored.
                switch (location) {
                    case 0:
                        openUpdateSelect();
                        break;
                    case 1:
                        openDeleteInSd();
                        break;
                    default:
                        break;
                }
            }
        });
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        if (debugEnabled) Log.i(logTag, "onDestroy called.");
    }

    /**
     * MENU is consumed so it does nothing here; keys other than back and MENU get the default
     * handling.
     */
    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        if ((keyCode == KeyEvent.KEYCODE_BACK)) {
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
        if (debugEnabled) Log.i(logTag, "onStart called.");
    }

}
