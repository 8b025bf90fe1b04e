/*
 * Builds a member-center menu whose table rows each lead to one user action: showing profile
 * details, registering a product, product info, device replacement, feedback, version check, about
 * info or logout. Actions that need the network go through runNetworkCheck, which shows a blocking
 * progress dialog, probes connectivity on a worker thread and posts a result code to the handler.
 * The handler dismisses that dialog on the main thread and then either shows a message or starts
 * the next screen. Nearly every navigation starts another activity and finishes this one, so the
 * back key and title button rebuild the main screen. Shared state lives in AppInitializer's user
 * service and session manager, the DawApp version fields and the two dialog fields.
 */
package com.ralbevex.user;

import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.KeyEvent;
import android.view.View;
import android.widget.Button;
import android.widget.TableRow;
import android.widget.TextView;

import com.ralbevex.base.BaseActivity;
import com.ralbevex.config.AppConfig;
import com.ralbevex.diag.DawApp;
import com.ralbevex.feedback.FeedbackEmaiActivity;
import com.ralbevex.network.NetworkUtils;
import com.ralbevex.update.UpdateApkActivity;
import com.ralbevex.update.VersionUtils;
import com.jalbenor.buddy2.R;
import com.prilelor.AppInitializer;

public class MemberCenterActivity extends BaseActivity {

    private TextView titleText;
    private Button leftButton;
    private TableRow preferencesRow;
    private TableRow accountRow;
    private TableRow logoutRow;
    private TableRow registerRow;
    private TableRow myProductRow;
    private TableRow replaceRow;
    private TableRow repairRow;
    private TableRow feedbackRow;
    private TableRow versionRow;
    private TableRow aboutRow;
    /**
     * Application object cast in onCreate; the worker thread writes the server and installed
     * version codes into it during the version check.
     */
    private DawApp app;

    /**
     * Set by runNetworkCheck on the main thread and dismissed by the handler once the worker
     * thread posts its result.
     */
    private ProgressDialog progressDialog;
    /**
     * Holds the dialog most recently shown by showMessageDialog or showRegisterNewDialog; their OK
     * listeners dismiss whatever this field holds at click time.
     */
    private AlertDialog alertDialog;

    /**
     * These values serve two roles: as the action passed to runNetworkCheck and as the what of
     * handler messages. Value 1 selects the version check as an action and means "already newest"
     * as a message. Value 3 selects the login probe as an action and means "no connection" as a
     * message.
     */
    private final int codeNewest = 1;
    private final int codeUpdateApk = 2;
    private final int codeNoConnection = 3;
    private final int codeFeedback = 4;
    private final int codeLogin = 5;

    //------------------------------------------------------------------------------------------------------------------

    private void openPreferences() {
        // The profile is shown locally only when a user exists and has a non-empty password;
        // otherwise a network probe runs and, if it succeeds, the handler sends the user to
        // LoginActivity.
        if(AppInitializer.userService.getUser() == null) {
            runNetworkCheck(this, codeNoConnection);
        }
        else {
            String password = AppInitializer.userService.getUser().getPassword();
            if(password == null || password.isEmpty()) {
                runNetworkCheck(this, codeNoConnection);
            }
            else
                showUserInfo();
        }
    }

