/*
 * Shows a recorded data stream, whose database and tables the launching intent names, as a list or
 * chart of name, value and unit rows, and replays the recorded samples over time. onCreate reads
 * the extras, wires the buttons, shows a loading dialog and starts a background thread that loads
 * the stream descriptions and the per-sample time index. That thread posts msgListReady to
 * handler, which dismisses the dialog and then builds the list, the time bar and one
 * PlaybackThread. The playback thread polls the volatile playing, stopRequested and destroyed
 * flags, reads one sample row every 500 ms, pushes it through updateValues to the current
 * adapter's handler and moves the seek bar, whose listener slides a floating label to that
 * sample's recorded time.
 */
package com.ralbevex.diag.activity;

import android.app.ProgressDialog;
import android.content.Intent;
import android.graphics.Color;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.ListView;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.Toast;

import com.ralbevex.base.BaseDiagActivity;
import com.ralbevex.config.AppConfig;
import com.ralbevex.diag.DawApp;
import com.ralbevex.diag.util.DateUtil;
import com.ralbevex.diag.util.ScreenshotHelper;
import com.ralbevex.record.DbPathContextWrapper;
import com.ralbevex.record.diagrecord.DiagRecordShowActivity;
import com.ralbevex.ui.TextMoveLayout;
import com.jalbenor.buddy2.R;
import com.prilelor.log.Logger;
import com.prilelor.services.logs.diaglog.DiagDataRecordDBHelper;
import com.prilelor.services.logs.diaglog.DiagDataRecordDS;
import com.prilelor.services.logs.diaglog.DiagDataRecordDSValueIndex;
import com.torvirel.PrinterController;

import java.util.ArrayList;

public class DataStreamRecordShowActivity extends BaseDiagActivity
{
    private final String logTag = "DataStreamShowActivity";
    /**
     * Read once from AppConfig.logTimestamps when the activity is constructed; it gates every
     * lifecycle log line below.
     */
    private boolean debugLog = AppConfig.logTimestamps;
    
    private DawApp app;
    /**
     * Built in onCreate and handed to DiagDataRecordDBHelper as its context when the loader thread
     * opens the database.
     */
    private DbPathContextWrapper recordManager;

    private Bundle extras;
    /**
     * dbName and the two table names stay null unless the intent's Action is exactly
     * "ShowDiagDSRecord".
     */
    private String dbName;
    private String dsTableName;
    private String dsValueTableName;
    
    /**
     * Created on the loader thread; PlaybackThread later reads each sample row through it.
     */
    private DiagDataRecordDBHelper dbHelper;
    /**
     * Number of recorded streams; every sample row is fetched with this many values, one per
     * stream.
     */
    private int dsCount = 0;
    /**
     * Used by the loader thread as the counter while it copies dsList into the three parallel
     * lists.
     */
    int dsIndex = 0;
    
    private ListView listView;
    private TextView startTimeView;
    private TextView endTimeView;
    private TextView floatingTimeLabel;
    private ViewGroup.LayoutParams labelLayoutParams;
    private int screenWidth;
    
    private TextMoveLayout moveLayout;
    
    private Button backButton;
    private Button printButton;
    private Button graphicButton;
    private Button playButton;
    private Button stopButton;
    /**
     * The adapter currently on screen, replaced each time the graphic button switches views.
     */
    private BaseAdapter adapter;

    private ScreenshotHelper dataProvider = new ScreenshotHelper();
    /**
     * Always the handler of the current adapter, fetched again on every adapter swap so
     * updateValues reaches the view that is shown.
     */
    private Handler updateHandler;
    /**
     * dsNames, dsValues and dsUnits are parallel lists: index i in each refers to the same stream
     * in dsList.
     */
    private ArrayList<String> dsNames;
    private ArrayList<String> dsValues;
    private ArrayList<String> dsUnits;
    
