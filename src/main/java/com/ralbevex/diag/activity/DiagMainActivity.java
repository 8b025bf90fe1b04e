/*
 * Runs one diagnosis session. onCreate shows a waiting dialog and reads the "Action" extra, which
 * either starts DiagnoseThread or ends the session through exitDiag. DiagnoseThread records the
 * session, loads native libraries and blocks in the native diagnosis call. exitDiag always runs
 * the same order: broadcast EXIT_DIAGFUNC, close the id search, set the std state code to 1,
 * interrupt the worker, notify the scan box, then upload logs on a background thread whose outcome
 * reaches the handler as a Message. Moving from step to step is done by starting this activity
 * again with a new Action, and native helpers and the worker are shared through ActivityState.
 */
package com.ralbevex.diag.activity;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.v4.content.LocalBroadcastManager;
import android.view.KeyEvent;

import com.ralbevex.base.BaseDiagActivity;
import com.ralbevex.config.AppConfig;
import com.ralbevex.diag.DawApp;
import com.ralbevex.diag.entity.ModelOption;
import com.ralbevex.diag.ndk.DiagnoseMainJni;
import com.ralbevex.diag.ndk.SearchIDJni;
import com.ralbevex.diag.ndk.StdJni;
import com.ralbevex.diag.util.DateUtil;
import com.ralbevex.diag.util.ExitDialogs;
import com.ralbevex.diag.util.FileUtil;
import com.ralbevex.diag.util.NativeLibLoader;
import com.ralbevex.diag.vehicles.VehicleInfo;
import com.ralbevex.network.NetworkUtils;
import com.ralbevex.scanbox.ScanBoxManager;
import com.ralbevex.util.DeviceInfo;
import com.jalbenor.buddy2.R;
import com.prilelor.data.DiagDataManager;
import com.prilelor.log.Logger;

import java.io.File;

public class DiagMainActivity extends BaseDiagActivity {

    public static Boolean demoMode;
    /**
     * Static and reassigned at the end of every onCreate, after handleIntentAction has already
     * run, so both refer to the newest instance once creation completes.
     */
    public static Context context;
    public static LocalBroadcastManager broadcastManager;
    private final String tag = "DiagMainActivity";
    private Bundle intentExtras;
    private boolean debugEnabled = AppConfig.logTimestamps;
    private DawApp app;
    /**
     * MSG_FINISH_OK and MSG_UPLOAD_DONE are handled the same way; MSG_ERROR first shows a blocking
     * failure dialog that then takes the same branch.
     */
    private final int MSG_FINISH_OK = 1;
    private final int MSG_UPLOAD_DONE = 2;
    private final int MSG_ERROR = 3;
    /**
     * Set by exitDiag: 1 for DiagVerifyOK or ExitDiagFunc, 0 for DiagVerifyFail; after upload, 1
     * leads to a restart and 0 to the verify-fail dialog.
     */
    private int exitType = 0;
    private ProgressDialog progressDialog = null;
    private String diagDate;
    // Static, because RestartDiagFunc arrives in a new instance and runs the vehicle that the
    // last StartDiagFunc chose.
    private static String vehicleBrand = null;
    private static String vehicleModel = null;
    private static String vehicleSeries = null;
    private static String vehicleVersion = null;
    private static String diagWorkDir = null;
    private VehicleInfo vehicleItem = null;
    private static int vehicleCode = 0;
    /**
     * Bound to the thread that builds the activity, the main thread, so results sent from the
     * upload thread are handled on the UI thread, where the waiting dialog is dismissed first.
     */
    private final Handler handler = new Handler() {
        public void handleMessage(Message msg) {
            if (progressDialog != null && progressDialog.isShowing()) {
                progressDialog.dismiss();
            }

            switch (msg.what) {
                case MSG_FINISH_OK:
                case MSG_UPLOAD_DONE:
                    if (exitType == 1) {
                        ExitDialogs.showProgressAndRestart(DiagMainActivity.this);
                    } else {
                        ExitDialogs.showVerifyFailDialog(DiagMainActivity.this);
                    }
                    break;
                case MSG_ERROR:
                    showUploadFailDialog();
                    break;
            }
        }
    };

    public static void sendLocalBroadcast(Intent intent) {
        broadcastManager.sendBroadcast(intent);
    }

