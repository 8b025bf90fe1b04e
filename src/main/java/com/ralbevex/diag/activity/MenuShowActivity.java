/*
 * Shows the names of the menu items from a DiagModule passed in the intent, and hands the user's
 * choice back through the shared ActivityState buffer. A tapped position is written as two bytes
 * and the enabled flag is raised, while Back writes 0xFF 0xFF instead. When a MenuEvent arrives on
 * the main thread, its item names fill subMenuItems and are posted to the adapter's handler as
 * message 1. From then on, clicks, printing and retention all use the submenu list. Taps are
 * recorded in the diagnostic data store unless recording is paused, and status text is appended to
 * the log file. ActivityState.busy is set on resume and cleared on destroy.
 */
package com.ralbevex.diag.activity;

import android.app.ProgressDialog;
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
import com.ralbevex.diag.activity.ActivityState.ActivityId;
import com.ralbevex.diag.entity.DataField;
import com.ralbevex.diag.entity.DiagModule;
import com.ralbevex.diag.entity.MenuEvent;
import com.ralbevex.diag.util.DateUtil;
import com.ralbevex.diag.util.ExitDialogs;
import com.ralbevex.diag.util.FileUtil;
import com.jalbenor.buddy2.R;
import com.prilelor.log.Logger;
import com.prilelor.data.DiagDataManager;
import com.torvirel.PrinterController;

import java.util.ArrayList;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;

/**
 * Class type: Activity
 * Descriptions: this activity can show current menu items from protocol.
 */
public final class MenuShowActivity extends BaseDiagActivity {
    private final String TAG = "MenuShowActivity";
    /**
     * Read once when the instance is built, so later changes to AppConfig.logTimestamps do not
     * affect an existing screen.
     */
    private boolean logEnabled = AppConfig.logTimestamps;

    /**
     * Kept from the last loadMenuItems call; it stays null when the intent carries no extras.
     */
    private Bundle extras;
    private String title = "";
    /**
     * Used as the loop counter in loadMenuItems, so after a load it equals itemCount.
     */
    private int index;

    @Override
    public void finish() {
        super.finish();
        if (logEnabled)
            Logger.log(TAG, "finish called.");
    }

