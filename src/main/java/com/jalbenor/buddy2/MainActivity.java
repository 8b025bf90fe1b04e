/*
 * Runs the app's home screen: a single-page pager of logo tiles whose taps arrive in
 * onLogoSelected and either open another screen or show a dialog. onCreate loads stored settings
 * into AppConfig, sizes fonts, and starts a worker thread that prepares storage and services,
 * checks for an app update, resolves the registered serial and its due-date state online or
 * offline, and derives per-serial data paths. Worker threads never touch views; they post message
 * codes to uiHandler, which first dismisses the wait dialog and then shows the matching dialog or
 * screen. Most state is shared through static AppConfig fields and the DawApp application object,
 * and nearly every screen launch finishes this activity.
 */
package com.jalbenor.buddy2;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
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
import com.prilelor.util.BtDeviceList;
import com.torvirel.PrinterController;
import com.viewpagerindicator.TabPageIndicator;

import java.util.Locale;

/**
 * Home activity and the listener for logo taps from each LogoFragment page; onLogoSelected is the
 * entry point for all tile actions.
 */
public class MainActivity extends FragmentActivity implements LogoFragment.OnLogoSelectedListener {
    /**
     * Application object cast in onCreate; carries commMode, the server and app version codes, and
     * the autoCheckUpdate switch read by the setup thread.
     */
    private DawApp dawApp;
    /**
     * Tag for Log.e calls from the setup thread.
     */
    private final String logTag = "MainActivity";

    /**
     * Wait dialog shared by startDataLoading and connectSelectedDevice; uiHandler dismisses it on
     * every message, and onDestroy dismisses it if it is still set.
     */
    private ProgressDialog progressDialog;
    /**
     * Launch extras kept by handleLaunchIntent; null when the activity was started without extras.
     */
    private Bundle intentExtras;

    /**
     * Tab titles; initPageTitles must fill this before the adapter is attached, because getCount
     * reads its length.
     */
    private String[] pageTitles;
    /**
     * Static flag other screens can read; set true only when a Bluetooth launch forwards straight
     * to the vehicle screen, and cleared before the demo, the app update and the member centre.
     */
    public static Boolean vehiclesStarted = false;

    /** Selected bluetooth communication port number */
    public static int btCommPort;

    /** Device names offered in the bluetooth selection dialog */
    private String[] btDeviceNames;

    /**
     * Builds one pager page per entry in pageTitles; with the single title from initPageTitles the
     * pager has exactly one page.
     */
    class MainPagerAdapter extends FragmentPagerAdapter {
        public MainPagerAdapter(FragmentManager fm) {
            super(fm);
        }

        @Override
        public int getCount() {
            // Page count follows pageTitles, so a longer title array would add pages without any
            // other change here.
            return pageTitles.length;
        }

        @Override
        public Fragment getItem(int position) {
            // The position is ignored, so every page gets the same LogoFragment set up with the
            // "mainpage" argument. FragmentPagerAdapter keeps created fragments in the
            // FragmentManager and calls this only for positions it does not already hold.
            Fragment fragment = new LogoFragment();
            Bundle bundle = new Bundle();
            bundle.putString("arg", "mainpage");  //function for home screen
            fragment.setArguments(bundle);
            return fragment;
        }

        @Override
        public CharSequence getPageTitle(int position) {
            // The modulo keeps the index inside pageKeys' length; with one key, position 0 gives 0
            // % 1 = 0, so every position reads the first title.
            return pageTitles[position % pageKeys.length];
        }
    }

    /**. Toggle choice in bluetooth selection dialog. */
    private int selectedDevice = 0;

	/**. Connection mode from dawApp.commMode. */
	private int connectState = 0;

	/**. Activity class for vehicle display screen. */
	private Class<?> vehicleActivityClass;

    /**
     * One-slot key table indexed by the pager's page number in onPageSelected and onCreate; its
     * length must be at least the number of pages or those reads go out of bounds.
     */
    private static final String[] pageKeys = new String[1];

    /**. Currently selected page key. */
    private String currentPageKey = null;

	/**
	 * Message codes posted to uiHandler; they must stay distinct because handleMessage switches on
	 * them. A code with no case, such as MSG_RESERVED_12, falls into the default branch and only
	 * dismisses the wait dialog.
	 */
	private final int MSG_SETUP_FAILED = 1;  //abnormal SDCard
	private final int MSG_INIT_FINISHED = 255;  //Data initiated
	private final int MSG_OPEN_LOGIN = 10;      //login
    private final int MSG_OPEN_REGISTER = 11;   //register product
    private final int MSG_RESERVED_12 = 12;
    private final int MSG_SELECT_BT_DEVICE = 13;  //show bluetooth
	private final int MSG_SCANBOX_NO_PAIR = 14;   //pair first
	private final int MSG_PRODUCT_ID_ERROR = 15;  //product id error
	private final int MSG_NET_NOT_CONNECTED = 3;  //Cant' connect network
	private final int MSG_NET_LOST = 16;          //lost connection
	private final int MSG_UPDATE_APK = 17;        //New version
	private final int MSG_DUE_DATE_OVER = 18;     //Over due date
	private final int MSG_SD_LOW = 19;            //low SD
	private final int MSG_DUE_DATE_RENEW = 20;    //renew
	
    /**
     * Created with the no-argument Handler constructor while the activity is built on the main
     * thread, so it is bound to the main Looper; worker threads post here so that every dialog and
     * screen change runs on the UI thread.
     */
    private Handler uiHandler = new Handler()
    {
    	@Override
        public void handleMessage(Message msg)
        {
    		// Runs before the switch, so any message, including MSG_INIT_FINISHED or an unhandled
    		// code, ends the wait started by startDataLoading or connectSelectedDevice.
    		if (progressDialog != null && progressDialog.isShowing()) {
    			progressDialog.dismiss();
			}
    		
			switch (msg.what) {
			case MSG_SELECT_BT_DEVICE:
				showBtDeviceDialog();
				break;
			case MSG_SCANBOX_NO_PAIR:
                showScanboxNoPairDialog();
				break;
			case MSG_PRODUCT_ID_ERROR:
				// msg.obj carries the rejected serial; the text becomes serial, two spaces, then
				// the error string, for example "SN001  " followed by the product-id error text.
				// The dialog's OK button rechecks paired devices.
				String productErrorTitle = getString(R.string.mainpage_title);
				String productIdText = (String)msg.obj;
				String productError = getString(R.string.productiderror);
				String productErrorText = productIdText + "  " + productError; 
				showBtDiscoveryDialog(productErrorText, productErrorTitle);
				break;
			case MSG_OPEN_LOGIN:
				openLogin();
				break;
			case MSG_OPEN_REGISTER:
				openRegister();
				break;
			// Posted when the server cannot be reached; the dialog opens system settings and then
			// closes the app.
			case MSG_NET_NOT_CONNECTED:
                String msgTag = getString(R.string.mainpage_title);
                String tipText = getString(R.string.user_notconnectnet);
                showNetworkSettingsDialog(tipText, msgTag);
                break;
			// Posted when storage setup fails or the setup thread throws; handling is left to
			// ExitDialogs.
			case MSG_SETUP_FAILED:
				ExitDialogs.showSdcardMissingDialog(MainActivity.this);
				break;
			case MSG_UPDATE_APK:
				openUpdateApk();
				break;
			case MSG_DUE_DATE_OVER:
				showDueDateOverDialog();
				break;
			case MSG_SD_LOW:
				showLowStorageDialog();
				break;
			case MSG_DUE_DATE_RENEW:
				showRenewDialog();
				break;
			case MSG_NET_LOST:
				showNetworkLostDialog();
				break;
			// Setup or device connection finished normally; dismissing the wait dialog above is
			// all that is needed, and the user stays on the home tiles.
			case MSG_INIT_FINISHED:
				break;
			default:
				break;
			}
        }
    };