    /**
     * 0 means the value list is shown, 1 the chart; the graphic button toggles between them.
     */
    private int viewMode = 0;
    private ArrayList<DiagDataRecordDS> dsList = new ArrayList<DiagDataRecordDS>();
    /**
     * One entry per recorded sample; its ds_date labels the time bar, and valueIndexCount bounds
     * both playback and the seek range.
     */
    private ArrayList<DiagDataRecordDSValueIndex> valueIndexList = new ArrayList<DiagDataRecordDSValueIndex>();
    private int valueIndexCount = 0;
    /**
     * These flags are written on the UI thread and read by PlaybackThread, so they are volatile.
     */
    private volatile boolean playing = false;
    private volatile boolean stopRequested = false;
    private volatile boolean destroyed = false;
    private SeekBar seekBar = null;
    
    /**
     * Placeholders only; initSeekRange overwrites both with the first and last sample dates.
     */
    private String startTime = "19:30:33";
    private String endTime = "21:23:21";
    
    /**
     * Message codes for handler: msgPlaybackEnd restores the play icon, msgListReady builds the
     * list and starts playback.
     */
    private final int msgPlaybackEnd = 1;
    private final int msgListReady = 2;
    
    /**
     * maxProgress is the last sample index; pixelsPerStep is how far the time label moves per seek
     * step.
     */
    private int maxProgress = 0;
    private float pixelsPerStep = 0;
    
    private ProgressDialog loadingDialog = null;
    
    private void loadIntentExtras()
    {
        extras = getIntent().getExtras();
        
        // With no Action the method returns early and the database fields stay null.
        String action = extras.getString("Action");
        if (action == null)
            return;
        
        if (action.equals("ShowDiagDSRecord"))
        {
            dbName = extras.getString("DBName");
            dsTableName = extras.getString("DSTableName");
            dsValueTableName = extras.getString("DSValueTableName");
        }
    }
    
    private void loadRecordsAsync()
    {
        new Thread(new Runnable()
        {
            @Override
            public void run()
            {
                // Runs off the main thread, so the database reads do not block the loading dialog.
                dbHelper = new DiagDataRecordDBHelper(recordManager, dbName);
                dbHelper.setDSTableName(dsTableName);
                dbHelper.setDSValueTableName(dsValueTableName);
                dsList = dbHelper.getDSList();
                dsCount = dsList.size();
                
                // Appends in dsList order, which keeps the three lists aligned by stream index.
                for (dsIndex = 0; dsIndex < dsCount; dsIndex++)
                {
                    dsNames.add(dsList.get(dsIndex).ds_name);
                    dsValues.add(dsList.get(dsIndex).ds_value);
                    dsUnits.add(dsList.get(dsIndex).ds_unit);
                }
                
                // Fetched after dsCount is known because the helper takes the stream count.
                valueIndexList = dbHelper.getDSValueIndexList(dsCount);
                valueIndexCount = valueIndexList.size();
                
                Message msg = new Message();
                msg.arg1 = 1;
                // obtainMessage replaces the message built above with one whose what is
                // msgListReady; handler then runs initListAndPlayback on the thread that created
                // it.
                msg = handler.obtainMessage(msgListReady);
                handler.sendMessage(msg);
            }
        }).start();

    }
    
    private void initListAndPlayback()
    {
        // Reached only after the loader posts msgListReady, so the three lists are already filled.
        adapter = new DataStreamAdapter(dsNames, dsValues, dsUnits, this);
        
        ((DataStreamAdapter)adapter).setListView(listView);
        listView.setAdapter(adapter);
        // Taken from the adapter so later sample rows are delivered to it.
        updateHandler = ((DataStreamAdapter)adapter).getHandler();

        // Needs valueIndexList, which the loader has already filled, to set the seek range and
        // first label.
        initTimeBar();
        // Started once, after the list exists. It exits once the activity is destroyed, and
        // otherwise only the playing flag controls it.
        new PlaybackThread(0).start();
    }
    
