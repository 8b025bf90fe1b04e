/*
 * Shows the vehicle version history fetched from OSS as a list. onCreate first asks
 * NetworkUtils.prepareOss; if it returns a positive value, the layout is set, a progress dialog
 * appears, and a worker thread builds a language-specific file name, downloads and parses that
 * JSON into at most ten items, then posts MSG_LOADED so the handler on the main thread attaches
 * the adapter and button listeners. Otherwise a non-cancelable dialog sends the user to
 * AppConfig.appClass. The Back and OK buttons go to VersionMainActivity, while the hardware back
 * key goes to AppConfig.appClass.
 */
package com.ralbevex.version;

import android.app.AlertDialog;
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

import com.alibaba.sdk.android.oss.OSS;
import com.ralbevex.base.BaseActivity;
import com.ralbevex.config.AppConfig;
import com.ralbevex.diag.DawApp;
import com.ralbevex.diag.entity.ByteCodec;
import com.ralbevex.diag.util.LocaleUtil;
import com.ralbevex.network.NetworkUtils;
import com.jalbenor.buddy2.R;
import com.novacore.network.NetWorkGet;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONObject;

public class VehicleVersionShowActivity extends BaseActivity {

    // Debugging
    private final String TAG = "VehicleVersionShowActivity";
    private boolean debug = false;

    // Global Objects
    private DawApp app;

    // ListView with vehicle version item array
    private ListView listView;
    private VehicleVersionAdapter adapter;
    /**
     * loadVersionList replaces this list as a whole on the worker thread, and setupViews reads it
     * only after MSG_LOADED arrives, so the adapter gets the loaded list rather than this empty
     * one.
     */
    private ArrayList<VehicleVersionItem> versionList = new ArrayList<VehicleVersionItem>();

    // Bottom two buttons
    private Button backButton;
    private Button okButton;

    // Unused count
    private int unusedCountA = 0;
    private int unusedCountB = 0;

    // Progress Dialog
    private ProgressDialog progressDialog = null;
    private final int MSG_LOADED = 1;
    private final int MSG_FAILED = 2;
    /**
     * The handler is created with the activity on the main thread, so handleMessage and the view
     * setup it triggers run on the UI thread even though the message comes from the worker thread.
     */
    private final Handler handler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            if (progressDialog != null && progressDialog.isShowing())
                progressDialog.dismiss();