    /**
     * Extras must carry a string "Action"; with no extras, or with an action not listed here,
     * nothing starts and the waiting dialog stays open.
     */
    private void handleIntentAction() {
        intentExtras = getIntent().getExtras();
        if (intentExtras == null) {
            return;
        } else {
            String action = intentExtras.getString("Action");

            if (action.equals("StartDiagFunc")) {
                vehicleItem = (VehicleInfo) intentExtras.getSerializable("SelectedVerItem");
                // These values feed DiagnoseThread: diagWorkDir goes to the library loader and
                // SearchIDJni, vehicleVersion to SearchIDJni, vehicleCode to StdJni.
                vehicleBrand = vehicleItem.getLabel().toLowerCase();
                vehicleModel = vehicleItem.getModel().toLowerCase();
                vehicleSeries = vehicleItem.getPlate();
                vehicleVersion = vehicleItem.getRegion().toLowerCase();
                diagWorkDir = vehicleItem.getEngineCode();
                vehicleCode = vehicleItem.getMileage();

                // The message-box thread and the worker start independently, with no ordering
                // between them.
                new ShowWaitingMessageThread().start();
                // Kept in ActivityState so exitDiag and DiagResultActivity can interrupt it later.
                ActivityState.worker = new DiagnoseThread();
                ActivityState.worker.start();
            } else if (action.equals("DiagVerifyFail")) {
                exitDiag(0);

            } else if (action.equals("DiagVerifyOK") || action.equals("ExitDiagFunc")) {
                exitDiag(1);

            } else if (action.equals("RestartDiagFunc")) {
                // Does not read "SelectedVerItem". DiagnoseThread uses the vehicle fields as the
                // last StartDiagFunc set them.
                new ShowWaitingMessageThread().start();
                ActivityState.worker = new DiagnoseThread();
                ActivityState.worker.start();
            }
        }

    }

    /**
     * Expects progressDialog to exist, which onCreate guarantees by calling showWaitingDialog
     * before handleIntentAction; the network work runs off the UI thread.
     */
    private void uploadDiagFiles() {
        progressDialog.show();

        new Thread(new Runnable() {
            public void run() {
                File logFile, imgFile;
                String fileId, filePath;
                int netStatus = 0, retValue = 0;
                Message msg = new Message();

                // When recordPaused is set nothing is uploaded and the handler gets MSG_FINISH_OK
                // at once.
                if (AppConfig.recordPaused) {
                    msg = handler.obtainMessage(MSG_FINISH_OK);
                } else {
                    netStatus = NetworkUtils.prepareOss(app, DiagMainActivity.this);
                    // A result of zero or less skips every upload; the error text file is passed
                    // to FileUtil.encodeFile and kept on disk.
                    if (netStatus <= 0) {
                        FileUtil.encodeFile(AppConfig.diagErrorText);
                        msg = handler.obtainMessage(MSG_ERROR);
                    } else {
                        logFile = new File(AppConfig.diagErrorText);
                        // Three uploads run in order: error text, session database, vehicle-id
                        // file. A failure is kept in msg, the remaining uploads still run, and at
                        // the end MSG_ERROR is sent instead of MSG_UPLOAD_DONE.
                        retValue = NetworkUtils.uploadDiagWithPath(
                                app, AppConfig.bluetoothPairingCode, AppConfig.diagResultText, AppConfig.diagErrorText);
                        // The local error text file is deleted only when its upload returns 1;
                        // otherwise it stays for a later attempt.
                        if (retValue == 1) {
                            logFile.delete();
                        } else {
                            FileUtil.encodeFile(AppConfig.diagErrorText);
                            msg = handler.obtainMessage(MSG_ERROR);
                        }

                        // dbName and idInMain were set by DiagnoseThread; a successful upload
                        // marks that main record with upload flag 1.
                        fileId = DiagDataManager.CurrentDiagData().dbName;
                        filePath = AppConfig.autodiagDataPath + DiagDataManager.CurrentDiagData().dbName;
                        retValue = NetworkUtils.uploadDiagWithPath(
                                app, AppConfig.bluetoothPairingCode, fileId, filePath);
                        if (retValue == 1) {
                            DiagDataManager.CurrentDiagMainHelper().setUploadFlag((int) DiagDataManager.CurrentDiagData().idInMain, 1);
                        } else {
                            msg = handler.obtainMessage(MSG_ERROR);
                        }

                        // diagVehicleId is a file path: DiagnoseThread sets it to the backup
                        // directory and DiagResultActivity appends the session id, e.g. dir +
                        // "T_NAME_V_Result_OK".
                        imgFile = new File(AppConfig.diagVehicleId);
                        retValue = NetworkUtils.uploadDiagWithPath(
                                app, AppConfig.bluetoothPairingCode, AppConfig.diagSessionId, AppConfig.diagVehicleId);
                        if (retValue == 1) {
                            // When feedback recorded an error code (diagSaved true), uploadError
                            // must also return 1 before the file is deleted.
                            if (AppConfig.diagSaved) {
                                retValue = NetworkUtils.uploadError(app, AppConfig.bluetoothPairingCode, AppConfig.diagSessionId, AppConfig.diagVehicleId);
                                if (retValue == 1) {
                                    imgFile.delete();
                                } else {
                                    msg = handler.obtainMessage(MSG_ERROR);
                                }
                            } else {
                                imgFile.delete();
                            }
                        } else {
                            msg = handler.obtainMessage(MSG_ERROR);
                        }

                        // msg starts as an empty Message whose what is 0, so an earlier MSG_ERROR
                        // survives here; otherwise the result becomes MSG_UPLOAD_DONE.
                        if (msg.what != MSG_ERROR) {
                            msg = handler.obtainMessage(MSG_UPLOAD_DONE);
                        }
                    }
                }

                handler.sendMessage(msg);
            }
        }).start();
    }

