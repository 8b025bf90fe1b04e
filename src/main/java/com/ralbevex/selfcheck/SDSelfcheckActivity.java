/*
 * Lists storage items for a self-check screen, lets the user clean downloaded package files from
 * them, and sends a diagnostic report. Worker threads started by loadData, startOptimize and
 * prepareReport do the slow work and post integer codes to the handler, which runs on the main
 * thread. 105 builds the list, 106 shows the optimize result and 110 sends the feedback. 100, 101,
 * 104, 107 and 108 each show a message whose OK returns to the selfcheck menu. The items list,
 * networkInfo and report strings are fields shared between those threads and the handler. onCreate
 * must create the progress dialog before loadData, because loadData shows it.
 */
package com.ralbevex.selfcheck;

import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.KeyEvent;
import android.view.View;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.ralbevex.base.BaseActivity;
import com.ralbevex.config.AppConfig;
import com.ralbevex.diag.DawApp;
import com.ralbevex.diag.util.DateUtil;
import com.ralbevex.diag.util.ScreenshotHelper;
import com.ralbevex.network.NetworkUtils;
import com.ralbevex.util.StorageHelper;
import com.ralbevex.util.TextSizeSetter;
import com.prilelor.AppInitializer;
import com.prilelor.api.callback.ResultCallback;
import com.prilelor.log.Logger;
import com.prilelor.error.ServerError;
import com.prilelor.services.feedback.DiagReport;
import com.jalbenor.buddy2.R;

import java.io.File;
import java.util.ArrayList;

public class SDSelfcheckActivity extends BaseActivity
{
   private final String tag = "SDSelfcheckActivity";
   private boolean debug = AppConfig.logSyncEnabled;
   private DawApp app;
   private TextView summaryText;
   private Button backButton;
   private Button optimizeButton;
   private Button feedbackButton;
   private Button screenshotButton;
   private ListView allListView;
   private SelfcheckAdapter adapter;

   private ArrayList<SelfcheckItem> items = new ArrayList<SelfcheckItem>();
   private int selectedCount;
   private SelfCheckManager reporter;
   private ScreenshotHelper helper = new ScreenshotHelper();
   private SelfcheckInfoCollector sdManager;
   private ProgressDialog progressDialog = null;
   private String networkInfo = null;

   private String reportText = "";
   private String reportName;
   private String reportFile = null;
   private String reportUrl = null;

   /**
    * Constructed with the activity on the main thread, so messages posted from worker threads are
    * handled there. The spinner is dismissed before the switch, so every code, known or not, ends
    * the wait.
    */
   private final Handler handler = new Handler()
   {
      String text = null;

      @Override
      public void handleMessage(Message msg)
      {
         if (progressDialog != null && progressDialog.isShowing()) {
            progressDialog.dismiss();
         }

         switch (msg.what) {
            case 100:
               text = getString(R.string.vehicle_delete_nosd);
               showMessage(text);
               break;
            case 101:
               text = getString(R.string.user_notconnectnet);
               showMessage(text);
               break;
            case 104:
               text = getString(R.string.record_delete_noone);
               showMessage(text);
               break;
            case 110:
               // Posted by prepareReport once the report is built, so the upload starts from the
               // main thread.
               sendFeedbackEmail();
               break;
            case 107:
               text = getString(R.string.feedback_sendemail_ok);
               showMessage(text);
               break;
            case 108:
               text = getString(R.string.feedback_sendemail_fail);
               showMessage(text);
               break;
            case 105:
               // items was filled by loadData's worker before 105 was posted, so the adapter sees
               // the loaded list.
               setupList();
               dismissProgress();
               break;
            case 106:
               showFinishDialog();
               break;
            default:
               break;
         }
      }
   };

   /**
    * Deletes plain files directly inside path whose lower-cased name contains ext anywhere, not
    * only as a suffix. For ext "apk", "Setup.APK.bak" matches too. Subdirectories are neither
    * entered nor removed, and a missing or unlistable path returns without doing anything.
    */
   private void deleteFiles(String path, String ext)
   {
      File file = new File(path);

      if (file.exists()) {
         File[] files = file.listFiles();

         if (files == null) {
            return;
         }

         for (int loop = 0; loop < files.length; loop++) {
            File delFile = files[loop];

            if (!delFile.isDirectory()) {
               if (delFile.getName().toLowerCase().contains(ext)) {
                  delFile.delete();
               }
            }
         }
      }
   }

   /**
    * Only writes 0 into the summary text. selectedCount itself starts at 0 as a field default.
    */
   private void resetCount()
   {
      String str = String.format(getString(R.string.vehicle_select_number_Text), 0);
      summaryText.setText(str);
   }