    @Override
    public void onCreate(Bundle savedState) {
        super.onCreate(savedState);
        if (logEnabled)
            Logger.log(TAG, "onCreate");

        app = (DawApp) getApplication();

        // The dialog must exist before the back button can be pressed, because its handler calls
        // show(). loadSubMenu dismisses it once the next menu arrives.
        createProgressDialog();

        AppConfig.diagStatusText = "MenuShow:\n";
        // Item clicks only log and record while this flag is true, so every opening of the menu
        // turns that on again.
        AppConfig.diagAutoStart = true;
        com.ralbevex.diag.util.FileUtil.writeLog(AppConfig.diagStatusText, AppConfig.diagErrorText);

        // The list must exist before loadMenuItems, which clears and fills it. Without extras,
        // without a module, or with a count of zero, the list stays empty.
        menuItems = new ArrayList<>();
        loadMenuItems();

        // An empty submenu list means the top menu is on screen; printing, clicks and retention
        // all branch on that test.
        subMenuItems = new ArrayList<>();

        // A retained list replaces the shown list; it is taken as a submenu only when it differs
        // from the top menu, and then kept as a separate copy.
        @SuppressWarnings("unchecked") ArrayList<String> data = (ArrayList<String>) getLastNonConfigurationInstance();
        if (data != null) {
            if (!data.equals(menuItems)) {
                subMenuItems = new ArrayList<>(data);
            }
            // The retained object itself becomes the shown list, so the adapter created below
            // shows the retained names.
            menuItems = data;
        }

        // The layout must be set before any findViewById call, or those calls find nothing.
        setContentView(R.layout.diag_menushow);

        screenshotButton = findViewById(R.id.menu_bt_screenshot);
        backButton = findViewById(R.id.menu_bt_back);
        printButton = findViewById(R.id.menu_bt_print);

        screenshotButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                screenshotHelper.takeScreenshot(MenuShowActivity.this);
                String cmd = MenuShowActivity.this.getString(R.string.notice_capture_text);

                Toast.makeText(MenuShowActivity.this, cmd, Toast.LENGTH_SHORT).show();
            }
        });

        backButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // The spinner is shown even when a selection is already pending and nothing new is
                // sent. It stays up until loadSubMenu dismisses it.
                progressDialog.show();
                // The back code is only written when no earlier selection is pending; neither
                // activity shown here clears the flag again.
                if (!ActivityState.enabled) {
                    // Back is sent as the two bytes 0xFF 0xFF in place of an item position.
                    ActivityState.buffer[0] = (byte) 0xFF;
                    ActivityState.buffer[1] = (byte) 0xFF;
                    ActivityState.enabled = true;

                    if (!AppConfig.recordPaused) {
                        DiagDataManager.CurrentDiagDataHelper().setDate(DateUtil.currentCompactTimestamp());
                        // The back action is recorded as "<-;" with index 0.
                        DiagDataManager.CurrentDiagDataHelper().insertMenuAction("<-;", 0);
                    }
                    AppConfig.diagStatusText = "Menu: back;\n";
                    FileUtil.writeLog(AppConfig.diagStatusText, AppConfig.diagErrorText);
                }
            }
        });

        printButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // 3 means the printer is connected
                int state = PrinterController.queryConnectionState();
                if (state != 3) {
                    String cmd = MenuShowActivity.this.getString(R.string.str_printer_notconnected);
                    Toast.makeText(MenuShowActivity.this, cmd, Toast.LENGTH_SHORT).show();
                } else {
                    // An optional header line from wo100StatusText is printed before the
                    // timestamp.
                    if (AppConfig.wo100StatusText != null && !AppConfig.wo100StatusText.isEmpty()) {
                        PrinterController.printTextLine(AppConfig.wo100StatusText);
                        PrinterController.printLineBreak();
                    }

                    String text = DateUtil.currentDateTime() + "\r\n";
                    // A failed write of the timestamp or the title stops printing and shows the
                    // not-connected toast. The item lines that follow are printed without checking
                    // the result.
                    if (!PrinterController.printText(text)) {
                        String cmd = MenuShowActivity.this.getString(R.string.str_printer_notconnected);
                        Toast.makeText(MenuShowActivity.this, cmd, Toast.LENGTH_SHORT).show();
                        return;
                    }

                    text = getString(R.string.select_menu_title_Text) + "\r\n";
                    if (!PrinterController.printText(text)) {
                        String cmd = MenuShowActivity.this.getString(R.string.str_printer_notconnected);
                        Toast.makeText(MenuShowActivity.this, cmd, Toast.LENGTH_SHORT).show();
                        return;
                    }

                    // Prints whichever list is currently shown: the submenu once one has arrived,
                    // otherwise the top menu.
                    if (subMenuItems.isEmpty()) {
                        // print menu items
                        for (int i = 0; i < menuItems.size(); i++) {
                            text = menuItems.get(i) + "\r\n";
                            PrinterController.printText(text);
                        }
                    } else {
                        // print subMenu items
                        for (int i = 0; i < subMenuItems.size(); i++) {
                            text = subMenuItems.get(i) + "\r\n";
                            PrinterController.printText(text);
                        }
                    }

                    PrinterController.printLineBreak();
                }
            }
        });

        // set title
        setTitle(title);

        listView = (ListView) findViewById(R.id.menu_show_list);
        // set adapter
        adapter = new MenuListAdapter(this, menuItems);
        listView.setAdapter(adapter);

        listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(final AdapterView<?> parent, final View view,
                                    final int position, final long id) {
                ExitDialogs.ignore(MenuShowActivity.this, "You click: " + position);

                // Only a free channel takes the selection. Clicks while ActivityState.enabled is
                // still set are dropped without any feedback.
                if (position >= 0) {
                    if (!ActivityState.enabled) {
                        // diagAutoStart is set true in onCreate, so logging and recording normally
                        // run for every accepted tap.
                        if (AppConfig.diagAutoStart) {
                            FileUtil.writeLog(DateUtil.currentDateTime() + " ", AppConfig.diagErrorText);

                            if (subMenuItems.isEmpty()) {
                                if (AppConfig.recordPaused == false) {
                                    DiagDataManager.CurrentDiagDataHelper().setDate(DateUtil.currentCompactTimestamp());
                                    DiagDataManager.CurrentDiagDataHelper().insertMenuAction(menuItems.get(position) + "; ", position);
                                }
                                // Status text for the top menu is the item name plus a newline.
                                AppConfig.diagStatusText = menuItems.get(position) + "\n";
                            } else {
                                if (AppConfig.recordPaused == false) {
                                    DiagDataManager.CurrentDiagDataHelper().setDate(DateUtil.currentCompactTimestamp());
                                    DiagDataManager.CurrentDiagDataHelper().insertMenuAction(subMenuItems.get(position) + "; ", position);
                                }
                                // For the submenu the position is appended after the word Menu.
                                // For example, item "Speed" at position 2 gives "SpeedMenu2\n".
                                AppConfig.diagStatusText = subMenuItems.get(position) + "Menu" + Integer.toString(position) + "\n";
                            }
                            FileUtil.writeLog(AppConfig.diagStatusText, AppConfig.diagErrorText);
                        }

                        int cmd_pos = position;
                        // The position is stored big-endian in two bytes. For example, position 5
                        // gives 0x00 0x05 and position 300 gives 0x01 0x2C.
                        ActivityState.buffer[0] = (byte) ((cmd_pos >> 8) & 0xff);
                        ActivityState.buffer[1] = (byte) (cmd_pos & 0xff);
                        ActivityState.enabled = true;
                    }

                }
            }
        });

        // loadSubMenu posts new lists to this handler; onDestroy clears its queue.
        handler = adapter.getHandler();

        // The receiver and the EventBus registration are both undone in onDestroy.
        receiverRegistrar.register(this);

        // event bus
        EventBus.getDefault().register(this);
    }

    @Override
    protected void onDestroy() {
        // Pending messages are dropped so that no list update reaches the adapter after the screen
        // is gone.
        handler.removeCallbacksAndMessages(null);
        // The spinner is dismissed before super.onDestroy so that its window does not outlive the
        // activity.
        if (progressDialog != null && progressDialog.isShowing()) {
            progressDialog.dismiss();
        }
        super.onDestroy();

        if (logEnabled)
            Logger.log(TAG, "onDestroy");

        receiverRegistrar.unregister();
        // event bus
        EventBus.getDefault().unregister(this);

        // Pairs with onResume, which sets busy to true.
        ActivityState.busy = false;
    }

    /**
     * MAIN thread mode lets loadSubMenu touch the dialog and the lists on the UI thread.
     */
    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onEventMainThread(final MenuEvent e) {
        loadSubMenu(e.getModule());
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        if (logEnabled)
            Logger.log(TAG, "onKeyDown called.");
        int key = keyCode;
        // Back opens the result dialog and consumes the key; the menu key is swallowed as well.
        if (key == KeyEvent.KEYCODE_BACK) {

            ExitDialogs.openResultDialog(this, null);
            return true;
        } else if (key == KeyEvent.KEYCODE_MENU) {
            // ignore the menu key
            return true;
        }
        return super.onKeyDown(keyCode, event);
    }

    @Override
    protected void onPause() {
        super.onPause();
        if (logEnabled)
            Logger.log(TAG, "onPause");
    }

    @Override
    protected void onRestart() {
        super.onRestart();
        if (logEnabled)
            Logger.log(TAG, "onRestart");
    }

    /**
     * Only saved and restored under the key "param"; it starts at 1.
     */
    private int param = 1;

    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState) {
        // getInt returns 0 if the key is missing from the bundle.
        param = savedInstanceState.getInt("param");
        if (logEnabled)
            Logger.log(TAG, "onRestoreInstanceState called. get param: " + param);
        super.onRestoreInstanceState(savedInstanceState);
    }

    @Override
    protected void onResume() {
        super.onResume();
        if (logEnabled)
            Logger.log(TAG, "onResume");

        ActivityState.busy = true;
    }

    @Override
    public Object onRetainNonConfigurationInstance() {
        // Retains whichever list is shown. onCreate compares it with the reloaded top menu to
        // decide whether it was a submenu.
        return subMenuItems.isEmpty() ? menuItems : subMenuItems;
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        outState.putInt("param", param);
        if (logEnabled)
            Logger.log(TAG, "onSaveInstanceState called. put param: " + param);
        super.onSaveInstanceState(outState);
    }

    @Override
    protected void onStart() {
        super.onStart();
        if (logEnabled)
            Logger.log(TAG, "onStart");

        // Reported on every start, so the shared state names this screen again after returning
        // from another one.
        ActivityState.setCurrentActivity(ActivityId.MenuShowActivity);
    }

    @Override
    protected void onStop() {
        super.onStop();
        if (logEnabled)
            Logger.log(TAG, "onStop");
    }

    private com.ralbevex.diag.entity.DiagModule menuModule = null;
    private int itemCount = 0;

    private ArrayList<String> menuItems = null;
    private ArrayList<String> subMenuItems = null;

    private ProgressDialog progressDialog;

    /**
     * Fills menuItems and title from the serialized DiagModule in the intent; with no usable
     * module, nothing changes.
     */
    private void loadMenuItems() {
        extras = getIntent().getExtras();

        if (extras == null)
            return;

        // The module is looked up under "SPT_MENU_ID" first and then under "SPT_DS_MENU_ID".
        menuModule = (com.ralbevex.diag.entity.DiagModule) extras.getSerializable("SPT_MENU_ID");
        if (menuModule == null) {
            menuModule = (com.ralbevex.diag.entity.DiagModule) extras.getSerializable("SPT_DS_MENU_ID");
        }

        if (menuModule != null) {
            itemCount = menuModule.getCount();
        }

        if (menuModule != null) {
            // With a count of zero or less, title stays "" and the list keeps its current
            // contents.
            if (itemCount > 0) {
                title = menuModule.getName();
                ArrayList<DataField> fields = menuModule.getSubItems();
                menuItems.clear();

                // Takes the names of the first itemCount sub-items in their order.
                for (index = 0; index < itemCount; index++) {
                    menuItems.add(fields.get(index).getName());
                }
            }
        }
    }

    /**
     * Replaces the submenu contents with the names from the event's module, dismisses the waiting
     * spinner and posts the list to the adapter.
     */
    private void loadSubMenu(DiagModule menu) {
        int itemCount = menu.getCount();

        if (progressDialog != null && progressDialog.isShowing()) {
            progressDialog.dismiss();
        }

        // Declared outside the loop so that it ends equal to the number of names added, which is
        // sent as arg1. It is 0 when nothing was loaded.
        int index = 0;
        if (menu != null) {
            if (itemCount > 0) {
                title = menu.getName();
                ArrayList<DataField> menuItems = menu.getSubItems();
                // Cleared in place, so the same list object goes to the handler and stays the one
                // used for clicks and printing.
                subMenuItems.clear();

                for (; index < itemCount; index++) {
                    subMenuItems.add(menuItems.get(index).getName());
                }
            }
        }

        Message msg = Message.obtain();
        // Message code 1 carries a new list for the adapter.
        msg.what = 1;

        msg.obj = subMenuItems;
        msg.arg1 = index;

        handler.sendMessage(msg);
    }

    /**
     * Builds a fresh spinner dialog that Back can cancel but a touch outside cannot.
     */
    private void createProgressDialog() {
        progressDialog = new ProgressDialog(MenuShowActivity.this);
        if (null != progressDialog) {
            if (progressDialog.isShowing())
                return;

            // set progress style
            progressDialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);

            // set title information
            progressDialog.setTitle(getString(R.string.waitting_title));

            // set message
            progressDialog.setMessage(getString(R.string.waitting_Text));

            // set indeterminate
            progressDialog.setIndeterminate(false);

            // set cancelable
            progressDialog.setCancelable(true);
            progressDialog.setCanceledOnTouchOutside(false);
        }
    }

    private MenuListAdapter adapter;
    private Handler handler;
    private Button screenshotButton;
    private Button backButton;
    private Button printButton;
    private ListView listView;
    /**
     * Registered in onCreate and unregistered in onDestroy.
     */
    private com.ralbevex.diag.entity.ReceiverRegistrar receiverRegistrar = new com.ralbevex.diag.entity.ReceiverRegistrar();
    private com.ralbevex.diag.util.ScreenshotHelper screenshotHelper = new com.ralbevex.diag.util.ScreenshotHelper();
    private DawApp app;
}// end class