    /**
     * Opens the feedback screen and finishes this instance; called from DiagnoseThread after the
     * native diagnosis returns a positive value.
     */
    private void showResultActivity() {
        Intent intent = new Intent(this, DiagResultActivity.class);
        Bundle bundle = new Bundle();

        bundle.putString("Action", "DiagResult");

        intent.putExtras(bundle);
        startActivity(intent);
        finish();

        overridePendingTransition(android.R.anim.fade_in, android.R.anim.fade_out);
    }

    /**
     * Back cancels the dialog but an outside touch does not; keyListener also dismisses it on
     * back.
     */
    public void showWaitingDialog() {
        String waittingTitle = getString(R.string.waitting_title);
        String waittingBody = getString(R.string.waitting_Text);

        progressDialog = new ProgressDialog(this);
        progressDialog.setTitle(waittingTitle);
        progressDialog.setMessage(waittingBody);
        progressDialog.setIndeterminate(false);
        progressDialog.setCancelable(true);
        progressDialog.show();
        progressDialog.setCanceledOnTouchOutside(false);
        progressDialog.setOnKeyListener(keyListener);
    }

    /**
     * Requires ActivityState.searchIdJni, stdJni and worker from an earlier DiagnoseThread run.
     * The order matters: state code 1 and the interrupt stop the running session before
     * ScanBoxManager is told and before uploading begins.
     */
    public void exitDiag(int exitType) {

        this.exitType = exitType;

        boolean demo = AppConfig.recordPaused;

        Intent intent = new Intent("EXIT_DIAGFUNC");
        intent.setFlags(Intent.FLAG_INCLUDE_STOPPED_PACKAGES);
        sendLocalBroadcast(intent);

        ActivityState.searchIdJni.dbdClose();

        ActivityState.stdJni.setStateCode(1);
        ActivityState.worker.interrupt();

        ScanBoxManager.onDiagExit();

        uploadDiagFiles();

    }

    public void dismissWaitingDialog() {
        // Skips dismissing while the activity is finishing.
        if (isFinishing()) return;

        if (progressDialog != null && progressDialog.isShowing()) {
            progressDialog.dismiss();
        }
    }

    /**
     * 1 restarts with DiagVerifyOK and any other value with DiagVerifyFail; the new instance maps
     * these to exitType 1 and 0.
     */
    public void restartWithVerifyResult(int value) {
        Intent intent = new Intent(this, DiagMainActivity.class);
        Bundle bundle = new Bundle();

        if (value == 1) {
            bundle.putString("Action", "DiagVerifyOK");
        } else {
            bundle.putString("Action", "DiagVerifyFail");
        }

        intent.putExtras(bundle);
        startActivity(intent);
        finish();
        overridePendingTransition(android.R.anim.fade_in, android.R.anim.fade_out);
    }

