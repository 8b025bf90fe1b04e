/*
 * Lets the user pick stored diagnostic records and delete them from external storage. onCreate
 * opens the record index through DbPathContextWrapper, shows a progress dialog and starts
 * loadRecords. Its worker thread fills records via scanRecords and posts one result code to
 * messageHandler on the main thread. Selection lives in RecordDeleteAdapter's static checked-state
 * map, keyed by list position, with selectedCount kept alongside for the label. Delete copies the
 * checked items into selectedRecords and asks for confirmation. A second worker then removes each
 * record's file, its journal file and its index row before posting MSG_DELETE_DONE.
 */
package com.ralbevex.record.diagrecord;

import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.os.storage.StorageManager;
import android.view.KeyEvent;
import android.view.View;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.ListView;
import android.widget.TextView;

import com.ralbevex.base.BaseActivity;
import com.ralbevex.config.AppConfig;
import com.ralbevex.diag.util.DateUtil;
import com.ralbevex.diag.util.FileUtil;
import com.ralbevex.record.DbPathContextWrapper;
import com.ralbevex.record.HistoryRecordMainActivity;
import com.ralbevex.util.StorageHelper;
import com.ralbevex.util.TextSizeSetter;
import com.jalbenor.buddy2.R;
import com.prilelor.log.Logger;
import com.prilelor.services.logs.diaglog.DiagMainRecord;
import com.prilelor.services.logs.diaglog.DiagMainRecordDBHelper;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

public class DiagRecordDeletInSDActivity extends BaseActivity {

    private RecordDeleteAdapter adapter;
    private ListView listView;
    private Button selectAllButton;
    private Button cancelSelectAllButton;
    private Button backButton;
    private Button deleteButton;
    private TextView selectedCountText;
    private DiagMainRecordDBHelper dbHelper;
    /**
     * Count shown in the label; it is adjusted by the select-all, clear-all and row-click
     * handlers, not recomputed from the checked-state map.
     */
    private int selectedCount;

    private final String TAG = "DiagRecordDeletInSDActivity";

    private boolean debug = AppConfig.logSyncEnabled;

    private ArrayList<RecordItem> selectedRecords = new ArrayList<RecordItem>(); //选择的记录
    /**
     * Replaced wholesale by the load thread; the main thread reads it only after MSG_LOAD_DONE
     * arrives.
     */
    private ArrayList<RecordItem> records = new ArrayList<RecordItem>(); // 记录列表
    private int status = 0;
    int pendingIndex =0;
    int pendingPosition =0;

    private ProgressDialog progressDialog = null;

    /**
     * Result codes the worker threads post to messageHandler.
     */
    private final int MSG_LOAD_DONE = 1;
    private final int MSG_DELETE_DONE = 2;
    private final int MSG_NO_STORAGE = 3;
    private final int MSG_NO_SELECTION = 4;

    /**
     * Built with the no-argument Handler constructor while the activity is created, so it is bound
     * to the main thread's looper and its handleMessage may touch views.
     */
    private final Handler messageHandler = new Handler()
    {
        @Override
        public void handleMessage(Message msg) {
            // Any result ends the wait, so the progress dialog is closed first whatever the
            // message code.
            if (progressDialog != null && progressDialog.isShowing()) {
                progressDialog.dismiss();
            }
            // Once the activity is closing, a late result builds no views or dialogs.
            if (isFinishing()) {
                return;
            }
            switch (msg.what) {
                case MSG_LOAD_DONE:
                    initViews();
                    dismissProgressDialog();
                    break;
                case MSG_DELETE_DONE:
                    showDeleteFinishDialog();
                    break;
                case MSG_NO_STORAGE:
                    // Both the no-storage and the empty-list cases end in showMessageDialog, whose
                    // OK button leaves for the history screen.
                    String nosd = getString(R.string.vehicle_delete_nosd);
                    showMessageDialog(nosd);
                    break;
                case MSG_NO_SELECTION:
                    String noRecords = getString(R.string.record_delete_noone);
                    showMessageDialog(noRecords);
                    break;
                default:
                    break;
            }
        }

    };

    /**
     * Back on the progress dialog closes it; returning false still lets the dialog's own key
     * handling run.
     */
    private DialogInterface.OnKeyListener keyListener = new DialogInterface.OnKeyListener() {
        @Override
        public boolean onKey(DialogInterface dialog, int keyCode, KeyEvent event) {
            if (keyCode == KeyEvent.KEYCODE_BACK && event.getAction() == KeyEvent.ACTION_DOWN) {
                dismissProgressDialog();
            }
            return false;
        }
    };

