/*
 * Runs the checks needed before diagnosis, then either moves on to DiagMainActivity or stops at
 * the first check that fails. onCreate reads the selected vehicle from the intent. If
 * AppConfig.recordPaused is set it goes straight to diagnosis; otherwise it shows a wait dialog
 * and starts startVerification. That worker thread stores device values in static AppConfig
 * fields. On a failure it posts a message code to messageHandler, which shows a dialog on the main
 * thread. On success the worker calls startDiagMain itself. checkDongle and verifyLicense talk to
 * the box through UsbPacketCodec.sendAndReceive and judge each reply by fixed bytes.
 */
package com.ralbevex.diag.activity;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.KeyEvent;

import com.ralbevex.base.BaseDiagActivity;
import com.ralbevex.config.AppConfig;
import com.ralbevex.diag.DawApp;
import com.ralbevex.diag.usb.UsbPacketCodec;
import com.ralbevex.diag.vehicles.VehicleInfo;
import com.ralbevex.network.NetworkUtils;
import com.ralbevex.scanbox.DeviceInfo;
import com.ralbevex.scanbox.ScanboxMainActivity;
import com.ralbevex.util.StorageHelper;
import com.jalbenor.buddy2.R;
import com.prilelor.AppInitializer;
import com.prilelor.log.Logger;
import com.prilelor.util.HexUtil;

import java.io.File;

/*
 * DiagboxCheckActivity：启动诊断前的检查
 *
 * BOX检查（读取序列号失败→提示检查BOX）、
 * 升级检查（有新版本→询问是否返回ScanboxMainActivity）、
 * 产品ID检查与授权检查。全部通过后跳DiagMainActivity。
 */
public class DiagboxCheckActivity extends BaseDiagActivity {
    /**
     * Read once when the class loads, so a later change to AppConfig.logTimestamps does not affect
     * the logging in this activity.
     */
    private static boolean debugEnabled = AppConfig.logTimestamps;

    /**
     * Holds the most recently shown alert; the button listeners dismiss it through this field
     * rather than through their DialogInterface argument.
     */
    AlertDialog dialog;
    private Bundle extras;
	private DawApp app;
    public String pendingAction = null;
    public String pendingBrand = null;
    public String pendingModel = null;
    public String pendingCode = null;
    private int state = 2;
    /**
     * Scratch fields that the handler and showUpdateConfirm overwrite each time they build a
     * dialog's text.
     */
    private String title = "";
    private String message = "";
    /**
     * Codes posted by the verification thread and dispatched in messageHandler. Each code maps to
     * one dialog, except MSG_DISMISS, which only clears the wait dialog.
     */
    private final int MSG_CHECK_SCANBOX = 1;
    private final int MSG_CONFIRM_UPDATE = 2;
    private final int MSG_DISMISS = 20;
    private final int MSG_PROBATION_END = 3;
    private final int MSG_PRODUCT_ID_ERROR = 4;

    private ProgressDialog progressDialog = null;

    private final int MSG_INIT = 1;
    private final int MSG_DEVICE_RESPONSE = 2;
    
    /**
     * Filled by readExtras from the selected VehicleInfo and lowercased, except modelYear. series,
     * region and licenseSuffix become path parts in verifyLicense.
     */
    private String brand = null;
    private String series = null;
    private String region = null;
    private String licenseSuffix = null;    
    private String modelYear = null;
    private VehicleInfo vehicleItem = null;
    /**
     * Posted when verifyLicense returns -1, which happens when the license file does not exist.
     */
    private final int MSG_NO_LICENSE = 5;
    
    /**
     * When non-null, verifyLicense uses this as the directory name in place of series.
     */
    private String altSeries = null;
    
