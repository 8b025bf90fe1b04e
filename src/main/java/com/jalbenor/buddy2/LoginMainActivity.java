/*
 * Acts as the app's start screen. On creation it requests runtime permissions, copies stored
 * preferences into the static AppConfig fields, and starts a worker thread. That thread prepares
 * storage and services, checks the server build, checks the user session and device registration,
 * and updates the license flags. Neither worker thread touches views; each posts numeric `what`
 * codes to `handler`, which dismisses the progress dialog and shows the matching dialog or screen
 * on the main thread. A one-page ViewPager hosts a LogoFragment whose taps arrive in
 * onLogoSelected, which turns a position into a dialog or a launch of another activity. The device
 * chooser can start a second worker, loadVehicleInBackground, that reports through the same
 * handler.
 */
package com.jalbenor.buddy2;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentPagerAdapter;
import android.support.v4.view.ViewPager;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.KeyEvent;

import com.ralbevex.bluetooth.BluetoothActivity;
import com.ralbevex.config.AppConfig;
import com.ralbevex.diag.DawApp;
import com.ralbevex.diag.util.DateUtil;
import com.ralbevex.diag.util.ExitDialogs;
import com.ralbevex.diag.util.LocaleUtil;
import com.ralbevex.diag.vehicles.ShowVehiclesLogoPagerActivity;
import com.ralbevex.faq.FaqShowActivity;
import com.ralbevex.feedback.FeedbackSelectTypeActivity;
import com.ralbevex.network.NetworkUtils;
import com.ralbevex.record.HistoryRecordMainActivity;
import com.ralbevex.scanbox.ScanboxMainActivity;
import com.ralbevex.selfcheck.SelfcheckMainActivity;
import com.ralbevex.settings.SettingsActivity;
import com.ralbevex.settings2.SettingsStore;
import com.ralbevex.update.UpdateApkActivity;
import com.ralbevex.update.VehicleUpdateMainActivity;
import com.ralbevex.update.VersionUtils;
import com.ralbevex.user.LoginActivity;
import com.ralbevex.user.MemberCenterActivity;
import com.ralbevex.user.RegisterProductActivity;
import com.ralbevex.util.DeviceInfo;
import com.ralbevex.util.ServerRegion;
import com.ralbevex.util.StorageHelper;
import com.ralbevex.version.VersionMainActivity;
import com.prilelor.AppInitializer;
import com.prilelor.services.cache.TabletInfo;
import com.prilelor.services.registration.RegisterRecord;
import com.prilelor.services.user.User;
import com.torvirel.PrinterController;
import com.tbruyelle.rxpermissions2.Permission;
import com.tbruyelle.rxpermissions2.RxPermissions;
import com.viewpagerindicator.TabPageIndicator;

import io.reactivex.functions.Consumer;

import java.util.Locale;

/**
 * Receives logo taps from LogoFragment. Most state it reads and writes lives in static AppConfig
 * fields that the rest of the app also uses, so the order of calls in onCreate and in the worker
 * threads decides which values later steps see.
 */
public class LoginMainActivity extends FragmentActivity implements LogoFragment.OnLogoSelectedListener {

  private final String logTag = "MainActivity";
  
  /**
   * Filled by loadPageTitles with one entry. PagerAdapter.getCount returns its length, so it must
   * be filled before the adapter is attached to the pager.
   */
  private String[] pageTitles;
  
  /**
   * Updated from pageKeys whenever the indicator reports a page change, and set to slot 0 at the
   * end of onCreate.
   */
  private String currentPageKey = null;
  
  /**
   * Launch extras, kept so handleIntentAction can read the Action and CommWay values.
   */
  private Bundle extras;
  private DawApp app;
  private ProgressDialog progressDialog;
  /**
   * Serial list loaded from dataProvider when message 12 arrives. The chooser dialog shows it, and
   * selectedVci indexes into it.
   */
  private String[] vciList;
  /**
   * Index of the chosen row in vciList. showVciSelectDialog resets it to 0 so that it matches the
   * row the dialog preselects.
   */
  private int selectedVci = 0;
  
  /**
   * Copy of app.commMode taken in onCreate. handleIntentAction auto-opens the vehicle list only
   * when this is 1.
   */
  private int startMode = 0;
  
  /**
   * Public static, so it outlives this activity. It is set true only when handleIntentAction
   * auto-opens the vehicle list, and cleared before the update, member-center and demo screens
   * open.
   */
  public static Boolean autoOpenFlag = Boolean.valueOf(false);
  
  /**
   * Port value read from the OpenBTCommPort extra. Only a value above 0 allows the automatic jump
   * to the vehicle list.
   */
  public static int btCommPort;
  
  /**
   * Screen used for every vehicle-list launch in this class. onCreate assigns it before
   * handleIntentAction, which may launch it at once, so keep that order.
   */
  private Class<?> vehicleActivityClass;
  
  /**
   * One slot per pager page. Both getPageTitle and the page-change listener index into it.
   */
  private static final String[] pageKeys = new String[1];
  
  /**
   * Builds the single tab title the indicator shows. Its length also fixes the page count, because
   * PagerAdapter.getCount returns it.
   */
  public void loadPageTitles() {
    this.pageTitles = new String[1];
    this.pageTitles[0] = getString(R.string.mainpage_title);
  }
  
  @Override
  public void onLogoSelected(String name, int position) {
    Message localMessage;
    switch (position) {
      case 0:
        if (AppConfig.vehicleSynced) {
          localMessage = new Message();
          localMessage = this.handler.obtainMessage(20);
          break;
        }
        if ((AppConfig.vehicleLoaded) && (AppConfig.vehicleGridColumns == 1)) {
          localMessage = new Message();
          localMessage = this.handler.obtainMessage(18);
          break;
        }
        // Otherwise position 0 switches commMode to 1. While pidRequested is false, it shows the
        // cautions dialog, whose OK starts the vehicle screen, and then sets the flag so later
        // taps call startVehicleActivity directly.
        this.app.commMode = 1;
        if (!AppConfig.pidRequested) {
          showCautionsThenStart();
          AppConfig.pidRequested = true;
          return;
        }
        startVehicleActivity();
        return;
      case 1:
        openScanbox();
        return;
      case 2:
        openVehicleUpdate();
        return;
      case 3:
        if ((AppConfig.vehicleLoaded) && (AppConfig.vehicleGridColumns == 1)) {
          localMessage = new Message();
          localMessage = this.handler.obtainMessage(18);
          break;
        }
        startDemoShow();
        return;
      case 4:
        openHistoryRecords();
        return;
      case 5:
        openVersion();
        return;
      case 6:
        openMemberCenter();
        return;
      case 7:
        openSettings();
        return;
      case 8:
        openFeedback();
        return;
      case 9:
        openSelfcheckMain();
        return;
      case 10:
        openFaq();
        return;
      case 11:
        showCautionsNotice();
        return;
      default:
        return;
    }
    // Reached only through a break above. arg1 is set to 1 as on every other message this class
    // posts.
    localMessage.arg1 = 1;
    this.handler.sendMessage(localMessage);
  }
  
  /**
   * Opens the login screen with an Action extra and finishes this one. Handler message 10 leads
   * here: no stored user email, or session status 1101 or 3003.
   */
  public void openLogin() {
    Intent localIntent = new Intent(this, LoginActivity.class);
    Bundle localBundle = new Bundle();
    localBundle.putString("Action", "StartSelfcheck");
    localIntent.putExtras(localBundle);
    startActivity(localIntent);
    finish();
    // Runs after startActivity and finish, so the two given animation resources replace the
    // default transition. The other launch methods end the same way.
    overridePendingTransition(17432576, 17432577);
  }
  
  /**
   * Reached from message 11 (session status 0) and from the chooser's new-device button.
   */
  public void openRegisterProduct() {
    Intent localIntent = new Intent(this, RegisterProductActivity.class);
    Bundle localBundle = new Bundle();
    localBundle.putString("Action", "StartSelfcheck");
    localIntent.putExtras(localBundle);
    startActivity(localIntent);
    finish();
    overridePendingTransition(17432576, 17432577);
  }
  
  /**
   * Clears autoOpenFlag before leaving. Message 17 leads here when isUpdateAvailable finds a newer
   * server build.
   */
  public void openUpdateApk() {
    autoOpenFlag = Boolean.valueOf(false);
    Intent localIntent = new Intent(this, UpdateApkActivity.class);
    Bundle localBundle = new Bundle();
    localBundle.putString("Action", "StartUpadateApk");
    localIntent.putExtras(localBundle);
    startActivity(localIntent);
    finish();
    overridePendingTransition(17432576, 17432577);
  }
  
