/*
 * Shows the diagnostic data-stream entries passed in the launching intent as a list, converting
 * each value to the configured unit system. Incoming `StringListHolder` events replace the
 * displayed values through the Handler of whichever list adapter is current. Buttons take a
 * screenshot, confirm exit, print the entries, switch between two adapters, and start or stop
 * recording. Recording writes a snapshot and then per-event rows through `DiagDataManager` until a
 * time limit passes. `names`, `values`, `units` and `precisions` are parallel lists that must
 * exist before `loadData` runs, and the adapter's Handler must be set before events are
 * registered.
 */
package com.ralbevex.diag.activity;

import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.KeyEvent;
import android.view.View;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.ListView;
import android.widget.Toast;

import com.ralbevex.base.BaseDiagActivity;
import com.ralbevex.config.AppConfig;
import com.ralbevex.diag.DawApp;
import com.ralbevex.diag.entity.DiagSection;
import com.ralbevex.diag.entity.ItemDetail;
import com.ralbevex.diag.entity.ReceiverRegistrar;
import com.ralbevex.diag.entity.StringListHolder;
import com.ralbevex.diag.util.DateUtil;
import com.ralbevex.diag.util.ExitDialogs;
import com.ralbevex.diag.util.FileUtil;
import com.ralbevex.diag.util.ScreenshotHelper;
import com.jalbenor.buddy2.R;
import com.prilelor.convert.ConversionResult;
import com.prilelor.convert.UnitConverter;
import com.prilelor.data.DiagDataManager;
import com.prilelor.log.Logger;
import com.torvirel.PrinterController;

import java.util.ArrayList;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;

public class DataStreamShowActivity extends BaseDiagActivity {

    /**
     * Read once when the activity object is constructed, so a later change to
     * `AppConfig.logTimestamps` does not affect this instance.
     */
    private boolean debug = AppConfig.logTimestamps;

    private final String tag = "DataStreamShowActivity";

    private ListView listView;
    private Button screenshotButton;
    private Button backButton;
    private Button printButton;
    private Button graphicButton;
    private Button recordButton;

    private Bundle extras;
    private ArrayList<ItemDetail> items;
    /**
     * `names`, `values` and `units` are parallel: position i in each describes the same entry.
     */
    private ArrayList<String> names;
    private ArrayList<String> values;
    private ArrayList<String> units;
    /**
     * Gets one entry per value only when `unitSystemIndex` is 1 or 2; otherwise it stays empty.
     */
    private ArrayList<Integer> precisions;
    private DiagSection dataStream;
    /**
     * Taken from `getNumber()` rather than `items.size()`, and used as the loop bound when filling
     * and recording the lists.
     */
    private int count = 0;
    /**
     * Package-private counter shared as the loop variable by `loadData` and the record button
     * handler.
     */
    int index = 0;

    private DawApp app;

    /**
     * Reads the section stored under `SPT_DATASTREAM_ID` and fills the parallel lists from its
     * entries, then converts units. It assumes the extras and the section are present and the
     * lists were already created.
     */
    private void loadData() {
        extras = getIntent().getExtras();
        dataStream = (DiagSection) extras.getSerializable("SPT_DATASTREAM_ID");
        count = dataStream.getNumber();
        items = dataStream.getEntries();

        // If `count` exceeds the number of entries, `items.get` throws before any conversion
        // happens.
        for (index = 0; index < count; index++) {
            names.add(items.get(index).getLabel());
            // Each entry's `getUnit()` becomes its value and `getDescription()` its unit; these
            // are the pairs the converter and the adapters work on.
            values.add(items.get(index).getUnit());
            units.add(items.get(index).getDescription());
        }

        // Must run after the loop, since conversion walks `values` and `units` by index.
        convertValues();

        // Logs a read action with the entry count unless recording is paused.
        if (!AppConfig.recordPaused)
            DiagDataManager.CurrentDiagDataHelper().insertReadDSAction(count);

    }

    private BaseAdapter adapter;

