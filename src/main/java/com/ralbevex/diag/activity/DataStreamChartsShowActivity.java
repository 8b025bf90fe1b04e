/*
 * Shows data-stream rows as name, value and unit, taken from a section passed in the intent, and
 * keeps the value column updated from EventBus events. onCreate fills three parallel lists, builds
 * a DataStreamAdapter2 over them and takes the adapter's handler. Both EventBus subscribers push
 * new values to that handler with what 1. The on-screen back button asks to stop the data stream,
 * sets shared flags and shows a blocking spinner, while the Back key opens a separate result
 * dialog. Registrations with the diagnostic receiver and EventBus made in onCreate are undone in
 * onDestroy.
 */
package com.ralbevex.diag.activity;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.KeyEvent;
import android.view.View;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.ListView;
import android.widget.Toast;

import com.ralbevex.base.BaseDiagActivity;
import com.ralbevex.config.AppConfig;
import com.ralbevex.diag.DawApp;
import com.ralbevex.diag.entity.DiagSection;
import com.ralbevex.diag.entity.ItemDetail;
import com.ralbevex.diag.entity.ReceiverRegistrar;
import com.ralbevex.diag.entity.SectionWrapper;
import com.ralbevex.diag.entity.StringListHolder;
import com.ralbevex.diag.util.DateUtil;
import com.ralbevex.diag.util.ExitDialogs;
import com.ralbevex.diag.util.FileUtil;
import com.ralbevex.diag.util.ScreenshotHelper;
import com.jalbenor.buddy2.R;
import com.prilelor.log.Logger;
import com.torvirel.PrinterController;

import java.util.ArrayList;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;

public class DataStreamChartsShowActivity extends BaseDiagActivity {

	private final String tag = "DataStreamShowActivity";
	private boolean debugEnabled = AppConfig.logTimestamps;
	
	private Button screenshotButton;
	private Button backButton;
	private Button printButton;
	private ListView listView;
	/**
	 * Row count from the newest section; it bounds the loops that fill names, values and units.
	 */
	private int itemCount=0;
	private DiagSection dataStreamData;
	private ArrayList<ItemDetail> dataStreamItems;
	/**
	 * names, values and units are index-aligned; values is the only list refilled or replaced
	 * after loading.
	 */
	private ArrayList<String> names;
	private ArrayList<String> values;
	private ArrayList<String> units;
	int position=0;
	private Bundle extras;
	private DawApp app;	
	private DataStreamAdapter2 adapter;
	private ReceiverRegistrar diagDataHelper = new ReceiverRegistrar();
	private ScreenshotHelper screenshotHelper = new ScreenshotHelper();
	/**
	 * The adapter's handler; every value update is sent here with what 1.
	 */
	private Handler handler;
	/**
	 * Exit spinner shown after the exit dialog's OK.
	 */
	private ProgressDialog progressDialog;
  
  private void loadDataStreams() {
    
    // Requires extras that hold a DiagSection under this key, with at least getNumber entries.
    // Each entry's label goes to names, its unit to values and its description to units.
    extras = getIntent().getExtras();

    dataStreamData = (DiagSection) extras.getSerializable("SPT_DATASTREAM_ID");
    itemCount = dataStreamData.getNumber();
    dataStreamItems = dataStreamData.getEntries();

    for (position = 0; position < itemCount; position++) {
      names.add(dataStreamItems.get(position).getLabel());
      values.add(dataStreamItems.get(position).getUnit());
      units.add(dataStreamItems.get(position).getDescription());
    }
  }

  /**
   * OK sets buffer[0] to 1, raises the enabled flag, clears diagRunning and then shows the exit
   * spinner; Cancel only closes the dialog.
   */
  public void showExitDialog() {
    AlertDialog aD = new AlertDialog.Builder(DataStreamChartsShowActivity.this)
      .setTitle(getString(R.string.exitds_title_Text))
      .setMessage(getString(R.string.exitds_Text))
      .setPositiveButton(getString(R.string.bt_ok_Text), new DialogInterface.OnClickListener() {
        @Override
        public void onClick(DialogInterface dialog, int which) {
          dialog.dismiss();
          ActivityState.buffer[0] = 1;
          ActivityState.enabled = true;
          AppConfig.diagRunning = false;

          // The spinner is kept in a field and dismissed in onDestroy.
          showExitProgress();
        }

      })
      .setNeutralButton(getString(R.string.bt_cancel_Text), new DialogInterface.OnClickListener() {
        @Override
        public void onClick(DialogInterface dialog, int which) {
        }

      })
      .create();  
      aD.show();
    // Set after show; a tap outside does not close the dialog.
    aD.setCanceledOnTouchOutside(false);
  }