  /**
   * Stores both version codes on app as a side effect and returns true only when the server code
   * is strictly greater. For example, server 12 against installed 11 gives true, and 11 against 11
   * gives false. Only the loadAppData worker calls it, so the VersionUtils lookup runs off the
   * main thread.
   */
  public boolean isUpdateAvailable() {

        app.serverVersionCode = VersionUtils.getServerVersionCode(app,LoginMainActivity.this);

        app.appVersionCode = VersionUtils.getAppVersionCode(LoginMainActivity.this);
        if (app.serverVersionCode > app.appVersionCode) {
            return true;
        }
        return false;
  }
  
  /**
   * Refreshes license state from the network date, today's date and the session user's due date.
   * When no network date comes back, only the two date fields change and both flags keep their
   * earlier values. Otherwise vehicleLoaded ends equal to needsUpdate(networkDate), and the stored
   * due-over flag is set to the same value.
   */
  public void checkLicense() {
    AppConfig.vehicleUsedPath = NetworkUtils.fetchNetworkDate();
    AppConfig.vehicleUpdatedPath = DateUtil.currentDate();
    AppConfig.vehicleSelectedPath = AppInitializer.sessionManager.getUser().getDueDate();
    if (AppConfig.vehicleUsedPath != null) {
      AppConfig.vehicleLoaded = AppInitializer.sessionManager.isDueOver();
      if (AppConfig.vehicleLoaded) {
        // A session that was due over but no longer needs an update sets vehicleSynced. That makes
        // the next logo-0 tap show the renew prompt (message 20) before diagnostics start.
        AppConfig.vehicleLoaded = AppInitializer.sessionManager.needsUpdate(AppConfig.vehicleUsedPath);
        if (!AppConfig.vehicleLoaded) {
        	AppInitializer.sessionManager.setDueOverFlag(false);
          AppConfig.vehicleSynced = true;
        }
        else {
        	AppInitializer.sessionManager.setDueOverFlag(true);
        }
      }
      else {
          AppConfig.vehicleLoaded = AppInitializer.sessionManager.needsUpdate(AppConfig.vehicleUsedPath);
        if (!AppConfig.vehicleLoaded) {
        	AppInitializer.sessionManager.setDueOverFlag(false);
        }
        else {
        	AppInitializer.sessionManager.setDueOverFlag(true);
        }
      }
    }
  }
  
  /**
   * Offline counterpart of checkLicense. No network date is fetched, so vehicleUsedPath keeps
   * whatever value it had, and vehicleLoaded comes straight from the stored due-over state.
   * showDueDateOver later picks its wording from that null or non-null vehicleUsedPath.
   */
  public void loadLicenseOffline() {
    AppConfig.vehicleUpdatedPath = DateUtil.currentDate();
    AppConfig.vehicleSelectedPath = AppInitializer.sessionManager.getUser().getDueDate();
    AppConfig.vehicleLoaded = AppInitializer.sessionManager.isDueOver();
  }
  
  @Override
  public Resources getResources() {
    Resources localResources = super.getResources();
    Configuration localConfiguration = localResources.getConfiguration();
    localConfiguration.fontScale = AppConfig.fontScaleFactor;
    DisplayMetrics localDisplayMetrics = localResources.getDisplayMetrics();
    localResources.updateConfiguration(localConfiguration, localDisplayMetrics);
    return localResources;
  }
  
  /**
   * Cautions dialog that cannot be dismissed by back or an outside touch. Only OK continues to
   * startVehicleActivity; Cancel closes the dialog and leaves the user on this screen.
   */
  public void showCautionsThenStart() {
    DialogInterface.OnClickListener localOnClickListener = new DialogInterface.OnClickListener()
    {
      public void onClick(DialogInterface dialog, int which) {
        LoginMainActivity.this.startVehicleActivity();
      }
    };
    DialogInterface.OnClickListener cancelListener = new DialogInterface.OnClickListener()
    {
      public void onClick(DialogInterface dialog, int which) {}
    };
    AlertDialog.Builder localBuilder = new AlertDialog.Builder(this);
    localBuilder.setIcon(R.drawable.icon);
    localBuilder.setTitle(getString(R.string.menu_cautions));
    localBuilder.setMessage(getString(R.string.cautions_content));
    localBuilder.setPositiveButton(getString(R.string.bt_ok_Text), localOnClickListener);
    localBuilder.setNegativeButton(getString(R.string.bt_cancel_Text), cancelListener);
    AlertDialog localAlertDialog = localBuilder.show();
    localAlertDialog.setCancelable(false);
    localAlertDialog.setCanceledOnTouchOutside(false);
  }
  
  /**
   * When AppConfig.bluetoothState is 3, it opens the vehicle list in RestartShowVehicles mode over
   * BT. In any other state it opens the Bluetooth screen with Action OpenBT and ReturnActivity
   * naming this class. Either way this screen finishes.
   */
  public void startVehicleActivity() {
    Intent localIntent;
    Bundle localBundle;
    if (AppConfig.bluetoothState == 3) {
      localIntent = new Intent(this, this.vehicleActivityClass);
      localBundle = new Bundle();
      localBundle.putString("Action", "RestartShowVehicles");
      localBundle.putString("CommWay", "BT");
    }
    else {
      localIntent = new Intent(this, BluetoothActivity.class);
      localBundle = new Bundle();
      localBundle.putString("Action", "OpenBT");
      localBundle.putString("ReturnActivity", "LoginMainActivity");
    }
    localIntent.putExtras(localBundle);
    startActivity(localIntent);
    finish();
    overridePendingTransition(17432576, 17432577);
  }
  
  /**
   * Asks for confirmation first. OK clears autoOpenFlag and opens the vehicle screen in
   * DemoShowVehicles mode; Cancel stays here.
   */
  public void startDemoShow() {
    DialogInterface.OnClickListener localOnClickListener = new DialogInterface.OnClickListener()
    {
      public void onClick(DialogInterface dialog, int which) {
        LoginMainActivity.autoOpenFlag = Boolean.valueOf(false);
        Intent localIntent = new Intent(LoginMainActivity.this, LoginMainActivity.this.vehicleActivityClass);
        Bundle localBundle = new Bundle();
        localBundle.putString("Action", "DemoShowVehicles");
        localBundle.putString("CommWay", "BT");
        localIntent.putExtras(localBundle);
        LoginMainActivity.this.startActivity(localIntent);
        LoginMainActivity.this.finish();
        LoginMainActivity.this.overridePendingTransition(17432576, 17432577);
      }
    };
    DialogInterface.OnClickListener cancelListener = new DialogInterface.OnClickListener()
    {
      public void onClick(DialogInterface dialog, int which) {}
    };
    AlertDialog.Builder localBuilder = new AlertDialog.Builder(this);
    localBuilder.setIcon(R.drawable.icon);
    localBuilder.setTitle(getString(R.string.menu_demoshow));
    localBuilder.setMessage(getString(R.string.notice_demoshow_text));
    localBuilder.setPositiveButton(getString(R.string.bt_ok_Text), localOnClickListener);
    localBuilder.setNegativeButton(getString(R.string.bt_cancel_Text), cancelListener);
    AlertDialog localAlertDialog = localBuilder.show();
    localAlertDialog.setCancelable(false);
    localAlertDialog.setCanceledOnTouchOutside(false);
  }
  
  /**
   * Launches the history records screen with CommWay BT, as the other diagnostic entry points do,
   * and finishes this one.
   */
  void openHistoryRecords() {
    Intent localIntent = new Intent(this, HistoryRecordMainActivity.class);
    Bundle localBundle = new Bundle();
    localBundle.putString("Action", "StartHistoryRecords");
    localBundle.putString("CommWay", "BT");
    localIntent.putExtras(localBundle);
    startActivity(localIntent);
    finish();
    overridePendingTransition(17432576, 17432577);
  }
  
  /**
   * Launches the scan box screen with CommWay BT and finishes this one.
   */
  void openScanbox() {
    Intent localIntent = new Intent(this, ScanboxMainActivity.class);
    Bundle localBundle = new Bundle();
    localBundle.putString("Action", "StartScanbox");
    localBundle.putString("CommWay", "BT");
    localIntent.putExtras(localBundle);
    startActivity(localIntent);
    finish();
    overridePendingTransition(17432576, 17432577);
  }
  