    /**
     * Built on the thread that constructs the activity, so handleMessage runs on the main thread
     * and can show dialogs posted from the worker.
     */
    private final Handler messageHandler = new Handler() {

        @Override
        public void handleMessage(Message msg) {
            // Every message closes the wait dialog first, so MSG_DISMISS, which has an empty case,
            // still clears it.
            if (progressDialog != null && progressDialog.isShowing())
                progressDialog.dismiss();
            switch (msg.what) {
                case MSG_CHECK_SCANBOX:
                    title = getString(R.string.diag_boxcheck_title);
                    message = getString(R.string.check_scanbox);
                    showMessageDialog(title, message);
                    break;

                case MSG_CONFIRM_UPDATE:
                    showUpdateConfirm();
                    break;

                case MSG_PROBATION_END:
                    title = getString(R.string.diag_boxcheck_title);
                    message = getString(R.string.probation_end_text);
                    showMessageDialog(title, message);
                    break;

                case MSG_PRODUCT_ID_ERROR:
                    title = getString(R.string.diag_boxcheck_title);
                    message = AppConfig.recordFileName + "  "
                            + getString(R.string.productiderror);
                    showMessageDialog(title, message);
                    break;
                case MSG_DISMISS:
                    break;
               case MSG_NO_LICENSE:
                    title = getString(R.string.diag_boxcheck_title);
                    message = getString(R.string.no_licensefile_text);
                    showMessageDialog(title, message);
                    break;
            }
        }

    };

    /**
     * Used for every failure except the update prompt. Its only button dismisses the dialog and
     * calls returnToUpdateDownload.
     */
    private void showMessageDialog(String title, String message) {
        AlertDialog.Builder builder = new AlertDialog.Builder(
                DiagboxCheckActivity.this);
        builder.setTitle(title);
        builder.setMessage(message);

        builder.setPositiveButton(getString(R.string.bt_ok_Text),
                new DialogInterface.OnClickListener() {

                    @Override
                    public void onClick(DialogInterface arg0, int arg1) {
                        dialog.dismiss();
                        returnToUpdateDownload();
                    }
                });

        dialog = builder.show();
        // Outside touches and cancel are disabled, so the OK button is the only way to close the
        // dialog.
        dialog.setCanceledOnTouchOutside(false);
        dialog.setCancelable(false);

    }

    /**
     * With no extras, or with an Action other than StartCheckDiagFunc, vehicleItem stays as the
     * empty VehicleInfo that onCreate created.
     */
    private void readExtras() {
        extras = getIntent().getExtras();
        if (extras == null) {
            return;
        }
        String action = extras.getString("Action");

        if (action.equals("StartCheckDiagFunc")) {
            vehicleItem = (VehicleInfo) extras.getSerializable("SelectedVerItem");
            brand = vehicleItem.getMake().toLowerCase();
            series = vehicleItem.getLabel().toLowerCase();
            region = vehicleItem.getSerial().toLowerCase();
            // The fields are not filled from getters of the same name: region holds getSerial and
            // licenseSuffix holds getRegion. verifyLicense uses the first as a directory and the
            // second inside the file name.
            licenseSuffix= vehicleItem.getRegion().toLowerCase();
            modelYear = vehicleItem.getEngineCode();
            altSeries = vehicleItem.getPlate();
        }
    };

    /**
     * Creates the progress dialog; startVerification calls show on this same instance, so this
     * must run first or progressDialog is null.
     */
    private void showWaitDialog() {
        String title = getString(R.string.waitting_title);
        String message = getString(R.string.waitting_Text);
        progressDialog = new ProgressDialog(DiagboxCheckActivity.this);
        progressDialog.setTitle(title);
        progressDialog.setMessage(message);
        progressDialog.setCancelable(false);
        progressDialog.show();
        progressDialog.setCanceledOnTouchOutside(false);
    }