    /**
     * Handle LogoFragment's LOGO selected event from here
     */
    @Override
    public void onLogoSelected(String lable, int index) {
        // Placeholder that the branches needing a handler message replace through obtainMessage.
        Message msg = new Message();
        switch(index) {
		case 0:  //Connect Bluetooth
			// Checked in order: a pending renewal shows the renew dialog; otherwise an overdue
			// licence with a one-column grid shows the due-date dialog, whose OK closes the app;
			// only when neither applies does the connection start.
			if (AppConfig.vehicleSynced){
				msg = uiHandler.obtainMessage(MSG_DUE_DATE_RENEW);
			} else {
				if ((AppConfig.vehicleLoaded) && (AppConfig.vehicleGridColumns == 1)) {
					msg = uiHandler.obtainMessage(MSG_DUE_DATE_OVER);
				} else {
					// Marks the connection mode used by the next screens; handleLaunchIntent later
					// reads this value through connectState.
					dawApp.commMode = 1;
					// The flag is set as soon as the caution dialog is shown, not when it is
					// accepted, so a second tap goes straight to startMainFlow even if the first
					// dialog was cancelled.
					if (!AppConfig.pidRequested) {
						showCautionDialog(); //POP USER Agreement for the first time launch app
						AppConfig.pidRequested = true;
					} else {
						startMainFlow();
					}
					// Returns so that the shared send below is skipped; the connection path has
					// already opened a dialog or screen.
					return ;
				}
			}
			msg.arg1 = 1;
			uiHandler.sendMessage(msg);
			break;
			
		case 1:  //Scanbox
			openScanbox();
			break;
		case 2:  //Update
			openVehicleUpdate();
			break;
		case 3:  //Demo
			// Demo is refused under the same overdue condition as the connect tile.
			if ((AppConfig.vehicleLoaded) && (AppConfig.vehicleGridColumns == 1)) {
				msg = uiHandler.obtainMessage(MSG_DUE_DATE_OVER);
				msg.arg1 = 1;
				uiHandler.sendMessage(msg);
			} else {
				showDemoDialog();
			}
			break;
		case 4:  //History Records
			openHistoryRecords();
			break;
		case 5:  //Version
			openVersionInfo();
			break;
		case 6:  //Member Profile
			openMemberCenter();
			break;
		case 7:  //Settings
			openSettings();
			break;
		case 8:  //Feedbacks
			openFeedback();
			break;
		case 9:  //Self-check
			openSelfcheck();
			break;
		case 10:  //FAQ
			openFaq();
			break;
		case 11:  //Cautions
			showCautionsOnly();
			break;
        }
    }
    
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // The application class must be DawApp or this cast throws ClassCastException.
        dawApp = (DawApp)getApplication();
		AppConfig.vehicleFavorite = true;
		// Snapshot of the connection mode at creation; later changes to dawApp.commMode are not
		// seen by handleLaunchIntent.
		connectState = dawApp.commMode;
		initSmartDevice();
		// Sets the AppConfig font sizes from the screen diagonal before any layout is inflated.
		configureLayoutSizes();
        // 获取应用软件的一些参数值
        loadPreferences();
        // Shows the wait dialog and starts the setup thread; the rest of onCreate runs at the same
        // time as that thread.
        startDataLoading(MainActivity.this);
        
		// Target of the Bluetooth launch forward, startMainFlow and the demo; must be assigned
		// before handleLaunchIntent.
		vehicleActivityClass = ShowVehiclesLogoPagerActivity.class;
		
		// 获取intent传过来的参数
        handleLaunchIntent();
		DateUtil.refreshCrashDate();

		// Set main page layout
		setContentView(R.layout.mainactivity_logopager);
		setTheme(R.style.StyledIndicators);

		// Must run before the adapter is attached, because getCount reads pageTitles.length.
		initPageTitles();

		MainPagerAdapter adapter = new MainPagerAdapter(getSupportFragmentManager());

		ViewPager pager = (ViewPager) findViewById(R.id.pager);
		pager.setAdapter(adapter);

		TabPageIndicator indicator = (TabPageIndicator) findViewById(R.id.indicator);
		// Binds the tab strip to the pager so tab taps and swipes stay in step.
		indicator.setViewPager(pager);

		// The listener is registered on the indicator, which receives the pager's page changes
		// once setViewPager has been called.
		indicator.setOnPageChangeListener(new ViewPager.OnPageChangeListener() {

			@Override
			public void onPageScrollStateChanged(int arg0) {
			}

			@Override
			public void onPageScrolled(int arg0, float arg1, int arg2) {
			}

			@Override
			public void onPageSelected(int arg0) {
				// Tracks the visible page by indexing pageKeys with the new page number.
				MainActivity.this.currentPageKey = pageKeys[arg0];
			}

		});