  /**
   * Clears autoOpenFlag, like openUpdateApk, before leaving for the member center.
   */
  public void openMemberCenter() {
    autoOpenFlag = Boolean.valueOf(false);
    Intent localIntent = new Intent(this, MemberCenterActivity.class);
    Bundle localBundle = new Bundle();
    localBundle.putString("Action", "StartUserLogin");
    localIntent.putExtras(localBundle);
    startActivity(localIntent);
    finish();
    overridePendingTransition(17432576, 17432577);
  }
  
  /**
   * Launched from logo position 2 and from the OK button of the low-storage dialog.
   */
  public void openVehicleUpdate() {
    Intent localIntent = new Intent(this, VehicleUpdateMainActivity.class);
    Bundle localBundle = new Bundle();
    localBundle.putString("Action", "StartUpdate");
    localBundle.putString("CommWay", "BT");
    localIntent.putExtras(localBundle);
    startActivity(localIntent);
    finish();
    overridePendingTransition(17432576, 17432577);
  }
  
  public void openSettings() {
    Intent localIntent = new Intent(this, SettingsActivity.class);
    Bundle localBundle = new Bundle();
    localBundle.putString("Action", "StartSettings");
    localIntent.putExtras(localBundle);
    startActivity(localIntent);
    finish();
    overridePendingTransition(17432576, 17432577);
  }
  
  /**
   * Shows a progress dialog that cannot be cancelled, then does all startup work on a new thread.
   * handler dismisses the dialog when any message arrives. Each path through run() posts at least
   * one message, so any new exit path must post too, or the dialog stays on screen.
   */
  private void loadAppData(Context context) {
    progressDialog = ProgressDialog.show(context, context.getString(R.string.notice_readdata_title), context.getString(R.string.notice_readdata_text));
    progressDialog.setCanceledOnTouchOutside(false);
    progressDialog.setCancelable(false);
    new Thread(new Runnable() {
    
	    @Override
	    public void run() {
	  try {
        Message localMessage;
        // Fills the AppConfig directory fields from the package data directory before storage work
        // begins. It returns at once when appDataDir is already set.
        initAppPaths();

        // ret is -1 when no storage volume can be selected; otherwise it is the result of
        // updateBinaries. Any negative value posts message 1, which shows the SD card missing
        // dialog and asks for permissions again.
        int ret = StorageHelper.selectStorageVolume(LoginMainActivity.this) < 0 ? -1 : StorageHelper.updateBinaries(LoginMainActivity.this);
        if (ret < 0) {
          localMessage = new Message();
          localMessage = handler.obtainMessage(1);
          localMessage.arg1 = 1;
          handler.sendMessage(localMessage);
          return;
        }

        //获取可用SD 内存大小
        AppConfig.freeSpaceMb = StorageHelper.getFreeSpaceMb(AppConfig.autodiagBackupDir);
        // With a free-space value of 10 or more, updateBinaries runs a second time. With less,
        // startup continues and message 19 is posted only at the end, after the session and
        // license work.
        if (AppConfig.freeSpaceMb >= 10L) {
          StorageHelper.updateBinaries(LoginMainActivity.this);
        }
        // The AppInitializer services used below, such as sessionManager and userService, are
        // first used after this call, so it must come before the version and session checks.
        // app.init() follows it.
        AppInitializer.initApp(LoginMainActivity.this.getApplicationContext(),"ACMEAUTO","GTS600","V1.0");
         app.init();
        // A positive result takes the online path: version check, session status, network license
        // and server choice. Zero or less falls back to the cached user and serial with the
        // offline license check.
        ret = NetworkUtils.prepareOss(app,LoginMainActivity.this);
        if (ret > 0) {
          // The version check runs only with app.autoCheckUpdate set. A newer server build ends
          // startup here and opens the APK update screen.
          if (app.autoCheckUpdate){
            if(isUpdateAvailable()){//版本更新
              localMessage = new Message();
              localMessage = handler.obtainMessage(17);
              localMessage.arg1 = 1;
              handler.sendMessage(localMessage);
              return;
            }
          }

          // checkVehicleStatus posts the message for its own failure before returning 0, so
          // returning here just ends the worker.
          ret = checkVehicleStatus();
          if (ret <= 0) {
            return;
          }

          checkLicense();
          //注册日志目录
          initLogDirectory();
          // Runs only on the online path, because it may probe endpoints over the network.
          initNetworkFlags();
        }else{

          // loadLocalVehicle likewise posts its own failure message before returning 0.
          ret = loadLocalVehicle();
          if (ret <= 0) {
            return;
          }

          loadLicenseOffline();
          //注册日志目录
          initLogDirectory();

        }
        // Checked after the license and path work, so those AppConfig values are already set when
        // the dialog's OK opens the update screen.
        if (AppConfig.freeSpaceMb < 10L) {
          Log.e("MainActivity", "SD size 10");
          localMessage = new Message();
          localMessage = handler.obtainMessage(19);
          localMessage.arg1 = 1;
          handler.sendMessage(localMessage);
          return;
        }
        
      }catch (Exception e) {
      	
    	  e.printStackTrace();
          Log.e("MainActivity", "error : ", e);
          Message errorMessage = handler.obtainMessage(1);
          errorMessage.arg1 = 1;
          handler.sendMessage(errorMessage);
          return;
      }
	    	
      // Success posts 255. handler only dismisses the progress dialog for it.
      Message localMessage = new Message();
      localMessage.arg1 = 1;
      localMessage = handler.obtainMessage(255);
     handler.sendMessage(localMessage);
	    }
	  }).start();
  }
  
  /**
   * Reads the Action extra this activity was launched with. Only Action CommWay with CommWay BT
   * can act: when OpenBTCommPort is above 0 and startMode is 1, it sets autoOpenFlag, opens the
   * vehicle list in StartShowVehicles mode and finishes. USB, ReturnToMain, UpdateDownload and any
   * other action leave the screen as it is. It runs after the startup worker has been started.
   */
  private void handleIntentAction() {
    this.extras = getIntent().getExtras();
    if (this.extras == null) return;
    String action = this.extras.getString("Action");
    if (action == null) return;
    if (action.equals("CommWay")) {//蓝牙传输连接
      String commWay = this.extras.getString("CommWay");
      if (commWay.equals("USB")) return;
      if (commWay.equals("BT")) {
        btCommPort = this.extras.getInt("OpenBTCommPort");
        if ((btCommPort > 0) && (this.startMode == 1)) {
          autoOpenFlag = Boolean.valueOf(true);
          Intent localIntent = new Intent(this, this.vehicleActivityClass);
          Bundle localBundle = new Bundle();
          localBundle.putString("Action", "StartShowVehicles");
          localBundle.putString("CommWay", "BT");
          localIntent.putExtras(localBundle);
          startActivity(localIntent);
          finish();
          overridePendingTransition(17432576, 17432577);
        }
      }
    }else if ((!action.equals("ReturnToMain")) && (!action.equals("UpdateDownload"))) { 
      action.equals("UpdateApk");
    }
  }
  
  /**
   * Calls after appDataDir is set return 1 without work. Otherwise it derives the cache, lib,
   * files, crash and shared_prefs paths under the package data directory; for example, a data dir
   * /data/data/x gives appLibDir /data/data/x/lib/. It also stores this class and several
   * localized message strings in AppConfig. It returns -1 only when the package lookup fails.
   */
  private int initAppPaths() {
    if (AppConfig.appDataDir != null) {
      return 1;
    }
    
    PackageManager packageManager = getPackageManager();
    try {
      AppConfig.appDataDir = packageManager.getApplicationInfo(getPackageName(), 0).dataDir;
      AppConfig.autodiagCacheDir = AppConfig.appDataDir + AppConfig.autodiagDir;
      AppConfig.appLibDir = AppConfig.appDataDir + "/lib/";
      AppConfig.autodiagTempDir = AppConfig.appDataDir + "/files/";
      AppConfig.autodiagLogDir = AppConfig.appDataDir + "/crash/";
      AppConfig.autodiagUserDir = AppConfig.appDataDir + "/shared_prefs/";
    }
    catch (PackageManager.NameNotFoundException e) {
      e.printStackTrace();
      return -1;
    }
    AppConfig.appClass = LoginMainActivity.class;
    AppConfig.noFindText = getString(R.string.no_find_Text);
    AppConfig.functionNotSupportText = getString(R.string.function_notsupport);
    AppConfig.checkConnectorText = getString(R.string.check_connector);
    AppConfig.btCannotConnectText = getString(R.string.bt_cannt_connect);
    AppConfig.btLostConnectText = getString(R.string.bt_lost_connect);
    AppConfig.selectMenuTitleText = getString(R.string.select_menu_title_Text);
    return 1;
  }
  