    /**
     * The checks run in a fixed order, and the first failure posts its code and ends the thread.
     * The order is: box serial, downloaded software version against firmware, product id when
     * pidPolling is set, then dongle and license when pidFailed is set. After that, a registration
     * upload runs when pidCached is set.
     */
    private void startVerification() {
        progressDialog.show();
        new Thread(new Runnable() {

            @Override
            public void run() {
            	int result;
                // A null serial stops the chain with MSG_CHECK_SCANBOX before any other device
                // read.
                AppConfig.recordFilePath = DeviceInfo.readSerialNumber();
                if (AppConfig.recordFilePath == null) {
                    Message msg = messageHandler.obtainMessage(MSG_CHECK_SCANBOX);
                    messageHandler.sendMessage(msg);
                    return;
                }
  

                AppConfig.recordDuration = DeviceInfo.readFirmwareCode();
                AppConfig.recordStatus = DeviceInfo.readFirmwareVersion();

                // Version code and name of the software package stored under autodiagBackupDir
                // plus updateDownloadDir.
                AppConfig.recordMaxTime = DeviceInfo.readSwVersionCode(AppConfig.autodiagBackupDir+AppConfig.updateDownloadDir);
                AppConfig.recordTag = DeviceInfo.readSwVersionName(AppConfig.autodiagBackupDir+AppConfig.updateDownloadDir);

                // Prompts only when the stored code is strictly greater than the firmware code.
                // For example, 12 against 11 prompts, while 11 against 11 continues.
                if (AppConfig.recordMaxTime > AppConfig.recordDuration) {
                    Message msg = messageHandler.obtainMessage(MSG_CONFIRM_UPDATE);
                    messageHandler.sendMessage(msg);
                    return;
                }



                if (AppConfig.pidPolling) {
                    if (!DeviceInfo.verifyAuthorization()) {
                        Message msg = messageHandler.obtainMessage(MSG_PRODUCT_ID_ERROR);
                        messageHandler.sendMessage(msg);
                        return;
                    }
                }

                if (AppConfig.pidFailed) {
                    if (!checkDongle()) {
                        Message msg = messageHandler.obtainMessage(MSG_PROBATION_END);
                        messageHandler.sendMessage(msg);
                        return;
                    }
                    // verifyLicense gives -1 for a missing file, -2 for a rejected exchange and 1
                    // on success; only the two negative results stop the chain.
                    result=verifyLicense();
                		if(result ==-1){
                            Message msg = messageHandler.obtainMessage(MSG_NO_LICENSE);
                            messageHandler.sendMessage(msg);
                            return;
                        }else if(result ==-2){
                            Message msg = messageHandler.obtainMessage(MSG_PROBATION_END);
                            messageHandler.sendMessage(msg);
                            return;
                        }                 

                }
                
                // The upload runs only when prepareOss returns a positive value, and its outcome
                // does not block the move to diagnosis.
                if (AppConfig.pidCached)
                {
                					if (NetworkUtils.prepareOss( app, DiagboxCheckActivity.this)>0)
          						  	uploadRegistration();
                }

                // Runs on the worker thread, so startActivity and finish are called from here, not
                // through the handler.
                startDiagMain(vehicleItem);

            }

        }).start();

    };

    /**
     * Opens AppConfig.appClass with Action UpdateDownloadOK and closes this activity; the fade is
     * applied after finish.
     */
    private void returnToUpdateDownload() {
        Intent intent = new Intent(DiagboxCheckActivity.this,
                AppConfig.appClass);
        Bundle bundle = new Bundle();
        bundle.putString("Action", "UpdateDownloadOK");
        intent.putExtras(bundle);
        startActivity(intent);
        finish();
        overridePendingTransition(android.R.anim.fade_in,
                android.R.anim.fade_out);

    }

    /**
     * Opens ScanboxMainActivity with Action BackToMain; this is the path taken when the user
     * accepts an update.
     */
    private void backToScanboxMain() {
        Intent intent = new Intent(DiagboxCheckActivity.this,
                ScanboxMainActivity.class);
        Bundle bundle = new Bundle();
        bundle.putString("Action", "BackToMain");
        intent.putExtras(bundle);
        startActivity(intent);
        finish();
        overridePendingTransition(android.R.anim.fade_in,
                android.R.anim.fade_out);

    };

    /**
     * Fills the confirm text with the serial, firmware version and downloaded version name that
     * startVerification stored in AppConfig. OK goes back to ScanboxMainActivity. Cancel skips the
     * update and starts diagnosis with the current vehicleItem.
     */
    public void showUpdateConfirm() {

        if (progressDialog != null && progressDialog.isShowing())
            progressDialog.dismiss();

        String confirm = null;
        confirm = getString(R.string.diag_updateconnector_confirm);

        title = getString(R.string.diag_boxcheck_title);
        message = String.format(confirm, AppConfig.recordFilePath, AppConfig.recordStatus,
                AppConfig.recordTag);
        AlertDialog.Builder builder = new AlertDialog.Builder(
                DiagboxCheckActivity.this);
        builder.setIcon(R.drawable.icon);
        builder.setTitle(title);
        builder.setMessage(message);
        builder.setPositiveButton(getString(R.string.bt_ok_Text),
                new DialogInterface.OnClickListener() {

                    @Override
                    public void onClick(DialogInterface arg0, int arg1) {
                        dialog.dismiss();
                        backToScanboxMain();
                    }
                });
        builder.setNegativeButton(getString(R.string.bt_cancel_Text),
                new DialogInterface.OnClickListener() {

                    @Override
                    public void onClick(DialogInterface arg0, int arg1) {
                        dialog.dismiss();

                        startDiagMain(vehicleItem);

                    }
                });

        dialog = builder.show();
        dialog.setCanceledOnTouchOutside(false);
        dialog.setCancelable(false);

    };

