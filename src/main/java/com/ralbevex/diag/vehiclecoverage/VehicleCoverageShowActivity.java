/*
 * Shows a vehicle coverage table downloaded from OSS, with a text filter over its rows. onCreate
 * reads the vehicle name from the intent. When prepareOss reports a connection, it sets the
 * layout, shows a progress dialog and starts a worker thread. That thread fills headers,
 * columnWidths, allRows and filteredRows through loadTableFromOss, then posts a result to
 * loadHandler. On success, initViews builds the PanelListAdapter over those same lists. Typing in
 * the filter box rewrites filteredRows in place and asks the adapter's refresh handler to redraw.
 */
package com.ralbevex.diag.vehiclecoverage;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.util.Log;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.View;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.alibaba.sdk.android.oss.OSS;
import com.ralbevex.base.BaseActivity;
import com.ralbevex.config.AppConfig;
import com.ralbevex.diag.DawApp;
import com.ralbevex.diag.vehiclecoverage.panellistlibrary.PanelListAdapter;
import com.ralbevex.diag.vehiclecoverage.panellistlibrary.PanelListLayout;
import com.ralbevex.network.NetworkUtils;
import com.ralbevex.record.ClearEditText;
import com.jalbenor.buddy2.R;
import com.novacore.network.NetWorkGet;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

public class VehicleCoverageShowActivity extends BaseActivity {
    private final String tag = "VehicleCoverageShowActivity";
    private boolean debug = false;

    private DawApp app;
    private Handler refreshHandler;
    private PanelListLayout panelLayout;
    private ListView listView;
    private PanelListAdapter panelAdapter;
    private int selectedRow = 0;
    private Bundle extras;

    private TextView titleView;
    private Button backButton;

    private ClearEditText filterEdit;

    /**
     * Stays 0 unless loading throws, when loadTableFromOss sets it to -1; the worker thread reads
     * it to pick the message type.
     */
    private int loadStatus = 0;
    private ProgressDialog progressDialog = null;
    private final int MSG_LOAD_OK = 1;
    private final int MSG_LOAD_FAIL = 2;

    /**
     * allRows holds every parsed data row and is not changed after loading; filteredRows is the
     * list object given to the adapter, so filterRows must clear and refill it rather than replace
     * it.
     */
    private List<List<String>> allRows = new ArrayList<>();
    private List<List<String>> filteredRows = new ArrayList<>();
    /**
     * One width per column, filled alongside headers during loading.
     */
    private List<Integer> columnWidths = new ArrayList<>();
    private List<String> headers = new ArrayList<>();

    private int sortState=0;

    private String vehicleName = null;

