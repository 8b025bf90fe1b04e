/*
 * Lists vehicle software versions kept under the backup directory and lets the user check entries
 * and delete them. onCreate binds the views, shows a progress dialog and calls runTask(1), which
 * scans on a worker thread and posts msgLoaded, msgNoSd or msgNoVehicle to the handler. The
 * handler then builds the list through initList or shows an error dialog that leads back to the
 * vehicle update screen. Checkbox state lives in VehicleListAdapter's static checked-state map,
 * keyed by list position, while selectedCount holds the number shown in numberText. Deleting
 * copies the checked entries into selectedVehicles, asks for confirmation, then runTask(2) removes
 * directories or rewrites son-code config on a worker thread and posts msgDeleted, which opens a
 * dialog showing the remaining free space.
 */
package com.ralbevex.update;

import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.Log;
import android.view.KeyEvent;
import android.view.View;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.ListView;
import android.widget.TextView;

import com.ralbevex.base.BaseActivity;
import com.ralbevex.config.AppConfig;
import com.ralbevex.diag.DawApp;
import com.ralbevex.diag.vehicles.VehicleBrandUtils;
import com.ralbevex.diag.vehicles.VehicleInfo;
import com.ralbevex.diag.vehicles.VehicleSoftwareScanner;
import com.ralbevex.util.StorageHelper;
import com.ralbevex.util.TextSizeSetter;
import com.jalbenor.buddy2.R;
import com.prilelor.AppInitializer;
import com.prilelor.log.Logger;

import java.util.ArrayList;

public class VehicleDeletInSDActivity extends BaseActivity {

    /**
     * Tag for the Log and Logger calls, all of which run only when debug is true.
     */
    private final String logTag = "VehicleUpdateSelectActivity";

    private ListView listView;
    private VehicleListAdapter adapter;

    private Button selectAllButton;
    private Button cancelSelectAllButton;
    private Button backButton;

    private Button deleteButton;

    private TextView numberText;
    private TextView snTitle;
    /**
     * Count shown in numberText. Item clicks and the two bulk buttons keep it in step with the
     * checked-state map; only select-all sets it outright, to vehicles.size().
     */
    private int selectedCount;

    /**
     * Filled on the UI thread by the delete button before runTask(2) reads it on the worker
     * thread, and cleared on each delete click so earlier picks do not carry over.
     */
    private ArrayList<VehicleInfo> selectedVehicles = new ArrayList<VehicleInfo>();

    private boolean debug = false;

    /**
     * Built by showProgressDialog; runTask calls show() on it, so showProgressDialog must run
     * first or the call hits null.
     */
    private ProgressDialog progressDialog = null;

    private int mode = 0;

    /**
     * Replaced on the worker thread by the scan result and read by initList after msgLoaded; its
     * indexes are the positions used as keys in the checked-state map.
     */
    private ArrayList<VehicleInfo> vehicles = new ArrayList<VehicleInfo>();

    private VehicleSoftwareScanner vehicleManager;

    /**
     * Values of Message.what that the worker thread posts back to the handler.
     */
    private final int msgLoaded = 1;
    private final int msgDeleted = 2;
    private final int msgNoSd = 3;
    private final int msgNoVehicle = 4;

    /**
     * A Handler built without a Looper binds to the thread that creates the activity, so
     * handleMessage runs on the UI thread where dialogs and views may be touched. The progress
     * dialog is closed for every message, and nothing more is shown once the activity is
     * finishing.
     */
    private final Handler handler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            if (progressDialog != null && progressDialog.isShowing()) {
                progressDialog.dismiss();
            }
            if (isFinishing()) {
                return;
            }

