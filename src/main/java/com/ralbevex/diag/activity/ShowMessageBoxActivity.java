/*
 * Shows one dialog, chosen by the box type in a ModelOption from the intent, and reports the
 * pressed button through ActivityState. It does this by writing a button code to buffer[0] and
 * raising the enabled flag, but only when no earlier answer is pending. Types 1, 6 and 9 give an
 * OK-only box, 2 OK/Cancel, 3 Yes/No and 4 Retry/Cancel. Type 5 gives a spinner with no buttons
 * that cannot be cancelled, and its message is replaced by each NoButtonBoxEvent on the main
 * thread. onStart reports this screen as ShowNoButtonBoxActivity for type 5 and as
 * ShowMessageBoxActivity otherwise. Back on either dialog opens the result dialog from
 * ExitDialogs.
 */
package com.ralbevex.diag.activity;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.view.KeyEvent;

import com.ralbevex.base.BaseDiagActivity;
import com.ralbevex.config.AppConfig;
import com.ralbevex.diag.activity.ActivityState.ActivityId;
import com.ralbevex.diag.entity.ModelOption;
import com.ralbevex.diag.entity.NoButtonBoxEvent;
import com.ralbevex.diag.util.ExitDialogs;
import com.ralbevex.diag.util.FileUtil;
import com.jalbenor.buddy2.R;
import com.prilelor.log.Logger;

import java.util.ArrayList;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;

/**
 * Class type: Activity
 * Descriptions: this activity can show one message box by different box type,
 * the button id will be fed back by protocol feedback.
 */
public class ShowMessageBoxActivity extends BaseDiagActivity {
    private final String tag = "ShowMessageBoxActivity";
    private boolean logEnabled = AppConfig.logTimestamps;

    final String[] items = new String[]{"item0", "item1", "itme2", "item3", "itme4", "item5", "item6"};
    ArrayList<Integer> pendingIds = new ArrayList<>();
    int lastResult = -1;
    /**
     * Stays 0 until loadExtras copies the ModelOption's size into it; showMessageBox and onStart
     * both branch on it.
     */
    private int boxType = 0;

    @Override
    public void finish() {
        super.finish();
        if (logEnabled)
            Logger.log(tag, "finish called.");
    }

    @Override
    public void onBackPressed() {
        if (progressDialog != null && progressDialog.isShowing()) {
        } else
            super.onBackPressed();
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        if (logEnabled)
            Logger.log(tag, "onCreate");

        AppConfig.diagStatusText = "ShowMessageBox:\n";
        FileUtil.writeLog(AppConfig.diagStatusText, AppConfig.diagErrorText);

        // The receiver and the EventBus registration are both undone in onDestroy.
        receiverRegistrar.register(this);

        // event bus
        EventBus.getDefault().register(this);

        // Must run before showMessageBox, which reads the boxType, title and message set here.
        loadExtras();

        // The inflated layout is neither attached nor kept; the dialog is the only UI this screen
        // shows.
        ShowMessageBoxActivity.this.getLayoutInflater().inflate(R.layout.diag_messagebox, null);

        showMessageBox();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        if (logEnabled)
            Logger.log(tag, "onDestroy");

        // Any open dialog is closed so that its window does not outlive the activity.
        dismissDialogs();
        receiverRegistrar.unregister();

        // event bus
        EventBus.getDefault().unregister(this);
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onEventMainThread(final NoButtonBoxEvent e) {
        // Only the type-5 spinner is updated here; it is the only place progressDialog is created.
        updateMessage(e.getOption());
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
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
            Logger.log(tag, "onPause");
    }

    @Override
    protected void onRestart() {
        super.onRestart();
        if (logEnabled)
            Logger.log(tag, "onRestart");
    }

    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState) {
        if (logEnabled)
            Logger.log(tag, "onRestoreInstanceState called");
        super.onRestoreInstanceState(savedInstanceState);
    }

    @Override
    protected void onResume() {
        super.onResume();
        if (logEnabled)
            Logger.log(tag, "onResume");

        // This class sets busy but never clears it.
        ActivityState.busy = true;
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        if (logEnabled)
            Logger.log(tag, "onSaveInstanceState called");
        super.onSaveInstanceState(outState);
    }

    @Override
    protected void onStart() {
        super.onStart();
        if (logEnabled)
            Logger.log(tag, "onStart");

        // box type 5 is the box without buttons
        ActivityState.setCurrentActivity(boxType == 5 ? ActivityId.ShowNoButtonBoxActivity : ActivityId.ShowMessageBoxActivity);
    }

    @Override
    protected void onStop() {
        super.onStop();
        if (logEnabled)
            Logger.log(tag, "onStop");
    }