   /**
    * Runs only from handler code 105, after items is non-empty. Every button listener is attached
    * here, so the buttons do nothing until the list has loaded.
    */
   private void setupList()
   {
      adapter = new SelfcheckAdapter(items, this);
      allListView.setAdapter(adapter);

      backButton.setOnClickListener(new View.OnClickListener() {
         @Override
         public void onClick(View v)
         {
            returnToMain();
         }
      });

      screenshotButton.setOnClickListener(new View.OnClickListener() {
         @Override
         public void onClick(View v)
         {
            helper.takeScreenshot(SDSelfcheckActivity.this);
            String text = getString(R.string.notice_capture_text);
            Toast.makeText(SDSelfcheckActivity.this, text, Toast.LENGTH_SHORT).show();
         }
      });

      feedbackButton.setOnClickListener(new View.OnClickListener() {
         @Override
         public void onClick(View v)
         {
            prepareReport();
         }
      });

      optimizeButton.setOnClickListener(new View.OnClickListener() {
         @Override
         public void onClick(View v)
         {
            confirmOptimize();
         }
      });

      // Toggle the clicked item and update the selected count
      allListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
         @Override
         public void onItemClick(AdapterView<?> parent, View view, int position, long id)
         {
            // Relies on the adapter having set a ViewHolder as the tag of each row view. The
            // checked state goes into the adapter's map keyed by position. The count moves by one
            // per toggle from 0, so tapping two rows and then one of them again shows 1.
            ViewHolder holder = (ViewHolder) view.getTag();
            holder.cb.toggle();
            SelfcheckAdapter.getIsSelected().put(position, holder.cb.isChecked());

            if (holder.cb.isChecked()) {
               selectedCount++;
            }
            else {
               selectedCount--;
            }

            String str = String.format(getString(R.string.vehicle_select_number_Text), selectedCount);
            summaryText.setText(str);
         }
      });
   }

   /**
    * Shows the spinner, then lists storage items off the main thread. It replies 100 when no
    * backup dir is set, 104 when the list is null or empty, and 105 otherwise.
    */
   private void loadData()
   {
      progressDialog.show();

      new Thread(new Runnable()
      {
         @Override
         public void run()
         {
            Message m = new Message();

            if (AppConfig.autodiagBackupDir == null) {
               m = handler.obtainMessage(100);
               handler.sendMessage(m);
            }
            else {
               // Replaces the items field from the worker thread. setupList, buildReport and
               // startOptimize read it later.
               items = sdManager.listStorageFiles(SDSelfcheckActivity.this);

               if (items != null && items.size() != 0) {
                  m = handler.obtainMessage(105);
               }
               else {
                  m = handler.obtainMessage(104);
               }

               handler.sendMessage(m);
            }
         }
      }).start();
   }

   /**
    * Only items named "download" (case-insensitive) are cleaned, and only of files whose names
    * contain "apk". Afterwards the free space of the backup dir, in MB, is stored in
    * AppConfig.freeSpaceMb, which showFinishDialog formats into its message.
    */
   private void startOptimize()
   {
      progressDialog.show();

      new Thread(new Runnable()
      {
         @Override
         public void run()
         {
            for (int loop = 0; loop < items.size(); loop++) {
               // Only the last path component of the item name is compared. "/sdcard/Download"
               // matches, but "downloads" does not.
               if (new File(items.get(loop).getName()).getName().toLowerCase().equals("download")) {
                  deleteFiles(items.get(loop).getPath(), "apk");
               }
            }

            AppConfig.freeSpaceMb = StorageHelper.getFreeSpaceMb(AppConfig.autodiagBackupDir);

            Message m = handler.obtainMessage(106);
            handler.sendMessage(m);
         }
      }).start();
   }

   /**
    * Runs on the main thread from handler code 110. It checks the connection again with
    * prepareOss, where any result above 0 counts as connected. It then uploads the report as a
    * DiagReport and also mails it. The spinner shown here closes on the callback's 107 or 108, or
    * on 101 when offline.
    */
   private void sendFeedbackEmail()
   {
      progressDialog.show();
      boolean isConnected = false;

      int ret = NetworkUtils.prepareOss(app, this);
      if (ret > 0) {
         isConnected = true;
      }

      if (isConnected) {
         ResultCallback<Integer> uplocalcallback = new ResultCallback<Integer>() {
            @Override
            public void onSuccess(Integer userId)
            {
               Message m = handler.obtainMessage(107);
               handler.sendMessage(m);
               System.out.println("ASYNC: HTML email has been sent");
            }

            // Both onSuccess overloads post 107, so a progress call also brings up the success
            // message.
            @Override
            public void onSuccess(Integer userId, int progress)
            {
               Message m = handler.obtainMessage(107);
               handler.sendMessage(m);
               System.out.println("ASYNC: HTML email has been sent");
            }

            @Override
            public void onError(ServerError err)
            {
               Message m = handler.obtainMessage(108);
               handler.sendMessage(m);
               System.out.println("Server returned an error " + err.getDescription());
            }
         };

         String report = reportText;
         DiagReport info = new DiagReport();
         info.setDescription(report);

         AppInitializer.suggestionUploader.upload(info, uplocalcallback);
         // The mail send reports nothing back here, so the user sees only the upload outcome.
         AppInitializer.mailService.sendMail("SelfcheckSD", report, "feedback@mail.example");
      }
      else {
         Message m = handler.obtainMessage(101);
         handler.sendMessage(m);
      }
   }

   /**
    * Writes one "path, size;" line per item, then the network info line. If networkInfo is null,
    * that line reads "null;". The report is saved through the reporter under a compact timestamp
    * name. When the text exceeds 1024 characters, the text sent later is only the log file name
    * plus ";\n". For example, 30 items of about 40 characters each make roughly 1200 characters,
    * so only the file name is sent.
    */
   private void buildReport()
   {
      reportText = "";

      for (int loop = 0; loop < items.size(); loop++) {
         reportText = reportText + items.get(loop).getPath() + ", ";
         reportText = reportText + items.get(loop).getSize() + ";\n";
      }

      reportText = reportText + networkInfo + ";\n";
      reportName = DateUtil.currentCompactTimestamp();
      reporter.createSdckLog(reportText, reportName);
      // logPath and logName are read right after createSdckLog, so they refer to the log just
      // written.
      reportUrl = reporter.logPath;
      reportFile = reporter.logName;

      if (reportText.length() > 1024) {
         reportText = reportFile + ";\n";
      }
   }

   /**
    * On a worker thread, checks connectivity and fetches the public IP. It then builds the report
    * and hands the reporter the handler together with the log name and path. Finally it posts 110
    * so that sendFeedbackEmail runs on the main thread. Being offline gives 101, and no backup dir
    * gives 100.
    */
   private void prepareReport()
   {
      progressDialog.show();

      new Thread(new Runnable()
      {
         @Override
         public void run()
         {
            Message msg = new Message();
            boolean isConnected = false;

            int ret = NetworkUtils.prepareOss(app, SDSelfcheckActivity.this);
            if (ret > 0) {
               isConnected = true;
            }

            if (isConnected) {
               // Must run before buildReport, which appends networkInfo to the report text.
               networkInfo = NetworkUtils.refreshPublicIp();

               if (AppConfig.autodiagBackupDir == null) {
                  msg = handler.obtainMessage(100);
               }
               else {
                  buildReport();
                  reporter.downloadSingleFile(handler, reportFile, reportUrl);
                  msg = handler.obtainMessage(110);
               }
            }
            else {
               msg = handler.obtainMessage(101);
            }

            handler.sendMessage(msg);
         }
      }).start();
   }

   /**
    * Assigns a new ProgressDialog on every call, from onCreate and again before each optimize run.
    * The spinner can be cancelled with the back key but not by touching outside it.
    */
   private void createProgressDialog()
   {
      progressDialog = new ProgressDialog(this);

      if (progressDialog != null) {
         if (progressDialog.isShowing()) {
            return;
         }

         progressDialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
         progressDialog.setTitle(getString(R.string.waitting_title));
         progressDialog.setMessage(getString(R.string.waitting_Text));
         progressDialog.setIndeterminate(false);
         progressDialog.setCancelable(true);
         progressDialog.setCanceledOnTouchOutside(false);
      }
   }

   /**
    * Shows AppConfig.freeSpaceMb as set by startOptimize's worker. The dialog cannot be cancelled,
    * so OK, which returns to the selfcheck menu, is the only way out.
    */
   private void showFinishDialog()
   {
      AlertDialog.Builder dlg = new AlertDialog.Builder(SDSelfcheckActivity.this);
      dlg.setIcon(R.drawable.icon);
      dlg.setTitle(getString(R.string.selfcheck_menu_sd));
      dlg.setMessage(String.format(getString(R.string.selfcheck_sdoptimize_finish), AppConfig.freeSpaceMb));
      dlg.setPositiveButton(getString(R.string.bt_ok_Text), new DialogInterface.OnClickListener() {
         @Override
         public void onClick(DialogInterface dialog, int whichButton)
         {
            returnToMain();
         }
      });

      AlertDialog alertDialog = dlg.show();
      alertDialog.setCancelable(false);
      alertDialog.setCanceledOnTouchOutside(false);
   }

   /**
    * Starts SelfcheckMainActivity with Action set to ReturnToMain, finishes this screen and fades
    * between them. The Back button, the back key and the OK of every result dialog all come here.
    */
   private void returnToMain()
   {
      Intent intent = new Intent(SDSelfcheckActivity.this, SelfcheckMainActivity.class);
      Bundle bundle = new Bundle();
      bundle.putString("Action", "ReturnToMain");
      intent.putExtras(bundle);
      startActivity(intent);
      finish();
      overridePendingTransition(android.R.anim.fade_in, android.R.anim.fade_out);
   }

   //////////////////////////////////////////////////////////////////////////
   // public methods
   //////////////////////////////////////////////////////////////////////////
   public void dismissProgress()
   {
      // Does nothing once the activity is finishing, even if the spinner is still showing.
      if (this.isFinishing()) {
         return;
      }

      if (progressDialog != null && progressDialog.isShowing()) {
         progressDialog.dismiss();
      }
   }

   /**
    * Used for every outcome, success included, and OK always leaves this screen through
    * returnToMain. Unlike the other dialogs, it stays cancelable by the back key, which closes it
    * without leaving.
    */
   public void showMessage(String message)
   {
      Dialog dialog = new AlertDialog.Builder(this)
      .setTitle(getString(R.string.vehicle_select_title_Text))
      .setMessage(message)
      .setPositiveButton(getString(R.string.bt_ok_Text), new DialogInterface.OnClickListener() {
         @Override
         public void onClick(DialogInterface dialog, int which)
         {
            dialog.dismiss();
            returnToMain();
         }
      }).create();
      dialog.show();
      dialog.setCanceledOnTouchOutside(false);
   }

   /**
    * OK builds a fresh progress dialog and starts optimizing, while Cancel only closes. Neither
    * the back key nor an outside touch dismisses this dialog.
    */
   public void confirmOptimize()
   {
      AlertDialog.Builder dlg = new AlertDialog.Builder(SDSelfcheckActivity.this);
      dlg.setIcon(R.drawable.icon);
      dlg.setTitle(getString(R.string.selfcheck_menu_sd));
      dlg.setMessage(getString(R.string.selfcheck_sdoptimize_confirm));
      dlg.setPositiveButton(getString(R.string.bt_ok_Text), new DialogInterface.OnClickListener() {
         @Override
         public void onClick(DialogInterface dialog, int whichButton)
         {
            createProgressDialog();
            startOptimize();
         }
      });
      dlg.setNegativeButton(getString(R.string.bt_cancel_Text), new DialogInterface.OnClickListener() {
         @Override
         public void onClick(DialogInterface dialog, int whichButton)
         {
            /* do nothing */
         }
      });

      AlertDialog alertDialog = dlg.show();
      alertDialog.setCancelable(false);
      alertDialog.setCanceledOnTouchOutside(false);
   }

   /**
    * The views must be found before resetCount writes summaryText. createProgressDialog must also
    * run before loadData, which calls show on it.
    */
   @Override
   public void onCreate(Bundle savedInstanceState)
   {
      super.onCreate(savedInstanceState);

      if (debug) {
         Logger.log(tag, "onCreate");
      }

      // The application object is cast to DawApp, which prepareOss later receives.
      app = (DawApp) SDSelfcheckActivity.this.getApplication();
      sdManager = new SelfcheckInfoCollector();
      sdManager.setContext(this);
      reporter = new SelfCheckManager();
      reporter.init(this, app);
      setContentView(R.layout.selfcheck_sd);

      // initialize views
      allListView = (ListView) findViewById(R.id.all_lv);
      feedbackButton = (Button) findViewById(R.id.bt_feedback);
      screenshotButton = (Button) findViewById(R.id.bt_screenshot);
      backButton = (Button) findViewById(R.id.bt_back);
      optimizeButton = (Button) findViewById(R.id.bt_optimize);
      summaryText = (TextView) findViewById(R.id.all_tv);
      resetCount();
      TextSizeSetter.setSizeLevel3(summaryText);
      createProgressDialog();
      loadData();
   }

   @Override
   protected void onDestroy()
   {
      super.onDestroy();

      if (debug) {
         Logger.log(tag, "onDestroy");
      }
   }

   /**
    * Back returns to the selfcheck menu by starting it again rather than only finishing. Menu is
    * consumed and ignored.
    */
   @Override
   public boolean onKeyDown(int keyCode, KeyEvent event)
   {
      if (keyCode == KeyEvent.KEYCODE_BACK) {
         returnToMain();
         return true;
      }
      else if (keyCode == KeyEvent.KEYCODE_MENU) {
         return true;
      }

      return super.onKeyDown(keyCode, event);
   }

   @Override
   protected void onStart()
   {
      super.onStart();

      if (debug) {
         Logger.log(tag, "onStart");
      }
   }
}