		// Matches the pager's first page before any swipe happens.
		currentPageKey = pageKeys[0];
    }
    
    
    @Override
    protected void onDestroy()
    {
    	// Dismissing here keeps the wait dialog's window from outliving the destroyed activity if
    	// the setup thread has not reported yet.
    	super.onDestroy();	
		if (progressDialog != null) {
			progressDialog.dismiss();
		}
    }
    
    /**
     * Resolves the active serial while the server is reachable. Returns 1 when a serial with the
     * accepted product id is in the session and the data paths are set; returns 0 after posting
     * the message whose dialog tells the user what to do. A stored user is restored first, then
     * either a stored serial or a fresh lookup of the session serial is checked.
     */
    private int loadVehicleDataOnline() {
		if (AppInitializer.userService.getUser() == null) {
			User data = AppInitializer.userPrefs.loadUser();
			// A stored user without an email is not restored into the user service; one with an
			// email is.
			if ((data.getEmail() == null) || (data.getEmail() == "")) {
			}
			else {
				AppInitializer.userService.updateUser(data);
			}
        }

		// No session yet: fall back to the serial saved on the device, and with none saved, decide
		// between a pairing prompt and a device choice.
		if (AppInitializer.sessionManager.getUser() == null) {
			RegisterRecord rawProfile = AppInitializer.dataService.loadSn();
			if ((rawProfile.getSn() == null) || (rawProfile.getSn() == "")) {
				// Kept in the field so that showBtDeviceDialog and connectSelectedDevice read the
				// same list the user picks from.
				btDeviceNames = BtDeviceList.getDeviceNames();				
	            if (btDeviceNames == null) {
	                Message msg = new Message();
	                // scanbox has no connection
					msg = uiHandler.obtainMessage(MSG_SCANBOX_NO_PAIR);
					msg.arg1 = 1;
					uiHandler.sendMessage(msg);
	            } else {
	                Message msg = new Message();
	                //show Bluetooth device dialog
					msg = uiHandler.obtainMessage(MSG_SELECT_BT_DEVICE);
					msg.arg1 = 1;
					uiHandler.sendMessage(msg);
				}
				return 0;
			} else {
				// Only the product id equal to AppConfig.pidFuelStatusCode is accepted; any other
				// id posts the product-id error with the serial.
				if (rawProfile.getProductId().equals(AppConfig.pidFuelStatusCode))
				{								
					
					AppInitializer.sessionManager.updateUser(rawProfile);					
					// Derives the per-serial paths: for serial "SN001", vehicleDataDir becomes
					// buddyRootDir + "/autodiag/vehicles/SN001/" when logFlushed is set, or the
					// shared "/autodiag/vehicles/" folder otherwise; autodiagDataPath is backup
					// dir + data dir + "SN001/" and autodiagDataIndex is "SN001/".
					AppConfig.recordFileName = AppInitializer.sessionManager.getUser().getSn();
				    if (AppConfig.logFlushed) {
				    	AppConfig.vehicleDataDir = AppConfig.buddyRootDir+"/autodiag/vehicles/"+AppConfig.recordFileName+"/";
				    } else {
				    	AppConfig.vehicleDataDir = AppConfig.buddyRootDir+"/autodiag/vehicles/";
				    }
				    AppConfig.autodiagDataPath = AppConfig.autodiagBackupDir + AppConfig.autodiagDataDir
                    + AppConfig.recordFileName + "/";
                	AppConfig.autodiagDataIndex = AppConfig.recordFileName +"/";
				} else {
					Message msg = new Message();
					// productId error
					msg = uiHandler.obtainMessage(MSG_PRODUCT_ID_ERROR);
					msg.arg1 = 1;
					msg.obj = rawProfile.getSn();
					uiHandler.sendMessage(msg);
					return 0;					
				}
			}
        }
		else {
			// A session already exists: refetch that serial's record and let it replace the
			// session user when one comes back.
			String userSn = AppInitializer.sessionManager.getUser().getSn();
			RegisterRecord profile = AppInitializer.sessionManager.fetchSnInfo(userSn);
			String profileProductId;
			// With no fetched record, the product id of the cached session user decides the check
			// instead.
			if (profile == null) {
				profileProductId = AppInitializer.sessionManager.getUser().getProductId();
			} else {
				profileProductId = profile.getProductId();
			}
			if (profileProductId.equals(AppConfig.pidFuelStatusCode)){

				if (profile != null) {
					// The session user is only replaced by a fetched record; with none, the cached
					// one stays.
					AppInitializer.sessionManager.setUser(profile);
				}
				
				AppConfig.recordFileName = AppInitializer.sessionManager.getUser().getSn();
				if (AppConfig.logFlushed) {
				    AppConfig.vehicleDataDir = AppConfig.buddyRootDir+"/autodiag/vehicles/"+AppConfig.recordFileName+"/";
				} else {
				    AppConfig.vehicleDataDir = AppConfig.buddyRootDir+"/autodiag/vehicles/";
				}
				AppConfig.autodiagDataPath = AppConfig.autodiagBackupDir + AppConfig.autodiagDataDir
			                         + AppConfig.recordFileName + "/";
				AppConfig.autodiagDataIndex = AppConfig.recordFileName +"/";
				
				// Grid layout 3 also loads the authorization list for this serial.
				if (AppConfig.vehicleGridColumns == 3){
				    AppInitializer.storageService.fetchAuthList(AppInitializer.sessionManager.getUser().getSn());
				}
				
			} else {
				Message msg = new Message();
				// productId error
				msg = uiHandler.obtainMessage(MSG_PRODUCT_ID_ERROR);
				msg.arg1 = 1;
				// The session serial, not a fetched one, is shown in the error text.
				msg.obj = userSn;
				uiHandler.sendMessage(msg);			
				return 0;	
			}
		}
		
		return 1;
    }
    
    /**
     * Offline counterpart of loadVehicleDataOnline with the same return contract, 1 on success and
     * 0 after posting a message. Without a network, a first-time serial cannot be looked up, so
     * having paired devices leads to the network prompt instead of device selection, and an
     * existing session is checked only against its cached product id.
     */
    private int loadVehicleDataOffline() {
		if (AppInitializer.userService.getUser() == null) {
			User data = AppInitializer.userPrefs.loadUser();
			if ((data.getEmail() == null) || (data.getEmail() == "")) {
			}
			else {
				AppInitializer.userService.updateUser(data);
			}
        }

		if (AppInitializer.sessionManager.getUser() == null) {			
			RegisterRecord rawProfile = AppInitializer.dataService.loadSn();
			if ((rawProfile.getSn() == null) || (rawProfile.getSn() == "")) {
				btDeviceNames = BtDeviceList.getDeviceNames();
				
	            // No paired devices means the pairing prompt; otherwise the user is sent to enable
	            // networking, since the offline path cannot check a new serial.
	            if (btDeviceNames == null) {
	                Message msg = uiHandler.obtainMessage(MSG_SCANBOX_NO_PAIR);
					msg.arg1 = 1;
					uiHandler.sendMessage(msg);
	            } else {
	                Message msg = uiHandler.obtainMessage(MSG_NET_NOT_CONNECTED);
					msg.arg1 = 1;
					uiHandler.sendMessage(msg);
	            }
				return 0;
			} else {
				if (rawProfile.getProductId().equals(AppConfig.pidFuelStatusCode))
				{
					AppInitializer.sessionManager.updateUser(rawProfile);					
					AppConfig.recordFileName = AppInitializer.sessionManager.getUser().getSn();
				    if (AppConfig.logFlushed) {
				    	AppConfig.vehicleDataDir = AppConfig.buddyRootDir+"/autodiag/vehicles/"+AppConfig.recordFileName+"/";
				    } else {
				    	AppConfig.vehicleDataDir = AppConfig.buddyRootDir+"/autodiag/vehicles/";
				    }
				    AppConfig.autodiagDataPath = AppConfig.autodiagBackupDir + AppConfig.autodiagDataDir
                    + AppConfig.recordFileName + "/";
                	AppConfig.autodiagDataIndex = AppConfig.recordFileName +"/";
				} else {
					Message msg = new Message();
					// productId error
					msg = uiHandler.obtainMessage(MSG_PRODUCT_ID_ERROR);
					msg.arg1 = 1;
					msg.obj = rawProfile.getSn();
					uiHandler.sendMessage(msg);
					return 0; 
				}
			}
        }
		else {
			// Only cached session data is used; nothing is refreshed from the server here.
			String productIdText = AppInitializer.sessionManager.getUser().getProductId();
			if (productIdText.equals(AppConfig.pidFuelStatusCode)){
				AppConfig.recordFileName = AppInitializer.sessionManager.getUser().getSn();
				if (AppConfig.logFlushed) {
				    AppConfig.vehicleDataDir = AppConfig.buddyRootDir+"/autodiag/vehicles/"+AppConfig.recordFileName+"/";
				} else {
				    AppConfig.vehicleDataDir = AppConfig.buddyRootDir+"/autodiag/vehicles/";
				}
				AppConfig.autodiagDataPath = AppConfig.autodiagBackupDir + AppConfig.autodiagDataDir
                                         + AppConfig.recordFileName + "/";
				AppConfig.autodiagDataIndex = AppConfig.recordFileName +"/";	
				// Grid layout 3 also needs the storage service logged in; when it is not, the
				// network prompt is posted and setup stops with 0.
				if (AppConfig.vehicleGridColumns == 3){
				    if (AppInitializer.storageService.isNotLoggedIn()){
						Message msg = uiHandler.obtainMessage(MSG_NET_NOT_CONNECTED);
						msg.arg1 = 1;
						uiHandler.sendMessage(msg);
						return 0; 
					}
				}
			} else {
				Message msg = new Message();
				// productId error
				msg = uiHandler.obtainMessage(MSG_PRODUCT_ID_ERROR);
				msg.arg1 = 1;
				msg.obj = AppInitializer.sessionManager.getUser().getSn();
				uiHandler.sendMessage(msg);
				return 0;	
			}
		}
		
		return 1;
    }
	
	/**
	 * Picks font sizes from the value returned by DeviceInfo.getScreenDiagonal: above 6.0, for
	 * example 7.0, gives default 20, extra large 19, small 19, medium and large 18; 6.0 or less
	 * gives 18, 14, 18, 16 and 16.
	 */
	private void configureLayoutSizes() {
		double displayDiagonal = DeviceInfo.getScreenDiagonal(this);
		int mainFontSize;
		int secondaryFontSize;
		
		if (displayDiagonal > 6.0D) {
			mainFontSize = 20;
			secondaryFontSize = 19;
			AppConfig.fontSizeSmall = 19;
			AppConfig.fontSizeMedium = 18;
			AppConfig.fontSizeLarge = 18;
		} else {
			mainFontSize = 18;
			secondaryFontSize = 14;
			AppConfig.fontSizeSmall = 18;
			AppConfig.fontSizeMedium = 16;
			AppConfig.fontSizeLarge = 16;
		}
		AppConfig.defaultFontSize = mainFontSize;
		AppConfig.fontSizeXLarge = secondaryFontSize;
	}
    
    /**
     * Bluetooth SN select dialog
     * */
    private void showBtDeviceDialog() {
		// Single-choice list of paired device names; confirming starts the serial check in
		// connectSelectedDevice.
		AlertDialog.Builder dialog = new AlertDialog.Builder(this);
		dialog.setIcon(R.drawable.icon);
		dialog.setTitle(getString(R.string.select_btsn_title));
		// Reset so the stored choice matches the item pre-checked in the list, index 0, even if
		// the user confirms without tapping.
		selectedDevice = 0;
		// btDeviceNames must be non-null here; both posting paths only send MSG_SELECT_BT_DEVICE
		// after finding a non-null list.
		dialog.setSingleChoiceItems(btDeviceNames, 0,
			new DialogInterface.OnClickListener() {
				public void onClick(DialogInterface dialog, int item) {
					selectedDevice = item;
				}
			}
		);
		
		// ok按钮
		dialog.setPositiveButton(getString(R.string.bt_ok_Text),
			new DialogInterface.OnClickListener() {
				public void onClick(DialogInterface dialog, int id) {
					if (selectedDevice == -1) {
						return ;
					}
					if (btDeviceNames[selectedDevice] != "")
					{
						// Connect to selected device
						connectSelectedDevice(MainActivity.this);
					}
				}
			}
		);
        // Show dialog
        AlertDialog alert = dialog.show();
        // With cancel disabled, the dialog can only be left through the OK button.
        alert.setCancelable(false);
		alert.setCanceledOnTouchOutside(false);    	
    }
    
    /**
     * Tells the user the licence is past its due date and closes the app on OK. The online text is
     * used when a network date was obtained in loadOnlineLicense; both texts are filled with the
     * serial and the due date stored in vehicleSelectedPath.
     */
    private void showDueDateOverDialog(){
		String titleText = getString(R.string.mainpage_title);
		String messageText;
		if (AppConfig.vehicleUsedPath != null) {
			messageText = String.format(getString(R.string.duedate_overonline), AppConfig.recordFileName, AppConfig.vehicleSelectedPath);
		} else {
			messageText = String.format(getString(R.string.duedate_over), AppConfig.recordFileName, AppConfig.vehicleSelectedPath);
		}
		AlertDialog.Builder dialog = new AlertDialog.Builder(this);
		dialog.setIcon(R.drawable.icon);
		dialog.setTitle(titleText);
		dialog.setMessage(messageText);
		dialog.setPositiveButton(getString(R.string.bt_ok_Text),
			new DialogInterface.OnClickListener() {
				public void onClick(DialogInterface dialog, int id) {
					ExitDialogs.forceExit(MainActivity.this);
					return ;
				}
			}
		);
        AlertDialog alert = dialog.show();
        alert.setCancelable(false);
		alert.setCanceledOnTouchOutside(false);	
    }
    
    // create the log directory and log file
    private void initLogDirectories() {
        String dirPath;
        if (AppConfig.recordFileName != null) {
        	dirPath = AppConfig.autodiagBackupDir + AppConfig.crashDir + AppConfig.recordFileName + "/";
        } else {
            dirPath = AppConfig.autodiagBackupDir + AppConfig.crashDir;
        }
        AppInitializer.crashLogService.creatLogFileDirectory(dirPath);  //create folder for crashLog

        // The file name is "log" followed by a compact timestamp, so each process start gets its
        // own file.
        String fileName = dirPath + "log" + DateUtil.currentCompactTimestamp();  //Set APP log file name
        // Creates the file only when the service has no log path yet, so a second call in the same
        // process keeps the first file.
        if (AppInitializer.crashLogService.logFilePath == null) AppInitializer.crashLogService.creatLogFileSD(fileName);
        AppInitializer.crashLogService.setAppDatadirSpPath(AppConfig.autodiagUserDir);

    }

    /**
     * Posted when less than 10 MB are free after setup; OK leads to the vehicle update screen.
     */
    private void showLowStorageDialog() {
		AlertDialog.Builder dialog = new AlertDialog.Builder(this);
		dialog.setIcon(R.drawable.icon);
		dialog.setTitle(getString(R.string.mainpage_title));
		// freeSpaceMb is the free space measured during setup.
		String messageText = String.format(getString(R.string.sdcard_availablesize_caution), AppConfig.freeSpaceMb);
		dialog.setMessage(messageText);			
		dialog.setPositiveButton(getString(R.string.bt_ok_Text),
			new DialogInterface.OnClickListener() {
				public void onClick(DialogInterface dialog, int id) {
					// ok
					openVehicleUpdate();
				}
			}
		);
        AlertDialog alert = dialog.show();
        alert.setCancelable(false);
		alert.setCanceledOnTouchOutside(false);
    }

    /**
     * Shown for logo 0 when vehicleSynced is set; OK clears that flag, so the next tap no longer
     * shows this dialog, and continues exactly like the normal connect path.
     */
    private void showRenewDialog() {
		String titleText = getString(R.string.mainpage_title);
		String messageText;
		messageText = String.format(getString(R.string.duedate_over_renewonline), AppConfig.recordFileName, AppConfig.vehicleSelectedPath);

		AlertDialog.Builder dialog = new AlertDialog.Builder(this);
		dialog.setIcon(R.drawable.icon);
		dialog.setTitle(titleText);
		dialog.setMessage(messageText);
		dialog.setPositiveButton(getString(R.string.bt_ok_Text),
			new DialogInterface.OnClickListener() {
				public void onClick(DialogInterface dialog, int id) {
					AppConfig.vehicleSynced = false;
					dawApp.commMode = 1;
					if (!AppConfig.pidRequested) {
						showCautionDialog(); //USER Agreement POP
						AppConfig.pidRequested = true;
					} else {
						startMainFlow();
					}
					return ;
				}
			}
		);
        AlertDialog alert = dialog.show();
        alert.setCancelable(false);
		alert.setCanceledOnTouchOutside(false);	
    }

    /**
     * Initialize the smart device module
     */
    private void initSmartDevice(){
		// Passes the application context, not the activity, to the printer setup; runs in onCreate
		// before any layout work.
		PrinterController.initPrinter(getApplicationContext());
    	
    }
    
    /**
     * Picks a server only when both stored server indexes are 0. The fastest endpoint id, if
     * positive, is applied and saved as the secondary index, so later launches skip the probe. For
     * example, 0 and 0 with a fastest id of 2 applies server 2 and stores 2. Called only on the
     * online setup path.
     */
    private void initNetworkIds() {
        int primarySetting;
        int backupSetting;
        primarySetting = ServerRegion.loadServerIndex(this);
        backupSetting = ServerRegion.loadSecondaryIndex(this);
        
        if ((primarySetting == 0) && (backupSetting == 0)) {
            int serverId = NetworkUtils.findFastestEndpoint(dawApp);
            if (serverId > 0) {
                ServerRegion.applyServer(dawApp, serverId);
                ServerRegion.saveSecondaryIndex(this, serverId);
            }
            
        }
    }
    
    /**
     * Upload the tablet and user information
     */        
    private void uploadDeviceInfo() {
    	// Collects session serial and product id, user email, app version and device identifiers
    	// into one TabletInfo record and posts it through the API service. Session and user fields
    	// are left unset when those objects are null.
    	TabletInfo postInfo = new TabletInfo();
        if (AppInitializer.sessionManager.getUser() != null) {
        	postInfo.setTerminalSn(AppInitializer.sessionManager.getUser().getSn());
        	postInfo.setTerminalProductid(AppInitializer.sessionManager.getUser().getProductId());
        }
        if (AppInitializer.userService.getUser() != null) {
        	postInfo.setUserEmail(AppInitializer.userService.getUser().getEmail());
        }        
        //for device
        postInfo.setAppPackagename(DeviceInfo.getPackageName(this));
        postInfo.setAppVersion(DeviceInfo.getAppVersionName(this));        
        postInfo.setUuid(DeviceInfo.getUniqueId(this));
        postInfo.setMacaddress(DeviceInfo.getMacAddress2(this));
        postInfo.setAndroidid(DeviceInfo.getAndroidId(this));
        postInfo.setDeviceid(DeviceInfo.getDeviceIdBackup(this));
        postInfo.setImei(DeviceInfo.getDeviceIdSecondary(this));
        postInfo.setImsi(DeviceInfo.getSubscriberId2(this));
        postInfo.setPhone(DeviceInfo.getPhoneNumber(this));
        postInfo.setBrand(DeviceInfo.getBrandAndModel());
        postInfo.setModel(DeviceInfo.getBuildDetails());
        postInfo.setSystemversion(DeviceInfo.getOsVersion());
        postInfo.setCpuabi(DeviceInfo.getCpuAbi());
        postInfo.setSysteminfor(DeviceInfo.getLanguage2());
        postInfo.setCip(NetworkUtils.refreshPublicIp());
        
        // Any exception from the upload is printed and swallowed, so a failed upload does not stop
        // connectSelectedDevice from sending its result message.
        try {
            AppInitializer.apiService.addTablet(postInfo);
		} catch (Exception e) {
            e.printStackTrace();
		}
		
    }     
    
    /**
     * Acts only on Action "CommWay" with CommWay "BT": a positive port while the creation-time
     * mode is 1 forwards straight to the vehicle screen and finishes this activity. "USB",
     * "ReturnToMain", "UpdateDownload" and "UpdateApk" change nothing, and so does a missing
     * Action or missing extras.
     */
    private void handleLaunchIntent() {
        intentExtras = getIntent().getExtras();
        if (intentExtras == null) {
            return;
        }

        String action = intentExtras.getString("Action");
        if (action == null) {
            return;
        }
        
        if (action.equals("CommWay")) {
            String commWay = intentExtras.getString("CommWay");
            if (commWay.equals("USB"))
            {
	        }
            // 运行车辆诊断显示
            else if (commWay.equals("BT")) 
            {
                // Stored in the static field so that other screens can read the port; 0 or a
                // negative value stops the forward.
                btCommPort = intentExtras.getInt("OpenBTCommPort");
                if (btCommPort > 0) {
    				if (connectState == 1) {
        				vehiclesStarted = true;
                        Intent i = new Intent(this, vehicleActivityClass);
                        Bundle bundle = new Bundle();
                        bundle.putString("Action", "StartShowVehicles");
                        bundle.putString("CommWay", "BT");
                        i.putExtras(bundle);
                        startActivity(i);
                        // finish removes the home screen from the back stack;
                        // overridePendingTransition must follow startActivity and finish to
                        // replace the default animation with a fade.
                        finish();
    	                overridePendingTransition(android.R.anim.fade_in, android.R.anim.fade_out);
    				}
                }
            }
            
        }
        // 从主页返回
        else if (action.equals("ReturnToMain")) 
        {
        }
        else if (action.equals("UpdateDownload")) 
        {
        }
        else if (action.equals("UpdateApk")) 
        {

        }
    }
    
    /**
     * Fills the app-private directory fields once per process; returns 1 at once when appDataDir
     * is already set. For a dataDir of "/data/data/pkg" the lib folder becomes
     * "/data/data/pkg/lib/" and the temp folder "/data/data/pkg/files/". Returns -1 only if the
     * package manager cannot find this package.
     */
    private int initAppPaths() {
    	
    	if (AppConfig.appDataDir != null) {
    		return 1;
    	}
    	PackageManager pm = this.getPackageManager();
    	try {
			ApplicationInfo buddyInfo = pm.getApplicationInfo(this.getPackageName(), 0);
			AppConfig.appDataDir = buddyInfo.dataDir;
			AppConfig.autodiagCacheDir = AppConfig.appDataDir + AppConfig.autodiagDir;
			AppConfig.appLibDir = AppConfig.appDataDir + "/lib/";
			AppConfig.autodiagTempDir = AppConfig.appDataDir + "/files/";
			AppConfig.autodiagLogDir = AppConfig.appDataDir + "/crash/";
			AppConfig.autodiagUserDir = AppConfig.appDataDir + "/shared_prefs/";
		} catch (PackageManager.NameNotFoundException e) {
			e.printStackTrace();
			return -1;
		}
		// Caches localized strings in AppConfig for code that has no context; they use the locale
		// loadPreferences applied before the setup thread started.
		AppConfig.appClass = MainActivity.class;
		AppConfig.noFindText = getString(R.string.no_find_Text);
		AppConfig.functionNotSupportText = getString(R.string.function_notsupport);
		AppConfig.checkConnectorText = getString(R.string.check_connector);
		AppConfig.btCannotConnectText = getString(R.string.bt_cannt_connect);
		AppConfig.btLostConnectText = getString(R.string.bt_lost_connect);
		AppConfig.selectMenuTitleText = getString(R.string.select_menu_title_Text);
		
		return 1;
    }
    
    /**
     * Reads stored settings by index into AppConfig and applies them: font scale, language and
     * locale, auto-delete flags, record limit, unit system, CPU family, server region and logo
     * style. Runs on the main thread before setup, so the locale is in place for every string read
     * later.
     */
    private void loadPreferences() {
		// Init locale and language preferences.
    	LocaleUtil.initLocaleState();
    	LocaleUtil.initLanguagePrefs(this);

		// Read the stored preferences
		SettingsStore.initSettingsDefaults(this);			
		
		AppConfig.languageNameOverride = (String)SettingsStore.getSettingValue(this, 1);
		AppConfig.languageDisplayName = (String)SettingsStore.getSettingValue(this, 2);
		AppConfig.languageLocaleKey = (String)SettingsStore.getSettingValue(this, 3);
		AppConfig.unitLabel = (String)SettingsStore.getSettingValue(this, 4);
		AppConfig.unitSymbol = (String)SettingsStore.getSettingValue(this, 5);

		//for Font Size
		if ((AppConfig.unitLabel.equals("Standard")) || (AppConfig.unitLabel.equals("0"))) {
			AppConfig.fontScaleFactor = 1.0f;
		} else if (AppConfig.unitLabel.equals("1")) {
			AppConfig.fontScaleFactor = 0.8f;
		} else if (AppConfig.unitLabel.equals("2")) {
			AppConfig.fontScaleFactor = 1.2f;
		} else if (AppConfig.unitLabel.equals("3")) {
			AppConfig.fontScaleFactor = 1.5f;
		} else if (AppConfig.unitLabel.equals("4")) {
			AppConfig.fontScaleFactor = 2.0f;
		}

		// The stored locale key is compared in upper case, so "pk" and "PK" both match a country
		// code stored as "PK".
		if (AppConfig.languageLocaleKey.toUpperCase().equals(AppConfig.countryPkCode)) {		
			AppConfig.defaultLanguageName = AppConfig.countryPkCode;
		}

		//for Local Data
		String localeAutoFlag = (String)SettingsStore.getSettingValue(this, 6);
		// A missing or empty setting 6 is written back as "True" and enables auto-delete;
		// afterwards only the exact strings "True" and "False" change the flag.
		if ((localeAutoFlag == null) || (localeAutoFlag == "")){
			SettingsStore.putSettingValue(this, 6, "True");
			AppConfig.autoDeleteOldVersions = true;
		}
		else {
			if (localeAutoFlag.equals("True")){
				AppConfig.autoDeleteOldVersions = true;
			} else if (localeAutoFlag.equals("False")){
				AppConfig.autoDeleteOldVersions = false;
			}
		}

		//for Data Recall
		String autodiagCount = (String) SettingsStore.getSettingValue(this, 7);
		if ((autodiagCount == null) || (autodiagCount == "")) {
			SettingsStore.putSettingValue(this, 7, "30");
			AppConfig.recordLimitSeconds = 30;
		} else {
			// Stored as text; a non-numeric value makes parseInt throw NumberFormatException here,
			// inside onCreate.
			AppConfig.recordLimitSeconds = Integer.parseInt(autodiagCount);
		}
		
		// "Metric System" or "0" gives unit system 0, "1" gives 1, "2" gives 2; other values keep
		// the previous index.
		if ((AppConfig.unitSymbol.equals("Metric System")) || (AppConfig.unitSymbol.equals("0"))) {
			AppConfig.unitSystemIndex = 0;
		} else if (AppConfig.unitSymbol.equals("1"))  {
			AppConfig.unitSystemIndex = 1;
		} else if (AppConfig.unitSymbol.equals("2"))  {
			AppConfig.unitSystemIndex = 2;
		}
		
		// 语言控制
		Locale locale;
		// "AUTO" in any letter case uses the device default locale; otherwise an exact match on
		// the override name is tried first.
		if (AppConfig.languageDisplayName.toUpperCase().equals("AUTO")) {
		    // Default language
			AppConfig.fallbackLocale = Locale.getDefault();
		} else  {
		    // Use find locale method to check if language is supported
			AppConfig.fallbackLocale = LocaleUtil.findLocale(this, AppConfig.languageNameOverride);
			
		    // If exact match is not found, look for partial match
			if (AppConfig.fallbackLocale == null) {
				// Falls back to the first two characters as a language code, for example "fr_CA"
				// gives "fr"; the override name needs at least two characters for this call.
				locale = LocaleUtil.findLocaleByLanguage(AppConfig.languageNameOverride.substring(0, 2));
				AppConfig.fallbackLocale = locale;
			}
		}
		// The resolved locale is applied to this context's resources and set as the current locale
		// in LocaleUtil.
		LocaleUtil.applyLocale(this, AppConfig.fallbackLocale);
		AppConfig.languageIndex = LocaleUtil.languageIndex(AppConfig.languageLocaleKey);
		LocaleUtil.setLocale(AppConfig.fallbackLocale);
		
		// Determine the CPU architecture type
		String cpuAbiType = android.os.Build.CPU_ABI;  
		// ABIs not listed here leave cpuAbiFamily unchanged.
		if (cpuAbiType.equals("armeabi-v7a") || cpuAbiType.equals("armeabi") || cpuAbiType.equals("arm64-v8a")){
			// Groups the primary ABI reported by Build.CPU_ABI: ARM variants give 1, x86 variants
			// 2, MIPS variants 3.
			AppConfig.cpuAbiFamily = 1;
		} else if (cpuAbiType.equals("x86") || cpuAbiType.equals("x86_64")){
			AppConfig.cpuAbiFamily = 2;
		} else if (cpuAbiType.equals("mips") || cpuAbiType.equals("mips64")){
			AppConfig.cpuAbiFamily = 3;
		}
		ServerRegion.applyStoredServer(this);
		// Setting 12 must hold an Integer; a different stored type makes this cast throw
		// ClassCastException.
		AppConfig.vehicleLogoStyle = (Integer)SettingsStore.getSettingValue(this, 12);
		
		//for LogCat
		String autodiagAutoDelete = (String)SettingsStore.getSettingValue(this, 13);
		// Same default-and-parse rule as setting 6: missing or empty becomes "True", and only
		// "True" or "False" change the flag.
		if ((autodiagAutoDelete == null) || (autodiagAutoDelete == "")){
			SettingsStore.putSettingValue(this, 13, "True");
			AppConfig.recordAutoDelete = true;
		}
		else {
			if (autodiagAutoDelete.equals("True")){
				AppConfig.recordAutoDelete = true;
			} else if (autodiagAutoDelete.equals("False")){
				AppConfig.recordAutoDelete = false;
			}
		}
	}

	/**
	 * Single title, so the pager shows one page; adding entries here adds pages through getCount.
	 */
	public void initPageTitles() {
		pageTitles = new String[1];
		pageTitles[0] = getString(R.string.mainpage_title);
	}


	/**
	 * Screen launches below share one pattern: start the target with an Action extra, finish this
	 * activity so Back does not return to it, then swap in a fade transition, which Android only
	 * honours right after startActivity or finish.
	 */
	public void openLogin() {
        Intent i = new Intent(this, LoginActivity.class);
        Bundle bundle = new Bundle();
        bundle.putString("Action", "StartSelfcheck");
        i.putExtras(bundle);
        startActivity(i);
        finish();
		overridePendingTransition(android.R.anim.fade_in, android.R.anim.fade_out);
	}
	
	public void openRegister() {
        Intent i = new Intent(this, RegisterProductActivity.class);
        Bundle bundle = new Bundle();
        bundle.putString("Action", "StartSelfcheck");
        i.putExtras(bundle);
        startActivity(i);
        finish();
		overridePendingTransition(android.R.anim.fade_in, android.R.anim.fade_out);
	}
	
	/**
	 * Reached when the server reports a newer version; clears vehiclesStarted before leaving home.
	 */
	public void openUpdateApk() {
		MainActivity.vehiclesStarted = false;
		Intent intent = new Intent(this, UpdateApkActivity.class);
		Bundle bundle = new Bundle();
		bundle.putString("Action", "StartUpadateApk");
		intent.putExtras(bundle);
		startActivity(intent);
		finish();
		overridePendingTransition(android.R.anim.fade_in, android.R.anim.fade_out);
	}
	
    /**
     * Stores both version codes on dawApp and reports an update only when the server code is
     * strictly higher: server 12 against app 11 gives true, 11 against 11 gives false.
     */
    public boolean checkAppUpdate(){
		dawApp.serverVersionCode = VersionUtils.getServerVersionCode(dawApp, this);
		dawApp.appVersionCode = VersionUtils.getAppVersionCode(this);		
    	boolean HasNewVer = false;
        if (dawApp.serverVersionCode > dawApp.appVersionCode) {
        	HasNewVer = true;
        }
        return HasNewVer;
	}
	
	// 获取车辆在线数据
    public void loadOnlineLicense() {
		AppConfig.vehicleUsedPath = NetworkUtils.fetchNetworkDate();
		AppConfig.vehicleUpdatedPath = DateUtil.currentDate();
		AppConfig.vehicleSelectedPath = AppInitializer.sessionManager.getUser().getDueDate();
		if (AppConfig.vehicleUsedPath != null) {
			AppConfig.vehicleLoaded = AppInitializer.sessionManager.needsUpdate(AppConfig.vehicleUsedPath);					
			if (AppConfig.vehicleLoaded == true){
				AppInitializer.sessionManager.setDueOverFlag(true);
			}else{
				AppInitializer.sessionManager.setDueOverFlag(false);
			}
		}
	}
    
	/**
	 * Offline overdue check: starts from the saved due-over flag and, only when that is false,
	 * compares the local date. It can set the flag but never clears it, so once flagged as overdue
	 * the licence stays overdue offline until an online check resets it.
	 */
	public void loadOfflineLicense() {
		AppConfig.vehicleUpdatedPath = DateUtil.currentDate();
		AppConfig.vehicleSelectedPath = AppInitializer.sessionManager.getUser().getDueDate();
		AppConfig.vehicleLoaded = AppInitializer.sessionManager.isDueOver();
		if (AppConfig.vehicleLoaded == false){
			if (AppConfig.vehicleUpdatedPath != null) {
				AppConfig.vehicleLoaded = AppInitializer.sessionManager.needsUpdate(AppConfig.vehicleUpdatedPath);					
				if (AppConfig.vehicleLoaded == true){
					AppInitializer.sessionManager.setDueOverFlag(true);
				}
			}
		}
	}
    
	/**
	 * Reapplies fontScaleFactor to the shared configuration on every resource lookup, so all text
	 * this activity inflates or reads follows the stored font-scale setting.
	 */
	@Override
	public Resources getResources() {
		// Get global resources
		Resources res = super.getResources();

		// Get current configuration
		Configuration conf = res.getConfiguration();

		// Set persistent font scale for global configuration
		conf.fontScale = AppConfig.fontScaleFactor;	
		  
		res.updateConfiguration(conf, res.getDisplayMetrics());

		return res;
	}
	
	/**
	* USER agreement DIALOG
	*/
	public void showCautionDialog() {
		AlertDialog.Builder dialog = new AlertDialog.Builder(this);
		dialog.setIcon(R.drawable.icon);
		dialog.setTitle(getString(R.string.menu_cautions));
		dialog.setMessage(getString(R.string.cautions_content));
		
        // ok button
		dialog.setPositiveButton(getString(R.string.bt_ok_Text),
			new DialogInterface.OnClickListener() {
				public void onClick(DialogInterface dialog, int id) {
					// ok
					startMainFlow();
				}
			}
		);
		
        // cancel button
		dialog.setNegativeButton(getString(R.string.bt_cancel_Text),
         	new DialogInterface.OnClickListener() {
                 public void onClick(DialogInterface dialog, int id) {
                     // cancel
                 }
             }
         );

        // show dialog
        AlertDialog alert = dialog.show();
        alert.setCancelable(false);
		alert.setCanceledOnTouchOutside(false);    	
	}
	
    /**
     * AppConfig.bluetoothState equal to 3 goes straight back to the vehicle screen with
     * "RestartShowVehicles"; any other value opens the Bluetooth screen, telling it which activity
     * to return to.
     */
    public void startMainFlow(){
		Intent intent;
		Bundle bundle = new Bundle();
        if (AppConfig.bluetoothState == 3) {
        	intent = new Intent(this, vehicleActivityClass);
            bundle.putString("Action", "RestartShowVehicles");
            bundle.putString("CommWay", "BT");
        } else {
        	intent = new Intent(this, BluetoothActivity.class);
            bundle.putString("Action", "OpenBT");
            bundle.putString("ReturnActivity", "MainActivity");
        }

        intent.putExtras(bundle);
        startActivity(intent);
		finish();
		overridePendingTransition(android.R.anim.fade_in, android.R.anim.fade_out);
	}
	 /**
	  * Demo dialog
	  */
	 public void showDemoDialog() {
		AlertDialog.Builder dialog = new AlertDialog.Builder(this);
		dialog.setIcon(R.drawable.icon);
		dialog.setTitle(getString(R.string.menu_demoshow));
		dialog.setMessage(getString(R.string.notice_demoshow_text));

        // ok alert
		dialog.setPositiveButton(getString(R.string.bt_ok_Text),
			new DialogInterface.OnClickListener() {
				public void onClick(DialogInterface dialog, int id) {
					vehiclesStarted = false;
					Intent intent = new Intent(MainActivity.this, vehicleActivityClass);
					Bundle bundle = new Bundle();
					bundle.putString("Action", "DemoShowVehicles");
					bundle.putString("CommWay", "BT");
					intent.putExtras(bundle);
					startActivity(intent);
					finish();
					overridePendingTransition(android.R.anim.fade_in, android.R.anim.fade_out);	
				}
			}
		);
		
        // cancel button
		dialog.setNegativeButton(getString(R.string.bt_cancel_Text),
         	new DialogInterface.OnClickListener() {
                 public void onClick(DialogInterface dialog, int id) {
                     // cancel button
                 }
             }
         );

        // show dialog
        AlertDialog alert = dialog.show();
        alert.setCancelable(false);
		alert.setCanceledOnTouchOutside(false);    	
	}
     
    /**
     * Opens history records with Bluetooth as the stated communication way.
     */
    void openHistoryRecords() {
        Intent i = new Intent(this, HistoryRecordMainActivity.class);
        Bundle bundle = new Bundle();
        bundle.putString("Action", "StartHistoryRecords");
        bundle.putString("CommWay", "BT");
        i.putExtras(bundle);
        startActivity(i);
        finish();
		overridePendingTransition(android.R.anim.fade_in, android.R.anim.fade_out);
    }
	
    /**
     * Opens the scan-box screen; tile 1 reaches it with no licence or pairing check here.
     */
    void openScanbox() {
        Intent i = new Intent(this, ScanboxMainActivity.class);
        Bundle bundle = new Bundle();
        bundle.putString("Action", "StartScanbox");
        bundle.putString("CommWay", "BT");
        i.putExtras(bundle);
        startActivity(i);
        finish();
		overridePendingTransition(android.R.anim.fade_in, android.R.anim.fade_out);
    }
    
	/**
	 * Clears vehiclesStarted before leaving for the member centre.
	 */
	public void openMemberCenter() {
		MainActivity.vehiclesStarted = false;
        Intent i = new Intent(this, MemberCenterActivity.class);
        Bundle bundle = new Bundle();
        bundle.putString("Action", "StartUserLogin");
        i.putExtras(bundle);
        startActivity(i);
        finish();
		overridePendingTransition(android.R.anim.fade_in, android.R.anim.fade_out);
	}
	
	/**
	 * Also the target of the low-storage dialog's OK button.
	 */
	public void openVehicleUpdate() {
		Intent intent = new Intent(this, VehicleUpdateMainActivity.class);
		Bundle bundle = new Bundle();
        bundle.putString("Action", "StartUpdate");
        bundle.putString("CommWay", "BT");
        intent.putExtras(bundle);
        startActivity(intent);
        finish();
		overridePendingTransition(android.R.anim.fade_in, android.R.anim.fade_out);
	}
	
	public void openSettings() {
        Intent i = new Intent(this, SettingsActivity.class);
        Bundle bundle = new Bundle();
        bundle.putString("Action", "StartSettings");
        i.putExtras(bundle);
        startActivity(i);
        finish();
		overridePendingTransition(android.R.anim.fade_in, android.R.anim.fade_out);
	}

	public void openFeedback() {
		Intent intent = new Intent(this, FeedbackSelectTypeActivity.class);
		Bundle bundle = new Bundle();
		bundle.putString("Action", "GetFeedbackProblem");
		intent.putExtras(bundle);
		startActivity(intent);	
    	finish();
		overridePendingTransition(android.R.anim.fade_in, android.R.anim.fade_out);
	}
	
		
	/**
	 * Same text as showCautionDialog, but OK only closes it; used by tile 11 to reread the
	 * agreement without starting anything.
	 */
	public void showCautionsOnly() {
		AlertDialog.Builder dialog = new AlertDialog.Builder(this);
		dialog.setIcon(R.drawable.icon);
		dialog.setTitle(getString(R.string.menu_cautions));
		dialog.setMessage(getString(R.string.cautions_content));
		
	    // ok
		dialog.setPositiveButton(getString(R.string.bt_ok_Text),
			new DialogInterface.OnClickListener() {
				public void onClick(DialogInterface dialog, int id) {
					// ok-button
				}
			}
		);
		
	     // show dialog
	     AlertDialog alert = dialog.show();
	     alert.setCancelable(false);
	     alert.setCanceledOnTouchOutside(false);    	  	
	}
	
    /**
     * Open the self-check screen
     */
    public void openSelfcheck() {
    	Intent intent = new Intent(this, SelfcheckMainActivity.class);
		Bundle bundle = new Bundle();
		bundle.putString("Action", "StartSelfcheck");
		intent.putExtras(bundle);
		startActivity(intent);
		finish();
		overridePendingTransition(android.R.anim.fade_in, android.R.anim.fade_out);
	}	
    
	public void openVersionInfo() {
    	Intent intent = new Intent(this, VersionMainActivity.class);
		Bundle bundle = new Bundle();
		bundle.putString("Action", "StartSelfcheck");
		intent.putExtras(bundle);
		startActivity(intent);
		finish();
		overridePendingTransition(android.R.anim.fade_in, android.R.anim.fade_out);
	}	
	
	public void openFaq() {
		Intent intent = new Intent(this, FaqShowActivity.class);
		Bundle bundle = new Bundle();
		bundle.putString("Action", "FAQ");
		intent.putExtras(bundle);
		startActivity(intent);
		finish();
		overridePendingTransition(android.R.anim.fade_in, android.R.anim.fade_out);
	}	
	
	/**
	 * Posted when the serial lookup in connectSelectedDevice returns nothing; OK hands over to the
	 * break-off dialog in ExitDialogs.
	 */
	public void showNetworkLostDialog() {
		String messageText = getString(R.string.httpnet_lostconnect);
		String titleText = getString(R.string.mainpage_title);
		
		AlertDialog.Builder dialog = new AlertDialog.Builder(this);
		dialog.setTitle(titleText);
		dialog.setMessage(messageText);
		dialog.setPositiveButton(getString(R.string.bt_ok_Text),
			new DialogInterface.OnClickListener() {
				public void onClick(DialogInterface dialog, int id) {
					ExitDialogs.showBreakoffDialog(MainActivity.this);
				}
			}
		);
        AlertDialog startAlert = dialog.show();
        startAlert.setCancelable(false);
        startAlert.setCanceledOnTouchOutside(false);    	
	}
	
	/**
	 * No paired device was found; OK opens the Bluetooth screen to pair, with this activity named
	 * as the return target.
	 */
	public void showScanboxNoPairDialog() {
		String messageText = getString(R.string.scanbox_nopair);
		String titleText = getString(R.string.mainpage_title);
		
		AlertDialog.Builder dialog = new AlertDialog.Builder(this);
		dialog.setTitle(titleText);
		dialog.setMessage(messageText);
		dialog.setPositiveButton(getString(R.string.bt_ok_Text),
			new DialogInterface.OnClickListener() {
				public void onClick(DialogInterface dialog, int id) {
		        	Intent intent = new Intent(MainActivity.this, BluetoothActivity.class);
		            Bundle bundle = new Bundle();
		            bundle.putString("Action", "OpenBT");
		            bundle.putString("ReturnActivity", "MainActivity");
		            intent.putExtras(bundle);
		            startActivity(intent);
		            finish();
		    		overridePendingTransition(android.R.anim.fade_in, android.R.anim.fade_out);
				}
			}
		);
        AlertDialog startAlert = dialog.show();
        startAlert.setCancelable(false);
        startAlert.setCanceledOnTouchOutside(false);    	
	}

    /**
     * Bluetooth initial start Dialog
     */
    private void showBtDiscoveryDialog(String message, String title) {
		AlertDialog.Builder dialog = new AlertDialog.Builder(this);
		dialog.setIcon(R.drawable.icon); 
		dialog.setTitle(title);
		dialog.setMessage(message);
		dialog.setPositiveButton(getString(R.string.bt_ok_Text),
			new DialogInterface.OnClickListener() {
				public void onClick(DialogInterface dialog, int id) {
					// ok-button

					// Get device name list again
					btDeviceNames = BtDeviceList.getDeviceNames();
		            if ((btDeviceNames == null) ) {
		                Message msg = uiHandler.obtainMessage(MSG_SCANBOX_NO_PAIR);
						msg.arg1 = 1;
						uiHandler.sendMessage(msg);
		            } else if (btDeviceNames.length == 1) {
			        	Intent intent = new Intent(MainActivity.this, BluetoothActivity.class);
			            Bundle bundle = new Bundle();
			            bundle.putString("Action", "OpenBT");
			            bundle.putString("ReturnActivity", "MainActivity");
			            intent.putExtras(bundle);
			            startActivity(intent);
			            finish();
			    		overridePendingTransition(android.R.anim.fade_in, android.R.anim.fade_out);		            	
		            } else {
		                Message msg = uiHandler.obtainMessage(MSG_SELECT_BT_DEVICE);
						msg.arg1 = 1;
						uiHandler.sendMessage(msg);
		            }
				}
			}
		);
        AlertDialog startAlert = dialog.show();
        startAlert.setCancelable(false);
        startAlert.setCanceledOnTouchOutside(false);    	
    }	

    /**
     * Check the registration of the selected device and load its data
     * 
     * @param context
     *            The context
     */
    private void connectSelectedDevice(Context context) {
		progressDialog = ProgressDialog.show(context, context.getString(R.string.notice_readdata_title),
				context.getString(R.string.notice_readdata_text));
		progressDialog.setCanceledOnTouchOutside(false);
		progressDialog.setCancelable(false);

        new Thread(new Runnable() {
            public void run() {
				Message msg = new Message();
				
				// Read once at the start so later steps use the same serial even if the field
				// changes.
				String deviceAddress = btDeviceNames[selectedDevice];
				while (true)
				{
	                int ret = NetworkUtils.prepareOss(dawApp, MainActivity.this);
	                // A non-positive result from prepareOss means no connection; no lookup is
	                // tried.
	                if (ret <= 0) {
	                    msg = uiHandler.obtainMessage(MSG_NET_NOT_CONNECTED);
						msg.arg1 = 1;
						break;
					}
					
					RegisterRecord profile = AppInitializer.sessionManager.fetchSnInfo(deviceAddress);
					if (profile == null) {
						msg = uiHandler.obtainMessage(MSG_NET_LOST);
						msg.arg1 = 1;
						break;
					}       
					// Only the accepted product id becomes the session user; others post the error
					// with the device name.
					if (profile.getProductId().equals(AppConfig.pidFuelStatusCode)) {
						AppInitializer.sessionManager.setUser(profile);
					} else {
						msg = uiHandler.obtainMessage(MSG_PRODUCT_ID_ERROR);
						msg.arg1 = 2;
						msg.obj = btDeviceNames[selectedDevice];
						break;	
					}
                    // Success code taken before the paths and licence are set; it is sent only
                    // after all the steps below finish.
                    msg = uiHandler.obtainMessage(MSG_INIT_FINISHED);

					AppConfig.recordFileName = AppInitializer.sessionManager.getUser().getSn();
					if (AppConfig.logFlushed) {
					    AppConfig.vehicleDataDir = AppConfig.buddyRootDir+"/autodiag/vehicles/"+AppConfig.recordFileName+"/";
					} else {
					    AppConfig.vehicleDataDir = AppConfig.buddyRootDir+"/autodiag/vehicles/";
					}
					AppConfig.autodiagDataPath = AppConfig.autodiagBackupDir + AppConfig.autodiagDataDir
                                               + AppConfig.recordFileName + "/";
					AppConfig.autodiagDataIndex = AppConfig.recordFileName +"/";	
					
					// 获取车辆在线状态
					if (NetworkUtils.prepareOss(dawApp, MainActivity.this) > 0) {
						loadOnlineLicense();
					} else {
						loadOfflineLicense();
					}
					// Upload failures are swallowed inside uploadDeviceInfo, so the success
					// message is still sent.
					uploadDeviceInfo();
					break;
				} 

                uiHandler.sendMessage(msg);
            }
        }).start();     
	}

    /**
     * Network not connected dialog, opens the system settings
     */ 
    private void showNetworkSettingsDialog(String message, String title) {
		AlertDialog.Builder dialog = new AlertDialog.Builder(this);
		dialog.setIcon(R.drawable.icon); 
		dialog.setTitle(title);
		dialog.setMessage(message);
		dialog.setPositiveButton(getString(R.string.bt_ok_Text),
			new DialogInterface.OnClickListener() {
				public void onClick(DialogInterface dialog, int id) {
					if (Build.VERSION.SDK_INT > 10) {
						startActivity(new Intent(android.provider.Settings.ACTION_SETTINGS));
					} else {
						startActivity(new Intent(android.provider.Settings.ACTION_WIRELESS_SETTINGS));
					}
					ExitDialogs.forceExit(MainActivity.this);
				}
			}
		);
        AlertDialog startAlert = dialog.show();
        startAlert.setCancelable(false);
		startAlert.setCanceledOnTouchOutside(false);    
    }

    /**
     * Back asks whether to exit instead of closing the screen; Menu is consumed and does nothing;
     * other keys keep their default handling.
     */
    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        if (keyCode == KeyEvent.KEYCODE_BACK) {
    		ExitDialogs.showExitAppDialog(this);
    		return true;    		
        } else if (keyCode == KeyEvent.KEYCODE_MENU) {
        	return true;
            }

        return super.onKeyDown(keyCode, event);
    }
    
    /**
     * Runs app setup on a worker thread behind a wait dialog. Steps in order: paths, storage,
     * services, connectivity, optional update check, serial resolution, licence, logs, free space.
     * Every stop posts a message, including the 0 returns from the load methods, which post their
     * own, so the wait dialog always closes.
     */
    private void startDataLoading(Context context) {
		progressDialog = ProgressDialog.show(context, context.getString(R.string.notice_readdata_title),
				context.getString(R.string.notice_readdata_text));
		progressDialog.setCanceledOnTouchOutside(false);
		progressDialog.setCancelable(false);

		// Start thread to setup app before accessing databases
        new Thread(new Runnable() {
            public void run() {
                try {
                    // Must run first so the storage and service steps have the private directory
                    // fields set.
                    initAppPaths();
                    // A negative storage volume result counts as failure without updating
                    // binaries; otherwise the binaries update result decides. For example, a
                    // volume result of -1 gives ret -1 and MSG_SETUP_FAILED.
                    int ret = StorageHelper.selectStorageVolume(MainActivity.this) < 0 ? -1 : StorageHelper.updateBinaries(MainActivity.this);
                    if (ret < 0) {
    	                Message msg = uiHandler.obtainMessage(MSG_SETUP_FAILED);
    					msg.arg1 = 1;
    					uiHandler.sendMessage(msg);
    					return;
					}
                    
                    //get free storage space
                    AppConfig.freeSpaceMb = StorageHelper.getFreeSpaceMb(AppConfig.autodiagBackupDir);
                    // Binaries are updated again only when at least 10 MB are free.
                    if (AppConfig.freeSpaceMb >= 10) StorageHelper.updateBinaries(MainActivity.this);
                    
                    //loading cache of OSS WEB
                    AppInitializer.initApp(getApplicationContext(), "JALBENOR", "BUDDY2", "V1.0");
					dawApp.init();
					int ossState = NetworkUtils.prepareOss(dawApp, MainActivity.this);
					if (ossState > 0 ){
						// A newer server version ends setup at once and leads to the update
						// screen.
						if (dawApp.autoCheckUpdate == true){
							if (checkAppUpdate() == true) {
								Message msg = uiHandler.obtainMessage(MSG_UPDATE_APK);
								msg.arg1 = 1;
								uiHandler.sendMessage(msg);
								return;
							}
						}
						int onLineState = loadVehicleDataOnline();
						// 0 means the load method already posted the dialog the user needs, so
						// nothing more is sent here.
						if (onLineState <= 0) {
							return;
						}else{
							loadOnlineLicense();
							initLogDirectories();
							// Server selection happens only on the online path.
							initNetworkIds();
						}
					} else {
						int offLineState = loadVehicleDataOffline();
						if (offLineState <= 0) {
							return;	
						}else{
							loadOfflineLicense();
							initLogDirectories();
						}
					}

    				// Checked after the serial and licence are resolved, so the update screen
    				// opened from the low-storage dialog already has the data paths.
    				if (AppConfig.freeSpaceMb < 10)
    	            {
    					Log.e(logTag, "SD size 10");
    	                Message msg = uiHandler.obtainMessage(MSG_SD_LOW);
    					msg.arg1 = 1;
    					uiHandler.sendMessage(msg);
    					return;
    	            } 
    				   			
				} catch (Exception ex) {
					ex.printStackTrace();
					Log.e(logTag, "error : ", ex);
					Message msg = uiHandler.obtainMessage(MSG_SETUP_FAILED);
					msg.arg1 = 1;
					uiHandler.sendMessage(msg);
					return;
				}

				Message msg = new Message();
				msg.arg1 = 1;
				msg = uiHandler.obtainMessage(MSG_INIT_FINISHED);
                // Reaching here means every step passed; the handler only dismisses the wait
                // dialog for this code.
                uiHandler.sendMessage(msg);
            }
        }).start();     
    }

}