    private void showGraphAdapter()
    {
        // The chart adapter is built over the same three lists, so switching views keeps the
        // latest values.
        adapter = new DataStreamChartAdapter(dsNames, dsValues, dsUnits, this);

        ((DataStreamChartAdapter)adapter).setListView(listView);
        listView.setAdapter(adapter);
        updateHandler = ((DataStreamChartAdapter)adapter).getHandler();
        viewMode = 1;
    }
    
    private void showValueAdapter()
    {
        adapter = new DataStreamAdapter(dsNames, dsValues, dsUnits, this);
        
        ((DataStreamAdapter)adapter).setListView(listView);
        listView.setAdapter(adapter);
        updateHandler = ((DataStreamAdapter)adapter).getHandler();
        // viewMode 0 tells the graphic button that the next click should switch to the chart.
        viewMode = 0;
    }
    
    public void initTimeBar()
    {
        // Screen width in pixels sets both the label width and the per-step offset in
        // initSeekRange.
        screenWidth = getWindowManager().getDefaultDisplay().getWidth();
            
        floatingTimeLabel = new TextView(this);
        floatingTimeLabel.setBackgroundColor(Color.rgb(0xf5, 0xf5, 0xf5));
        floatingTimeLabel.setTextColor(Color.rgb(0x00, 0xa1, 0xe5));
        floatingTimeLabel.setTextSize(16);
        // The floating label spans the full width and is 50 pixels tall; its left edge is what
        // moves.
        labelLayoutParams =  new ViewGroup.LayoutParams(screenWidth, 50);
        
        moveLayout = (TextMoveLayout) findViewById(R.id.textLayout);
        moveLayout.addView(floatingTimeLabel, labelLayoutParams);
        // Starts at the left edge; onProgressChanged later moves only the left coordinate, keeping
        // top 20 and bottom 80.
        floatingTimeLabel.layout(0, 20, screenWidth, 80);
            
        seekBar = (SeekBar) findViewById(R.id.seekbar);
        startTimeView = (TextView) findViewById(R.id.start_time);
        endTimeView = (TextView) findViewById(R.id.end_time);
        seekBar.setOnSeekBarChangeListener(new SeekListener());
        
        // Must follow the findViewById calls, since it writes to the seek bar and the time views.
        initSeekRange();
    }
    
    public void openRecordShow(String dbName)
    {
        // Both the back button and the back key return to DiagRecordShowActivity for the same
        // database.
        Intent intent = new Intent(this, DiagRecordShowActivity.class);
        
        Bundle bundle = new Bundle();
        bundle.putString("Action", "ShowDiagRecord");
        bundle.putString("DBName", dbName);
        intent.putExtras(bundle);
        
        startActivity(intent);
        // Finishing removes this screen, so going back from the record view does not return here.
        finish();
        overridePendingTransition(android.R.anim.fade_in, android.R.anim.fade_out);
    }
    
    public void updateValues(ArrayList<String> values)
    {
        // Replacing the reference means the print button prints the most recently replayed row.
        dsValues = values;
        Message msg = Message.obtain();
        // The row goes to the current adapter's handler as msg.obj with what 1 and arg1 0.
        msg.what = 1;
        msg.obj = dsValues;
        msg.arg1 = 0;
        updateHandler.sendMessage(msg);
    }
    
    public void initSeekRange()
    {
        // The first and last sample dates bound the time bar, and the label starts at the first.
        startTime = valueIndexList.get(0).ds_date;
        endTime = valueIndexList.get(valueIndexCount - 1).ds_date;
        startTimeView.setText(startTime);
        endTimeView.setText(endTime);
        floatingTimeLabel.setText(startTime);
        
        // Progress runs from 0 to valueIndexCount - 1, one step per sample row, so a progress
        // value indexes valueIndexList directly.
        maxProgress = valueIndexCount - 1;
        seekBar.setEnabled(true);
        seekBar.setMax(maxProgress);
        seekBar.setProgress(0);
        // Example: width 1080 and 101 samples give maxProgress 100, step 10.8 and pixelsPerStep
        // 8.64, so the label's left edge covers 80% of the width.
        double step = (float) screenWidth / maxProgress;
        pixelsPerStep = (float) (step * 0.8);
    }
    