    /**
     * Swaps to the chart adapter and marks mode 1. The handler is replaced as well, so later
     * `updateValues` calls reach the adapter now on screen.
     */
    private void showValueMode() {
        adapter = new DataStreamChartAdapter(names, values, units, this);

        ((DataStreamChartAdapter) adapter).setListView(listView);
        listView.setAdapter(adapter);
        handler = ((DataStreamChartAdapter) adapter).getHandler();
        displayMode = 1;
    }

    /**
     * Returns to `DataStreamAdapter2`, the adapter `onCreate` starts with, and marks mode 0.
     */
    private void showGraphicMode() {
        adapter = new DataStreamAdapter2(names, values, units, this);
        ((DataStreamAdapter2) adapter).setListView(listView);
        listView.setAdapter(adapter);
        handler = ((DataStreamAdapter2) adapter).getHandler();
        displayMode = 0;
    }

    /**
     * Converts each value in place when the unit system index is 1 or 2. A positive result code
     * replaces value and unit and is kept as that entry's precision. For example, a code of 2
     * stores precision 2, while a code of 0 leaves the entry unchanged and stores 0.
     */
    private void convertValues() {

        if (AppConfig.unitSystemIndex == 1) {
            for (int i = 0; i < values.size(); i++) {
                // Entries without a unit are not converted but still get a 0, keeping `precisions`
                // aligned by index with `values`.
                if (units.get(i) == null || "".equals(units.get(i))) {
                    precisions.add(0);
                } else {
                    ConversionResult conversionResult = UnitConverter.convert(
                            values.get(i), units.get(i));
                    // The result code doubles as the success flag and as the formatting code later
                    // used by `applyPrecisions`.
                    if (conversionResult.getCode() > 0) {
                        values.set(i, conversionResult.getValue());
                        units.set(i, conversionResult.getUnit());
                        precisions.add(conversionResult.getCode());
                    } else {
                        precisions.add(0);
                    }
                }
            }
        } else if (AppConfig.unitSystemIndex == 2) {
            // Same pass as above, using the US conversion routine instead.
            for (int i = 0; i < values.size(); i++) {
                if (units.get(i) == null || "".equals(units.get(i))) {
                    precisions.add(0);
                } else {
                    ConversionResult conversionResult = UnitConverter
                            .convertUs(values.get(i), units.get(i));
                    if (conversionResult.getCode() > 0) {
                        values.set(i, conversionResult.getValue());
                        units.set(i, conversionResult.getUnit());
                        precisions.add(conversionResult.getCode());
                    } else {
                        precisions.add(0);
                    }
                }

            }
        }

    }

    /**
     * Reformats only entries whose stored precision is positive, using the code saved by
     * `convertValues`. It applies no unit conversion, so incoming values are assumed to already be
     * in the converted unit.
     */
    private void applyPrecisions() {

        if (AppConfig.unitSystemIndex == 1) {
            for (int i = 0; i < values.size(); i++) {
                // Requires `precisions` to hold at least as many entries as the new `values` list.
                if (precisions.get(i) > 0) {
                    values.set(i, UnitConverter.formatByCode(values.get(i),
                            precisions.get(i)));
                }
            }
        } else if (AppConfig.unitSystemIndex == 2) {
            for (int i = 0; i < values.size(); i++) {
                if (precisions.get(i) > 0) {
                    values.set(i, UnitConverter.formatUsByCode(values.get(i),
                            precisions.get(i)));
                }
            }
        }

    }

    private ScreenshotHelper screenshotHelper = new ScreenshotHelper();

    private ReceiverRegistrar eventRegistry = new ReceiverRegistrar();

    /**
     * 0 means `DataStreamAdapter2` (the initial adapter), 1 means the chart adapter; the graphic
     * button flips between them.
     */
    private int displayMode = 0;