  /**
   * Copies stored settings, addressed by numeric SettingsStore keys, into AppConfig and applies
   * the locale. Keys 6, 7 and 13 are written with defaults when they are missing or empty.
   * onCreate calls it before setContentView, so the font scale and locale it sets are in place
   * when the layout is inflated.
   */
  private void loadPreferences() {
    Object settingValue;
    Object flagValue;
    LocaleUtil.initLocaleState();
    LocaleUtil.initLanguagePrefs(this);

    SettingsStore.initSettingsDefaults(this);
    AppConfig.languageNameOverride = ((String)SettingsStore.getSettingValue(this, 1));
    AppConfig.languageDisplayName = ((String)SettingsStore.getSettingValue(this, 2));
    AppConfig.languageLocaleKey = ((String)SettingsStore.getSettingValue(this, 3));
    AppConfig.unitLabel = ((String)SettingsStore.getSettingValue(this, 4));
    AppConfig.unitSymbol = ((String)SettingsStore.getSettingValue(this, 5));
    // unitLabel picks the font scale. Standard or 0 gives 1.0, 1 gives 0.8, 2 gives 1.2, 3 gives
    // 1.5 and 4 gives 2.0. Any other value leaves fontScaleFactor unchanged.
    if (AppConfig.unitLabel.equals("Standard")||AppConfig.unitLabel.equals("0")) {
      AppConfig.fontScaleFactor = 1.0F;
    }

    else if (AppConfig.unitLabel.equals("1")) {
      AppConfig.fontScaleFactor = 0.8F;
    } else if (AppConfig.unitLabel.equals("2")) {
      AppConfig.fontScaleFactor = 1.2F;
    } else if (AppConfig.unitLabel.equals("3")) {
      AppConfig.fontScaleFactor = 1.5F;
    } else if (AppConfig.unitLabel.equals("4")) {
      AppConfig.fontScaleFactor = 2.0F;
    }

    // When the locale key in upper case equals countryPkCode, that code also becomes
    // defaultLanguageName.
    if (AppConfig.languageLocaleKey.toUpperCase().equals(AppConfig.countryPkCode)) {
      AppConfig.defaultLanguageName = AppConfig.countryPkCode;
    }



    // A missing or empty key 6 is stored as True and turns autoDeleteOldVersions on. A stored
    // value other than True or False leaves the flag as it was.
    settingValue = (String)SettingsStore.getSettingValue(this, 6);
    if ((settingValue == null) || (settingValue == ""))
    {
      SettingsStore.putSettingValue(this, 6, "True");
      flagValue = Boolean.valueOf(true);
      AppConfig.autoDeleteOldVersions = ((Boolean)flagValue).booleanValue();
    } else {
      if (((String)settingValue).equals("True"))
      {
        flagValue = Boolean.valueOf(true);
        AppConfig.autoDeleteOldVersions = ((Boolean)flagValue).booleanValue();
      } else if (((String)settingValue).equals("False")) {
        flagValue = Boolean.valueOf(false);
        AppConfig.autoDeleteOldVersions = ((Boolean)flagValue).booleanValue();
      }
    }
    // Key 7 is parsed as an integer for recordLimitSeconds, and 30 is stored and used when the
    // value is empty. Integer.valueOf throws NumberFormatException for a non-numeric value.
    settingValue = (String)SettingsStore.getSettingValue(this, 7);
    int i;
    if ((settingValue != null) && (settingValue != "")) {
      i = Integer.valueOf((String)settingValue).intValue();
    } else {
      SettingsStore.putSettingValue(this, 7, "30");
      i = 30;
    }
    AppConfig.recordLimitSeconds = i;
    // Metric System or 0 gives unit index 0, and 1 and 2 map to themselves. Anything else keeps
    // the previous index.
    if ((AppConfig.unitSymbol.equals("Metric System"))||(AppConfig.unitSymbol.equals("0"))) {
      AppConfig.unitSystemIndex = 0;
    }
    else if (AppConfig.unitSymbol.equals("1")) {
      AppConfig.unitSystemIndex = 1;
    } else if (AppConfig.unitSymbol.equals("2")) {
      AppConfig.unitSystemIndex = 2;
    }
    Locale l;
    // AUTO uses the device default locale. Otherwise the locale is looked up by the override name,
    // and then by the language code made from its first two characters if the full name finds
    // nothing.
    if (AppConfig.languageDisplayName.toUpperCase().equals("AUTO")) {
      l = Locale.getDefault();
      AppConfig.fallbackLocale = l;
    } else {
      l = LocaleUtil.findLocale(this, AppConfig.languageNameOverride);
      AppConfig.fallbackLocale = l;
      if (AppConfig.fallbackLocale == null) {
        l = LocaleUtil.findLocaleByLanguage(AppConfig.languageNameOverride.substring(0, 2));
        AppConfig.fallbackLocale = l;
      }
    }

    // The chosen locale is passed to applyLocale with this activity and recorded through
    // setLocale. languageIndex is derived separately from the locale key.
    LocaleUtil.applyLocale(this, AppConfig.fallbackLocale);
    l = AppConfig.fallbackLocale;

    AppConfig.languageIndex = LocaleUtil.languageIndex(AppConfig.languageLocaleKey);
    LocaleUtil.setLocale(l);

    // Sorts Build.CPU_ABI into families: ARM variants give 1, x86 variants give 2 and MIPS
    // variants give 3. An unlisted ABI keeps the previous value.
    String str = Build.CPU_ABI;
    if ((str.equals("armeabi-v7a")) || (str.equals("armeabi")) || (str.equals("arm64-v8a"))){
      AppConfig.cpuAbiFamily = 1;
    }
    else if ((str.equals("x86")) || (str.equals("x86_64"))){
      AppConfig.cpuAbiFamily = 2;
    }
    else if ((str.equals("mips")) || (str.equals("mips64")))
      AppConfig.cpuAbiFamily = 3;
    ServerRegion.applyStoredServer(this);
    // Key 12 is cast to Integer, unlike the String-valued keys around it, so it must hold an
    // Integer.
    AppConfig.vehicleLogoStyle = ((Integer)SettingsStore.getSettingValue(this, 12));
    // Key 13 follows the same True/False rule as key 6 and sets recordAutoDelete, which defaults
    // to True.
    flagValue = (String)SettingsStore.getSettingValue(this, 13);
    if ((flagValue != null) && (flagValue != ""))
    {
      if (((String)flagValue).equals("True"))
      {
        AppConfig.recordAutoDelete = Boolean.valueOf(true);
      } else if (((String)flagValue).equals("False")) {
        AppConfig.recordAutoDelete = Boolean.valueOf(false);
      }
    }
    else
    {
      SettingsStore.putSettingValue(this, 13, "True");
      AppConfig.recordAutoDelete = Boolean.valueOf(true);
    }
  }
  