  /**
   * Replaces the current values with those of the section. arg1 ends equal to itemCount.
   */
  public void updateFromDataStream(DiagSection section) {
    // itemCount and dataStreamItems follow the newest section, while names and units keep the
    // values loaded at start.
    itemCount = section.getNumber();
    dataStreamItems = section.getEntries();

    int i;
    // values is cleared and refilled in place, so any holder of this same list sees the new
    // contents. For example, a section with 4 entries leaves values with 4 units and sends arg1 4.
    values.clear();
    for (i = 0; i < itemCount; i++) {
      values.add(dataStreamItems.get(i).getUnit());
    }

    Message msg = Message.obtain();
    msg.what = 1;
    msg.obj = values;
    msg.arg1 = i;

    handler.sendMessage(msg);
  }

  public void setValues(ArrayList<String> values) {
    // Replaces the values reference rather than its contents and sends arg1 0; later calls to
    // updateFromDataStream clear and refill this new list.
    this.values = values;

    final Message message = Message.obtain();
    message.what = 1;
    message.obj = this.values;
    message.arg1 = 0;

    handler.sendMessage(message);
  }

  public void showExitProgress() {
    // The spinner is indeterminate in style and cannot be cancelled by the user.
    progressDialog = new ProgressDialog(DataStreamChartsShowActivity.this);
    progressDialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
    progressDialog.setTitle(getString(R.string.exitds_title_Text));
    progressDialog.setMessage(getString(R.string.exitdsing_Text));
    progressDialog.setIndeterminate(false);
    progressDialog.setCancelable(false);
    progressDialog.show();
    progressDialog.setCanceledOnTouchOutside(false);
  }

  @Override
  public void finish() {
    super.finish();
    if (debugEnabled) {
      Logger.debug(tag, "finish called.");
    }
  }