            String str;
            switch (msg.what) {
            case msgLoaded:
                initList();

                dismissProgressDialog();

                break;

            case msgDeleted:
                showFinishDialog();

                break;

            case msgNoSd:
                str = getString(R.string.vehicle_delete_nosd);
                showErrorDialog(str);

                break;

            case msgNoVehicle:
                str = getString(R.string.vehicle_delete_novehicle);
                showErrorDialog(str);

                break;

            default:
                break;
            }
        }
    };

    int flagA = 0;
    int flagB = 0;

    /**
     * A back-key press on the progress dialog only closes it; the worker thread keeps running and
     * its message still reaches the handler. Returning false lets the dialog's own key handling
     * run as well.
     */
    private DialogInterface.OnKeyListener keyListener = new DialogInterface.OnKeyListener() {

        // 按键监听事件实现
        @Override
        public boolean onKey(DialogInterface dialog, int keyCode, KeyEvent event) {
            if (keyCode == KeyEvent.KEYCODE_BACK && event.getAction() == KeyEvent.ACTION_DOWN) {
                dismissProgressDialog();
            }
            return false;
        }
    };

    /**
     * Mode 1 scans for stored versions; any other value deletes selectedVehicles. The thread's
     * only output is a message to the handler, so all UI work happens after it returns.
     */
    private void runTask(final int mode) {
        progressDialog.show();

        Thread thread = new Thread(new Runnable() {
            @Override
            public void run() {
                if (mode == 1) {
                    Message toMain = new Message();
                    // Without a backup directory there is nothing to scan, so msgNoSd is posted
                    // and the loaded message is never sent.
                    if (AppConfig.autodiagBackupDir == null) {
                        toMain = handler.obtainMessage(msgNoSd);
                        handler.sendMessage(toMain);

                        return;
                    }

                    vehicles = vehicleManager.listVersionsWithIds(AppConfig.autodiagBackupDir
                            + AppConfig.vehicleDataDir);

                    // A null result means no vehicle data; an empty list is not null and still
                    // reaches msgLoaded, giving an empty list.
                    if (vehicles == null) {
                        toMain = handler.obtainMessage(msgNoVehicle);
                        handler.sendMessage(toMain);

                        return;
                    }
                } else {

                    // Reused for each vehicle and cleared after each save, so one vehicle's kept
                    // codes never leak into the next.
                    ArrayList<Integer> arrayList = new ArrayList<Integer>();
                    for (int i = 0; i < selectedVehicles.size(); i++) {
                        // The engine code serves as the directory path here and in
                        // deleteDirectory. A null config or one holding a single code removes the
                        // whole directory; with more codes only the entry equal to getMileage() is
                        // dropped and the rest are saved back.
                        ArrayList<Integer> sonCodes = VehicleBrandUtils.readSonConfInDir(selectedVehicles.get(i)
                                .getEngineCode());
                        if (sonCodes == null || sonCodes.size() == 1) {

                            StorageHelper.deleteDirectory(selectedVehicles.get(i).getEngineCode());

                        } else {
                            // keep every son code except the one being deleted
                            for (int c = 0; c < sonCodes.size(); c++) {
                                // Example: sonCodes [3, 7, 9] with getMileage() of 7 leaves [3,
                                // 9], which saveSonConf writes back. With sonCodes [3] the earlier
                                // branch deletes the directory whatever the mileage is.
                                if (sonCodes.get(c).intValue() != selectedVehicles.get(i).getMileage()) {
                                    arrayList.add(sonCodes.get(c));
                                }
                            }

                            // Equal sizes mean no code matched; the config is still saved,
                            // unchanged.
                            if (sonCodes.size() == arrayList.size() && debug)
                                Logger.log(logTag, "没有对应要删除的 SONCODE");

                            VehicleBrandUtils.saveSonConf(
                                    selectedVehicles.get(i).getEngineCode(), arrayList);
                            arrayList.clear();
                        }
                    }
                    // Free space is measured again after the deletions, because the finish dialog
                    // formats this value into its message.
                    AppConfig.freeSpaceMb = StorageHelper
                            .getFreeSpaceMb(AppConfig.autodiagBackupDir);

                    Message toMain = handler.obtainMessage(msgDeleted);
                    handler.sendMessage(toMain);

                    return;
                }

                // Reached only by a successful mode 1 scan; every other path has already posted
                // its own message and returned.
                Message toMain = handler.obtainMessage(msgLoaded);
                handler.sendMessage(toMain);
            }
        });

        thread.start();
    }

    /**
     * Shows a count of 0 before the list loads; selectedCount itself starts at 0 and is left
     * alone.
     */
    private void resetSelectionText() {
        String str = String.format(getString(R.string.vehicle_select_number_Text), 0);
        numberText.setText(str);
    }

    private void refreshSelectionText() {
        // Bulk changes write only to the checked-state map, so the adapter must redraw for the
        // checkboxes to match.
        adapter.notifyDataSetChanged();

        String str = String.format(getString(R.string.vehicle_select_number_Text), selectedCount);
        numberText.setText(str);
    }

    /**
     * Runs on the UI thread after a successful scan. The buttons get their listeners here, so they
     * do nothing until loading has finished.
     */
    private void initList() {
        adapter = new VehicleListAdapter(vehicles, this);
        listView.setAdapter(adapter);

        backButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                returnToMain();
            }
        });

        selectAllButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Marks every position checked and sets the count to the list size; for example, 5
                // vehicles give a count of 5 whatever was checked before.
                for (int i = 0; i < vehicles.size(); i++) {
                    VehicleListAdapter.getCheckedStates().put(i, true);
                }

                selectedCount = vehicles.size();
                refreshSelectionText();
            }
        });

        cancelSelectAllButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Each checked position is unchecked and lowers the count by one. The value is
                // unboxed directly, so the map must hold an entry for every position.
                for (int i = 0; i < vehicles.size(); i++) {
                    if (VehicleListAdapter.getCheckedStates().get(i).booleanValue() == true) {
                        VehicleListAdapter.getCheckedStates().put(i, false);

                        selectedCount--;
                    }
                }

                refreshSelectionText();
            }
        });

        deleteButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // This local count only chooses between the two dialogs; the selectedCount field
                // shown in the text is left untouched.
                int selectedCount = 0;

                selectedVehicles.clear();
                for (int i = 0; i < vehicles.size(); i++) {
                    if (VehicleListAdapter.getCheckedStates().get(i).booleanValue() == true) {
                        selectedVehicles.add(vehicles.get(i));
                        selectedCount++;
                    }
                }

                if (selectedCount == 0) {
                    showNoneSelected();
                } else {
                    showDeleteConfirm();
                }
            }
        });

        listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {

                // The row's holder comes from the view tag. The toggled state goes into the map at
                // this position so redraws and the delete button see it, and the count moves up or
                // down to match.
                VehicleSelectHolder holder = (VehicleSelectHolder) view.getTag();
                holder.checkBox.toggle();
                VehicleListAdapter.getCheckedStates().put(position, holder.checkBox.isChecked());
                if (holder.checkBox.isChecked()) {
                    selectedCount++;
                } else {
                    selectedCount--;
                }

                String str = String.format(getString(R.string.vehicle_select_number_Text),
                        selectedCount);
                numberText.setText(str);

            }
        });
    }

    /**
     * The message includes AppConfig.freeSpaceMb as refreshed by runTask(2). The dialog cannot be
     * cancelled, so OK, which goes to VehicleUpdateMainActivity, is the only way out.
     */
    private void showFinishDialog() {
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setIcon(R.drawable.icon);
        builder.setTitle(getString(R.string.vehicle_downloaded_menu));
        builder.setMessage(String.format(getString(R.string.vehicle_delete_finish),
                AppConfig.freeSpaceMb));

        builder.setPositiveButton(getString(R.string.bt_ok_Text),
                new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        returnToVehicleUpdate();
                    }
                });
        AlertDialog dialog = builder.show();
        dialog.setCancelable(false);
        dialog.setCanceledOnTouchOutside(false);
    }

    /**
     * Opens AppConfig.appClass with Action "ReturnToMain" and finishes this screen, so it does not
     * stay on the back stack.
     */
    private void returnToMain() {
        Intent intent = new Intent(VehicleDeletInSDActivity.this, AppConfig.appClass);
        Bundle bundle = new Bundle();
        bundle.putString("Action", "ReturnToMain");
        intent.putExtras(bundle);
        startActivity(intent);
        finish();

        overridePendingTransition(android.R.anim.fade_in, android.R.anim.fade_out);
    }

    /**
     * Like returnToMain but targets VehicleUpdateMainActivity, sending the same "ReturnToMain"
     * extra.
     */
    private void returnToVehicleUpdate() {
        Intent intent = new Intent(VehicleDeletInSDActivity.this, VehicleUpdateMainActivity.class);
        Bundle bundle = new Bundle();
        bundle.putString("Action", "ReturnToMain");
        intent.putExtras(bundle);
        startActivity(intent);
        finish();

        overridePendingTransition(android.R.anim.fade_in, android.R.anim.fade_out);
    }

    /**
     * Builds a new dialog on each call and replaces the field. It is cancelable, so back closes it
     * through keyListener, but touches outside are ignored.
     */
    public void showProgressDialog() {
        String title = getString(R.string.notice_readdata_title);
        String message = getString(R.string.notice_readdata_text);
        progressDialog = new ProgressDialog(this);
        progressDialog.setProgressStyle(ProgressDialog.STYLE_HORIZONTAL);
        progressDialog.setTitle(title);
        progressDialog.setMessage(message);
        progressDialog.setMax(500);
        progressDialog.setProgress(0);
        progressDialog.setIndeterminate(false);
        progressDialog.setCancelable(true);
        progressDialog.show();
        progressDialog.setCanceledOnTouchOutside(false);
        progressDialog.setOnKeyListener(keyListener);
    }

    /**
     * OK both closes the dialog and leaves for the vehicle update screen, so a missing backup
     * directory or missing vehicle data ends this screen.
     */
    public void showErrorDialog(String message) {
        Dialog dialog = new AlertDialog.Builder(this)
                .setTitle(getString(R.string.vehicle_select_title_Text)).setMessage(message)
                .setPositiveButton(getString(R.string.bt_ok_Text),
                        new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                dialog.dismiss();
                                returnToVehicleUpdate();
                            }
                        }).create();
        dialog.show();
        dialog.setCanceledOnTouchOutside(false);

    }

    /**
     * Does nothing once the activity is finishing, and is safe to call when no progress dialog
     * exists yet or it is already closed.
     */
    public void dismissProgressDialog() {
        if (isFinishing()) {
            return;
        }
        if (progressDialog != null) {
            if (progressDialog.isShowing()) {
                progressDialog.dismiss();
            }
        }
    }

    /**
     * OK shows the progress dialog and starts the delete task; Cancel only closes, keeping the
     * current checks. The dialog cannot be cancelled, so one of the two buttons must be pressed.
     */
    public void showDeleteConfirm() {
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setIcon(R.drawable.icon);
        builder.setTitle(getString(R.string.vehicle_downloaded_menu));
        builder.setMessage(getString(R.string.vehicle_delete_confirm));
        builder.setPositiveButton(getString(R.string.bt_ok_Text),
                new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        showProgressDialog();
                        runTask(2);
                    }
                });
        builder.setNegativeButton(getString(R.string.bt_cancel_Text),
                new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                    }
                });
        AlertDialog dialog = builder.show();
        dialog.setCancelable(false);
        dialog.setCanceledOnTouchOutside(false);
    }

    /**
     * Shown when delete is pressed with nothing checked; OK only closes it and the screen stays as
     * it was.
     */
    public void showNoneSelected() {
        Dialog dialog = new AlertDialog.Builder(this)
                .setTitle(getString(R.string.vehicle_select_title_Text))
                .setMessage(getString(R.string.vehicle_select_none))
                .setPositiveButton(getString(R.string.bt_ok_Text),
                        new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                dialog.dismiss();
                            }
                        }).create();
        dialog.show();
        dialog.setCanceledOnTouchOutside(false);
    }

    /**
     * The scanner must be set up with the app's client before runTask(1) uses it. The views must
     * be bound before the scan starts, because the handler's initList uses listView and the
     * buttons as soon as the result arrives.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        if (debug) {
            Log.i(logTag, "onCreate called.");
        }

        DawApp dawApp = (DawApp) getApplication();
        vehicleManager = new VehicleSoftwareScanner();
        vehicleManager.initialize(this, dawApp.ossClient);

        setContentView(R.layout.update_vehicle_delete);
        listView = (ListView) findViewById(R.id.lv);
        selectAllButton = (Button) findViewById(R.id.bt_selectall);
        cancelSelectAllButton = (Button) findViewById(R.id.bt_cancelselectall);

        backButton = (Button) findViewById(R.id.bt_back);
        deleteButton = (Button) findViewById(R.id.bt_delete);

        numberText = (TextView) findViewById(R.id.tv);
        resetSelectionText();
        TextSizeSetter.setSizeLevel3(numberText);

        snTitle = (TextView) findViewById(R.id.sntitle);
        String titleText = "";
        // The "SN:" prefix is added only when a user is logged in; otherwise the title is the
        // plain string resource.
        if (AppInitializer.sessionManager.getUser() != null) {
            titleText += "SN:"
                    + AppInitializer.sessionManager.getUser().getSn() + ", ";
        }
        titleText += getString(R.string.vehicle_select_title_Text);
        snTitle.setText(titleText);

        showProgressDialog();
        runTask(1); // mode=1, 列出车型

    }

    /**
     * Logs only in debug mode; the delete worker thread is not stopped here and still posts to the
     * handler, which then skips its dialogs because the activity is finishing.
     */
    @Override
    protected void onDestroy() {
        super.onDestroy();
        if (debug) {
            Log.i(logTag, "onDestroy called.");
        }
    }

    /**
     * Back goes to the main screen through returnToMain instead of the previous activity, and the
     * menu key is consumed with no action.
     */
    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        switch (keyCode) {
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
     * Logs only in debug mode.
     */
    @Override
    protected void onStart() {
        super.onStart();
        if (debug) {
            Log.i(logTag, "onStart called.");
        }
    }
}