  /**
   * Built during construction on the main thread, so it uses the main Looper, and both worker
   * threads reach the UI only through it. Each message first dismisses the progress dialog if it
   * is showing, then dispatches on what. 255 and codes without a case do nothing beyond that
   * dismissal.
   */
  private Handler handler = new Handler() {

		    @Override
		    public void handleMessage(Message msg) {
		      if ((LoginMainActivity.this.progressDialog != null) && (LoginMainActivity.this.progressDialog.isShowing()))
		      {
		        ProgressDialog progressdialog = LoginMainActivity.this.progressDialog;
		        progressdialog.dismiss();
		      }
		      switch (msg.what) {
		      default:
		        return;
		      // Storage or startup failure. Besides the SD card dialog, it runs the permission
		      // request again.
		      case 1:
		        ExitDialogs.showSdcardMissingDialog(LoginMainActivity.this);
		        requestPermissions();
		        return;
		      case 3:
		        // Offline path with no usable serial or storage sign-in. The settings dialog opens
		        // system settings and then exits the app.
		        String s = LoginMainActivity.this.getString(R.string.mainpage_title);
		        String s1 = LoginMainActivity.this.getString(R.string.user_notconnectnet);
		        LoginMainActivity.this.showSettingsDialog(s1, s);
		        return;
		      case 255:
		        return;
		      case 10:
		        LoginMainActivity.this.openLogin();
		        return;
		      case 11:
		        LoginMainActivity.this.openRegisterProduct();
		        return;
		      // Loads the serial list before the chooser opens, so the dialog always indexes a
		      // fresh vciList. Statuses 1 and 2 and the retry button all lead here.
		      case 12:
		        LoginMainActivity.this.vciList = AppInitializer.dataProvider.getSnList();
		        LoginMainActivity.this.showVciSelectDialog();
		        return;
		      case 14:
		        LoginMainActivity.this.showNoPairDialog();
		        return;
		      case 15:
		        // msg.obj carries the serial that failed the product check. It is shown ahead of
		        // the product-id error text.
		        String s2 = (String)msg.obj;
		        String s3 = LoginMainActivity.this.getString(R.string.mainpage_title);
		        LoginMainActivity.this.showRetryDialog((new StringBuilder(String.valueOf(s2))).append("  ").append(LoginMainActivity.this.getString(R.string.productiderror)).toString(), s3);
		        return;
		      case 16:
		        LoginMainActivity.this.showNetLostDialog();
		        return;
		      case 17:
		        LoginMainActivity.this.openUpdateApk();
		        return;
		      case 18:
		        LoginMainActivity.this.showDueDateOver();
		        return;
		      case 19:
		        LoginMainActivity.this.showLowStorageDialog();
		        return;
		      case 20:
		        LoginMainActivity.this.showRenewDialog();
		        return;
		      }
		    }
 };
  /**
   * Names for the what codes posted to handler. Each matches a case label there, except 13, which
   * has no case and so would only dismiss the progress dialog.
   */
  private final int MSG_REQUEST_PERMISSIONS = 1;
  private final int MSG_FINISH = 255;
  private final int MSG_NO_NETWORK = 3;
  private final int MSG_OPEN_SELFCHECK = 10;
  private final int MSG_OPEN_REGISTER = 11;
  private final int MSG_SELECT_VCI = 12;
  private final int MSG_UNUSED_13 = 13;
  private final int MSG_NO_PAIR = 14;
  private final int MSG_PRODUCT_ERROR = 15;
  private final int MSG_NET_LOST = 16;
  private final int MSG_UPDATE_APK = 17;
  private final int MSG_DUE_DATE_OVER = 18;
  private final int MSG_LOW_STORAGE = 19;
  private final int MSG_RENEW_DUE = 20;
  /**
   * Returns a new LogoFragment with arg mainpage for every position. getCount follows pageTitles,
   * so one title gives one page.
   */
  class PagerAdapter extends FragmentPagerAdapter {
      public PagerAdapter(FragmentManager fm) {
          super(fm);
      }

      @Override
      public int getCount() {
          return pageTitles.length;
      }

      @Override
      public Fragment getItem(int position) {
    	  LogoFragment lf = new LogoFragment();
          Bundle args = new Bundle();
          args.putString("arg", "mainpage");
          lf.setArguments(args);
          return lf;
      }