    private AlertDialog alertDialog;
    private ProgressDialog progressDialog = null;
    private ModelOption modelOption;

    private com.ralbevex.diag.entity.ReceiverRegistrar receiverRegistrar = new com.ralbevex.diag.entity.ReceiverRegistrar();

    private String title = "";
    private String message = "";

    /**
     * Replaces the spinner text with the new option's description, leaving the title as it is.
     */
    private void updateMessage(ModelOption model) {
        progressDialog.setMessage(model.getDescription());
    }

    /**
     * Without extras, boxType stays 0 and both title and message stay "".
     */
    private void loadExtras() {
        Bundle extras = getIntent().getExtras();
        if (extras == null)
            return;

        modelOption = (ModelOption) extras.getSerializable("SPT_MESSAGEBOX_TEXT");

        // The option's size field carries the box type, which selects the dialog layout.
        boxType = modelOption.getSize();
        title = modelOption.getName();
        message = modelOption.getDescription();
    }

    /**
     * Either dialog may be null or already closed, so each one is checked before it is dismissed.
     */
    private void dismissDialogs() {
        if (alertDialog != null && alertDialog.isShowing()) {
            alertDialog.dismiss();
        }

        if (progressDialog != null && progressDialog.isShowing()) {
            progressDialog.dismiss();
        }
    }

    /**
     * Because the alert cannot be cancelled, Back does nothing to it by itself; this listener
     * opens the result dialog over it on key down.
     */
    private DialogInterface.OnKeyListener dialogKeyListener = new DialogInterface.OnKeyListener() {
        public boolean onKey(DialogInterface dialog, int keyCode,
                             KeyEvent event) {
            if (keyCode == KeyEvent.KEYCODE_BACK
                    && event.getAction() == KeyEvent.ACTION_DOWN) {
                // Once the activity is finishing, the key is passed on without opening anything.
                if (isFinishing()) {
                    return false;
                }
                if (alertDialog != null
                        && alertDialog.isShowing()) {
                    ExitDialogs.openResultDialog(ShowMessageBoxActivity.this, alertDialog);
                }
            }
            // Returning false leaves the key to the dialog's default handling.
            return false;
        }
    };

    /**
     * For the spinner, Back first dismisses it and then opens the result dialog with it.
     */
    private DialogInterface.OnKeyListener progressKeyListener = new DialogInterface.OnKeyListener() {
        public boolean onKey(DialogInterface dialog, int keyCode,
                             KeyEvent event) {
            if (keyCode == KeyEvent.KEYCODE_BACK
                    && event.getAction() == KeyEvent.ACTION_DOWN) {
                if (isFinishing()) {
                    return false;
                }
                if (progressDialog != null
                        && progressDialog.isShowing()) {
                    progressDialog.dismiss();
                    ExitDialogs.openResultDialog(ShowMessageBoxActivity.this, progressDialog);
                }
            }
            return false;
        }
    };

