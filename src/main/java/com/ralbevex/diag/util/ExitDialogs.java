/*
 * Shows modal AlertDialogs for leaving a diagnosis session, restarting the app, exiting the app
 * and reporting conditions such as a failed verification or a missing SD card. Both exit-diagnosis
 * dialogs interrupt the shared worker thread in ActivityState, set state code 1 on its stdJni
 * object, and relaunch DiagMainActivity with the Action extra "ExitDiagFunc". The restart path
 * runs showProgressAndRestart, then restartApp, then shutdownServices, and ends with an alarm that
 * relaunches AppConfig.appClass before the process exits. The exit path also calls
 * shutdownServices and then kills the process. Shared state lives in static fields of AppConfig,
 * ActivityState and WiFiPrinterMainActivity.
 */
package com.ralbevex.diag.util;

import android.app.Activity;
import android.app.AlarmManager;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.PendingIntent;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;

import com.ralbevex.config.AppConfig;
import com.ralbevex.diag.activity.ActivityState;
import com.ralbevex.diag.activity.DiagMainActivity;
import com.ralbevex.diag.activity.DiagResultActivity;
import com.jalbenor.buddy2.R;
import com.novacore.base.ActivityPageManager;
import com.torvirel.zkc.pinter.activity.WiFiPrinterMainActivity;

public class ExitDialogs {
  
  public static byte state;
  
  // ignore
  public static void ignore(Context paramContext, String paramString){
    
  }
  
  /**
   * OK is the only button, so the user either confirms or leaves with the back key, because
   * setCancelable keeps its default.
   */
  public static void showExitDiagDialog(final Activity activity)
  {    
    Dialog dialog = new AlertDialog.Builder(activity)
    .setTitle(activity.getString(R.string.exitdiag_title_Text))
    .setMessage(activity.getString(R.string.exitdiag_Text))
    .setPositiveButton(activity.getString(R.string.bt_ok_Text), new DialogInterface.OnClickListener() {
        public void onClick(DialogInterface dialog, int whichButton) 
        {
          // Copies the shared worker into a local, so the null check and the interrupt act on the
          // same Thread even if the field changes in between.
          Thread diagThread = ActivityState.worker;
          if (diagThread != null) diagThread.interrupt();
          // Sends state code 1 to the shared stdJni object after the interrupt. Its meaning is
          // defined inside stdJni.
          ActivityState.stdJni.setStateCode(1);

          Intent i = new Intent();
          i.setClass(activity, DiagMainActivity.class);
          Bundle bundle = new Bundle();  
          // Both exit-diagnosis dialogs and showResultDialog send this same Action value, so a
          // change here must be made in each of them.
          bundle.putString("Action", "ExitDiagFunc");
          i.putExtras(bundle);
          activity.startActivity(i);
          // Android applies overridePendingTransition only right after startActivity or finish, so
          // the fade has to follow these calls directly.
          activity.finish();
          activity.overridePendingTransition(android.R.anim.fade_in, android.R.anim.fade_out);
        }
      })
    .create();
      
      dialog.show();
      dialog.setCanceledOnTouchOutside(false);
  }
  
  /**
   * Delegates straight to showResultDialog with the same arguments.
   */
  public static void openResultDialog ( Activity activity, Dialog mDiagDialog ) {
    showResultDialog ( activity, mDiagDialog );
  }
  
  // show verify failure
  public static void showVerifyFailDialog(final Activity paramActivity)
  {

    // The only button leads to a restart, so a failed verification always ends the current
    // process.
    AlertDialog.Builder localBuilder = new AlertDialog.Builder(paramActivity);
    localBuilder.setTitle(paramActivity.getString(R.string.diag_verify_title));
    localBuilder.setMessage(paramActivity.getString(R.string.diag_verify_fail));
    
    localBuilder.setPositiveButton(paramActivity.getString(R.string.bt_ok_Text), new AlertDialog.OnClickListener()
    {
      public void onClick(DialogInterface dialog, int which)
      {
        dialog.dismiss();
        // Dismisses this dialog first, so the restart spinner is not drawn on top of it.
        ExitDialogs.showProgressAndRestart(paramActivity);
      }
    });
    
    Dialog localDialog = localBuilder.create();
    localDialog.show();
    localDialog.setCanceledOnTouchOutside(false);
  }
  