    public void showLoadingDialog()
    {
        final String title = getString(R.string.waitting_title);
        final String message = getString(R.string.notice_readdata_text);
        
        loadingDialog = new ProgressDialog(this);
        loadingDialog.setTitle(title);
        loadingDialog.setMessage(message);
        loadingDialog.setIndeterminate(false);
        // Back can cancel the dialog but touching outside cannot; otherwise the first handler
        // message dismisses it.
        loadingDialog.setCancelable(true);
        loadingDialog.setCanceledOnTouchOutside(false);
        loadingDialog.show();
    }
    
    class PlaybackThread extends Thread
    {
        /**
         * The row that a stop or the end of playback resets to; initListAndPlayback passes 0.
         */
        int startIndex = 0;
        
        public PlaybackThread(int firstIndex)
        {
            startIndex = firstIndex;
        }
        
        // Polls until the activity is destroyed: whenever playback is switched on, the recorded values are replayed from the current row
        public void run()
        {
            // Kept across passes of the outer loop, so a pause keeps the current row.
            int recordIndex = startIndex;
            Message msg = new Message();
            ArrayList<String> values = new ArrayList<String>();
            
            while (!destroyed)
            {
                // A stop sends the next pass back to startIndex. Pausing breaks out here, so
                // resuming continues from the paused row.
                if (stopRequested)
                {
                    stopRequested = false;
                    recordIndex = startIndex;
                }
                // Each pass advances only while playing is on and no stop is pending.
                for (; recordIndex < valueIndexCount;)
                {
                    if (playing && !stopRequested)
                    {
                        // Reads sample row recordIndex with dsCount values, one per stream, in
                        // list order.
                        values = dbHelper.getDSValueList(recordIndex, dsCount);
                
                        updateValues(values);
                        // setProgress fires SeekListener, which moves the floating label to this
                        // sample's date.
                        seekBar.setProgress(recordIndex);
                        recordIndex++;
                        try
                        {
                            Thread.sleep(500);
                        }
                        catch (InterruptedException e)    
                        {
                            e.printStackTrace();
                        }    
                    }
                    else
                    {
                        break;
                    }
                }
                
                // Only a full run reaches this. Example: with 3 samples rows 0, 1 and 2 play 500
                // ms apart, recordIndex becomes 3, playing is cleared and the index returns to
                // startIndex.
                if (recordIndex == valueIndexCount)
                {
                    playing = false; 
                    recordIndex = startIndex;
                    // Tells the UI thread to restore the play icon.
                    msg = handler.obtainMessage(msgPlaybackEnd);
                    handler.sendMessage(msg);
                }
            }
        }
    }
    
    private Handler handler = new Handler()
    {
        @Override
        public void handleMessage(Message msg)
        {
            // Any message dismisses the loading dialog; the first one to arrive is msgListReady
            // from the loader.
            if (loadingDialog != null)
            {
                if (loadingDialog.isShowing())
                {
                    loadingDialog.dismiss();
                }
            }
            
            switch (msg.what)
            {
            case msgPlaybackEnd:
                // Clears playing again on the UI thread and shows the start icon, so the next
                // click on play starts a new run.
                playing = false;
                playButton.setBackgroundDrawable(getResources().getDrawable(R.drawable.myui_playback_start1_selector));
                break;

            case msgListReady:
                initListAndPlayback();
                break;
                
            default:
                break;
            }
            
        }
    };
    
    private class SeekListener implements SeekBar.OnSeekBarChangeListener
    {
        //当滑动的时候，进行的操作
        public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser)
        {
            // The label's left edge is progress * pixelsPerStep; with pixelsPerStep 8.64, progress
            // 50 puts it at 432 pixels.
            floatingTimeLabel.layout((int)(progress * pixelsPerStep), 20, screenWidth, 80);

            // Shows the recorded date of the sample at this progress value.
            floatingTimeLabel.setText(valueIndexList.get(progress).ds_date);
        }