    /**
     * The progress dialog cannot be cancelled, so the user stays blocked until the handler
     * dismisses it. Each handled action posts exactly one result message, and a thrown exception
     * also posts one, so the dialog is always closed on those paths.
     */
    private void runNetworkCheck(final Context context, final int action) {

        progressDialog = ProgressDialog.show(context, context.getString(R.string.notice_readdata_title), context.getString(R.string.notice_readdata_text));
        progressDialog.setCanceledOnTouchOutside(false);
        progressDialog.setCancelable(false);
        new Thread(new Runnable(){

            @Override
            public void run() {
                // This initial Message is discarded; each branch replaces it with one obtained
                // from the handler so the message targets that handler.
                Message msg = new Message();
                try {
                    // action: 1 = version check, 2 = feedback, 3 = login
                    switch(action) {
                        case codeNewest: {
                            // Check network valid
                            int result = NetworkUtils.prepareOss(app, MemberCenterActivity.this);
                            if(result > 0) {
                                // Example: a server code of 12 against an installed code of 11
                                // posts codeUpdateApk and opens the updater; with 11 and 11 it
                                // posts codeNewest and only a notice is shown.
                                app.serverVersionCode = VersionUtils.getServerVersionCode(app, MemberCenterActivity.this);
                                app.appVersionCode = VersionUtils.getAppVersionCode(MemberCenterActivity.this);
                                if(app.serverVersionCode > app.appVersionCode) {
                                    msg = handler.obtainMessage(codeUpdateApk);
                                    handler.sendMessage(msg);
                                }
                                else {
                                    msg = handler.obtainMessage(codeNewest);
                                    handler.sendMessage(msg);
                                }
                            }
                            else {
                                msg = handler.obtainMessage(codeNoConnection);
                                handler.sendMessage(msg);
                            }
                        }
                        break;
                        // The feedback action is matched by the literal 2; on success it posts
                        // codeFeedback (4), which opens the feedback email screen.
                        case 2: {
                            int result = NetworkUtils.prepareOss(app, MemberCenterActivity.this);
                            if(result > 0) {
                                msg = handler.obtainMessage(codeFeedback);
                                handler.sendMessage(msg);
                            }
                            else { // No connection.
                                msg = handler.obtainMessage(codeNoConnection);
                                handler.sendMessage(msg);
                            }
                        }
                        break;
                        // The login action: on success it posts codeLogin (5) and moves to
                        // LoginActivity, and on failure it posts this same value 3, now read as no
                        // connection.
                        case codeNoConnection: {
                            int result = NetworkUtils.prepareOss(app, MemberCenterActivity.this);
                            if(result > 0) {
                                msg = handler.obtainMessage(codeLogin);
                                handler.sendMessage(msg);
                            }
                            else { // No connection.
                                msg = handler.obtainMessage(codeNoConnection);
                                handler.sendMessage(msg);
                            }
                        }
                        break;
                    }

                }
                catch(Exception e) {
                    // Any failure in the probe or version lookup is reported as no connection, so
                    // the progress dialog is still dismissed and the user gets feedback.
                    e.printStackTrace();
                    handler.sendEmptyMessage(codeNoConnection);
                }

            }
        }).start();
    }

    /**
     * Callers reach this only with a non-null user. Each field becomes one "label:value" line, and
     * a null field appears as the text "null" through string concatenation.
     */
    private void showUserInfo() {
        String title = getString(R.string.user_preferences);
        String message = getString(R.string.username_content_hint) + ":" + AppInitializer.userService.getUser().getName() + "\n";
        message += getString(R.string.email_content_hint) + ":" + AppInitializer.userService.getUser().getEmail() + "\n";
        message += getString(R.string.address_content_hint) + ":" + AppInitializer.userService.getUser().getAddress() + "\n";
        message += getString(R.string.country_content_hint) + ":" + AppInitializer.userService.getUser().getCountry() + "\n";
        message += getString(R.string.postcode_content_hint) + ":" + AppInitializer.userService.getUser().getPostcode() + "\n";
        message += getString(R.string.phone_content_hint) + ":" + AppInitializer.userService.getUser().getPhoneNumber() + "\n";
        showMessageDialog(title, message);
    }

    /**
     * Shares all checks with openPreferences, so the account row and the preferences row behave
     * the same.
     */
    private void openAccountManagement() {
        openPreferences();
    }

    /**
     * Unlike openPreferences, this checks the email, not the password, before offering
     * registration; a missing user or an empty email triggers the network and login probe.
     */
    private void registerNewProduct() {
        if(AppInitializer.userService.getUser() == null) {
            runNetworkCheck(this, codeNoConnection);
        }
        else {
            String email = AppInitializer.userService.getUser().getEmail();
            if(email == null || email.isEmpty()) {
                runNetworkCheck(this, codeNoConnection);
            }
            else {
                showRegisterNewDialog();
            }
        }
    }

    /**
     * With a session user, product info opens at once. Without one, a user-service user with a
     * non-empty email still opens product info, where the missing session user leads to the
     * register-product prompt. Otherwise the login probe runs.
     */
    private void openMyProduct() {

        if(AppInitializer.sessionManager.getUser()==null) {
            if(AppInitializer.userService.getUser() == null) {
                runNetworkCheck(this, codeNoConnection);
                return;
            }
            String email = AppInitializer.userService.getUser().getEmail();
            if(email == null || email.isEmpty()) {
                runNetworkCheck(this, codeNoConnection);
                return;
            }
        }
        openProductInfor();

    }