  // cancel exit diag
  public static void showExitDiagWithCancel(final Activity activity, final Dialog mDiagDialog) 
  {
    // Runs the same exit flow as showExitDiagDialog and adds a cancel button that hands control
    // back to the caller's dialog.
    Dialog dialog = new AlertDialog.Builder(activity)
    .setTitle(activity.getString(R.string.exitdiag_title_Text))
    .setMessage(activity.getString(R.string.exitdiag_Text))
    .setPositiveButton(activity.getString(R.string.bt_ok_Text), new DialogInterface.OnClickListener() {
        public void onClick(DialogInterface dialog, int whichButton) 
        {
          Thread diagThread = ActivityState.worker;
          if (diagThread != null) diagThread.interrupt();
          ActivityState.stdJni.setStateCode(1);

          Intent i = new Intent();
          i.setClass(activity, DiagMainActivity.class);
          Bundle bundle = new Bundle();  
          bundle.putString("Action", "ExitDiagFunc");
          i.putExtras(bundle);
          activity.startActivity(i);
          activity.finish();
          activity.overridePendingTransition(android.R.anim.fade_in, android.R.anim.fade_out);
        }
      })
    .setNeutralButton(activity.getString(R.string.bt_cancel_Text), new DialogInterface.OnClickListener() {
        public void onClick(DialogInterface dialog, int whichButton) 
        {
              // When mDiagDialog is null, cancelling only closes this dialog and leaves the user
              // on the current activity.
              dialog.dismiss();
              if ( mDiagDialog!=null )
                mDiagDialog.show();
        }
      })
    .create();
      
      dialog.show();
      dialog.setCanceledOnTouchOutside(false);
  }
  
  public static void showProgressAndRestart(final Activity paramActivity)
  {

        // restartApp runs right after show() and ends in System.exit, so no code ever dismisses
        // this spinner.
        ProgressDialog localProgressDialog = new ProgressDialog(paramActivity);
        localProgressDialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
        localProgressDialog.setTitle(paramActivity.getString(R.string.exitdiag_title_Text));
        localProgressDialog.setMessage(paramActivity.getString(R.string.exitdiaging_Text));
        localProgressDialog.setIndeterminate(false);
        localProgressDialog.setCancelable(true);
      
        localProgressDialog.show();
        localProgressDialog.setCanceledOnTouchOutside(false);
        ExitDialogs.restartApp(paramActivity);
  }
  
  // show result
  public static void showResultDialog(final Activity activity,final Dialog mDiagDialog)
  {
    // OK opens DiagResultActivity. Unlike the exit dialogs, it does not interrupt the worker or
    // touch stdJni.
    Dialog dialog = new AlertDialog.Builder(activity)
    .setTitle(activity.getString(R.string.exitdiag_title_Text))
    .setMessage(activity.getString(R.string.exitdiag_Text))
    .setPositiveButton(activity.getString(R.string.bt_ok_Text), new DialogInterface.OnClickListener() 
    {
        public void onClick(DialogInterface dialog,int whichButton) 
        {
          Intent localIntent = new Intent();
          localIntent.setClass(activity, DiagResultActivity.class);

          Bundle bundle = new Bundle();  
          bundle.putString("Action", "ExitDiagFunc");
          localIntent.putExtras(bundle);
          activity.startActivity(localIntent);

          activity.finish();
          activity.overridePendingTransition(android.R.anim.fade_in, android.R.anim.fade_out);
        }
      })
    .setNeutralButton(activity.getString(R.string.bt_cancel_Text), new DialogInterface.OnClickListener() {
        public void onClick(DialogInterface dialog, int whichButton) 
        {
          dialog.dismiss();
          if ( mDiagDialog!=null )
            mDiagDialog.show();
        }
      })
      .create();
    
    dialog.show();
    dialog.setCanceledOnTouchOutside(false);
  }
  
  public static void restartApp(final Activity paramActivity)
  {
    // Stops the connections and finishes the tracked activities before the relaunch alarm is
    // scheduled.
    ExitDialogs.shutdownServices(paramActivity);
    
    Context localContext = paramActivity.getApplicationContext();
    Intent localIntent = new Intent(localContext, AppConfig.appClass);
    // Math.random() lies in [0,1), so after rounding the request code is between 0 and 1000. For
    // example, 0.4567 gives 457. With FLAG_CANCEL_CURRENT, a pending intent that already matches
    // this code and intent is cancelled and replaced.
    int i = (int)Math.round(1000.0D * Math.random());
    PendingIntent localPendingIntent = PendingIntent.getActivity(localContext, i, localIntent, PendingIntent.FLAG_CANCEL_CURRENT);
    ((AlarmManager)localContext.getSystemService(Context.ALARM_SERVICE)).set(AlarmManager.RTC, 50L + System.currentTimeMillis(), localPendingIntent);
    // The RTC alarm set just above fires 50 ms later and does not wake the device. It has to be
    // registered before System.exit ends the process, otherwise nothing relaunches the app.
    System.exit(0);
  }
  