        //当开始滑动的时候，进行的操作
        public void onStartTrackingTouch(SeekBar seekBar){
        }
        
        //当停止滑动的时候，进行的操作
        public void onStopTrackingTouch(SeekBar seekBar){
        }
    }

    @Override
    public void finish()
    {
        // Calls the framework first, then logs when debugLog is on.
        super.finish();
        if (debugLog)
            Logger.log(logTag, "finish called.");
    }

    @Override
    public void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        
        if (debugLog)
        {
            Logger.log(logTag, "onCreate");
        }
        
        app = (DawApp) getApplication();
        // Wraps this activity as the context the record database helper is opened with.
        recordManager = new DbPathContextWrapper(this);
        
        setContentView(R.layout.diag_datastream_record_show);
        
        listView = (ListView) findViewById(R.id.lv);
    
        backButton = (Button) findViewById(R.id.bt_back);
        printButton = (Button) findViewById(R.id.bt_print);
        graphicButton = (Button) findViewById(R.id.bt_graphic);
        playButton = (Button) findViewById(R.id.bt_playback_start);
        stopButton = (Button) findViewById(R.id.bt_playback_stop);
        
        // Created before the loader starts so the background thread can append to them.
        dsNames = new ArrayList<String>();
        dsValues = new ArrayList<String>();
        dsUnits = new ArrayList<String>();
        
        // Runs before the listeners and the loader, which depend on dbName and the table names.
        loadIntentExtras();
        
        backButton.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View v)
            {
                openRecordShow(dbName);
            }
        });

    
        printButton.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View v)
            {
                
                String mainString = "";
                String subString = "";
                // Only connection state 3 prints; any other value shows the not-connected toast.
                int prnStatus = PrinterController.queryConnectionState();
                
                if (prnStatus == 3)
                {
                  // An optional status line is printed first when the configured text is
                  // non-empty.
                  if (AppConfig.wo100StatusText != null && AppConfig.wo100StatusText.length() > 0)
                  {
                      PrinterController.printTextLine(AppConfig.wo100StatusText);
                      PrinterController.printLineBreak();
                  }
                  
                  boolean result;
                  // A timestamp line goes next; if it fails, printing stops with the not-connected
                  // toast.
                  String timeStamp = DateUtil.currentDateTime() + "\r\n";
                  
                  result = PrinterController.printText(timeStamp);
                  if (!result)
                  {
                      subString = getString(R.string.str_printer_notconnected);
                      Toast.makeText(DataStreamRecordShowActivity.this, subString, Toast.LENGTH_SHORT).show();
                      return;
                  }

                    // Column header of name, value and unit, separated by two spaces.
                    mainString = getString(R.string.ds_show_title_name_Text) + "  ";
                    mainString = mainString + getString(R.string.ds_show_title_value_Text) + "  ";
                    mainString = mainString + getString(R.string.ds_show_title_unit_Text) + "\r\n";
                  result = PrinterController.printText(mainString);
                  if (!result)
                  {
                      subString = getString(R.string.str_printer_notconnected);
                      Toast.makeText(DataStreamRecordShowActivity.this, subString, Toast.LENGTH_SHORT).show();
                      return;
                  }
                  
                  // One line per stream: name, two spaces, then the value followed directly by the
                  // unit.
                  for(int i = 0; i < dsNames.size(); i++)
                  {
                      mainString = dsNames.get(i) + "  ";
                      mainString = mainString + dsValues.get(i);
                      mainString = mainString + dsUnits.get(i) + "\r\n";
                      PrinterController.printText(mainString);
                  }
                  
                  PrinterController.printLineBreak();
                }
                else
                {
                    subString = getString(R.string.str_printer_notconnected);
                    Toast.makeText(DataStreamRecordShowActivity.this, subString, Toast.LENGTH_SHORT).show();
                }
            }
        });
                
        graphicButton.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View v)
            {
                String text;
                
                // Toggles between the value list and the chart, and the button text then names the
                // other view.
                if (viewMode == 0)
                {
                    showGraphAdapter();
                    text = getString(R.string.bt_value_Text);
                    graphicButton.setText(text);
                }
                else if (viewMode == 1)
                {
                    showValueAdapter();
                    text = getString(R.string.bt_graphic_Text);
                    graphicButton.setText(text);
                }
            }
        });
        
        playButton.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View v)
            {
                // Only flips the flag and the icon; PlaybackThread starts or stops reading rows on
                // its next check.
                if (!playing)
                {
                    playing = true;
                    playButton.setBackgroundDrawable(getResources().getDrawable(R.drawable.myui_playback_pause1_selector));
                }
                else
                {
                    playing = false;
                    playButton.setBackgroundDrawable(getResources().getDrawable(R.drawable.myui_playback_start1_selector));
                }
            }
        });
        
        stopButton.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View v)
            {
                // Stop clears playing and sends the playback thread back to startIndex, so the
                // next play starts from the first row.
                stopRequested = true;
                playing = false;
                playButton.setBackgroundDrawable(getResources().getDrawable(R.drawable.myui_playback_start1_selector));
            }
        });
        
        listView.setOnItemClickListener(new ListView.OnItemClickListener()
        {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id)
            {
            }
        });
        
        // The dialog is shown before the loader starts, so the loader's message always finds it to
        // dismiss.
        showLoadingDialog();
        loadRecordsAsync();
    }
    
    @Override
    protected void onDestroy()
    {
        super.onDestroy();
        // PlaybackThread sees this on its next outer-loop check and returns.
        destroyed = true;
        if (debugLog)
        {
            Logger.log(logTag, "onDestroy");
        }
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event)
    {
        // The back key does the same as the back button and is consumed.
        if (keyCode == KeyEvent.KEYCODE_BACK)
        {
            openRecordShow(dbName);
            return true;
        }
        // The menu key is consumed so nothing else handles it.
        if (keyCode == KeyEvent.KEYCODE_MENU)
        {
            return true;
        }
        
        return super.onKeyDown(keyCode, event);
    }

    @Override
    protected void onPause()
    {
        super.onPause();
        if (debugLog)
        {
            Logger.log(logTag, "onPause");
        }
    }

    @Override
    protected void onRestart()
    {
        super.onRestart();
        if (debugLog)
        {
            Logger.log(logTag, "onRestart");
        }
    }

    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState)
    {
        super.onRestoreInstanceState(savedInstanceState);
        if (debugLog)
        {
            Logger.log(logTag, "onRestoreInstanceState.");
        }
    }

    @Override
    protected void onResume()
    {
        super.onResume();
        if (debugLog)
        {
            Logger.log(logTag, "onResume");
        }
    }

    @Override
    protected void onSaveInstanceState(Bundle outState)
    {
        super.onSaveInstanceState(outState);
        if (debugLog)
        {
            Logger.log(logTag, "onSaveInstanceState");
        }
    }

    @Override
    protected void onStart()
    {
        super.onStart();
        if (debugLog)
        {
            Logger.log(logTag, "onStart");
        }

        // Records this screen as current in ActivityState each time it becomes visible.
        ActivityState.setCurrentActivity(ActivityState.ActivityId.DataStreamShowActivity);
    }

    @Override
    protected void onStop()
    {
        super.onStop();
        if (debugLog)
        {
            Logger.log(logTag, "onStop");
        }
    }

    @Override
    public void onWindowFocusChanged(boolean hasFocus)
    {
        super.onWindowFocusChanged(hasFocus);
        if (debugLog)
        {
            Logger.log(logTag, "onWindowFocusChanged");
        }
    }
}