  @Override
  public void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);

    if (debugEnabled) {
      Logger.debug(tag, "onCreate");
    }
    app = (DawApp) getApplication();
    AppConfig.diagStatusText = "DataStreamShow:\n";
    // Marks diagnostics as running; the exit dialog's OK clears this flag.
    AppConfig.diagRunning = true;
    FileUtil.writeLog(AppConfig.diagStatusText, AppConfig.diagErrorText);

    setContentView(R.layout.diag_datastream_show);

    listView = (ListView) findViewById(R.id.lv);
    screenshotButton = (Button) findViewById(R.id.bt_screenshot);
    backButton = (Button) findViewById(R.id.bt_back);
    printButton = (Button) findViewById(R.id.bt_print);

    // The lists must exist before loadDataStreams appends to them.
    names = new ArrayList<String>();
    values = new ArrayList<String>();
    units = new ArrayList<String>();
    loadDataStreams();

    // The adapter is built after the lists are filled and is given the ListView before it is set
    // as that view's adapter.
    adapter = new DataStreamAdapter2(names, values, units, DataStreamChartsShowActivity.this);
    adapter.setListView(listView);
    listView.setAdapter(adapter);
    // handler must be set before any update arrives; the EventBus registration below comes later
    // for this reason.
    handler = adapter.getHandler();

    screenshotButton.setOnClickListener(new View.OnClickListener() {
      @Override
      public void onClick(View v) {
        screenshotHelper.takeScreenshot(DataStreamChartsShowActivity.this);
        String Msg = getString(R.string.notice_capture_text);
        Toast.makeText(DataStreamChartsShowActivity.this, Msg, Toast.LENGTH_SHORT).show();
      }
    });

    backButton.setOnClickListener(new View.OnClickListener() {
      @Override
      public void onClick(View v) {
        showExitDialog();
      }
    });

    printButton.setOnClickListener(new View.OnClickListener() {
      @Override
      public void onClick(View v) {
        String printDataStr;

        // Each stage runs only if the previous one succeeded: the state must be 3, then the date
        // line must print, then the header. Any failure shows the not-connected toast.
        int State = PrinterController.queryConnectionState();
        // 3: printer connected
        if (State == 3) {
          // Skips a null or empty status text.
          if (AppConfig.wo100StatusText != null && !AppConfig.wo100StatusText.isEmpty()) {
            PrinterController.printTextLine(AppConfig.wo100StatusText);
            PrinterController.printLineBreak();
          }
          printDataStr = DateUtil.currentDateTime() + "\r\n";
          if (PrinterController.printText(printDataStr)) {
            printDataStr = getString(R.string.ds_show_title_name_Text) + "  ";
            printDataStr += getString(R.string.ds_show_title_value_Text) + "  ";
            printDataStr += getString(R.string.ds_show_title_unit_Text) + "\r\n";
            if (PrinterController.printText(printDataStr)) {
              // Row text is the name, two spaces, then the value and unit with nothing between
              // them. For example, name Speed, value 40 and unit km/h print "Speed  40km/h".
              for (int i = 0; i < names.size(); i++) {
                printDataStr = names.get(i) + "  ";
                printDataStr += values.get(i);
                printDataStr += units.get(i) + "\r\n";

                PrinterController.printText(printDataStr);
              }
              PrinterController.printLineBreak();
            } else {
              String notConnectedStr = getString(R.string.str_printer_notconnected);
              Toast.makeText(DataStreamChartsShowActivity.this, notConnectedStr, Toast.LENGTH_SHORT).show();
            }
          } else {
            String notConnectedStr = getString(R.string.str_printer_notconnected);
            Toast.makeText(DataStreamChartsShowActivity.this, notConnectedStr, Toast.LENGTH_SHORT).show();
          }
        } else {
          String notConnectedStr = getString(R.string.str_printer_notconnected);
          Toast.makeText(DataStreamChartsShowActivity.this, notConnectedStr, Toast.LENGTH_SHORT).show();
        }
      }
    });

    listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
      @Override
      public void onItemClick(AdapterView<?> parent, View view, int i, long l) {
      }
    });

    // Both registrations come last, so subscriber calls find handler already set.
    diagDataHelper.register(this);
    EventBus.getDefault().register(this);
  }

  @Override
  protected void onDestroy() {
    super.onDestroy();
    if (debugEnabled) {
      Logger.debug(tag, "onDestroy");
    }
    diagDataHelper.unregister();
    // After this, EventBus no longer delivers updates to the destroyed screen.
    EventBus.getDefault().unregister(this);
    // Closes the exit spinner if it is still visible when the screen is destroyed.
    if (progressDialog != null && progressDialog.isShowing()) {
      progressDialog.dismiss();
    }
  }

  /**
   * Delivered on the main thread; a full section refreshes values through updateFromDataStream.
   */
  @Subscribe(threadMode = ThreadMode.MAIN)
  public void onEventMainThread(SectionWrapper event) {
    updateFromDataStream(event.getSection());
  }

  /**
   * Delivered on the main thread; a ready list of values replaces values through setValues.
   */
  @Subscribe(threadMode = ThreadMode.MAIN)
  public void onEventMainThread(StringListHolder event) {
    setValues(event.getItems());
  }

  @Override
  public boolean onKeyDown(int keyCode, KeyEvent event) {
    // The Back key opens the result dialog, not the stop-stream dialog of the on-screen back
    // button.
    if (keyCode == KeyEvent.KEYCODE_BACK) {
      ExitDialogs.openResultDialog(this, null);
      return true;
    } else if (keyCode == KeyEvent.KEYCODE_MENU) {
      return true;
    }
    return super.onKeyDown(keyCode, event);
  }

  @Override
  protected void onPause() {
    super.onPause();
    if (debugEnabled) {
      Logger.debug(tag, "onPause");
    }
  }

  @Override
  protected void onRestart() {
    super.onRestart();
    if (debugEnabled) {
      Logger.debug(tag, "onRestart");
    }
  }

  @Override
  protected void onRestoreInstanceState(Bundle savedInstanceState) {
    super.onRestoreInstanceState(savedInstanceState);
    if (debugEnabled) {
      Logger.debug(tag, "onRestoreInstanceState.");
    }
  }

  @Override
  protected void onResume() {
    super.onResume();
    if (debugEnabled) {
      Logger.debug(tag, "onResume");
    }
  }

  @Override
  protected void onSaveInstanceState(Bundle outState) {
    super.onSaveInstanceState(outState);
    if (debugEnabled) {
      Logger.debug(tag, "onSaveInstanceState");
    }
  }

  @Override
  protected void onStart() {
    super.onStart();
    if (debugEnabled) {
      Logger.debug(tag, "onStart");
    }
    // Records this screen as the current one in ActivityState each time it becomes visible.
    ActivityState.setCurrentActivity(ActivityState.ActivityId.DataStreamShowActivity);
  }

  @Override
  protected void onStop() {
    super.onStop();
    if (debugEnabled) {
      Logger.debug(tag, "onStop");
    }
  }

  @Override
  public void onWindowFocusChanged(boolean hasFocus) {
    super.onWindowFocusChanged(hasFocus);
    if (debugEnabled) {
      Logger.debug(tag, "onWindowFocusChanged");
    }
  }
}