    /**
     * The dialog cannot be cancelled, so OK is the only way on, and OK takes the same exitType
     * branch as a successful upload.
     */
    public void showUploadFailDialog() {

        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        AlertDialog dialog;

        builder.setIcon(R.drawable.icon);
        builder.setTitle(getString(R.string.record_title));
        builder.setMessage(getString(R.string.logupload_fail));
        builder.setPositiveButton(getString(R.string.bt_ok_Text), new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int which) {
                if (exitType == 1) {
                    ExitDialogs.showProgressAndRestart(DiagMainActivity.this);
                } else {
                    ExitDialogs.showVerifyFailDialog(DiagMainActivity.this);
                }
            }
        });

        dialog = builder.show();
        dialog.setCancelable(false);
        dialog.setCanceledOnTouchOutside(false);
    }

    @Override
    public void finish() {
        super.finish();
        if (debugEnabled) Logger.debug(tag, "finish called.");
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        if (debugEnabled) Logger.debug(tag, "onCreate");

        app = (DawApp) getApplication();

        vehicleItem = new VehicleInfo();

        // Created before handleIntentAction so that exitDiag, reached from there, finds a dialog
        // for uploadDiagFiles to show.
        showWaitingDialog();

        if (AppConfig.recordPaused) {
            if (debugEnabled) Logger.debug(tag, "DiagMain DEMO");
        } else {
            String dirMk;
            // Per-pairing-code backup folder, the same directory DiagnoseThread later uses for
            // diagErrorText and diagVehicleId; it is created only when the base directory is set.
            dirMk = AppConfig.autodiagBackupDir + AppConfig.crashDir + AppConfig.bluetoothPairingCode + "/";
            File dirPath = new File(dirMk);

            if (AppConfig.autodiagBackupDir != null) {
                dirPath.mkdirs();
            }
        }

        handleIntentAction();
        if (debugEnabled) Logger.debug(tag, "DiagMain:" + vehicleModel + vehicleSeries);

        demoMode = false;

        ActivityState.enabled = false;
        ActivityState.setCurrentActivity(ActivityState.ActivityId.NoActivity);

        context = DiagMainActivity.this;

        broadcastManager = LocalBroadcastManager.getInstance(context);
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        if (debugEnabled) Logger.debug(tag, "onDestroy");
        DiagnoseThread.interrupted();

        if (progressDialog != null) {
            progressDialog.dismiss();
        }
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // Back and menu are consumed, so neither key leaves the session from this screen.
        boolean result = false;

        if (debugEnabled) Logger.debug(tag, "onKeyDown called.");

        if (keyCode == KeyEvent.KEYCODE_BACK) {
            result = true;
        } else if (keyCode == KeyEvent.KEYCODE_MENU) {
            result = true;
        } else {
            result = super.onKeyDown(keyCode, event);
        }
        return result;
    }

    @Override
    protected void onPause() {
        super.onPause();
        if (debugEnabled) Logger.debug(tag, "onPause");
    }

    @Override
    protected void onRestart() {
        super.onRestart();
        if (debugEnabled) Logger.debug(tag, "onRestart");
    }

    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState) {
        super.onRestoreInstanceState(savedInstanceState);
        if (debugEnabled) Logger.debug(tag, "onRestoreInstanceState.");
    }

    @Override
    protected void onResume() {
        super.onResume();
        if (debugEnabled) Logger.debug(tag, "onResume");
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        if (debugEnabled) Logger.debug(tag, "onSaveInstanceState");
    }

    @Override
    protected void onStart() {
        super.onStart();
        if (debugEnabled) Logger.debug(tag, "onStart");
    }

    @Override
    protected void onStop() {
        super.onStop();
        if (debugEnabled) Logger.debug(tag, "onStop");
    }

    @Override
    public void onWindowFocusChanged(boolean hasFocus) {
        super.onWindowFocusChanged(hasFocus);
        if (debugEnabled) Logger.debug(tag, "onWindowFocusChanged");
    }

    /**
     * Returns false so the dialog still handles the key itself after dismissWaitingDialog.
     */
    private DialogInterface.OnKeyListener keyListener = new DialogInterface.OnKeyListener() {
        public boolean onKey(DialogInterface dialog, int keyCode, KeyEvent event) {
            if (keyCode == KeyEvent.KEYCODE_BACK && event.getAction() == KeyEvent.ACTION_DOWN) {
                dismissWaitingDialog();
            }

            return false;
        }
    };

    /**
     * Shows ShowMessageBoxActivity with the waiting title and text packed in a ModelOption under
     * "SPT_MESSAGEBOX_TEXT".
     */
    class ShowWaitingMessageThread extends Thread {
        public void run() {
            ModelOption option = new ModelOption();
            Intent intent = new Intent(DiagMainActivity.this, ShowMessageBoxActivity.class);
            Bundle bundle = new Bundle();

            option.setSize(5);
            option.setName(getString(R.string.waitting_title));
            option.setDescription(getString(R.string.waitting_Text));

            bundle.putSerializable("SPT_MESSAGEBOX_TEXT", option);
            intent.putExtras(bundle);
            startActivity(intent);
        }
    }

    /**
     * Runs one whole session on its own thread, because DiagnoseMain blocks until the native
     * diagnosis ends.
     */
    public class DiagnoseThread extends Thread {
        public void run() {
            diagDate = DateUtil.currentCompactTimestamp();

            DiagDataManager.CurrentDiagMain().clear();
            DiagDataManager.CurrentDiagMain().diag_date = diagDate;
            DiagDataManager.CurrentDiagMain().diag_vehicle = AppConfig.diagVehicleName.toUpperCase();
            // Example: timestamp "T", vehicle "Name", version "V" give dataname "TNameV" and,
            // below, database "TNameV.db".
            DiagDataManager.CurrentDiagMain().diag_dataname = diagDate + AppConfig.diagVehicleName + AppConfig.diagVehicleVersion;
            DiagDataManager.CurrentDiagMain().diag_sn = AppConfig.bluetoothPairingCode;
            // An empty timestamp skips creating the main record and session database.
            if (diagDate.length() != 0) {
                // Database setup is skipped while recordPaused is set, which is also when
                // uploadDiagFiles uploads nothing.
                if (!AppConfig.recordPaused) {
                    DiagDataManager.CurrentDiagData().clear();
                    DiagDataManager.CurrentDiagData().idInMain =
                            DiagDataManager.CurrentDiagMainHelper().insert(DiagDataManager.CurrentDiagMain()); /*將上面設定內容insert到第idInMain個data*/
                    DiagDataManager.CurrentDiagData().dbName = DiagDataManager.CurrentDiagMain().diag_dataname + ".db";
                    DiagDataManager.initCurrentDiagDataHelper(AppConfig.autodiagDataPath, DiagDataManager.CurrentDiagData().dbName);
                }

            }

            AppConfig.diagDebug = true;

            // With the example values diagResultText is "T_NAME_V" and diagErrorText is backupDir
            // + crashDir + code + "/T_NAME_V".
            AppConfig.diagResultText = diagDate + '_' + AppConfig.diagVehicleName.toUpperCase() + '_' + AppConfig.diagVehicleVersion;
            AppConfig.diagErrorText = AppConfig.autodiagBackupDir + AppConfig.crashDir + AppConfig.bluetoothPairingCode + '/' + AppConfig.diagResultText;
            AppConfig.diagStatusText = "" + AppConfig.bluetoothPairingCode + '_' + diagDate + '_' + AppConfig.diagVehicleName.toUpperCase() + AppConfig.diagVehicleVersion + ":" + '\n';

            if (AppConfig.recordPaused) {
                AppConfig.diagStatusText += "demo" + " " + '\n';
            }

            FileUtil.writeLog(AppConfig.diagStatusText, AppConfig.diagErrorText);

            // Base session id and vehicle-id path; DiagResultActivity appends a suffix to both,
            // and diagSaved and diagFrameCount are reset here before that feedback.
            AppConfig.diagSessionId = AppConfig.diagResultText + "_Result";
            AppConfig.diagVehicleId = AppConfig.autodiagBackupDir + AppConfig.crashDir + AppConfig.bluetoothPairingCode + '/';
            AppConfig.diagSaved = false;
            AppConfig.diagFrameCount = 0;

            if (debugEnabled) Logger.debug(tag, "ResultFile:" + AppConfig.diagSessionId);

            // Replaces the header written above with a second log line of record settings and app
            // version.
            AppConfig.diagStatusText = AppConfig.recordFilePath
                    + "," + AppConfig.recordStatus
                    + "," + AppConfig.buddyPackageName;
            AppConfig.diagStatusText += DeviceInfo.getAppVersionName(DiagMainActivity.this) + '\n';
            FileUtil.writeLog(AppConfig.diagStatusText, AppConfig.diagErrorText);

            AppConfig.diagWorkDir = diagWorkDir;
            // Libraries load before any JNI wrapper below is created.
            NativeLibLoader libLoader = new NativeLibLoader();
            libLoader.loadLibraries(AppConfig.autodiagCacheDir, diagWorkDir);

            ActivityState.searchIdJni = new SearchIDJni();
            ActivityState.searchIdJni.setDiagWorkDir(diagWorkDir, vehicleVersion);

            ActivityState.stdJni = new StdJni();
            ActivityState.stdJni.InitStdJniEnv();
            // State 0 marks a running session; exitDiag and DiagResultActivity set 1 to end it.
            ActivityState.stdJni.setStateCode(0);
            ActivityState.stdJni.setVehicleCode(vehicleCode);

            DiagnoseMainJni diagMain = new DiagnoseMainJni();
            int value = diagMain.DiagnoseMain(AppConfig.autodiagCacheDir);

            // A positive result opens the feedback screen; zero or less restarts this activity
            // with DiagVerifyFail.
            if (value > 0) {
                showResultActivity();

            } else {
                restartWithVerifyResult(0);

            }
        }
    }

}