  // show exit app
  public static void showExitAppDialog(final Activity activity)
  {
    Dialog dialog = new AlertDialog.Builder(activity)
    .setTitle(activity.getString(R.string.exitapp_title_Text))
    .setMessage(activity.getString(R.string.exitapp_Text))
    .setPositiveButton(activity.getString(R.string.bt_ok_Text), new DialogInterface.OnClickListener() {
        public void onClick(DialogInterface dialog, int whichButton) {
          
          // Order: shutdownServices, finish this activity, set the two AppConfig flags, then kill
          // the process. forceExit runs the same sequence.
          ExitDialogs.shutdownServices(activity);
          activity.finish();
          
          AppConfig.vehicleSelected = true;
          AppConfig.vehicleFavorite = false;
          
          // kill
          android.os.Process.killProcess(android.os.Process.myPid());
          System.exit(0);          
        }
      })
    .setNeutralButton(activity.getString(R.string.bt_cancel_Text), new DialogInterface.OnClickListener() {
        // The body is empty because AlertDialog dismisses itself when any button is clicked.
        public void onClick(DialogInterface dialog, int whichButton) {}
      })
      .create();
    
    dialog.show(); 
    dialog.setCanceledOnTouchOutside(false);
  }
  
  /**
   * Finishes every activity tracked by ActivityPageManager, then stops the classic connect task
   * and the chat service if they exist, then closes the shared printer.
   */
  public static void shutdownServices(final Activity paramActivity)
  {

    ActivityPageManager.getInstance().finishAllActivity();
    
    
    if (AppConfig.classicConnectTask!=null) {
      
      AppConfig.classicConnectTask.stop();
    }
    
    if (AppConfig.chatService != null)
    {
      AppConfig.chatService.stop();
    }
    
    if (WiFiPrinterMainActivity.printer!=null) 
    {
      WiFiPrinterMainActivity.printer.close();  
      // Clearing the static field after close means a second call skips the printer, and other
      // code no longer sees a closed instance.
      WiFiPrinterMainActivity.printer = null; 
    }
  }
 
  
  /**
   * Does the same as the exit-app dialog's OK button, but without asking the user.
   */
  public static void forceExit(final Activity paramActivity)
  {
        shutdownServices(paramActivity);
        paramActivity.finish();
        
        AppConfig.vehicleSelected = true;
        AppConfig.vehicleFavorite = false;
        
        // kill
        android.os.Process.killProcess(android.os.Process.myPid());
        System.exit(0);  
        
  }
  
  // show breakoff
  public static void showBreakoffDialog(final Activity paramActivity)
  {
    
    // Same flow as showVerifyFailDialog, showing the bt_breakoff string as its message.
    AlertDialog.Builder localBuilder = new AlertDialog.Builder(paramActivity);
    localBuilder.setTitle(paramActivity.getString(R.string.exitdiag_title_Text));
    String str=paramActivity.getString(R.string.bt_breakoff);
    localBuilder.setMessage(str);
    
    localBuilder.setPositiveButton(paramActivity.getString(R.string.bt_ok_Text), new AlertDialog.OnClickListener()
    {
      public void onClick(DialogInterface dialog, int which)
      {
        dialog.dismiss();
        ExitDialogs.showProgressAndRestart(paramActivity);
      }
    });
    
    Dialog localDialog = localBuilder.create();
    localDialog.show();
    localDialog.setCanceledOnTouchOutside(false);
    
  }
  
  // show connect
  public static void showConnectorDialog(final Activity paramActivity)
  {
    
    // Same restart flow, this time with the check_connector message.
    AlertDialog.Builder localBuilder = new AlertDialog.Builder(paramActivity);
    localBuilder.setTitle(paramActivity.getString(R.string.exitdiag_title_Text));
    String str=paramActivity.getString(R.string.check_connector);
    localBuilder.setMessage(str);
    
    localBuilder.setPositiveButton(paramActivity.getString(R.string.bt_ok_Text), new AlertDialog.OnClickListener()
    {
      public void onClick(DialogInterface dialog, int which)
      {
        dialog.dismiss();
        ExitDialogs.showProgressAndRestart(paramActivity);
      }
    });
    
    Dialog localDialog = localBuilder.create();
    localDialog.show();
    localDialog.setCanceledOnTouchOutside(false);
    // Unlike the breakoff and verify dialogs, this one turns off the back key, so OK (and
    // therefore a restart) is the only way out.
    localDialog.setCancelable(false);
    
  }
  
  // sdcard missing
  public static void showSdcardMissingDialog(final Activity activity)
  {
    // OK only dismisses the dialog. Nothing is restarted or shut down.
    Dialog localDialog = new AlertDialog.Builder(activity)
    .setTitle(activity.getString(R.string.find_sdcard_title))
    .setMessage(activity.getString(R.string.not_find_sdcard_text))
    .setPositiveButton(activity.getString(R.string.bt_ok_Text), new DialogInterface.OnClickListener() {
        public void onClick(DialogInterface dialog, int whichButton)
        {
          dialog.dismiss();            
        }
      })
      .create();
    localDialog.show();
    localDialog.setCanceledOnTouchOutside(false);
    localDialog.setCancelable(false);
  }
}
