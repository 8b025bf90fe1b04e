/*
 * Top menu of the update center, offering manual and automatic vehicle selection. The first entry
 * opens VehicleManualSelectMainActivity and the second VehicleAutoSelectMainActivity; the
 * title-bar button and the back key leave for the class held in AppConfig.appClass. Every move
 * passes an Action extra of "ReturnToMain", finishes this activity and fades, and the
 * manual-select and old-version cleanup screens come back here the same way.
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
import com.ralbevex.config.AppConfig;
import com.ralbevex.diag.activity.MenuListAdapter;
import com.jalbenor.buddy2.R;

import java.util.ArrayList;

public class VehicleUpdateMainActivity extends BaseActivity {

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
     * Entry order sets the positions used by the click switch: 0 is manual selection, 1 is
     * automatic.
     */
    private void loadMenuItems() {
        menuItems = new ArrayList<String>();
        menuItems.add(getString(R.string.vehicle_manual_select_menu));
        menuItems.add(getString(R.string.vehicle_automatic_select_menu));
    }

    /**
     * The destination is read from AppConfig.appClass at call time, so whatever class it holds at
     * that moment is started.
     */
    private void returnToHome() {
        Intent intent = new Intent(this, AppConfig.appClass);
        Bundle bundle = new Bundle();
        bundle.putString("Action", "ReturnToMain");
        intent.putExtras(bundle);
        startActivity(intent);
        this.finish();
        overridePendingTransition(android.R.anim.fade_in, android.R.anim.fade_out);
    }

    /**
     * Because this activity finishes here, a sub-screen comes back by starting it anew, as their
     * returnToMain methods do.
     */
    private void openManualSelect() {
        Intent intent = new Intent(this, VehicleManualSelectMainActivity.class);
        Bundle bundle = new Bundle();
        bundle.putString("Action", "ReturnToMain");
        intent.putExtras(bundle);
        startActivity(intent);
        this.finish();
        overridePendingTransition(android.R.anim.fade_in, android.R.anim.fade_out);
    }

    private void openAutoSelect() {
        Intent intent = new Intent(this, VehicleAutoSelectMainActivity.class);
        Bundle bundle = new Bundle();
        bundle.putString("Action", "ReturnToMain");
        intent.putExtras(bundle);
        startActivity(intent);
        this.finish();
        overridePendingTransition(android.R.anim.fade_in, android.R.anim.fade_out);
    }

    /**
     * scanbox_main must hold the title text, left title-bar button and menu list ids used below,
     * or the following calls fail on null.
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
                returnToHome();
            }
        });

        setTitle(getString(R.string.menu_updatecenter));
        loadMenuItems();

        // Built after loadMenuItems so the adapter receives the filled list.
        menuList = (ListView) findViewById(R.id.scanboxmenu_list);
        adapter = new MenuListAdapter(this, menuItems);
        menuList.setAdapter(adapter);

        menuList.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> adapterView, View view, int location, long id) {
                // Positions outside 0 and 1 fall through to default and do nothing.
                switch (location) {
                    case 0:
                        openManualSelect();
                        break;
                    case 1:
                        openAutoSelect();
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
     * Back goes to the AppConfig.appClass screen rather than the previous activity; MENU is
     * consumed and other keys get default handling.
     */
    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        if ((keyCode == KeyEvent.KEYCODE_BACK)) {
            returnToHome();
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