    /**
     * Needs selectedCountText already bound, so onCreate calls it only after findViewById.
     */
    private void resetSelectionCount() {
        String numberStr = String.format(getString(R.string.vehicle_select_number_Text), 0);
        selectedCountText.setText(numberStr);
    }

    /**
     * Redraws the checkboxes from the shared checked-state map and reformats the label with the
     * current count.
     */
    private void refreshSelection() {

        adapter.notifyDataSetChanged();

        String numberStr = String.format(getString(R.string.vehicle_select_number_Text), selectedCount);
        selectedCountText.setText(numberStr);
    }

    private void initViews() {
        // The adapter is created only once records are loaded, so the list stays empty until
        // MSG_LOAD_DONE.
        adapter = new RecordDeleteAdapter(records, this);
        listView.setAdapter(adapter);

        backButton.setOnClickListener(new Button.OnClickListener() {
            @Override
            public void onClick(View v) {
                returnToHistory();
            }
        });

        selectAllButton.setOnClickListener(new Button.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Marks positions 0 to size-1 as checked. The count is set to the size rather than
                // incremented, so rows that were already checked are not counted twice.
                for (int i = 0; i < records.size(); i++) {
                    RecordDeleteAdapter.getCheckedStates().put(i, true);
                }
                selectedCount = records.size();
                refreshSelection();
            }
        });

        cancelSelectAllButton.setOnClickListener(new Button.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Only checked positions are cleared and counted down, so with 3 of 5 rows checked
                // the count drops by 3 to 0.
                for (int i = 0; i < records.size(); i++) {
                    if (RecordDeleteAdapter.getCheckedStates().get(i)) {
                        RecordDeleteAdapter.getCheckedStates().put(i, false);
                        selectedCount--;
                    }
                }
                refreshSelection();
            }
        });

        deleteButton.setOnClickListener(new Button.OnClickListener() {
            @Override
            public void onClick(View v) {
                int totalSelected = 0;

                // The selection is rebuilt from the checked-state map on each press, so it follows
                // the latest toggles and does not depend on selectedCount.
                selectedRecords.clear();
                for (int i = 0; i < records.size(); i++) {
                    if (RecordDeleteAdapter.getCheckedStates().get(i)) {
                        selectedRecords.add(records.get(i));
                        totalSelected++;
                    }
                }
                // With nothing checked, a dialog says so and no confirmation or deletion follows.
                if (totalSelected == 0) {
                    showNoneSelectedDialog();
                    return;
                }
                confirmDelete();
            }
        });

        listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, final int position, long id) {
                // The tapped row's holder comes from its view tag; toggling its checkbox and
                // storing the new state keep the view and the map in step.
                RecordViewHolder holder = (RecordViewHolder) view.getTag();
                holder.checkBox.toggle();
                RecordDeleteAdapter.getCheckedStates().put(position, holder.checkBox.isChecked());
                // The count follows the toggle: checking adds one, unchecking takes one away.
                if (holder.checkBox.isChecked())
                    selectedCount++;
                else
                    selectedCount--;
                String numberStr = String.format(getString(R.string.vehicle_select_number_Text), selectedCount);
                selectedCountText.setText(numberStr);
            }
        });

    }

    private void loadRecords() {

        // Relies on progressDialog having been created by showProgressDialog before this call.
        progressDialog.show();

        new Thread(
                new Runnable() {
                    @Override
                    public void run() {
                        Message msg = new Message();
                        // Exactly one message is sent: no backup directory, no usable records, or
                        // a filled list.
                        if (AppConfig.autodiagBackupDir == null) {
                            Message m = messageHandler.obtainMessage(MSG_NO_STORAGE);
                            messageHandler.sendMessage(m);
                            return;
                        } else {
                            // The field is overwritten from this worker thread; the main thread
                            // reads it only after the handler receives MSG_LOAD_DONE.
                            records = scanRecords(DiagRecordDeletInSDActivity.this);
                            if (records == null || records.size() == 0) {
                                Message m = messageHandler.obtainMessage(MSG_NO_SELECTION);
                                messageHandler.sendMessage(m);
                                return;
                            } else {
                                Message m = messageHandler.obtainMessage(MSG_LOAD_DONE);
                                messageHandler.sendMessage(m);
                            }

                        }


                    }
                }
        ).start();
    }

    //已经确定要删除，但是列表已经读出
    private void deleteSelectedRecords() {
        // Deletion runs off the main thread, and its end is reported by MSG_DELETE_DONE.
        progressDialog.show();
        new Thread(
                new Runnable() {
                    @Override
                    public void run() {

                        // For each selected item, the file path kept in its size field is deleted
                        // along with the same path plus '-journal'. The record id kept in its
                        // position field then removes the index row.
                        for (int i = 0; i < selectedRecords.size(); i++) {

                            //删除文件
                            StorageHelper.deleteFile(selectedRecords.get(i).getSize());
                            StorageHelper.deleteFile(selectedRecords.get(i).getSize()+"-journal");

                            //删除数据库
                            dbHelper.delete(selectedRecords.get(i).getPosition());
                        }
                        //注意更新剩余空间
                        AppConfig.freeSpaceMb = StorageHelper.getFreeSpaceMb(AppConfig.autodiagBackupDir);

                        // By now freeSpaceMb has been refreshed, so showDeleteFinishDialog reports
                        // the space left after deletion.
                        Message msg = new Message();

                        msg = messageHandler.obtainMessage(MSG_DELETE_DONE);
                        messageHandler.sendMessage(msg);

                    }
                }
        ).start();



    }

    /**
     * Shows the free space from freeSpaceMb. Back and outside touches cannot dismiss it, so OK is
     * the only way out, and it returns to the history screen.
     */
    private void showDeleteFinishDialog() {
        AlertDialog.Builder builder = new AlertDialog.Builder(DiagRecordDeletInSDActivity.this);
        builder.setIcon(R.drawable.icon);
        builder.setTitle(getString(R.string.record_delete));
        String message = String.format(getString(R.string.record_delete_finish), AppConfig.freeSpaceMb);
        builder.setMessage(message);
        builder.setPositiveButton(getString(R.string.bt_ok_Text), new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int whichButton) {
                returnToHistory();

            }
        });
        AlertDialog dlg = builder.show();
        dlg.setCancelable(false);
        dlg.setCanceledOnTouchOutside(false);

    }

    /**
     * Starts the history screen with Action 'ReturnToMain' in its extras, then finishes this
     * activity with a fade transition.
     */
    private void returnToHistory() {
        Intent intent = new Intent(this, HistoryRecordMainActivity.class);
        Bundle bundle = new Bundle();
        bundle.putString("Action", "ReturnToMain");
        intent.putExtras(bundle);
        startActivity(intent);
        finish();
        overridePendingTransition(android.R.anim.fade_in, android.R.anim.fade_out);
    }


    /**
     * Builds the deletable list from the record index, keeping only entries whose data file
     * exists. Each RecordItem reuses its fields: name holds the vehicle plus dashed date, size
     * holds the file path, detail holds the size text and position holds the index record id.
     * deleteSelectedRecords reads them back with those meanings.
     */
    public ArrayList<RecordItem> scanRecords(Context context) {
        ArrayList<RecordItem> items = new ArrayList<RecordItem>();

        ArrayList<RecordItem> recordItems = new ArrayList<RecordItem>();

        StorageManager mStorageManager =(StorageManager) context.getSystemService(Context.STORAGE_SERVICE);
        // Null, not an empty list, signals missing storage; loadRecords treats null and empty
        // alike as nothing to delete.
        if(AppConfig.autodiagBackupDir==null){
            return null;
        }
        // The folder comes from autodiagDataPath, which DbPathContextWrapper.getDatabasePath
        // writes. If it is unset or the index file is absent, the list stays empty.
        if(AppConfig.autodiagDataPath!= null){
            String fn = AppConfig.autodiagDataPath + "DiagRecordDBv1.db";

            File f = new File(fn);
            if(!f.exists()){

            }else{
                List<DiagMainRecord> records = new ArrayList<DiagMainRecord>();
                records = dbHelper.getDiagRecordList();
                for(int i=0;i<records.size();i++){
                    // Entries whose data-name lookup by index returns null are skipped.
                    String path_data_name =  dbHelper.getDataName(i);
                    if(path_data_name !=null){
                        // The data file is the stored data name plus '.db' in the same folder.
                        // Missing files are skipped, so index rows without a file never appear.
                        String path = AppConfig.autodiagDataPath+records.get(i).diag_dataname+".db";
                        File record_file = new File(path);
                        if(record_file.exists()){
                            RecordItem ri = new RecordItem();
                            ri.setName(records.get(i).diag_vehicle+"  "+ DateUtil.toDashedDateTime(records.get(i).diag_date));
                            ri.setSize(record_file.getPath());
                            // The result is divided by 1048576 and shown with two decimals, so
                            // 3145728 becomes '3.00 M'.
                            double record_size = FileUtil.getSize(record_file.getPath(), 3)/1048576.0;
                            ri.setDetail(String.format("%.2f", record_size) + " M");
                            ri.setPosition(records.get(i).record_id);
                            items.add(ri);
                        }

                    }
                }

            }
        }

        return items;
    }

    /**
     * Creates a new dialog on each call and replaces the field, so later dismiss calls close the
     * most recent one. Back may cancel it, touches outside may not, and the key listener also
     * closes it on back.
     */
    public void showProgressDialog() {

        final String fileCount = getString(R.string.notice_readdata_title);
        final String details = getString(R.string.notice_readdata_text);
        progressDialog = new ProgressDialog(DiagRecordDeletInSDActivity.this);
        progressDialog.setProgressStyle(ProgressDialog.STYLE_HORIZONTAL);
        progressDialog.setTitle(fileCount);
        progressDialog.setMessage(details);
        progressDialog.setMax(500);
        progressDialog.setProgress(0);
        progressDialog.setIndeterminate(false);
        progressDialog.setCancelable(true);
        progressDialog.show();
        progressDialog.setCanceledOnTouchOutside(false);
        progressDialog.setOnKeyListener(keyListener);

    }

    public void showMessageDialog(String message) {
        Dialog dlg = new AlertDialog.Builder(this)
                .setTitle(getString(R.string.vehicle_select_title_Text))
                .setMessage(message)
                .setPositiveButton(getString(R.string.bt_ok_Text), new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int which) {
                                dialog.dismiss();
                                returnToHistory();

                            }
                        }
                )
                .create();

        dlg.show();

        dlg.setCanceledOnTouchOutside(false);
    }

    /**
     * Does nothing once the activity is finishing, and tolerates a dialog that was never created
     * or is already closed.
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
     * OK first creates and shows a fresh progress dialog, because deleteSelectedRecords calls show
     * on the field. Cancel leaves the selection as it is.
     */
    public void confirmDelete()
    {
        AlertDialog.Builder builder = new AlertDialog.Builder(DiagRecordDeletInSDActivity.this);
        builder.setIcon(R.drawable.icon);
        builder.setTitle(getString(R.string.record_delete));
        String message = getString(R.string.record_delete_confirm);
        builder.setMessage(message);
        builder.setPositiveButton(getString(R.string.bt_ok_Text), new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int whichButton) {

                showProgressDialog();
                deleteSelectedRecords();

            }
        });
        builder.setNegativeButton(getString(R.string.bt_cancel_Text), new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int whichButton) {

            }
        });
        AlertDialog dlg = builder.show();
        dlg.setCancelable(false);
        dlg.setCanceledOnTouchOutside(false);
    }

    /**
     * Closes on OK and stays on this screen, so the user can pick records and try again.
     */
    public void showNoneSelectedDialog() {
        Dialog dlg = new AlertDialog.Builder(this)
                .setTitle(getString(R.string.record_delete))
                .setMessage(getString(R.string.record_select_none))
                .setPositiveButton(getString(R.string.bt_ok_Text), new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int which) {
                                dialog.dismiss();

                            }
                        }
                )
                .create();

        dlg.show();

        dlg.setCanceledOnTouchOutside(false);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        if (debug) {
            Logger.log(TAG, "onCreate");
        }
        // The wrapper makes the helper's database resolve under the backup folder instead of the
        // app's private database folder.
        DbPathContextWrapper dbPathContextWrapper = new DbPathContextWrapper(this);
        dbHelper = new DiagMainRecordDBHelper(dbPathContextWrapper);

        setContentView(R.layout.record_diag_delete);

        listView = (ListView) findViewById(R.id.lv);
        selectAllButton = (Button) findViewById(R.id.bt_selectall);
        cancelSelectAllButton = (Button) findViewById(R.id.bt_cancelselectall);
        backButton = (Button) findViewById(R.id.bt_back);
        deleteButton = (Button) findViewById(R.id.bt_delete);
        selectedCountText = (TextView) findViewById(R.id.tv);
        // Views are bound before this call, since it writes to selectedCountText.
        resetSelectionCount();
        TextSizeSetter.setSizeLevel3(selectedCountText);
        // The dialog must exist before loadRecords, which calls show on it.
        showProgressDialog();
        loadRecords();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        if (debug) {
            Logger.log(TAG, "onDestroy");
        }
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // Back returns to the history screen instead of simply finishing, and the menu key is
        // consumed with no action.
        if (keyCode == KeyEvent.KEYCODE_BACK) {
            returnToHistory();
            return true;
        } else if (keyCode == KeyEvent.KEYCODE_MENU) {
            return true;
        } else {
            return super.onKeyDown(keyCode, event);
        }
    }

    @Override
    protected void onStart() {
        super.onStart();
        if (debug) {
            Logger.log(TAG, "onStart");
        }
    }
}