    /**
     * Passes the vehicle on under SelectedVerItem, the same key readExtras reads, with Action
     * StartDiagFunc, and then closes this activity.
     */
    public void startDiagMain(VehicleInfo vehicle) {
        Intent intent = new Intent(DiagboxCheckActivity.this,
                DiagMainActivity.class);
        Bundle bundle = new Bundle();
        bundle.putString("Action", "StartDiagFunc");
        bundle.putSerializable("SelectedVerItem", vehicle);
        intent.putExtras(bundle);
        startActivity(intent);
        finish();
        overridePendingTransition(android.R.anim.fade_in,
                android.R.anim.fade_out);
    };

    /**
     * Sends a three-byte request and returns true only when the first three reply bytes match
     * fixed values. recvBuf starts zeroed, so a reply that writes nothing gives false.
     */
    public boolean checkDongle() {

        byte[] sendBuf = new byte[125];
        byte[] recvBuf = new byte[256];
        int recvLen = 0, sendLen = 0;
        int index = 0;

        sendLen = 3;
        sendBuf[index++] = (byte) 0x81;

        sendBuf[index++] = (byte) 0x05;

        sendBuf[index++] = (byte) 0x02;
        recvLen = UsbPacketCodec.sendAndReceive(sendBuf, sendLen, recvBuf, 256, 10000);
        if ((recvBuf[0] & 0xff) != 0x81 || (recvBuf[1] & 0xff) != 0x05
                || (recvBuf[2] & 0xff) != 0x4f)
            return false;
        else
            return true;
    };

    /**
     * Returns -1 when the license file is missing, and deletes its directory. Returns -2 when any
     * of three exchanges fails, and 1 when all pass. The exchanges are: send the license record,
     * send the derived key, then send a two-byte query whose five reply bytes must match.
     */
    public int verifyLicense() {

        String licenseDir = "";
        String licensePath = "";
        int index = 0;

        // Path is backupDir + vehicleDataDir + series/region/licnese_<suffix>.dat. For example,
        // series abc, region eu and suffix x give .../abc/eu/licnese_x.dat.
        licenseDir = AppConfig.autodiagBackupDir + AppConfig.vehicleDataDir + series+"/"+region+"/";
        licensePath = licenseDir + "licnese_" + licenseSuffix.toLowerCase()+".dat";
        if(altSeries!=null){
        licenseDir = AppConfig.autodiagBackupDir + AppConfig.vehicleDataDir + altSeries+"/"+region+"/";
        licensePath = licenseDir + "licnese_" + licenseSuffix.toLowerCase()+".dat";
        };
        File file=new File(licensePath);
        // A missing file removes the whole vehicle directory before returning -1.
        if(!file.exists()){
        		StorageHelper.deleteDirectory(licenseDir);
           return -1;
        }

        // Refreshes the serial and device id in AppConfig before the key is derived from the
        // license directory.
        AppConfig.recordFilePath = DeviceInfo.readSerialNumber();
        AppConfig.recordChecksum = DeviceInfo.readDeviceId();
        AppInitializer.networkService.computeDigest(licenseDir, series, licenseSuffix);
        // The key is length-prefixed: key[0] holds the byte count, and the copy below sends key[0]
        // + 1 bytes.
        byte[] key = AppInitializer.networkService.computeLengthPrefixedDigest(licenseDir, series, licenseSuffix);
        byte[] recordBuffer = AppInitializer.networkService.readFile(licensePath);
        byte[] sendBuf = new byte[256];
        byte[] recvBuf = new byte[256];
        int recvLen = 0, sendLen = 0;

        index = 0;
        sendBuf[index++] = (byte) 0x81;
        sendBuf[index++] = (byte) 1;//send license file
        // recordBuffer is length-prefixed too: bytes 0 through recordBuffer[0] follow the two
        // header bytes. For example, recordBuffer[0] = 10 copies 11 bytes and gives a packet
        // length of 13.
        for (int i = 0; i <= recordBuffer[0]; i++) {
            sendBuf[index + i] = recordBuffer[i];
        }
        index += recordBuffer[0] + 1;

        recvLen = UsbPacketCodec
                .sendAndReceive(sendBuf, index, recvBuf, 256, 10000);

        // The first step passes only when the reply repeats the request header and its third byte
        // is 0x4f.
        if ((recvBuf[0] & 0xff) == 0x81 && (recvBuf[1] & 0xff) == (byte) 1 && (recvBuf[2] & 0xff) == 0x4f) {
            sendLen = 3;
            index = 0;
            sendBuf[index++] = (byte) 0x81;
            sendBuf[index++] = (byte) 2;//send key
            for (int i = 0; i <= key[0]; i++) {
                sendBuf[index + i] = key[i];
            }
            index += key[0] + 1;

            recvLen = UsbPacketCodec.sendAndReceive(sendBuf, index, recvBuf, 256,
                    10000);
            if ((recvBuf[0] & 0xff) != 0x81 || (recvBuf[1] & 0xff) != (byte)2
                    || (recvBuf[2] & 0xff) != 0x4f) {
                return -2;
            } else {
                // The third request sends only the two header bytes (length 2), so key bytes left
                // in sendBuf are not transmitted.
                sendLen = 3;
                index = 0;
                sendBuf[index++] = (byte) 0x81;
                sendBuf[index++] = (byte) 4;
                recvLen = UsbPacketCodec
                        .sendAndReceive(sendBuf, 2, recvBuf, 256, 10000);
                // Any mismatch in the five fixed reply bytes counts as a rejection and returns -2.
                if ((recvBuf[0] & 0xff) != 0x81 || (recvBuf[1] & 0xff) != (byte) 0x04
                        || (recvBuf[2] & 0xff) != 0x93 || (recvBuf[3] & 0xff) != (byte) 0x59
                        || (recvBuf[4] & 0xff) != 0x29) {
                    return -2;
                } else {
                    return 1;
                }
            }
        } else {
            return -2;
        }
    };