    /**
     * Runs on the main thread. A failed load arrives as MSG_LOAD_FAIL, because loadTableFromOss
     * marks loadStatus when it catches an exception; the table is then not shown.
     */
    private final Handler loadHandler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            // The dialog is closed for both outcomes, so it does not stay up over the screen
            // returned to after a failure.
            if (progressDialog != null && progressDialog.isShowing()) {
                progressDialog.dismiss();
            }
            if (msg.what == MSG_LOAD_OK) {
                // initViews runs only here, after the worker thread has finished filling the lists
                // the adapter is given.
                initViews();
                dismissProgressDialog();
            } else if (msg.what == MSG_LOAD_FAIL) {
                Toast.makeText(VehicleCoverageShowActivity.this, "数据读取失败", Toast.LENGTH_SHORT).show();
                returnToMainActivity();
            }
        }
    };

    /**
     * The back key closes the progress dialog on key down; returning false leaves the event to the
     * dialog's own handling as well.
     */
    private DialogInterface.OnKeyListener progressKeyListener = new DialogInterface.OnKeyListener() {
        @Override
        public boolean onKey(DialogInterface dialog, int keyCode, KeyEvent event) {
            if(keyCode==KeyEvent.KEYCODE_BACK) {
                if (event.getAction() == KeyEvent.ACTION_DOWN) {
                    dismissProgressDialog();
                }
            }
            return false;
        }
    };

    @Override
    protected void onStart() {
        super.onStart();
        if (debug) Log.i(tag, "onStart called.");
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        if (debug) Log.i(tag, "onCreate called.");

        app = (DawApp) getApplication();

        // Read first so vehicleName is ready for the title bar when initViews runs.
        readVehicleFromIntent();

        // A result of zero or below is treated as no connection: the layout is never set and only
        // the no-network dialog appears.
        if(NetworkUtils.prepareOss(app, this)<=0) {
            showNoNetworkDialog();
        } else {
            // The layout must be set before the worker finishes, since initViews looks up its
            // views in it.
            setContentView(R.layout.panellist_activity_main);
            showProgressDialog();
            startLoading();
        }
    }

    /**
     * vehicleName stays null when the intent carries no extras or no "Vehicle" string.
     */
    private void readVehicleFromIntent() {
        extras = getIntent().getExtras();
        if(extras == null) {
            return;
        }
        String vehicleNameStr = extras.getString("Vehicle");
        if(vehicleNameStr == null) {
            return;
        }
        vehicleName = vehicleNameStr;
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        if (debug) Log.i(tag, "onDestroy called.");
    }

    private void initViews() {
        panelLayout = (PanelListLayout) findViewById(R.id.id_pl_root);
        listView = (ListView) findViewById(R.id.id_lv_content);
        listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                Toast.makeText(VehicleCoverageShowActivity.this, "你选中的position为：" + position, Toast.LENGTH_SHORT).show();
            }
        });
        // Headers, rows and widths are handed over as the live lists from loading; each row is 100
        // high and each column 200 wide, as set in loadTableFromOss.
        panelAdapter = new PanelListAdapter(this, panelLayout, listView) {

            @Override
            protected BaseAdapter getContentAdapter() {
                return null;
            }
        };

        panelAdapter.setInitPosition(0);
        panelAdapter.setSwipeRefreshEnabled(false);

        panelAdapter.setColumnDataList(headers);
        panelAdapter.setTitle("");
        panelAdapter.setRowDataList(filteredRows);
        panelAdapter.setColumnWidthList(columnWidths);
        panelAdapter.setRowHeight(100);

        panelLayout.setAdapter(panelAdapter);
        // Kept so notifyAdapter can post refresh messages to the adapter after filtering.
        refreshHandler = panelAdapter.getRefreshHandler();

        titleView = (TextView) findViewById(R.id.title_bar_title);
        titleView.setText(vehicleName);
        backButton = (Button) findViewById(R.id.title_bar_btn_left);
        backButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                returnToMainActivity();
            }
        });

        filterEdit = (ClearEditText) findViewById(R.id.filter_edit);
        filterEdit.setOnFocusChangeListener(new View.OnFocusChangeListener() {
            @Override
            public void onFocusChange(View v, boolean hasFocus) {
                filterEdit.setGravity(Gravity.LEFT | Gravity.CENTER_VERTICAL);
            }
        });
        // Filtering runs on every text change, including deletions, so clearing the box restores
        // the full table.
        filterEdit.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {

            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                filterRows(s.toString());
            }

            @Override
            public void afterTextChanged(Editable s) {

            }
        });
    }

    private void startLoading() {
        progressDialog.show();
        // The download runs off the main thread, and loadHandler carries the outcome back so views
        // are only touched on the main thread.
        new Thread(new Runnable() {
            @Override
            public void run() {
                loadCoverageData();
                // Any negative status sends MSG_LOAD_FAIL. A status of 0 sends MSG_LOAD_OK, even
                // when the table had no items and the lists are empty.
                Message msg = loadHandler.obtainMessage(loadStatus < 0 ? MSG_LOAD_FAIL : MSG_LOAD_OK);
                loadHandler.sendMessage(msg);
            }
        }).start();
    }

    private void loadCoverageData() {
        loadTableFromOss(app.ossClient, AppConfig.docCacheDir, "jalbenor/coverage/coverage_daewoo_en.json");
    }

    /**
     * Back leaves for VehicleCoverageMainActivity instead of the default finish; the menu key is
     * consumed and does nothing.
     */
    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        boolean ret;
        switch (keyCode) {
            case KeyEvent.KEYCODE_BACK:
                returnToMainActivity();
                ret = true;
                break;
            case KeyEvent.KEYCODE_MENU:
                ret = true;
                break;
            default:
                ret = super.onKeyDown(keyCode, event);
                break;
        }
        return ret;
    }

    /**
     * Called only from the no-network dialog. It goes to the class in AppConfig.appClass with the
     * same "ReturnToMain" action extra that returnToMainActivity sends.
     */
    private void returnToRootActivity() {
        Class<?> appClass = AppConfig.appClass;
        Intent intent = new Intent(VehicleCoverageShowActivity.this, appClass);
        Bundle bundle = new Bundle();
        bundle.putString("Action", "ReturnToMain");
        intent.putExtras(bundle);
        startActivity(intent);
        finish();
        overridePendingTransition(android.R.anim.fade_in, android.R.anim.fade_out);
    }

    /**
     * finish follows startActivity so this screen leaves the back stack, and the fade override
     * applies to that transition.
     */
    private void returnToMainActivity() {
        Intent intent = new Intent(VehicleCoverageShowActivity.this, VehicleCoverageMainActivity.class);
        Bundle bundle = new Bundle();
        bundle.putString("Action", "ReturnToMain");
        intent.putExtras(bundle);
        startActivity(intent);
        finish();
        overridePendingTransition(android.R.anim.fade_in, android.R.anim.fade_out);
    }

    /**
     * Sends message what 1 with filteredRows as obj and arg1 0 to the adapter's refresh handler.
     * That handler is assigned in initViews, which also wires up the filter box that triggers
     * this.
     */
    public void notifyAdapter() {
        Message startMsg = Message.obtain();
        startMsg.what = 1;
        startMsg.obj = filteredRows;
        startMsg.arg1 = 0;
        refreshHandler.sendMessage(startMsg);
    }

    /**
     * Expects a JSON object with "Item", "ColumnNum" and "RowNum". Item entry 0 holds header names
     * under keys M0, M1, ..., and each later entry is one data row with the same keys. Example:
     * ColumnNum 3 with four Item entries gives three headers, three widths of 200 and three rows.
     * A missing key or a short entry throws and sets loadStatus to -1, and the lists may already
     * be partly filled by then.
     */
    public void loadTableFromOss(OSS oss, String localPath, String file) {
        JSONObject refJson = new JSONObject();
        NetWorkGet netWorkGet = new NetWorkGet();
        try {
            refJson = netWorkGet.getJsonFileByOSS(oss, localPath, file);
            JSONArray data = refJson.getJSONArray("Item");
            int colNum = refJson.getInt("ColumnNum");
            int rowNum = refJson.getInt("RowNum");
            // An empty Item array leaves every list empty without failing.
            if(data.length()>0)  {
                String duigouText = getString(R.string.duigou);
                for(int i = 0; i<colNum; i++) {
                    headers.add(data.getJSONObject(0).getString("M" + i));
                    columnWidths.add(200);
                }
                for(int i = 1; i < data.length(); i++) {
                    List<String> tmpRecord = new ArrayList<>();
                    for(int j = 0; j<colNum; j++) {
                        String tmpStr = data.getJSONObject(i).getString("M" + j);
                        // check-mark markers are shown as localized text
                        if(tmpStr.endsWith("u2714")) {
                            // Any cell value ending with that suffix is replaced by the
                            // R.string.duigou text, whatever precedes the suffix.
                            tmpStr = duigouText;
                        }
                        tmpRecord.add(tmpStr);
                    }
                    allRows.add(tmpRecord);
                    // The same row object goes into both lists, so filtering shares rows rather
                    // than copying them.
                    filteredRows.add(tmpRecord);
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
            loadStatus = -1;
        }
    }

    /**
     * Matching is a case-insensitive substring search over every cell of a row. For filter "ab", a
     * row with cell "xAbc" is kept because "XABC" contains "AB". The inner break adds a row once
     * even when several of its cells match.
     */
    private void filterRows(String filter) {
        List<List<String>> filteredDataRows = new ArrayList<>();
        String filterStr = filter.toUpperCase();
        // Empty text restores all rows in their original order.
        if (TextUtils.isEmpty(filter)) {
            filteredDataRows = allRows;
            filteredRows.clear();
            filteredRows.addAll(filteredDataRows);
        } else {
            filteredRows.clear();
            for (int i = 0; i < allRows.size(); i++) {
                for (int j = 0; j < allRows.get(i).size(); j++) {
                    String mstr = allRows.get(i).get(j).toUpperCase();
                    if (mstr.contains(filterStr)) {
                        filteredDataRows.add(allRows.get(i));
                        break;
                    }
                }
            }
            filteredRows.addAll(filteredDataRows);
        }
        notifyAdapter();
    }

    /**
     * A horizontal bar with maximum 500 and progress 0. setCancelable true together with
     * progressKeyListener lets the back key close it, while touches outside do not.
     */
    public void showProgressDialog() {
        String titleStr = getString(R.string.notice_readdata_title);
        String msgStr = getString(R.string.notice_readdata_text);
        progressDialog = new ProgressDialog(VehicleCoverageShowActivity.this);
        progressDialog.setProgressStyle(ProgressDialog.STYLE_HORIZONTAL);
        progressDialog.setTitle(titleStr);
        progressDialog.setMessage(msgStr);
        progressDialog.setMax(500);
        progressDialog.setProgress(0);
        progressDialog.setIndeterminate(false);
        progressDialog.setCancelable(true);
        progressDialog.show();
        progressDialog.setCanceledOnTouchOutside(false);
        progressDialog.setOnKeyListener(progressKeyListener);
    }

    /**
     * Does nothing once the activity is finishing; otherwise it closes the dialog only if it is
     * showing, so repeated calls have no effect.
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
     * The dialog is not cancelable and ignores outside touches, so the OK button, which goes to
     * the root activity, is the only way out.
     */
    public void showNoNetworkDialog() {
        AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(this);
        alertDialogBuilder.setIcon(R.drawable.icon);
        alertDialogBuilder.setTitle(getString(R.string.update_vehicles));
        alertDialogBuilder.setMessage(getString(R.string.update_notconnectnet));
        alertDialogBuilder.setPositiveButton(getString(R.string.bt_ok_Text), new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog,
                                int which) {
                returnToRootActivity();
            }
        });
        final AlertDialog alertDialog = alertDialogBuilder.show();
        alertDialog.setCancelable(false);
        alertDialog.setCanceledOnTouchOutside(false);
    }
}