    /**
     * Only a session user reaches ReplaceVCIActivity; without one, the same fallback as
     * openMyProduct applies, so the user lands in product info rather than the replacement screen.
     */
    private void openReplaceVci() {
        if(AppInitializer.sessionManager.getUser()==null) {
            if(AppInitializer.userService.getUser() == null) {
                runNetworkCheck(this, codeNoConnection);
            }
            else {
                String email = AppInitializer.userService.getUser().getEmail();
                if(email == null || email.isEmpty()) {
                    runNetworkCheck(this, codeNoConnection);
                }
                else
                    openProductInfor();
            }
        }
        else
            openReplaceVciActivity();
    }

    /**
     * Shows a fixed message without any network or user check.
     */
    private void showRepairRecords() {
        showMessageDialog(getString(R.string.user_repairrcedords), getString(R.string.user_norepairrecord));
    }

    private void openFeedback() {
        runNetworkCheck(this, 2);
    }

    private void checkVersionUpdate() {
        runNetworkCheck(this, codeNewest);
    }

    /**
     * If the package lookup throws NameNotFoundException, version stays null and null is passed to
     * String.format in place of the version string.
     */
    private void showAboutApp() {
        // Get application version string.
        String version = null;
        try {
            version = this.getPackageManager().getPackageInfo(AppConfig.buddyPackageName, 0).versionName;
        } catch (PackageManager.NameNotFoundException e1) {
            e1.printStackTrace();
        }
        String verinfo = getString(R.string.app_verinfo_txt);
        String title = getString(R.string.user_aboutapp);
        String message = String.format(verinfo, version);
        message += getString(R.string.app_updateinfor_txt);
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setTitle(title);
        builder.setMessage(message);

        // The empty listener is enough because AlertDialog closes itself when a button is pressed.
        builder.setPositiveButton(getString(R.string.bt_ok_Text), new DialogInterface.OnClickListener() {

            @Override
            public void onClick(DialogInterface arg0, int arg1) {

            }
        });
        // Touches outside and the back key are disabled, so only OK closes the dialog.
        AlertDialog dig = builder.show();
        dig.setCanceledOnTouchOutside(false);
        dig.setCancelable(false);
    }

    /**
     * Finishing keeps this screen off the back stack. The override after startActivity and finish
     * swaps the default transition for a fade, and the same pattern is repeated in every
     * navigation method below.
     */
    private void returnToMain() {
        Intent intent = new Intent(this, AppConfig.appClass);
        Bundle bundle = new Bundle();
        bundle.putString("Action", "ReturnToMain");
        intent.putExtras(bundle);
        startActivity(intent);
        finish();
        overridePendingTransition(android.R.anim.fade_in, android.R.anim.fade_out);
    }

    /*----------------------------------------------------------------------
     * Start new activity.
     *----------------------------------------------------------------------*/

    private void gotoLogin() {
        // Reached only through handler code codeLogin, after a successful network probe.
        Intent intent = new Intent(this, LoginActivity.class);
        startActivity(intent);
        finish();
        overridePendingTransition(android.R.anim.fade_in, android.R.anim.fade_out);
    }

    /**
     * Reached only when the server version code is higher than the installed one.
     */
    private void openUpdateApk() {
        Intent intent = new Intent(this, UpdateApkActivity.class);
        Bundle bundle = new Bundle();
        bundle.putString("Action", "StartUpadateApk");
        intent.putExtras(bundle);
        startActivity(intent);
        finish();
        overridePendingTransition(android.R.anim.fade_in, android.R.anim.fade_out);
    }

    private void openFeedbackEmail() {
        Intent intent = new Intent(this, FeedbackEmaiActivity.class);
        Bundle bundle = new Bundle();
        bundle.putString("Action", "GetFeedbackProblem");
        intent.putExtras(bundle);
        startActivity(intent);
        finish();
        overridePendingTransition(android.R.anim.fade_in, android.R.anim.fade_out);
    }

    /**
     * Sends the same "RegisterSN" action value that the register and replace screens receive.
     */
    private void openProductInfor() {
        Intent intent = new Intent(this, ProductInforActivity.class);
        Bundle bundle = new Bundle();
        bundle.putString("Action", "RegisterSN");
        intent.putExtras(bundle);
        startActivity(intent);
        finish();
        overridePendingTransition(android.R.anim.fade_in, android.R.anim.fade_out);
    }