            switch (msg.what) {
                case MSG_LOADED:
                    setupViews();
                    dismissProgressDialog();
                    break;
                case MSG_FAILED:
                    break;
            }
        }
    };

    // 取消键盘监听
    private DialogInterface.OnKeyListener keyListener = new DialogInterface.OnKeyListener() {
        @Override
        public boolean onKey(DialogInterface dialog, int keyCode, KeyEvent event) {
            // The dismissal reacts only to the back ACTION_DOWN event. Returning false leaves the
            // key to the dialog's own handling.
            if (keyCode == KeyEvent.KEYCODE_BACK
                    && event.getAction() == KeyEvent.ACTION_DOWN) {
                dismissProgressDialog();
            }
            return false;
        }
    };

    /**
     * Must run on the main thread after loading finishes, because it wraps the current versionList
     * in a new adapter; built earlier, the adapter would hold the old empty list.
     */
    private void setupViews() {
        adapter = new VehicleVersionAdapter (versionList, this);
        listView.setAdapter(adapter);

        backButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                openVersionMain();
            }
        });

        okButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                openVersionMain();
            }
        });

        listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(final AdapterView<?> parent, View view, int position, long id) {
                // NOP
            }
        });
    }

    /**
     * Example: language "EN" gives "jalbenor/version/vehicle_en_version.json". A null language
     * falls back to the en file.
     */
    private void loadVersionList () {
        String fileName;

        if (AppConfig.defaultLanguageName != null)
            fileName = "jalbenor/version/vehicle_" +
                    AppConfig.defaultLanguageName.toLowerCase() +
                    "_version.json";
        else
            fileName = "jalbenor/version/vehicle_en_version.json";

        // app.ossClient is used only after prepareOss succeeded in onCreate, since that branch is
        // the only caller of fetchVersionsInBackground.
        versionList = parseVersionList (app.ossClient, AppConfig.docCacheDir, fileName);
    }

    /**
     * Requires showProgressDialog to have created progressDialog first, as onCreate does; the
     * loading runs off the main thread and reports back only through handler.
     */
    private void fetchVersionsInBackground() {
        progressDialog.show();

        // Start time-consuming work in background thread:
        new Thread(new Runnable() {
            @Override
            public void run() {
                loadVersionList();

                Message msg = handler.obtainMessage(MSG_LOADED);
                handler.sendMessage(msg);
            }
        }).start();
    }

    /**
     * Passes Action=ReturnToMain, finishes this activity so it does not stay on the back stack,
     * and fades between screens.
     */
    private void returnToMain() {
        Intent intent = new Intent(VehicleVersionShowActivity.this, AppConfig.appClass);
        Bundle bundle = new Bundle();
        bundle.putString("Action", "ReturnToMain");
        intent.putExtras(bundle);
        startActivity(intent);
        finish();
        overridePendingTransition(android.R.anim.fade_in, android.R.anim.fade_out);
    }

    /**
     * Same steps as returnToMain, but the target is VersionMainActivity.
     */
    private void openVersionMain() {
        Intent intent = new Intent(VehicleVersionShowActivity.this, VersionMainActivity.class);
        Bundle bundle = new Bundle();
        bundle.putString("Action", "ReturnToMain");
        intent.putExtras(bundle);
        startActivity(intent);
        finish();
        overridePendingTransition(android.R.anim.fade_in, android.R.anim.fade_out);
    }

    /**
     * Reads the VerList array of the JSON object returned by getJsonFileByOSS and keeps only its
     * first ten entries in file order. For example, 15 entries give items 0 to 9, and 4 entries
     * give all 4; exactly 10 entries fall to the second loop and also give 10. Every Date,
     * Vehicle, VerName and Update key must exist, because getString throws otherwise.
     */
    public ArrayList<VehicleVersionItem> parseVersionList(OSS oss, String rootDir, String fileName) {
        ArrayList<VehicleVersionItem> versionList = new ArrayList<VehicleVersionItem>();

        JSONArray verListArry = null;

        JSONObject json = new JSONObject();
        NetWorkGet netWorkGet = new NetWorkGet();

        try {
            json = netWorkGet.getJsonFileByOSS(oss, rootDir, fileName);
            verListArry = json.getJSONArray("VerList");

            if (verListArry.length() > 10) {
                for (int i = 0; i < 10; i++) {
                    VehicleVersionItem versionItem = new VehicleVersionItem();
                    versionItem.setDate(verListArry.getJSONObject(i).getString("Date"));
                    versionItem.setVehicle(verListArry.getJSONObject(i).getString("Vehicle"));
                    versionItem.setVerName(verListArry.getJSONObject(i).getString("VerName"));
                    // The Update text is turned into bytes with the charset from
                    // LocaleUtil.currentCharset and passed to ByteCodec.decodeString before it is
                    // stored.
                    versionItem.setUpdate(
                            ByteCodec.decodeString(verListArry.getJSONObject(i).getString("Update").
                                    getBytes(LocaleUtil.currentCharset()))
                    );
                    versionList.add(versionItem);
                }
            } else {
                for (int i = 0; i < verListArry.length(); i++) {
                    VehicleVersionItem versionItem = new VehicleVersionItem();
                    versionItem.setDate(verListArry.getJSONObject(i).getString("Date"));
                    versionItem.setVehicle(verListArry.getJSONObject(i).getString("Vehicle"));
                    versionItem.setVerName(verListArry.getJSONObject(i).getString("VerName"));
                    versionItem.setUpdate(
                            ByteCodec.decodeString(verListArry.getJSONObject(i).getString("Update").
                                    getBytes(LocaleUtil.currentCharset()))
                    );
                    versionList.add(versionItem);
                }
            }
        } catch (Exception e) {
            // Any failure, from the download to a missing key, is only printed. Items added before
            // it stay, so a fault at entry 3 returns entries 0 to 2 and an early fault returns an
            // empty list.
            e.printStackTrace();
        }

        return versionList;
    }

    // 显示进度条对话框
    public void showProgressDialog() {
        String strTilte = getString(R.string.notice_readdata_title);
        String strMsg = getString(R.string.notice_readdata_text);

        // Each call creates a new dialog: a horizontal bar from 0 to 500 that back can cancel but
        // an outside touch cannot, with keyListener also dismissing it on back.
        progressDialog = new ProgressDialog(this);
        progressDialog.setProgressStyle(ProgressDialog.STYLE_HORIZONTAL);
        progressDialog.setTitle(strTilte);
        progressDialog.setMessage(strMsg);
        progressDialog.setMax(500);
        progressDialog.setProgress(0);
        progressDialog.setIndeterminate(false);
        progressDialog.setCancelable(true);
        progressDialog.show();
        progressDialog.setCanceledOnTouchOutside(false);
        progressDialog.setOnKeyListener(keyListener);
    }

    // 隐藏进度条对话框
    public void dismissProgressDialog() {
        // Does nothing once the activity is finishing. Otherwise it dismisses only a dialog that
        // exists and is showing, so a second call has no further effect.
        if (isFinishing())
            return;

        if (progressDialog != null && progressDialog.isShowing())
            progressDialog.dismiss();
    }

    // 显示网络连接错误对话框
    public void showNoNetworkDialog() {
        // Shown when OSS setup fails. setContentView is never called on that path, so the list and
        // buttons stay null and only this dialog and returnToMain are used.
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setIcon(R.drawable.icon);
        builder.setTitle(getString(R.string.update_vehicles));
        builder.setMessage(getString(R.string.update_notconnectnet));

        builder.setPositiveButton(getString(R.string.bt_ok_Text),
                new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        returnToMain();
                    }
                });

        // Made non-cancelable after show, so only OK, which leaves via returnToMain, closes it.
        AlertDialog alert = builder.show();
        alert.setCancelable(false);
        alert.setCanceledOnTouchOutside(false);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        if (debug) Log.i(TAG, "onCreate called.");

        app = (DawApp)getApplication();

        // Views must be found here before setupViews runs, and showProgressDialog must create the
        // dialog before fetchVersionsInBackground shows it.
        if (NetworkUtils.prepareOss(app, this) > 0) {
            setContentView(R.layout.version_vehicle_show);

            listView = (ListView) findViewById(R.id.lv);

            backButton = (Button) findViewById(R.id.bt_back);
            okButton = (Button) findViewById(R.id.bt_ok);

            showProgressDialog();
            fetchVersionsInBackground();
        } else {
            showNoNetworkDialog();
        }
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();

        if (debug) Log.i(TAG, "onDestroy called.");
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // The hardware back key skips VersionMainActivity and goes straight to AppConfig.appClass;
        // the menu key is consumed with no action.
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
