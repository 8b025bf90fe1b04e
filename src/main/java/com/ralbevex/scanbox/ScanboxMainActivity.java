/*
 * Shows the box-management menu with two entries and routes each tap to another screen.
 * buildMenuItems fills menuItems before onCreate hands it to MenuListAdapter, and the click
 * listener maps row positions 0 and 1 to openInfo and showUpdateDialog. Each navigation method
 * starts its target, finishes this activity and swaps in a fade animation. Back and the title-bar
 * button both lead to AppConfig.appClass, and onStart records UpdateApkActivity as the current
 * activity in ActivityState.
 */
package com.ralbevex.scanbox;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.View;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.ListView;
import android.widget.TextView;

import com.ralbevex.base.BaseActivity;
import com.ralbevex.config.AppConfig;
import com.ralbevex.diag.activity.MenuListAdapter;
import com.ralbevex.diag.activity.ActivityState;
import com.jalbenor.buddy2.R;

import java.util.ArrayList;

public class ScanboxMainActivity extends BaseActivity {
    private TextView titleView;
    private Button leftButton;
    public ListView menuList = null;

    public MenuListAdapter menuAdapter;

    private ArrayList<String> menuItems;

    /**
     * The order of these adds fixes the row positions that the click listener's switch relies on:
     * info at 0, update at 1.
     */
    private void buildMenuItems() {
        menuItems = new ArrayList<String>();

        menuItems.add(getString(R.string.scanbox_info));
        menuItems.add(getString(R.string.scanbox_update));
    }

    private void openInfo() {
        Intent intent = new Intent(this, ScanboxInforActivity.class);
        Bundle bl = new Bundle();
        bl.putString("Action", "ReturnToMain");
        intent.putExtras(bl);
        startActivity(intent);
        this.finish();

        int enter_anim = android.R.anim.fade_in;
        int exit_anim  = android.R.anim.fade_out;
        overridePendingTransition(enter_anim, exit_anim);
    }

    private void openUpdate() {
        Intent intent = new Intent(this, UpdateDownloadActivity.class);
        Bundle bl = new Bundle();
        // Tells the download screen to start with the StartUpdateDownload action and names this
        // activity under ReturnActivity.
        bl.putString("Action", "StartUpdateDownload");
        bl.putString("ReturnActivity", "ScanboxMainActivity");
        intent.putExtras(bl);
        startActivity(intent);
        this.finish();

        int enter_anim = android.R.anim.fade_in;
        int exit_anim = android.R.anim.fade_out;
        overridePendingTransition(enter_anim, exit_anim);
    }

    /**
     * The update runs only after confirmation: the positive button calls openUpdate, while the
     * negative button's empty listener just lets the dialog close and keeps this menu open.
     */
    private void showUpdateDialog() {
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setIcon(R.drawable.icon);
        builder.setTitle(getString(R.string.scanbox_update));
        builder.setMessage(getString(R.string.scanbox_updatenotice1));
        builder.setPositiveButton(getString(R.string.bt_ok_Text),
                new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int whichButton) {
                        openUpdate();
                    }

                }
        );
        builder.setNegativeButton(getString(R.string.bt_cancel_Text),
                new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int whichButton) {
                    }
                }
        );
        AlertDialog alertDialog = builder.show();
        // These are set on the dialog returned by show, so Back and taps outside cannot close it
        // and only the two buttons do.
        alertDialog.setCancelable(false);
        alertDialog.setCanceledOnTouchOutside(false);
    }

    private void returnToMain() {
        // The destination is whatever class AppConfig.appClass holds, not a fixed activity.
        Intent intent = new Intent(this, AppConfig.appClass);
        Bundle bl = new Bundle();
        bl.putString("Action", "ReturnToMain");
        intent.putExtras(bl);
        startActivity(intent);
        this.finish();

        int enter_anim = android.R.anim.fade_in;
        int exit_anim = android.R.anim.fade_out;
        overridePendingTransition(enter_anim, exit_anim);
    }

    @Override
    public void onCreate(Bundle savedInstanceState ) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.scanbox_main);

        // titlebar
        titleView = (TextView) this.findViewById(R.id.title_bar_title);
        titleView.setText( this.getResources().getString(R.string.menu_boxmanage) );

        // left back button
        leftButton = (Button) this.findViewById(R.id.title_bar_btn_left);
        leftButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                returnToMain();
            }
        });

        // title
        setTitle(getString(R.string.menu_boxmanage));

        // Add the menu items.
        buildMenuItems();

        menuList    = (ListView)this.findViewById(R.id.scanboxmenu_list);
        menuAdapter = new MenuListAdapter(this, menuItems);
        menuList.setAdapter(menuAdapter);

        menuList.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> arg0, View arg1, int arg2, long arg3) {
                // Positions other than 0 and 1 do nothing; the list only has those two rows.
                switch (arg2) {
                    case 0:
                        openInfo();
                        break;
                    case 1:
                        showUpdateDialog();
                        break;
                }
            }
        });
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
    }

    @Override
    public boolean onKeyDown(int keyCode, final KeyEvent event) {
        // Back behaves like the title-bar button, and the Menu key is consumed with no action.
        if (keyCode == KeyEvent.KEYCODE_BACK) {
            returnToMain();
            return true;
        }
        else if (keyCode == KeyEvent.KEYCODE_MENU) {
            return true;
        }
        else {
            return super.onKeyDown(keyCode, event);				
        }
    }

    @Override
    protected void onStart() {
        // onStart runs each time the screen becomes visible, so this state is set again after
        // returning here, not only on first creation.
        super.onStart();

        // mark the update activity as the current one
        ActivityState.setCurrentActivity(ActivityState.ActivityId.UpdateApkActivity);
    }
}