    /**
     * Reads the product key, hex-encodes it and uploads it together with the serial held in
     * AppConfig.recordFilePath. Nothing is sent when the key is null.
     */
    public void uploadRegistration() {

        AppConfig.recordBuffer = DeviceInfo.readProductKey();
		if (AppConfig.recordBuffer != null)
		{
			String productKey = HexUtil.toHex(AppConfig.recordBuffer);
			AppInitializer.sessionManager.uploadIcid(AppConfig.recordFilePath, productKey);
		}


    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        if (debugEnabled)
            Logger.log("UpdateDownloadActivity", "onCreate");
		app = (DawApp) getApplication();
        // Starts with an empty VehicleInfo, so startDiagMain gets a non-null item even when
        // readExtras finds no vehicle.
        vehicleItem = new VehicleInfo();

        readExtras();

        // recordPaused skips every check; otherwise the wait dialog is created before
        // startVerification shows it.
        if (AppConfig.recordPaused == true) {
            startDiagMain(vehicleItem);
        } else {
            showWaitDialog();
            startVerification();
        }
    };

    /**
     * startDiagMain can finish the activity while the wait dialog is still up; dismissing it here
     * keeps it from outliving the window.
     */
    @Override
    protected void onDestroy() {
        super.onDestroy();
        if (debugEnabled)
            Logger.log("UpdateDownloadActivity", "onDestroy");
        if (progressDialog != null) {
            progressDialog.dismiss();
        }

    };

    /**
     * Consuming these keys means the screen can be left only through a dialog button or a
     * completed check; other keys go to the base class.
     */
    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // 拦截返回键和菜单键
        if (keyCode == KeyEvent.KEYCODE_BACK) {
            return true;
        } else if (keyCode == KeyEvent.KEYCODE_MENU) {
            return true;
        }
        return super.onKeyDown(keyCode, event);
    }

    /**
     * Marks this screen as current in ActivityState each time it becomes visible.
     */
    @Override
    protected void onStart()
	{
		super.onStart();
		ActivityState.setCurrentActivity(ActivityState.ActivityId.DiagboxCheckActivity);
		if (debugEnabled)
			Logger.log("UpdateDownloadActivity", "onStart");
	};

}
