/*
 * Displays the steps stored in one diagnostic record and lets the user open details, print or
 * screenshot them. onCreate creates four empty parallel lists, loadRecords fills them from the
 * database named in the launch extras, and the adapter shows them as rows. A row button calls back
 * into onCreate's listener, which either shows the stored trouble codes in a dialog or opens the
 * data stream record screen. The back key and the back button both lead to the history screen, and
 * the print button sends the same lists to the printer.
 */
package com.ralbevex.record.diagrecord;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.view.KeyEvent;
import android.view.View;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.ListView;
import android.widget.Toast;

import com.ralbevex.base.BaseActivity;
import com.ralbevex.config.AppConfig;
import com.ralbevex.diag.DawApp;
import com.ralbevex.diag.activity.ActivityState;
import com.ralbevex.diag.activity.DataStreamRecordShowActivity;
import com.ralbevex.diag.util.DateUtil;
import com.ralbevex.diag.util.ScreenshotHelper;
import com.ralbevex.record.DbPathContextWrapper;
import com.ralbevex.record.HistoryRecordMainActivity;
import com.jalbenor.buddy2.R;
import com.prilelor.log.Logger;
import com.prilelor.services.logs.diaglog.DiagDataRecordAction;
import com.prilelor.services.logs.diaglog.DiagDataRecordDBHelper;
import com.prilelor.services.logs.diaglog.DiagDataRecordDTC;
import com.torvirel.PrinterController;

import java.util.ArrayList;

public class DiagRecordShowActivity extends BaseActivity {
    private ListView listView;
    private DiagRecordShowAdapter adapter;

    private ArrayList<Integer> recordIds;
    private ArrayList<String> actionNames;
    private ArrayList<String> actionData;
    private ArrayList<Integer> actionExInts;

    private Handler handler;
    private Button screenshotButton;
    private Button backButton;
    private Button printButton;
    private Button emailButton;

    private Bundle intentExtras;
    private DawApp app;
    private DiagDataRecordDBHelper dbHelper;
    private String dbName;

    private final String tag = "DiagRecordShowActivity";
    /**
     * When this flag is set, each lifecycle callback writes a debug line under the tag above.
     */
    private boolean debug = AppConfig.logSyncEnabled;

    private int position= 0;
    private ScreenshotHelper screenCapture;

    /**
     * Field used as the loop counter in loadRecords; after loading it equals the number of
     * actions.
     */
    int index = 0;
    /**
     * Created in the constructor so the row click handler and later code see an empty list rather
     * than null when loadRecords returns early.
     */
    private ArrayList<DiagDataRecordAction> actions;

    public DiagRecordShowActivity() {
        screenCapture = new ScreenshotHelper();
        actions = new ArrayList<DiagDataRecordAction>();
    }

    /**
     * Appends one entry per stored action to each of the four lists, so position i in every list
     * comes from actions.get(i). For example, three stored actions give four lists of size three.
     * The lists must already exist, so onCreate creates them before calling this.
     */
    private void loadRecords() {
        intentExtras = getIntent().getExtras();
        String action = intentExtras.getString("Action");

        // A missing Action extra leaves all lists empty and dbHelper unset.
        if (action == null)
            return;

        // Only this action opens the database; dbHelper and actions are set only here, and the row
        // click handler depends on both.
        if (action.equals("ShowDiagRecord")) {
            dbName = intentExtras.getString("DBName");
            // The database is opened through a context wrapper rather than the activity itself.
            DbPathContextWrapper contextWrapper = new DbPathContextWrapper(this);
            dbHelper = new DiagDataRecordDBHelper(contextWrapper, dbName);

            actions = dbHelper.getActionList();
            for (index=0; index<actions.size(); index++) {
                recordIds.add(actions.get(index).record_id);
                actionNames.add(actions.get(index).action_name);
                actionData.add(actions.get(index).action_data);
                actionExInts.add(actions.get(index).action_ex_int1);
            }

            return;
        }
    }

