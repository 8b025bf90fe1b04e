/*
 * Asks the user to confirm a batch cleanup of stored vehicle data, then runs it on a background
 * thread while a progress dialog is shown. The worker removes old versions, may strip two library
 * files from each local package, clears version directories whose names pass an alias check,
 * cleans files per default language and records free space. It reports only through Message codes
 * posted to handler, which runs on the main thread and turns each code into a dialog. Success,
 * error, cancel and the back key all finish this activity and start VehicleUpdateMainActivity.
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

import com.ralbevex.base.BaseActivity;
import com.ralbevex.config.AppConfig;
import com.ralbevex.diag.DawApp;
import com.ralbevex.diag.vehicles.VehicleBrandUtils;
import com.ralbevex.diag.vehicles.VehicleInfo;
import com.ralbevex.diag.vehicles.VehicleSoftwareScanner;
import com.ralbevex.diag.vehicles.VersionInfo;
import com.ralbevex.util.StorageHelper;
import com.jalbenor.buddy2.R;
import com.prilelor.services.codes.ProductCatalog;

import java.io.File;
import java.util.ArrayList;

public class VehicleDeletOldVersionActivity extends BaseActivity {

    private final String logTag = "VehicleUpdateSelectActivity";
    /**
     * Gates the lifecycle Log.i calls; with false none of them run.
     */
    private boolean debugEnabled = false;

    /**
     * Built and initialized in onCreate; the worker thread only calls into it after that.
     */
    private VehicleSoftwareScanner vehicleDatabase;
    /**
     * Reassigned by the worker thread to each listing it fetches, so it holds whichever list was
     * read last.
     */
    private ArrayList<VehicleInfo> vehicles = new ArrayList<VehicleInfo>();
    /**
     * Serves as the loop counter of the worker's two version-directory passes, so it is shared
     * activity state rather than a local.
     */
    int index = 0;
    int count = 0;

    private ProgressDialog progressDialog = null;
    /**
     * Codes the worker posts to handler; each one selects a single branch of its switch.
     */
    private final int msgHideProgress = 1;
    private final int msgShowSuccess = 2;
    private final int msgNoSdCard = 3;
    private final int msgNoVehicle = 4;
    /**
     * Names of the two files deleted from each local package directory when
     * ProductCatalog.isSupported returns 1.
     */
    private String firstLibFile = "libDIAG1.so";
    private String secondLibFile = "libDIAG2.so";
    private ArrayList<VersionInfo> vehicleEntries = new ArrayList<VersionInfo>();
    /**
     * The no-argument Handler binds to the looper of the thread that creates the activity, so
     * handleMessage runs on the main thread and can touch dialogs, which the worker thread must
     * not.
     */
    private final Handler handler = new Handler() {
        public void handleMessage(Message msg) {

            // Closes the progress dialog before any branch, so an error or success dialog never
            // appears on top of it.
            if (progressDialog != null && progressDialog.isShowing()) {
                progressDialog.dismiss();
            }

            switch (msg.what) {
                case msgHideProgress:
                    dismissProgressDialog();
                    break;

                case msgShowSuccess:
                    showSuccessDialog();
                    break;

                case msgNoSdCard:
                    showErrorDialog(getString(R.string.vehicle_delete_nosd));
                    break;

                case msgNoVehicle:
                    showErrorDialog(getString(R.string.vehicle_delete_novehicle));
                    break;
            }
        }
    };

    /**
     * Requires progressDialog to be built already; the passes run in a fixed order and the success
     * code is posted only after the last one.
     */
    private void deleteOldVersions(int type) {
        progressDialog.show();

        new Thread(new Runnable() {
            public void run() {

                Message message = new Message();

                // With no backup directory nothing is touched and the no-SD-card error is shown.
                if (AppConfig.autodiagBackupDir == null) {
                    message = handler.obtainMessage(msgNoSdCard);
                    handler.sendMessage(message);
                    return;
                }

                // The root is the backup directory joined with the vehicle data subpath, the same
                // root used by every later listing.
                vehicles = vehicleDatabase.listOldVersions(AppConfig.autodiagBackupDir + AppConfig.vehicleDataDir);

                // A null listing ends the work with the no-vehicle error before any deletion.
                if (vehicles == null) {
                    message = handler.obtainMessage(msgNoVehicle);
                    handler.sendMessage(message);
                    return;
                }

                for (int i = 0; i < vehicles.size(); i++) {
                    // The value returned by getEngineCode is used as a directory path and that
                    // directory is removed whole.
                    StorageHelper.deleteDirectory(vehicles.get(i).getEngineCode());
                }
                // The library files are removed only when isSupported returns exactly 1; any other
                // value skips this pass.
                if ((ProductCatalog.isSupported(AppConfig.pidFuelStatusCode) == 1)) {
                    vehicles.clear();
                    vehicles = vehicleDatabase.listLocalPackages(AppConfig.autodiagBackupDir + AppConfig.vehicleDataDir);
                    for (int i = 0; i < vehicles.size(); i++) {
                        // The path is the engine-code value plus a slash and the file name, so a
                        // value of "pkgA" yields "pkgA/libDIAG1.so"; each file is deleted only if
                        // it exists.
                        String x = vehicles.get(i).getEngineCode() + "/" + firstLibFile;
                        File file1 = new File(x);
                        if (file1.exists()) {
                            file1.delete();
                        }
                        String s = vehicles.get(i).getEngineCode() + "/" + secondLibFile;
                        File file2 = new File(s);
                        if (file2.exists()) {
                            file2.delete();
                        }
                    }
                }
                vehicleEntries.clear();
                // Fetched fresh because the earlier passes may have removed directories.
                vehicleEntries = vehicleDatabase.listVersionDirs(AppConfig.autodiagBackupDir + AppConfig.vehicleDataDir);
                for (index = 0; index < vehicleEntries.size(); index++) {
                    // Only entries whose name passes isKnownSecondaryAlias have their version
                    // directories cleared, with this activity passed along as the context.
                    if (VehicleBrandUtils.isKnownSecondaryAlias(vehicleEntries.get(index).getName())) {
                        vehicleDatabase.clearVersionDirs(VehicleDeletOldVersionActivity.this, vehicleEntries.get(index).getNotice());
                    }
                }

                vehicleEntries.clear();
                // Listed again so the language pass walks the directories left after the alias
                // pass rather than a stale list.
                vehicleEntries = vehicleDatabase.listVersionDirs(AppConfig.autodiagBackupDir + AppConfig.vehicleDataDir);
                for (index = 0; index < vehicleEntries.size(); index++) {
                    // Each remaining entry is cleaned against the default language name and code
                    // from AppConfig.
                    vehicleDatabase.cleanUnmatchedFiles(vehicleEntries.get(index).getNotice(), AppConfig.defaultLanguageName, AppConfig.defaultLanguageCode);
                }

                // Free space in MB on the backup directory, measured after the cleanup, is stored
                // in AppConfig.freeSpaceMb.
                AppConfig.freeSpaceMb = StorageHelper.getFreeSpaceMb(AppConfig.autodiagBackupDir);
                // Posted last, so the success dialog appears only after every pass has finished.
                message = handler.obtainMessage(msgShowSuccess);
                handler.sendMessage(message);
            }
        }).start();
    }


    /**
     * Skips when the activity is finishing, since the worker can post its result after that point;
     * the dialog cannot be cancelled, so OK is its only exit and leads back to the main update
     * screen.
     */
    private void showSuccessDialog() {
        if (isFinishing()) {
            return;
        }
        AlertDialog.Builder dialog = new AlertDialog.Builder(VehicleDeletOldVersionActivity.this);
        dialog.setIcon(R.drawable.icon);
        dialog.setTitle(getString(R.string.vehicle_downloaded_menu));
        dialog.setMessage(getString(R.string.vehicle_delete_succeed));
        dialog.setPositiveButton(getString(R.string.bt_ok_Text), new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int which) {
                returnToMain();
            }
        });
        AlertDialog alertDialog = dialog.show();
        alertDialog.setCancelable(false);
        alertDialog.setCanceledOnTouchOutside(false);
    }

    /**
     * Starts VehicleUpdateMainActivity with an Action extra of "ReturnToMain", finishes this
     * activity and applies a fade transition.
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

    /**
     * Builds the progress dialog that deleteOldVersions and handler later show and dismiss; the
     * bar runs from 0 to 500 and starts at 0.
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
        // Cancelable so the back key can close it; keyListener also dismisses it on back.
        progressDialog.setCancelable(true);
        progressDialog.show();
        progressDialog.setCanceledOnTouchOutside(false);
        progressDialog.setOnKeyListener(keyListener);
    }

    /**
     * Both error codes end here; OK dismisses the dialog and returns to the main update screen.
     */
    public void showErrorDialog(String error) {
        Dialog alertDialog = new AlertDialog.Builder(this).
                setTitle(getString(R.string.vehicle_select_title_Text)).
                setMessage(error).
                setPositiveButton(getString(R.string.bt_ok_Text), new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {
                        dialog.dismiss();
                        returnToMain();
                    }
                }).
                create();
        alertDialog.show();
        alertDialog.setCanceledOnTouchOutside(false);
    }

    /**
     * Checks for a finishing activity and for a dialog that is absent or already hidden, so it may
     * be called more than once.
     */
    public void dismissProgressDialog() {
        if (isFinishing()) {
            return;
        }
        if (progressDialog != null && progressDialog.isShowing()) {
            progressDialog.dismiss();
        }
    }

    /**
     * Reacts only to the back key's ACTION_DOWN, so the matching UP event does not dismiss a
     * second time; returning false lets the dialog's own cancel handling still run.
     */
    private DialogInterface.OnKeyListener keyListener = new DialogInterface.OnKeyListener() {
        public boolean onKey(DialogInterface dialog, int keyCode, KeyEvent event) {
            if (keyCode == KeyEvent.KEYCODE_BACK && event.getAction() == KeyEvent.ACTION_DOWN) {
                dismissProgressDialog();
            }
            return false;
        }
    };

    /**
     * Entry point of the flow, shown from onCreate; back and outside touches cannot dismiss it, so
     * one of its two buttons must be chosen.
     */
    public void showConfirmDialog() {
        AlertDialog.Builder dialog = new AlertDialog.Builder(this);
        dialog.setIcon(R.drawable.icon);
        dialog.setTitle(getString(R.string.vehicle_downloaded_menu));
        dialog.setMessage(getString(R.string.vehicle_batchdeleteold_confirm));
        dialog.setPositiveButton(getString(R.string.bt_ok_Text), new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int which) {
                // showProgressDialog comes first because deleteOldVersions calls show on the
                // dialog it creates; reversed, the field would still be null on the first run.
                showProgressDialog();
                deleteOldVersions(2);
            }
        });
        dialog.setNegativeButton(getString(R.string.bt_cancel_Text), new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int which) {
                returnToMain();
            }
        });
        AlertDialog alertDialog = dialog.show();
        alertDialog.setCancelable(false);
        alertDialog.setCanceledOnTouchOutside(false);
    }

    /**
     * Requires the application object to be a DawApp, whose ossClient initializes the scanner; no
     * layout is set, so the confirm dialog is the first thing the user sees.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        if (debugEnabled) Log.i(logTag, "onCreate called.");

        DawApp application = (DawApp) getApplication();

        vehicleDatabase = new VehicleSoftwareScanner();
        vehicleDatabase.initialize(this, application.ossClient);

        showConfirmDialog();
    }

    @Override
    protected void onStart() {
        super.onStart();
        if (debugEnabled) Log.i(logTag, "onStart called.");
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        if (debugEnabled) Log.i(logTag, "onDestroy called.");
    }

    /**
     * Back returns to the main update screen and MENU is consumed; any other key gets the default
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
}