    /**
     * Shows the message box that matches the box type.
     */
    public void showMessageBox() {
        // A box type with no case below leaves the builder empty, and that empty dialog is still
        // shown at the end.
        AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(this);

        switch (boxType) {
            case 1: {
                alertDialogBuilder.setIcon(R.drawable.icon);
                alertDialogBuilder.setTitle(title);
                alertDialogBuilder.setMessage(message);
                alertDialogBuilder.setPositiveButton(getString(R.string.bt_ok_Text),
                        new DialogInterface.OnClickListener() {
                            public void onClick(
                                    DialogInterface dialog,
                                    int which) {
                                // A press is dropped while an earlier answer is still pending,
                                // though the button still closes the dialog. OK is reported as
                                // code 0.
                                if (!ActivityState.enabled) {
                                    ActivityState.buffer[0] = 0;
                                    ActivityState.enabled = true;
                                }
                            }
                        });
            }
            break;
            case 2: {
                alertDialogBuilder.setIcon(R.drawable.icon);
                alertDialogBuilder.setTitle(title);
                alertDialogBuilder.setMessage(message);
                alertDialogBuilder.setPositiveButton(getString(R.string.bt_ok_Text),
                        new DialogInterface.OnClickListener() {
                            public void onClick(
                                    DialogInterface dialog,
                                    int which) {
                                if (!ActivityState.enabled) {
                                    ActivityState.buffer[0] = 0;
                                    ActivityState.enabled = true;
                                }
                            }
                        });
                // Cancel is reported as code 1; type 4 uses the same code for its Cancel.
                alertDialogBuilder.setNegativeButton(getString(R.string.bt_cancel_Text),
                        new DialogInterface.OnClickListener() {
                            public void onClick(
                                    DialogInterface dialog,
                                    int which) {
                                if (!ActivityState.enabled) {
                                    ActivityState.buffer[0] = 1;
                                    ActivityState.enabled = true;
                                }
                            }
                        });
            }
            break;
            case 3: {
                alertDialogBuilder.setIcon(R.drawable.icon);
                alertDialogBuilder.setTitle(title);
                alertDialogBuilder.setMessage(message);
                alertDialogBuilder.setPositiveButton(getString(R.string.bt_yes_Text),
                        new DialogInterface.OnClickListener() {
                            public void onClick(
                                    DialogInterface dialog,
                                    int which) {
                                if (!ActivityState.enabled) {
                                    // Yes is reported as code 2, and No in the branch below as
                                    // code 3.
                                    ActivityState.buffer[0] = 2;
                                    ActivityState.enabled = true;
                                }
                            }
                        });
                alertDialogBuilder.setNegativeButton(getString(R.string.bt_no_Text),
                        new DialogInterface.OnClickListener() {
                            public void onClick(
                                    DialogInterface dialog,
                                    int which) {
                                if (!ActivityState.enabled) {
                                    ActivityState.buffer[0] = 3;
                                    ActivityState.enabled = true;
                                }
                            }
                        });
            }
            break;
            case 4: {
                alertDialogBuilder.setIcon(R.drawable.icon);
                alertDialogBuilder.setTitle(title);
                alertDialogBuilder.setMessage(message);
                alertDialogBuilder.setPositiveButton(getString(R.string.bt_retry_Text),
                        new DialogInterface.OnClickListener() {
                            public void onClick(
                                    DialogInterface dialog,
                                    int which) {
                                if (!ActivityState.enabled) {
                                    // Retry is reported as code 4.
                                    ActivityState.buffer[0] = 4;
                                    ActivityState.enabled = true;
                                }
                            }
                        });
                alertDialogBuilder.setNegativeButton(getString(R.string.bt_cancel_Text),
                        new DialogInterface.OnClickListener() {
                            public void onClick(
                                    DialogInterface dialog,
                                    int which) {
                                if (!ActivityState.enabled) {
                                    ActivityState.buffer[0] = 1;
                                    ActivityState.enabled = true;
                                }
                            }
                        });
            }
            break;
            case 5: {
                // no buttons: show a progress dialog instead
                progressDialog = new ProgressDialog(ShowMessageBoxActivity.this);
                progressDialog.setTitle(title);
                progressDialog.setMessage(message);
                progressDialog.setIndeterminate(true);
                // Non-cancelable, so Back reaches only progressKeyListener and onBackPressed
                // ignores it while it is shown.
                progressDialog.setCancelable(false);

                progressDialog.show();
                // These two settings are applied after show() and still take effect on the open
                // dialog.
                progressDialog.setCanceledOnTouchOutside(false);
                progressDialog.setOnKeyListener(progressKeyListener);
                // The early return skips the alert steps below, so alertDialog stays null for this
                // type.
                return;
            }
            // Same OK-only box as type 1, also reporting code 0.
            case 6: {
                alertDialogBuilder.setIcon(R.drawable.icon);
                alertDialogBuilder.setTitle(title);
                alertDialogBuilder.setMessage(message);
                alertDialogBuilder.setPositiveButton(getString(R.string.bt_ok_Text),
                        new DialogInterface.OnClickListener() {
                            public void onClick(
                                    DialogInterface dialog,
                                    int which) {
                                if (!ActivityState.enabled) {
                                    ActivityState.buffer[0] = 0;
                                    ActivityState.enabled = true;
                                }
                            }
                        });
            }
            break;
            // Same OK-only box as type 1, also reporting code 0.
            case 9: {
                alertDialogBuilder.setIcon(R.drawable.icon);
                alertDialogBuilder.setTitle(title);
                alertDialogBuilder.setMessage(message);
                alertDialogBuilder.setPositiveButton(getString(R.string.bt_ok_Text),
                        new DialogInterface.OnClickListener() {
                            public void onClick(
                                    DialogInterface dialog,
                                    int which) {
                                if (!ActivityState.enabled) {
                                    ActivityState.buffer[0] = 0;
                                    ActivityState.enabled = true;
                                }
                            }
                        });
            }
            break;
        }// end switch
        // show() both creates and displays the dialog, and the returned instance is kept for
        // dismissDialogs and the key listener.
        alertDialog = alertDialogBuilder.show();
        // The dialog cannot be cancelled, so it closes only through its buttons or dismissDialogs;
        // Back goes to dialogKeyListener.
        alertDialog.setCancelable(false);
        alertDialog.setCanceledOnTouchOutside(false);
        alertDialog.setOnKeyListener(dialogKeyListener);
    }
}// end class