    /**
     * Opens the history screen with the StartSelfcheck action, then finishes this screen so it is
     * not kept on the back stack. The fade transition is set after startActivity and finish so it
     * applies to this switch.
     */
    public void returnToHistory(){
    	Intent intent = new Intent(this, HistoryRecordMainActivity.class);
        Bundle bundle = new Bundle();
        bundle.putString("Action", "StartSelfcheck");
        intent.putExtras(bundle);

        startActivity(intent);
        finish();
        overridePendingTransition(android.R.anim.fade_in, android.R.anim.fade_out);
    }

    /**
     * Shows a modal dialog whose only button just closes it.
     */
    public void showMessage(String message, String title) {
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setTitle(title);
        builder.setMessage(message);

        builder.setPositiveButton(getString(R.string.bt_ok_Text), new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {

            }
        });

        // Touching outside the dialog does not close it; the user must use the button.
        builder.show().setCanceledOnTouchOutside(false);
    }

    /**
     * Passes the database and both data stream table names to the data stream screen, then
     * finishes this screen, so returning from there does not come back here.
     */
    public void openDataStreamRecord(String DBName, String DSTableName, String DSValueTableName) {
        Intent intent = new Intent(this, DataStreamRecordShowActivity.class);
        Bundle bundle = new Bundle();
        bundle.putString("Action", "ShowDiagDSRecord");

        bundle.putString("DBName", DBName);
        bundle.putString("DSTableName", DSTableName);
        bundle.putString("DSValueTableName", DSValueTableName);
        intent.putExtras(bundle);

        startActivity(intent);
        finish();
        overridePendingTransition(android.R.anim.fade_in, android.R.anim.fade_out);
    }

    @Override
    public void finish() {
        super.finish();
        if (debug)
            Logger.debug(tag, "finish called.");
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        if (debug)
            Logger.debug(tag, "onCreate called.");

        app = (DawApp) getApplication();
        setContentView(R.layout.record_diag_show);

        // Views are looked up after setContentView; calling findViewById earlier would return
        // null.
        listView = (ListView) findViewById(R.id.lv);
        screenshotButton = (Button) findViewById(R.id.bt_screenshot);
        backButton = (Button) findViewById(R.id.bt_back);
        printButton = (Button) findViewById(R.id.bt_print);
        emailButton = (Button) findViewById(R.id.bt_sendemail);

        recordIds = new ArrayList<Integer>();
        actionNames = new ArrayList<String>();
        actionData = new ArrayList<String>();
        actionExInts = new ArrayList<Integer>();

        // Loading must run before the adapter is built; the adapter keeps these same list objects
        // and reads them for each row.
        loadRecords();
        adapter = new DiagRecordShowAdapter(recordIds, actionNames, actionData, actionExInts, this);
        adapter.setListView(listView);
        adapter.setOnActionClickListener(new DiagRecordShowAdapter.OnActionClickListener() {
            @Override
            public void onActionClick(View view, int position) {
                // The row's action name is matched by its ending against the enum names. Positions
                // in actionNames and actions line up because both were filled in the same loop.
                if (actionNames.get(position).endsWith(DiagDataRecordAction.Type.READDTC.name())) {
                    // read dtc list from DB
                    ArrayList<DiagDataRecordDTC> tCodeList = dbHelper.getTCodeList(actions.get(position).action_date);
                    String message = "";
                    String title = getString(R.string.record_action_Readdtc);
                    // Builds one line per trouble code in the form code,description,status; with
                    // no codes the dialog opens with an empty message.
                    for (int i=0; i<tCodeList.size(); i++) {
                        message += tCodeList.get(i).dtc_pcbu + ","
                                  + tCodeList.get(i).dtc_describe + ","
                                  + tCodeList.get(i).dtc_status + "\n";
                    }
                    showMessage(message, title);
                } else if (actionNames.get(position).endsWith(DiagDataRecordAction.Type.RECORDDS.name())) {
                    // Both table names are derived from the row's action data string.
                    String DSTableName = dbHelper.makeDSTableName(actionData.get(position));
                    String DSValueTableName = dbHelper.makeDSValueTableName(actionData.get(position));
                    openDataStreamRecord(dbName, DSTableName, DSValueTableName);
                }
            }
        });
        listView.setAdapter(adapter);
        // The adapter's handler is kept here but no message is sent to it in this file.
        handler = adapter.getHandler();

        screenshotButton.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                ScreenshotHelper.capture(DiagRecordShowActivity.this);
                String message = getString(R.string.notice_capture_text);
                Toast.makeText(DiagRecordShowActivity.this, message, Toast.LENGTH_SHORT).show();
            }
        });
        
        backButton.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                returnToHistory();
            }
        });
        
        printButton.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                // Printing only proceeds when the printer reports connection state 3; any other
                // state shows the not connected message.
                if (PrinterController.INSTANCE.queryConnectionState() == 3) {
                    // An optional status line and a blank line are printed first when the status
                    // text is set.
                    if (AppConfig.wo100StatusText != null && !AppConfig.wo100StatusText.isEmpty()) {
                        PrinterController.INSTANCE.printTextLine(AppConfig.wo100StatusText);
                        PrinterController.INSTANCE.printLineBreak();
                    }
                    
                    String date = DateUtil.currentDateTime() +"\r\n";
                    boolean ret = false;
                    ret = PrinterController.INSTANCE.printText(date);
                    // If the date line fails to print, the code falls through to the not connected
                    // message without printing the header or rows.
                    if (ret) {
                        String title = "";
                        title += getString(R.string.record_action_no) + "  ";
                        title += getString(R.string.record_action_name) + "  ";
                        title += getString(R.string.record_action_detail) + "\r\n";

                        ret = PrinterController.INSTANCE.printText(title);
                        if (ret) {
                            // Each row prints as record id, action name and action data separated
                            // by two spaces, one line per entry in the lists.
                            for (int i=0; i<actionNames.size(); i++) {
                                String text = Integer.toString(recordIds.get(i)) + "  ";
                                text += actionNames.get(i) + "  ";
                                text += actionData.get(i) + "\r\n";
                                ret = PrinterController.INSTANCE.printText(text);
                            }

                            // A final line break ends the printout, and returning here skips the
                            // not connected message below.
                            PrinterController.INSTANCE.printLineBreak();
                            return;
                        }
                    }

                    String message = getString(R.string.str_printer_notconnected);
                    Toast.makeText(DiagRecordShowActivity.this, message, Toast.LENGTH_SHORT).show();
                } else {
                    String message = getString(R.string.str_printer_notconnected);
                    Toast.makeText(DiagRecordShowActivity.this, message, Toast.LENGTH_SHORT).show();
                }
            }
        });
        
        emailButton.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                
            }
        });
        
        listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {

            }
        });
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        if (debug)
            Logger.debug(tag, "onDestroy");
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // The back key goes to the history screen rather than the default behaviour, and is
        // reported as handled.
        if (keyCode == KeyEvent.KEYCODE_BACK) {
        	returnToHistory();
            return true;
        } else if (keyCode == KeyEvent.KEYCODE_MENU) {
            // The menu key is consumed and does nothing.
            return true;
        } else {
            return super.onKeyDown(keyCode, event);
        }
    }

    @Override
    protected void onPause() {
        super.onPause();
        if (debug)
            Logger.debug(tag, "onPause");
    }

    @Override
    protected void onRestart() {
        super.onRestart();
        if (debug)
            Logger.debug(tag, "onRestart");
    }

    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState) {
        super.onRestoreInstanceState(savedInstanceState);
        if (debug)
            Logger.debug(tag, "onRestoreInstanceState");
    }

    @Override
    protected void onResume() {
        super.onResume();
        if (debug)
            Logger.debug(tag, "onResume");
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        if (debug)
            Logger.debug(tag, "onSaveInstanceState");
    }

    @Override
    protected void onStart() {
        super.onStart();
        if (debug)
            Logger.debug(tag, "onStart");

        // Marks this screen as the current activity each time it becomes visible, including after
        // returning from another screen.
        ActivityState.setCurrentActivity(ActivityState.ActivityId.ShowDiagRecordActivity);
    }

    @Override
    protected void onStop() {
        super.onStop();
        if (debug)
            Logger.debug(tag, "onStop");
    }

    @Override
    public void onWindowFocusChanged(boolean hasFocus) {
        super.onWindowFocusChanged(hasFocus);
        if (debug)
            Logger.debug(tag, "onWindowFocusChanged");
    }
}