    /**
     * OK dismisses through the alertDialog field, which is assigned at show time before any click
     * can happen, and then opens RegisterProductActivity. With no cancel button and no
     * setCancelable(false), the back key is the only other way out.
     */
    private void showRegisterNewDialog() {
        String title = getString(R.string.user_product_registernew);
        String message = getString(R.string.user_product_register_hint);
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setTitle(title);
        builder.setMessage(message);

        builder.setPositiveButton(getString(R.string.bt_ok_Text), new DialogInterface.OnClickListener() {

            @Override
            public void onClick(DialogInterface arg0, int arg1) {
                alertDialog.dismiss();
                Intent intent = new Intent(MemberCenterActivity.this, RegisterProductActivity.class);
                Bundle bundle = new Bundle();
                bundle.putString("Action", "RegisterSN");
                intent.putExtras(bundle);
                startActivity(intent);
                finish();
                overridePendingTransition(android.R.anim.fade_in, android.R.anim.fade_out);
            }
        });
        alertDialog = builder.show();
        alertDialog.setCanceledOnTouchOutside(false);
    }

    private void openReplaceVciActivity() {
        Intent intent = new Intent(this, ReplaceVCIActivity.class);
        Bundle bundle = new Bundle();
        bundle.putString("Action", "RegisterSN");
        intent.putExtras(bundle);
        startActivity(intent);
        finish();
        overridePendingTransition(android.R.anim.fade_in, android.R.anim.fade_out);
    }
    /**
     * A local alertDialog shadows the field, so this confirmation never changes what message
     * dialogs dismiss.
     */
    private void showLogoutDialog() {
        String message = getString(R.string.user_logout_confirm);
        String tile = getString(R.string.user_logout);
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setIcon(R.drawable.icon);
        builder.setTitle(tile);
        builder.setMessage(message);
        builder.setPositiveButton(getString(R.string.bt_ok_Text), new DialogInterface.OnClickListener() {

            @Override
            public void onClick(DialogInterface arg0, int arg1) {
                // Stored preferences are cleared and the logout call runs only when a user is
                // loaded, but the data service and the session are cleared in every case before
                // returning to main.
                if (AppInitializer.userService.getUser() != null) {

                    AppInitializer.userPrefs.clearUser();
                    AppInitializer.userService.logout();
                }
                AppInitializer.dataService.clear();
                AppInitializer.sessionManager.clearUser();
                returnToMain();
            }
        });

        builder.setNegativeButton(getString(R.string.bt_cancel_Text), new DialogInterface.OnClickListener() {

            @Override
            public void onClick(DialogInterface arg0, int arg1) {

            }
        });

        AlertDialog alertDialog = builder.show();
        alertDialog.setCancelable(false);
        alertDialog.setCanceledOnTouchOutside(false);
    }

    /**
     * Shown from onCreate when no backup directory is configured; its only button leaves the
     * member center for the main screen.
     */
    private void showNoSdcardDialog() {

        Dialog dialog = new AlertDialog.Builder(MemberCenterActivity.this).setTitle(getString(R.string.find_sdcard_title)).setMessage(getString(R.string.not_find_sdcard_text))
                .setPositiveButton(getString(R.string.bt_ok_Text), new DialogInterface.OnClickListener() {

                    @Override
                    public void onClick(DialogInterface arg0, int arg1) {
                        arg0.dismiss();
                        returnToMain();
                    }
                }).create();
        dialog.show();
        dialog.setCanceledOnTouchOutside(false);
        dialog.setCancelable(false);
    }

    /**
     * OK dismisses through the alertDialog field, which this method reassigns at show time.
     */
    public void showMessageDialog(String title, String message) {
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setTitle(title);
        builder.setMessage(message);
        builder.setPositiveButton(getString(R.string.bt_ok_Text), new DialogInterface.OnClickListener() {

            @Override
            public void onClick(DialogInterface arg0, int arg1) {
                alertDialog.dismiss();
            }
        });
        alertDialog = builder.show();
        alertDialog.setCanceledOnTouchOutside(false);

    }

    /**
     * The app field is assigned before any row listener can run, because the worker thread in
     * runNetworkCheck reads it.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        app = (DawApp)this.getApplication();
        setContentView(R.layout.user_activity_membercenter);

        /*----------------------------------------------------------------------
         * Title bar.
         *----------------------------------------------------------------------*/
        titleText = (TextView)findViewById(R.id.title_bar_title);
        titleText.setText(getResources().getString(R.string.membercenter_title));