      @Override
      public CharSequence getPageTitle(int position) {
          // The modulo keeps the index within the length of pageKeys; with length 1, every
          // position reads title 0.
          return pageTitles[position % pageKeys.length];
      }
  }
  @Override
  protected void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);
    app = (DawApp) getApplication();
    
    AppConfig.vehicleFavorite = true;
    // Taken before onLogoSelected or showRenewDialog can set commMode to 1, so startMode keeps the
    // mode this screen was entered with.
    this.startMode = this.app.commMode;
    requestPermissions();
    
    initSmartDevice();
    applyScreenLayout();
    loadPreferences();    
	// Returns at once. The rest of onCreate builds the pager while the worker runs.
	loadAppData(LoginMainActivity.this); 
    this.vehicleActivityClass = ShowVehiclesLogoPagerActivity.class;
    handleIntentAction();
    DateUtil.refreshCrashDate();
   
        setContentView(R.layout.mainactivity_logopager);
        setTheme(R.style.StyledIndicators);
        loadPageTitles();
        
        PagerAdapter pagerAdapter = new PagerAdapter(getSupportFragmentManager());
        ViewPager pager = (ViewPager) findViewById(R.id.pager);
        pager.setAdapter(pagerAdapter);
        TabPageIndicator indicator = (TabPageIndicator)findViewById(R.id.indicator);
        indicator.setViewPager(pager);
        indicator.setOnPageChangeListener(new ViewPager.OnPageChangeListener() {
			@Override
			public void onPageScrollStateChanged(int state) {
				
			}

			@Override
			public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
				
			}

			@Override
			public void onPageSelected(int which) {

				// Keeps currentPageKey in step with the tab the user picks.
				currentPageKey = pageKeys[which];
			}
      	
        
        });
        currentPageKey = pageKeys[0];

  }
  
  @Override
  protected void onDestroy(){
	  super.onDestroy();

    if (progressDialog != null) {
      progressDialog.dismiss();
    }
  }
  
  @Override
  public boolean onKeyDown(int keyCode, KeyEvent event) {
    if (keyCode == KeyEvent.KEYCODE_BACK) {
      ExitDialogs.showExitAppDialog(this);
      return true;
    }
    if (keyCode == KeyEvent.KEYCODE_MENU) {
      return true;
    }
    return super.onKeyDown(keyCode, event);
  }
  
  public void openFeedback() {
    Intent localIntent = new Intent(this, FeedbackSelectTypeActivity.class);
    Bundle localBundle = new Bundle();
    localBundle.putString("Action", "GetFeedbackProblem");
    localIntent.putExtras(localBundle);
    startActivity(localIntent);
    finish();
    overridePendingTransition(17432576, 17432577);
  }
  
  /**
   * Plain copy of the cautions dialog with a single OK that only closes it. Position 11 shows it
   * without starting anything.
   */
  public void showCautionsNotice() {
    DialogInterface.OnClickListener localOnClickListener = new DialogInterface.OnClickListener()
    {
      public void onClick(DialogInterface dialog, int which) {}
    };
    AlertDialog.Builder localBuilder = new AlertDialog.Builder(this);
    localBuilder.setIcon(R.drawable.icon);
    localBuilder.setTitle(getString(R.string.menu_cautions));
    localBuilder.setMessage(getString(R.string.cautions_content));
    localBuilder.setPositiveButton(getString(R.string.bt_ok_Text), localOnClickListener);
    AlertDialog localAlertDialog = localBuilder.show();
    localAlertDialog.setCancelable(false);
    localAlertDialog.setCanceledOnTouchOutside(false);
  }
  
  public void openSelfcheckMain() {
    Intent localIntent = new Intent(this, SelfcheckMainActivity.class);
    Bundle localBundle = new Bundle();
    localBundle.putString("Action", "StartSelfcheck");
    localIntent.putExtras(localBundle);
    startActivity(localIntent);
    finish();
    overridePendingTransition(17432576, 17432577);
  }
  
  public void openVersion() {
    Intent localIntent = new Intent(this, VersionMainActivity.class);
    Bundle localBundle = new Bundle();
    localBundle.putString("Action", "StartSelfcheck");
    localIntent.putExtras(localBundle);
    startActivity(localIntent);
    finish();
    overridePendingTransition(17432576, 17432577);
  }
  
  public void openFaq() {
    Intent localIntent = new Intent(this, FaqShowActivity.class);
    Bundle localBundle = new Bundle();
    localBundle.putString("Action", "FAQ");
    localIntent.putExtras(localBundle);
    startActivity(localIntent);
    finish();
    overridePendingTransition(17432576, 17432577);
  }
  
  /**
   * Shown for message 20. OK clears vehicleSynced, so the next logo-0 tap skips this prompt, and
   * then continues as logo 0 would: commMode 1, the cautions dialog while pidRequested is false,
   * otherwise the vehicle screen. The text is formatted with recordFileName and
   * vehicleSelectedPath, which the session check and checkLicense fill.
   */
  private void showRenewDialog() {
    DialogInterface.OnClickListener localOnClickListener = new DialogInterface.OnClickListener()
    {
      public void onClick(DialogInterface dialog, int which) {
        AppConfig.vehicleSynced = false;
        LoginMainActivity.this.app.commMode = 1;
        if (!AppConfig.pidRequested) {
          LoginMainActivity.this.showCautionsThenStart();
          AppConfig.pidRequested = true;
          return;
        }
        LoginMainActivity.this.startVehicleActivity();
      }
    };
    String s = LoginMainActivity.this.getString(R.string.mainpage_title);
    String s1 = String.format(getString(R.string.duedate_over_renewonline), new Object[] { AppConfig.recordFileName, AppConfig.vehicleSelectedPath });
    AlertDialog.Builder localBuilder = new AlertDialog.Builder(this);
    localBuilder.setIcon(R.drawable.icon);
    localBuilder.setTitle(s);
    localBuilder.setMessage(s1);
    localBuilder.setPositiveButton(getString(R.string.bt_ok_Text), localOnClickListener);
    AlertDialog localAlertDialog = localBuilder.show();
    localAlertDialog.setCancelable(false);
    localAlertDialog.setCanceledOnTouchOutside(false);
  }
  
  /**
   * Passes the application context rather than the activity, because the printer singleton
   * outlives this screen.
   */
  private void initSmartDevice() {
    PrinterController.INSTANCE.initPrinter(getApplicationContext());
  }
  
  /**
   * Builds the crash-log folder from autodiagBackupDir plus crashDir, with a per-serial subfolder
   * once recordFileName is known; serial S1 gives .../S1/. A file named log plus a compact
   * timestamp is created only when the service has no logFilePath yet, so later calls reuse the
   * first file.
   */
  private void initLogDirectory() {
    String logDir;
    if (AppConfig.recordFileName != null) {
      logDir = new StringBuilder().append(AppConfig.autodiagBackupDir).append(AppConfig.crashDir).append(AppConfig.recordFileName).append("/").toString();
    }else {
      logDir = new StringBuilder().append(AppConfig.autodiagBackupDir).append(AppConfig.crashDir).toString();
    }

    AppInitializer.crashLogService.creatLogFileDirectory(logDir);
    String filePath = new StringBuilder().append(logDir).append("log").append(DateUtil.currentCompactTimestamp()).toString();
    if (AppInitializer.crashLogService.logFilePath == null) {
    	AppInitializer.crashLogService.creatLogFileSD(filePath);
    }
    AppInitializer.crashLogService.setAppDatadirSpPath(AppConfig.autodiagUserDir);
  }
  
  /**
   * Probes endpoints only when both stored server indexes are 0. A positive fastest index is
   * applied to app and saved as the secondary index, so later startups skip the probe. A result of
   * 0 or less changes nothing.
   */
  private void initNetworkFlags() {
    int navIndex = ServerRegion.loadServerIndex(this);
    int secIndex = ServerRegion.loadSecondaryIndex(this);
    if ((navIndex == 0)&&(secIndex == 0)) {
      int pingIndex = NetworkUtils.findFastestEndpoint(this.app);
      if (pingIndex > 0) {
        ServerRegion.applyServer(this.app, pingIndex);
        ServerRegion.saveSecondaryIndex(this, pingIndex);
      }
    }
  }
  
  /**
   * A screen diagonal of 6.0 or less gets the smaller sizes. For example, 5.5 gives
   * 18/18/16/16/14, and 7.0 gives 20/19/18/18/19.
   */
  private void applyScreenLayout() {
    if (DeviceInfo.getScreenDiagonal(this) <= 6.0D) {
      AppConfig.defaultFontSize = 18;
      AppConfig.fontSizeSmall = 18;
      AppConfig.fontSizeMedium = 16;
      AppConfig.fontSizeLarge = 16;
      AppConfig.fontSizeXLarge = 14;
    }else {
      AppConfig.defaultFontSize = 20;
      AppConfig.fontSizeSmall = 19;
      AppConfig.fontSizeMedium = 18;
      AppConfig.fontSizeLarge = 18;
      AppConfig.fontSizeXLarge = 19;
    }
  }
  
  /**
   * Gathers the session's serial and product id, the user's email and a set of device and network
   * identifiers into a TabletInfo and sends it with apiService.addTablet. Only the
   * loadVehicleInBackground thread calls it. Any exception is printed and swallowed, so that
   * thread still goes on to post 255.
   */
  private void uploadDeviceInfo() {
    TabletInfo info = new TabletInfo();
    try {
      if (AppInitializer.sessionManager.getUser() != null) {
    	info.setTerminalSn(AppInitializer.sessionManager.getUser().getSn());
    	info.setTerminalProductid(AppInitializer.sessionManager.getUser().getProductId());
      }
      if (AppInitializer.userService.getUser() != null)
    	info.setUserEmail(AppInitializer.userService.getUser().getEmail());
      info.setAppPackagename(DeviceInfo.getPackageName(this));
      info.setAppVersion(DeviceInfo.getAppVersionName(this));
      info.setUuid(DeviceInfo.getUniqueId(this));
      info.setMacaddress(DeviceInfo.getMacAddress2(this));
      info.setAndroidid(DeviceInfo.getAndroidId(this));
      info.setDeviceid(DeviceInfo.getDeviceIdBackup(this));
      info.setImei(DeviceInfo.getDeviceIdSecondary(this));
      info.setImsi(DeviceInfo.getSubscriberId2(this));
      info.setPhone(DeviceInfo.getPhoneNumber(this));
      info.setBrand(DeviceInfo.getBrandAndModel());
      info.setModel(DeviceInfo.getBuildDetails());
      info.setSystemversion(DeviceInfo.getOsVersion());
      info.setCpuabi(DeviceInfo.getCpuAbi());
      info.setSysteminfor(DeviceInfo.getLanguage2());
      info.setCip(NetworkUtils.refreshPublicIp());
      AppInitializer.apiService.addTablet(info);
    }
    catch (Exception localException) {
      localException.printStackTrace();
    }
  }
  
  /**
   * Requests each listed permission through RxPermissions and only logs the result for each one. A
   * denial does not stop startup here. Called from onCreate and again on message 1.
   */
  private void requestPermissions() {
    RxPermissions rxPermissions = new RxPermissions(this);
    rxPermissions.requestEach("android.permission.BLUETOOTH", "android.permission.BLUETOOTH_ADMIN", "android.permission.INTERNET", "android.permission.ACCESS_NETWORK_STATE", "android.permission.ACCESS_WIFI_STATE", "android.permission.MOUNT_UNMOUNT_FILESYSTEMS", "android.permission.READ_EXTERNAL_STORAGE", "android.permission.WRITE_EXTERNAL_STORAGE", "android.permission.READ_LOGS", "android.permission.READ_PHONE_STATE", "android.permission.ACCESS_FINE_LOCATION", "android.permission.ACCESS_COARSE_LOCATION", "android.permission.REQUEST_INSTALL_PACKAGES").subscribe(new Consumer<Permission>() {
        @Override
		public void accept(Permission permission) {
          if (permission.granted) {
            Log.d("permission", permission.name + " is granted.");
          }else if (permission.shouldShowRequestPermissionRationale) {
        	  Log.d("permission", permission.name + " is denied. More info should be provided.");
          }else {
        	  Log.d("permission", permission.name + " is denied.");
          }
        }
      });
  }
  
  /**
   * Online session gate run on the worker. Each failure posts its own message and returns 0: 11
   * for status 0, 12 (the device chooser) for status 1 or 2, 10 for status 1101 or 3003, and 16
   * for status 8002. Any other status continues: the session serial becomes recordFileName, the
   * per-serial data paths are built, and it returns 1.
   */
  private int checkVehicleStatus() {
    Message localMessage = null;
    User user = AppInitializer.userService.getUser();
    // A user missing from memory is reloaded from userPrefs. If it has no email, the login
    // screen opens (message 10).
    if (user == null) {
      user = AppInitializer.userPrefs.loadUser();
      if ((user.getEmail() == null) || (user.getEmail() == "")) {
        localMessage = new Message();
        localMessage = handler.obtainMessage(10);
        localMessage.arg1 = 1;
        handler.sendMessage(localMessage);
        return 0;
      }
      AppInitializer.userService.updateUser(user);
    }

    AppInitializer.sessionManager.getUser();
    int status = AppInitializer.sessionManager.checkStatus();
    if (status == 0) {
      localMessage = new Message();
      localMessage = handler.obtainMessage(11);
      localMessage.arg1 = 1;
      handler.sendMessage(localMessage);
      return 0;
    }
    if (status == 1) {
      localMessage = new Message();
      localMessage = handler.obtainMessage(12);
      localMessage.arg1 = 1;
      handler.sendMessage(localMessage);
      return 0;
    }
    if (status == 2) {
      localMessage = new Message();
      localMessage = handler.obtainMessage(12);
      localMessage.arg1 = 1;
      handler.sendMessage(localMessage);
      return 0;
    }
    if (status == 1101 || status == 3003) {
      localMessage = new Message();
      localMessage = handler.obtainMessage(10);
      localMessage.arg1 = 1;
      handler.sendMessage(localMessage);
      return 0;
    }

    if (status == 8002) {
      localMessage = new Message();
      localMessage = handler.obtainMessage(16);
      localMessage.arg1 = 1;
      handler.sendMessage(localMessage);
      return 0;
    }

    AppConfig.recordFileName = AppInitializer.sessionManager.getUser().getSn();
    // A product id rejected with 0 posts message 15 but does not stop startup. A result of -1 (no
    // product id) posts nothing.
    int kind = checkVehicleKind(AppInitializer.sessionManager.getUser().getProductId());
    if (kind != 1) {
      if (kind == 0) {
        localMessage = new Message();
        localMessage = handler.obtainMessage(15);
        localMessage.arg1 = 1;
        localMessage.obj = AppConfig.recordFileName;
        handler.sendMessage(localMessage);
      }

    }
    // logFlushed decides whether vehicle data goes into a per-serial folder. Serial S1 gives
    // buddyRootDir/autodiag/vehicles/S1/; otherwise the shared vehicles/ folder is used.
    if (AppConfig.logFlushed) {
      AppConfig.vehicleDataDir = new StringBuilder().append(AppConfig.buddyRootDir).append("/autodiag/vehicles/").append(AppConfig.recordFileName).append("/").toString();
    }else{
      AppConfig.vehicleDataDir = new StringBuilder().append(AppConfig.buddyRootDir).append("/autodiag/vehicles/").toString();
    }
    AppConfig.autodiagDataPath = new StringBuilder().append(AppConfig.autodiagBackupDir).append(AppConfig.autodiagDataDir).append(AppConfig.recordFileName).append("/").toString();
    AppConfig.autodiagDataIndex = new StringBuilder().append(AppConfig.recordFileName).append("/").toString();
    // With a 3-column grid, the authorization list for this serial is fetched through
    // storageService.
    if (AppConfig.vehicleGridColumns == 3) {
      AppInitializer.storageService.fetchAuthList(AppInitializer.sessionManager.getUser().getSn());
    }
    return 1;
  }
  
  /**
   * Offline counterpart of checkVehicleStatus. When no user or registration record is in memory,
   * one is loaded from local storage. An empty stored serial posts 3. Unlike the online path, any
   * product id that checkVehicleKind does not accept (0 or -1) posts 15 and stops startup.
   */
  private int loadLocalVehicle() {
    Message localObject = null;
    User user = AppInitializer.userService.getUser();
    if (user == null) {
      user = AppInitializer.userPrefs.loadUser();
      if ((user.getEmail() == null) || (user.getEmail() == "")) {
        localObject = new Message();
        localObject = handler.obtainMessage(10);
        localObject.arg1 = 1;
        handler.sendMessage(localObject);
        return 0;
      }
      AppInitializer.userService.updateUser(user);
    }

    RegisterRecord localRegisterRecord =  AppInitializer.sessionManager.getUser();
    if (localRegisterRecord == null) {
      localRegisterRecord = AppInitializer.dataService.loadSn();
      if ((localRegisterRecord.getSn() == null) || (localRegisterRecord.getSn() == "")) {
        localObject = new Message();
        localObject = handler.obtainMessage(3);
        localObject.arg1 = 1;
        handler.sendMessage(localObject);
        return 0;
      }
      AppInitializer.sessionManager.setUser(localRegisterRecord);
    }

    int vehicleKind = checkVehicleKind(AppInitializer.sessionManager.getUser().getProductId());
    if (vehicleKind != 1) {
      localObject = new Message();
      localObject = handler.obtainMessage(15);
      localObject.arg1 = 1;
      localObject.obj = AppInitializer.sessionManager.getUser().getSn();
      handler.sendMessage(localObject);
      return 0;
    }

    AppConfig.recordFileName = AppInitializer.sessionManager.getUser().getSn();

      if (AppConfig.logFlushed){
          AppConfig.vehicleDataDir = new StringBuilder().append(AppConfig.buddyRootDir).append("/autodiag/vehicles/").append(AppConfig.recordFileName).append("/").toString();}
      else{
          AppConfig.vehicleDataDir = new StringBuilder().append(AppConfig.buddyRootDir).append("/autodiag/vehicles/").toString();}

    AppConfig.autodiagDataPath = new StringBuilder().append(AppConfig.autodiagBackupDir).append(AppConfig.autodiagDataDir).append(AppConfig.recordFileName).append("/").toString();
    AppConfig.autodiagDataIndex = new StringBuilder().append(AppConfig.recordFileName).append("/").toString();
    // With a 3-column grid, a storage service that reports no sign-in also posts 3 and stops
    // startup.
    if (AppConfig.vehicleGridColumns == 3) {
      if (AppInitializer.storageService.isNotLoggedIn()) {
        localObject = new Message();
        localObject = handler.obtainMessage(3);
        localObject.arg1 = 1;
        handler.sendMessage(localObject);
        return 0;
      }

    }
    return 1;
  }
  
  /**
   * Classifies a product id. It returns -1 when the id is null or empty, and 1 when it equals
   * pidFuelStatusCode or, if pidEngineLoadCode is set, that code; otherwise 0. With
   * pidEngineLoadCode empty, only pidFuelStatusCode passes.
   */
  private int checkVehicleKind(String productId) {
    if ((productId == null) || (productId == "")) {
      return -1;
    }
    if ((AppConfig.pidEngineLoadCode == null) || (AppConfig.pidEngineLoadCode == "")) {
      if (productId.equals(AppConfig.pidFuelStatusCode)) {
        return 1;
      }
      return 0;
    }
    if ((productId.equals(AppConfig.pidFuelStatusCode)) || (productId.equals(AppConfig.pidEngineLoadCode))) {
      return 1;
    }
    return 0;
  }
  
  /**
   * Looks up the chosen serial. It returns -1 when the lookup gives null, which
   * loadVehicleInBackground reports as message 16, and 0 when the product id fails the same rule
   * as checkVehicleKind. It returns 1 only after making the record the session user.
   */
  private int matchVci(String vciName) {
    RegisterRecord localRegisterRecord = AppInitializer.sessionManager.fetchSnInfo(vciName);
    if (localRegisterRecord == null) {
      return -1;
    }
    if ((AppConfig.pidEngineLoadCode == null) || (AppConfig.pidEngineLoadCode == "")) {
      if (!localRegisterRecord.getProductId().equals(AppConfig.pidFuelStatusCode)) {
        return 0;
      }
    }
    else if ((!localRegisterRecord.getProductId().equals(AppConfig.pidFuelStatusCode)) && (!localRegisterRecord.getProductId().equals(AppConfig.pidEngineLoadCode))) {
      return 0;
    }
    AppInitializer.sessionManager.setUser(localRegisterRecord);
    
    return 1;
  }
  
  /**
   * Runs after a serial is picked in the chooser. It stores its dialog in the progressDialog field
   * so handler can dismiss it, then matches the serial on a new thread. Result 1 rebuilds the
   * per-serial paths, runs the online or offline license check, uploads device info and posts 255.
   * Result 0 posts 15 with the serial, and -1 posts 16.
   */
  private void loadVehicleInBackground(Context context) {
    ProgressDialog localProgressDialog = ProgressDialog.show(context, context.getString(R.string.notice_readdata_title), context.getString(R.string.notice_readdata_text));
    progressDialog = localProgressDialog;
    progressDialog.setCanceledOnTouchOutside(false);
    progressDialog.setCancelable(false);
    new Thread(new Runnable() {
    @Override
		public void run() {
    int ret = matchVci(vciList[selectedVci]);
      Message localMessage;
      if (ret == 1) {
        AppConfig.recordFileName = AppInitializer.sessionManager.getUser().getSn();

          if (AppConfig.logFlushed){
          AppConfig.vehicleDataDir = new StringBuilder().append(AppConfig.buddyRootDir).append("/autodiag/vehicles/").append(AppConfig.recordFileName).append("/").toString();}
          else{
          AppConfig.vehicleDataDir = new StringBuilder().append(AppConfig.buddyRootDir).append("/autodiag/vehicles/").toString();}

        AppConfig.autodiagDataPath = new StringBuilder().append(AppConfig.autodiagBackupDir).append(AppConfig.autodiagDataDir).append(AppConfig.recordFileName).append("/").toString();
        AppConfig.autodiagDataIndex = new StringBuilder().append(AppConfig.recordFileName).append("/").toString();
        ret = NetworkUtils.prepareOss(app,LoginMainActivity.this);
        if (ret > 0) {
          checkLicense();
          if (AppConfig.vehicleGridColumns == 3) {
        	  AppInitializer.storageService.fetchAuthList(AppInitializer.sessionManager.getUser().getSn());
          }
        }else{
          loadLicenseOffline();
        }
        uploadDeviceInfo();
        localMessage = new Message();
        localMessage.arg1 = 1;
        localMessage = handler.obtainMessage(255);
        handler.sendMessage(localMessage);
      }else if (ret == 0) {
        localMessage = new Message();
        localMessage = handler.obtainMessage(15);
        localMessage.arg1 = 1;
        localMessage.obj = vciList[selectedVci];
        handler.sendMessage(localMessage);
      }else if (ret == -1) {
        localMessage = new Message();
        localMessage = handler.obtainMessage(16);
        localMessage.arg1 = 1;
        handler.sendMessage(localMessage);
      }
     }
}).start();
  }
  
  /**
   * Lists vciList with the first row preselected. The positive button opens device registration;
   * the negative button, labelled OK, loads the selected serial. Back and outside touches cannot
   * dismiss it.
   */
  private void showVciSelectDialog() {
    this.selectedVci = 0;
    AlertDialog.Builder localBuilder = new AlertDialog.Builder(this);
    localBuilder.setIcon(R.drawable.icon);
    localBuilder.setTitle(getString(R.string.select_vci_title));
    localBuilder.setSingleChoiceItems(this.vciList, 0, new DialogInterface.OnClickListener()
    {
      public void onClick(DialogInterface dialog, int which) {
        LoginMainActivity.this.selectedVci = which;
      }
    });
    localBuilder.setPositiveButton(getString(R.string.bt_newvci_Text), new DialogInterface.OnClickListener()
    {
      public void onClick(DialogInterface dialog, int which) {
        LoginMainActivity.this.openRegisterProduct();
      }
    });
    localBuilder.setNegativeButton(getString(R.string.bt_ok_Text), new DialogInterface.OnClickListener()
    {
      public void onClick(DialogInterface dialog, int which) {
        if (LoginMainActivity.this.selectedVci == -1) {
          return;
        }
        // An empty entry is not loaded, and the dialog closes with nothing started.
        if (LoginMainActivity.this.vciList[LoginMainActivity.this.selectedVci] != "") {
          LoginMainActivity.this.loadVehicleInBackground(LoginMainActivity.this);
        }
      }
    });
    AlertDialog localAlertDialog = localBuilder.show();
    localAlertDialog.setCancelable(false);
    localAlertDialog.setCanceledOnTouchOutside(false);
  }
  
  /**
   * Used for message 15. OK posts 12, so the serial list is reloaded and the chooser opens again.
   */
  private void showRetryDialog(String message, String title) {

    AlertDialog.Builder localBuilder = new AlertDialog.Builder(this);
    localBuilder.setIcon(R.drawable.icon);
    localBuilder.setTitle(title);
    localBuilder.setMessage(message);
    localBuilder.setPositiveButton(getString(R.string.bt_ok_Text), new DialogInterface.OnClickListener()
    {
      public void onClick(DialogInterface dialog, int which) {
        Message localMessage = handler.obtainMessage(12);
        localMessage.arg1 = 1;
        handler.sendMessage(localMessage);
      }
    });
    AlertDialog localAlertDialog = localBuilder.show();
    localAlertDialog.setCancelable(false);
    localAlertDialog.setCanceledOnTouchOutside(false);
  }
  
  /**
   * OK opens system settings, or wireless settings on API 10 and below, and then force-exits the
   * app.
   */
  private void showSettingsDialog(String message, String title) {
    DialogInterface.OnClickListener localOnClickListener = new DialogInterface.OnClickListener()
    {
	@Override
	  public void onClick(DialogInterface dialog, int which) {
        if (Build.VERSION.SDK_INT > 10) {
          LoginMainActivity.this.startActivity(new Intent("android.settings.SETTINGS"));
        }else{
          LoginMainActivity.this.startActivity(new Intent("android.settings.WIRELESS_SETTINGS"));
        }
        ExitDialogs.forceExit(LoginMainActivity.this);
      }
    };
    AlertDialog.Builder localBuilder = new AlertDialog.Builder(this);
    localBuilder.setIcon(R.drawable.icon);
    localBuilder.setTitle(title);
    localBuilder.setMessage(message);
    localBuilder.setPositiveButton(getString(R.string.bt_ok_Text), localOnClickListener);
    AlertDialog localAlertDialog = localBuilder.show();
    localAlertDialog.setCancelable(false);
    localAlertDialog.setCanceledOnTouchOutside(false);
  }

  
  /**
   * Shown for message 16. OK hands off to ExitDialogs.showProgressAndRestart.
   */
  public void showNetLostDialog() {
    String str1 = getString(R.string.httpnet_lostconnect);
    String str2 = getString(R.string.mainpage_title);
    AlertDialog.Builder localBuilder = new AlertDialog.Builder(this);
    localBuilder.setTitle(str2);
    localBuilder.setMessage(str1);
    localBuilder.setPositiveButton(getString(R.string.bt_ok_Text), new DialogInterface.OnClickListener()
    {
      public void onClick(DialogInterface dialog, int which) {
        ExitDialogs.showProgressAndRestart(LoginMainActivity.this);
      }
    });
    AlertDialog localAlertDialog = localBuilder.show();
    localAlertDialog.setCancelable(false);
    localAlertDialog.setCanceledOnTouchOutside(false);
  }
  
  /**
   * Uses the online wording when checkLicense got a network date (vehicleUsedPath not null), and
   * the offline wording otherwise. Both wordings are formatted with the serial and the due date,
   * and OK force-exits.
   */
  private void showDueDateOver() {
    String str1 = getString(R.string.mainpage_title);
    String str2;
    if (AppConfig.vehicleUsedPath != null){
      str2 = String.format(getString(R.string.duedate_overonline), new Object[] { AppConfig.recordFileName, AppConfig.vehicleSelectedPath });}
    else{
      str2 = String.format(getString(R.string.duedate_over), new Object[] { AppConfig.recordFileName, AppConfig.vehicleSelectedPath });}

    AlertDialog.Builder localBuilder = new AlertDialog.Builder(this);
    localBuilder.setIcon(R.drawable.icon);
    localBuilder.setTitle(str1);
    localBuilder.setMessage(str2);
    localBuilder.setPositiveButton(getString(R.string.bt_ok_Text), new DialogInterface.OnClickListener()
    {
      public void onClick(DialogInterface dialog, int which) {
        ExitDialogs.forceExit(LoginMainActivity.this);
      }
    });
    AlertDialog localAlertDialog = localBuilder.show();
    localAlertDialog.setCancelable(false);
    localAlertDialog.setCanceledOnTouchOutside(false);
  }
  
  /**
   * Shown for message 14. OK opens the Bluetooth screen with ReturnActivity naming this class, as
   * startVehicleActivity does when not connected.
   */
  public void showNoPairDialog() {
    String str1 = getString(R.string.scanbox_nopair);
    String str2 = getString(R.string.mainpage_title);
    AlertDialog.Builder localBuilder = new AlertDialog.Builder(this);
    localBuilder.setTitle(str2);
    localBuilder.setMessage(str1);
    localBuilder.setPositiveButton(getString(R.string.bt_ok_Text), new DialogInterface.OnClickListener()
    {
      public void onClick(DialogInterface dialog, int which) {
        Intent localIntent = new Intent(LoginMainActivity.this, BluetoothActivity.class);
        Bundle localBundle = new Bundle();
        localBundle.putString("Action", "OpenBT");
        localBundle.putString("ReturnActivity", "LoginMainActivity");
        localIntent.putExtras(localBundle);
        LoginMainActivity.this.startActivity(localIntent);
        LoginMainActivity.this.finish();
        LoginMainActivity.this.overridePendingTransition(17432576, 17432577);
      }
    });
    AlertDialog localAlertDialog = localBuilder.show();
    localAlertDialog.setCancelable(false);
    localAlertDialog.setCanceledOnTouchOutside(false);
  }
  
  /**
   * Formats the free-space value into the caution text. OK opens the vehicle update screen.
   */
  private void showLowStorageDialog() {
    DialogInterface.OnClickListener localOnClickListener = new DialogInterface.OnClickListener()
    {
      public void onClick(DialogInterface dialog, int which)  {
        LoginMainActivity.this.openVehicleUpdate();
      }
    };
    AlertDialog.Builder localBuilder = new AlertDialog.Builder(this);
    localBuilder.setIcon(R.drawable.icon);
    localBuilder.setTitle(getString(R.string.mainpage_title));
    localBuilder.setMessage(String.format(getString(R.string.sdcard_availablesize_caution), new Object[] { Long.valueOf(AppConfig.freeSpaceMb) }));
    localBuilder.setPositiveButton(getString(R.string.bt_ok_Text), localOnClickListener);
    AlertDialog localAlertDialog = localBuilder.show();
    localAlertDialog.setCancelable(false);
    localAlertDialog.setCanceledOnTouchOutside(false);
  }

}