    /**
     * Asks for exit confirmation. OK sets the shared `ActivityState` and `AppConfig` flags and
     * shows a blocking progress dialog; it does not finish the activity itself.
     */
    public void showExitDialog() {
        final Dialog dialog = new AlertDialog.Builder(this)
                .setTitle(getString(R.string.exitds_title_Text))
                .setMessage(getString(R.string.exitds_Text))
                .setPositiveButton(getString(R.string.bt_ok_Text),
                        // 设置确定按钮
                        new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog,
                                                int which) {
                                dialog.dismiss();
                                // These shared flags are what the confirmation produces; the
                                // progress dialog follows them.
                                ActivityState.buffer[0] = 1;
                                ActivityState.enabled = true;
                                AppConfig.diagRunning = false;
                                showExitProgress();

                            }

                        })
                .setNeutralButton(getString(R.string.bt_cancel_Text),
                        // 设置取消按钮
                        new DialogInterface.OnClickListener() {

                            // Empty on purpose: the AlertDialog closes itself when a button is
                            // pressed.
                            @Override
                            public void onClick(DialogInterface dialog,
                                                int which) {
                            }

                        }).create();
        dialog.show();
        // Only the two buttons can close the dialog.
        dialog.setCanceledOnTouchOutside(false);
    }

    /**
     * Takes an event's value list, formats it, and posts it to the current adapter's Handler.
     */
    public void updateValues(ArrayList<String> values) {
        // Replaces the list reference, so a later recording snapshot reads these latest values.
        this.values = values;

        applyPrecisions();
        Message msg = Message.obtain();
        // The adapter's Handler reads `what`, `obj` and `arg1` to refresh its rows.
        msg.what = 1;
        msg.obj = this.values;
        msg.arg1 = 0;
        // `handler` is assigned in `onCreate` before event registration, so it is non-null for
        // every event.
        handler.sendMessage(msg);
    }

    private Handler handler;

    /**
     * Spinner that neither the back key nor an outside touch can close. No reference is stored, so
     * this class does not dismiss it.
     */
    public void showExitProgress() {
        ProgressDialog progress = new ProgressDialog(this);
        progress.setProgressStyle(ProgressDialog.STYLE_SPINNER);
        progress.setTitle(getString(R.string.exitds_title_Text));
        progress.setMessage(getString(R.string.exitdsing_Text));
        progress.setIndeterminate(false);
        progress.setCancelable(false);
        progress.show();
        progress.setCanceledOnTouchOutside(false);
    }

    @Override
    public void finish() {
        super.finish();

        if (debug)
            Logger.log(tag, "finish called.");
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {

        super.onCreate(savedInstanceState);

        if (debug)
            Logger.log(tag, "onCreate");

        app = (DawApp) this.getApplication();

        // Marks diagnosis as running and writes the status and error text to the log file.
        AppConfig.diagStatusText = "DataStreamShow:\n";
        AppConfig.diagRunning = true;
        FileUtil.writeLog(AppConfig.diagStatusText, AppConfig.diagErrorText);

        setContentView(R.layout.diag_datastream_show);

        listView = (ListView) findViewById(R.id.lv);
        screenshotButton = (Button) findViewById(R.id.bt_screenshot);
        backButton = (Button) findViewById(R.id.bt_back);
        printButton = (Button) findViewById(R.id.bt_print);
        graphicButton = (Button) findViewById(R.id.bt_graphic);
        recordButton = (Button) findViewById(R.id.bt_record);

        // initialize data holders
        names = new ArrayList<String>();
        values = new ArrayList<String>();
        units = new ArrayList<String>();
        precisions = new ArrayList<Integer>();

        // Appends to the lists created just above, so it must come after them.
        loadData();

        // Matches the default `displayMode` of 0.
        adapter = new DataStreamAdapter2(names, values, units, this);
        ((DataStreamAdapter2) adapter).setListView(listView);
        listView.setAdapter(adapter);
        // Must be set before the registrations at the end of this method, since events call
        // `updateValues`, which uses it.
        handler = ((DataStreamAdapter2) adapter).getHandler();

        screenshotButton.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                screenshotHelper.capture(DataStreamShowActivity.this);

                String info = getString(R.string.notice_capture_text);
                Toast.makeText(DataStreamShowActivity.this, info, Toast.LENGTH_SHORT).show();

            }

        });

        backButton.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                showExitDialog();
            }

        });

        printButton.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {

                // Any connection state other than 3 is reported as a disconnected printer and
                // nothing is printed.
                if (PrinterController.queryConnectionState() != 3) {
                    String string = getString(R.string.str_printer_notconnected);
                    Toast.makeText(DataStreamShowActivity.this, string, Toast.LENGTH_SHORT).show();
                    return;
                }

                String printStr = "";
                // The status text, when present, is printed on its own line before the timestamp.
                if (null != AppConfig.wo100StatusText
                        && AppConfig.wo100StatusText != "") {
                    PrinterController.printTextLine(AppConfig
                            .wo100StatusText);
                    PrinterController.printLineBreak();
                }

                // Each stage checks the boolean from `printText`; a failed timestamp or header
                // stops the print and shows the not-connected message.
                printStr = DateUtil.currentDateTime() + "\r\n";
                if (PrinterController.printText(printStr)) {
                    printStr = getString(R.string.ds_show_title_name_Text)
                            + "  ";
                    printStr += getString(R.string.ds_show_title_value_Text)
                            + "  ";
                    printStr += getString(R.string.ds_show_title_unit_Text)
                            + "\r\n";
                    if (PrinterController.printText(printStr)) {
                        // Rows come from the original entries, not the converted `values` list,
                        // and unit and description are joined with no separator.
                        for (int i = 0; i < items.size(); i++) {
                            printStr =  items.get(i).getLabel()+"  ";
                            printStr += items.get(i).getUnit();
                            printStr += items.get(i).getDescription()+ "\r\n";

                            PrinterController.printText(printStr);
                        }

                        PrinterController.printLineBreak();
                    } else {
                        String string = getString(R.string.str_printer_notconnected);
                        Toast.makeText(DataStreamShowActivity.this, string, Toast.LENGTH_SHORT).show();
                    }
                } else {
                    String string = getString(R.string.str_printer_notconnected);
                    Toast.makeText(DataStreamShowActivity.this, string, Toast.LENGTH_SHORT).show();
                }

            }

        });

        graphicButton.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                // In mode 0 the button switches to the chart adapter and shows the value label; in
                // mode 1 it switches back and shows the graphic label.
                if (displayMode == 0) {
                    showValueMode();
                    String info = getString(R.string.bt_value_Text);
                    graphicButton.setText(info);
                } else if (displayMode == 1) {
                    showGraphicMode();
                    String info = getString(R.string.bt_graphic_Text);
                    graphicButton.setText(info);
                }
            }

        });

        recordButton.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                String message;
                if (recording == false) {
                    // Start of the recording window checked in `onEventMainThread`.
                    recordStartTime = System.currentTimeMillis();
                    recording = true;
                    recordButton.setText(getString(R.string.bt_recording_Text));

                    if (!AppConfig.recordPaused) {
                        // Order matters: it stamps the date, logs the actions, writes one snapshot
                        // row per entry into the DS table, then creates the value table that each
                        // later event row fills.
                        DiagDataManager.CurrentDiagDataHelper().setDate(DateUtil.currentCompactTimestamp());
                        DiagDataManager.CurrentDiagDataHelper().insertReadDSAction(count);
                        DiagDataManager.CurrentDiagDataHelper().createDSTable();
                        // Uses the current parallel lists, so values reflect the last event if any
                        // has arrived.
                        for (index = 0; index < count; index++) {
                            DiagDataManager.CurrentDiagDataHelper().insertDS(names.get(index), values.get(index), units.get(index));
                        }
                        DiagDataManager.CurrentDiagDataHelper().insertRecordDSAction(count);
                        DiagDataManager.CurrentDiagDataHelper().createDSValueTable();
                    }

                    message = getString(R.string.record_start);
                } else {
                    // Stopping only clears the flag; nothing is written to the database.
                    recording = false;
                    recordButton.setText(getString(R.string.bt_record_Text));
                    message = getString(R.string.record_stop);
                }
                Toast.makeText(DataStreamShowActivity.this, message, Toast.LENGTH_SHORT).show();
            }

        });

        listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {

            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {

            }

        });

        // Both registrations are undone in `onDestroy`.
        eventRegistry.register(this);
        EventBus.getDefault().register(this);

    }

    /**
     * Incremented once per event received while recording; used as the index of each stored value
     * row.
     */
    private int recordCount = 0;
    private long recordStartTime = 0, lastEventTime = 0;
    private boolean recording = false;

    @Override
    protected void onDestroy() {

        super.onDestroy();

        if (debug)
            Logger.log(tag, "onDestroy");

        // Stops event delivery to this instance once it is destroyed.
        eventRegistry.unregister();
        EventBus.getDefault().unregister(this);

    }

    /**
     * Runs on the main thread, so it can update the record button and show toasts directly.
     */
    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onEventMainThread(StringListHolder e) {
        // The display refreshes on every event, whether or not recording is on.
        updateValues(e.getItems());
        if (recording) {
            recordCount++;

            // For example, with a 30-second limit and a start at 5,000 ms, an event at 35,000 ms
            // (difference 30,000) keeps recording. An event at 35,001 ms stops it.
            lastEventTime = System.currentTimeMillis();
            // The limit is recordLimitSeconds seconds. For example, 30 gives 30000 ms.
            if (lastEventTime - recordStartTime > AppConfig.recordLimitSeconds * 1000) {
                // Recording stops, but this event's values are still stored by the block below.
                recording = false;
                recordButton.setText(getString(R.string.bt_record_Text));
                Toast.makeText(this, getString(R.string.record_timeout), Toast.LENGTH_SHORT).show();
            }

            if (!AppConfig.recordPaused) {
                // Each event row pairs the running count with the time of day, followed by that
                // event's values.
                DiagDataManager.CurrentDiagDataHelper().insertDSValueIndex(recordCount, DateUtil.currentTimeOfDay());
                DiagDataManager.CurrentDiagDataHelper().insertDSValue(e.getItems());

            }
        }


    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {

        // Back opens the result dialog from `ExitDialogs`, not `showExitDialog`, and the key is
        // consumed; Menu is also swallowed.
        if (keyCode == KeyEvent.KEYCODE_BACK) {
            ExitDialogs.openResultDialog(this, null);
            return true;
        } else if (keyCode == KeyEvent.KEYCODE_MENU)
            return true;
        else
            return super.onKeyDown(keyCode, event);
    }

    @Override
    protected void onPause() {
        super.onPause();

        if (debug)
            Logger.log(tag, "onPause");

    }

    @Override
    protected void onRestart() {
        super.onRestart();

        if (debug)
            Logger.log(tag, "onRestart");
    }

    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState) {
        super.onRestoreInstanceState(savedInstanceState);

        if (debug)
            Logger.log(tag, "onRestoreInstanceState.");

    }

    @Override
    protected void onResume() {

        super.onResume();

        if (debug)
            Logger.log(tag, "onResume");
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);

        if (debug)
            Logger.log(tag, "onSaveInstanceState");
    }

    @Override
    protected void onStart() {

        super.onStart();

        if (debug)
            Logger.log(tag, "onStart");

        // Records this screen as the current activity in the shared `ActivityState`.
        ActivityState.setCurrentActivity(ActivityState.ActivityId.DataStreamShowActivity);
    }

    @Override
    protected void onStop() {
        super.onStop();

        if (debug)
            Logger.log(tag, "onStop");
    }

    @Override
    public void onWindowFocusChanged(boolean hasFocus) {
        super.onWindowFocusChanged(hasFocus);

        if (debug)
            Logger.log(tag, "onWindowFocusChanged");
    }

}