        leftButton = (Button)findViewById(R.id.title_bar_btn_left);
        leftButton.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View arg0) {
                returnToMain();
            }
        });

        /*----------------------------------------------------------------------
         * Preferences.
         *----------------------------------------------------------------------*/
        preferencesRow = (TableRow)findViewById(R.id.user_preferences);
        preferencesRow.setClickable(true);
        preferencesRow.setOnClickListener(new View.OnClickListener() {
            public void onClick(View arg0) {
                openPreferences();
            }
        });

        /*----------------------------------------------------------------------
         * Account management.
         *----------------------------------------------------------------------*/
        accountRow = (TableRow)findViewById(R.id.user_account_management);
        accountRow.setClickable(true);
        accountRow.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                openAccountManagement();
            }
        });

        /*----------------------------------------------------------------------
         * logout.
         *----------------------------------------------------------------------*/
        logoutRow = (TableRow)findViewById(R.id.user_account_logout);
        logoutRow.setClickable(true);
        logoutRow.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                showLogoutDialog();
            }
        });

        /*----------------------------------------------------------------------
         * Repair records.
         *----------------------------------------------------------------------*/
        repairRow = (TableRow)findViewById(R.id.user_repairrecords);
        repairRow.setClickable(true);
        repairRow.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View arg0) {
                showRepairRecords();
            }
        });

        /*----------------------------------------------------------------------
         * Register new production.
         *----------------------------------------------------------------------*/
        registerRow = (TableRow)findViewById(R.id.user_product_registernew);
        registerRow.setClickable(true);
        registerRow.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View arg0) {
                registerNewProduct();
            }
        });

        /*----------------------------------------------------------------------
         * My production.
         *----------------------------------------------------------------------*/
        myProductRow = (TableRow)findViewById(R.id.user_my_product);
        myProductRow.setClickable(true);
        myProductRow.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View arg0) {
                openMyProduct();
            }
        });

        /*----------------------------------------------------------------------
         * Replace new production.
         *----------------------------------------------------------------------*/
        replaceRow = (TableRow)findViewById(R.id.user_product_replacenew);
        replaceRow.setClickable(true);
        replaceRow.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View arg0) {
                openReplaceVci();
            }
        });

        /*----------------------------------------------------------------------
         * Feedback.
         *----------------------------------------------------------------------*/
        feedbackRow = (TableRow)findViewById(R.id.user_feedback);
        feedbackRow.setClickable(true);
        feedbackRow.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View arg0) {
                openFeedback();
            }
        });

        /*----------------------------------------------------------------------
         * Version update.
         *----------------------------------------------------------------------*/
        versionRow = (TableRow)findViewById(R.id.user_versionupdate);
        versionRow.setClickable(true);
        versionRow.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                checkVersionUpdate();
            }
        });

        /*----------------------------------------------------------------------
         * About.
         *----------------------------------------------------------------------*/
        aboutRow = (TableRow)findViewById(R.id.user_aboutapp);
        aboutRow.setClickable(true);
        aboutRow.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View arg0) {
                showAboutApp();
            }
        });
        // Checked last, so the warning dialog appears over an already wired menu and its OK
        // returns to main.
        if(AppConfig.autodiagBackupDir == null) {
            showNoSdcardDialog();
        }
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
    }

    /**
     * Back rebuilds the main activity instead of just finishing, and the menu key is consumed so
     * it does nothing here.
     */
    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        /*
         * Return back.
         */
        if(keyCode == KeyEvent.KEYCODE_BACK) {
            returnToMain();
            return true;
        }
        else if(keyCode == KeyEvent.KEYCODE_MENU)
            return true;

        return super.onKeyDown(keyCode, event);
    }

    /*----------------------------------------------------------------------
     * Message handler.
     *----------------------------------------------------------------------*/
    private Handler handler = new Handler(){
        // Created on the thread that builds the activity, which is the main thread, so
        // handleMessage runs there and can touch dialogs. These two strings are reused across
        // messages.
        String title = null;
        String message = null;
        @Override
        public void handleMessage(Message msg){
            // Every result code first closes the progress dialog that runNetworkCheck opened,
            // including codes that go on to navigate away.
            if (progressDialog != null && progressDialog.isShowing()) {
                progressDialog.dismiss();
            }
            switch (msg.what) {
                case codeNewest: {
                    title = getString(R.string.user_versionupdate);
                    message = getString(R.string.user_apkisnewest);
                    showMessageDialog(title, message);
                }
                break;
                case codeUpdateApk:
                    openUpdateApk();
                    break;
                // The same version-update title is used for a failed probe whatever action started
                // it, including feedback and login.
                case codeNoConnection: {
                    title = getString(R.string.user_versionupdate);
                    message = getString(R.string.user_notconnectnet);
                    showMessageDialog(title, message);
                }
                break;
                case codeFeedback:
                    openFeedbackEmail();
                    break;
                case codeLogin: {
                    gotoLogin();
                }
                break;
                default:
                    break;
            }
        }
    };
}
