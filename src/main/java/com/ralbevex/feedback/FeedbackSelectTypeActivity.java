/*
 * Shows a feedback form with three type buttons that set a mode of 0, 1 or 2 and switch between a
 * short and a full set of rows; it pre-fills device and user details and sends the entries when
 * the send button is pressed. Sending runs on a worker thread: it checks the network, stores a
 * token from NetworkUtils.refreshPublicIp, builds the text from the fields, saves it as a report
 * file through ReportUploader, uploads it, and then calls SelfCheckManager's two download steps
 * before posting message 110. The main-thread handler dismisses the progress dialog on every
 * message. It then shows a result dialog or, for 110, uploads the text as a DiagReport and mails
 * it. The token, file names and mail text are fields shared between the worker thread and the
 * handler, so buildMailContent must finish before 110 is posted.
 */
package com.ralbevex.feedback;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.KeyEvent;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TableRow;
import android.widget.TextView;

import com.ralbevex.base.BaseActivity;
import com.ralbevex.config.AppConfig;
import com.ralbevex.diag.DawApp;
import com.ralbevex.diag.util.DateUtil;
import com.ralbevex.network.NetworkUtils;
import com.ralbevex.selfcheck.SelfCheckManager;
import com.ralbevex.selfcheck.SelfcheckInfoCollector;
import com.ralbevex.util.DeviceInfo;
import com.jalbenor.buddy2.R;
import com.prilelor.AppInitializer;
import com.prilelor.api.callback.ResultCallback;
import com.prilelor.error.ServerError;
import com.prilelor.log.Logger;
import com.prilelor.services.feedback.DiagReport;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class FeedbackSelectTypeActivity extends BaseActivity {

    private DawApp app;
    private final String   TAG                      = "FeedbackSelectTypeActivity";
    /**
     * Gates the onDestroy log line; it is read once from AppConfig when the activity instance is
     * created.
     */
    private boolean        DEBUG_LOG_FLAG           = AppConfig.logUploadEnabled;

    /**
     * Holds 0, 1 or 2, depending on which type button was pressed last; saveReportFile puts it
     * into the report file name as FB_T followed by the mode.
     */
    private int            currentFormMode          = 0;

    private Activity       currentActivity          = FeedbackSelectTypeActivity.this;

    private TextView       titleBarTitle;
    private Button         titleBarLeftBtn;
    private ReportUploader reportUploader;
    private String         filePath                 = null;

    private ProgressDialog progressDialog           = null;
    private String         titleStr                 = null;
    private String         msg_send_ok              = null;
    /**
     * Runs the two download steps after uploadReport returns 1; it is created and initialised in
     * onCreate.
     */
    private SelfCheckManager diagnosisRunner;
    private String         fileDir;

    /**
     * Holds the dialog last built by popInfoToDialog, so its OK button can dismiss it through this
     * field.
     */
    private AlertDialog    dialog                   = null;
    private Button         backBtn;

    private EditText       productname;
    private TableRow       tableRow0;
    private TableRow       tablerow1;
    private TableRow       tablerow2;
    private TableRow       tablerow3;
    private TableRow       tablerow4;
    private TableRow       tablerow5;
    private TableRow       tablerow6;
    private TableRow       tablerow7;
    private TableRow       tablerow8;
    private Button         bt_function;
    private Button         bt_performance;
    private Button         bt_diagnose;
    private Button         bt_send;
    private EditText       et_feedback_productsn    = null;
    private EditText       et_feedback_appversion   = null;
    private EditText       et_feedback_autobrand    = null;
    private EditText       et_feedback_vehiclename  = null;
    private EditText       et_feedback_vincode      = null;
    private EditText       et_feedback_diagsoftwarename   = null;
    private EditText       et_feedback_diagsoftwarenver   = null;
    private EditText       et_feedback_date               = null;
    private EditText       et_feedback_problem            = null;
    private EditText       et_feedback_contact            = null;

    private SelfcheckInfoCollector sic;
    /**
     * Set on the send thread and appended as its own line after the eleven form lines.
     */
    private String         networkToken                   = null;
    /**
     * Upper bound in characters for the problem text, enforced by the watcher's afterTextChanged.
     */
    private int            maxLenProblem                  = 200;
    /**
     * Has eleven slots, one per form line written by buildMailContent; it is allocated in
     * FillForm, so FillForm must run before any send.
     */
    private String[]       buffer;
    /**
     * Text passed to both the upload and the mail in sendFeedbackMail; it is replaced by the
     * report file name alone once it passes 1024 characters.
     */
    private String         mailContent                    = null;

    /**
     * Copied from ReportUploader after saveReportFile and passed back to uploadReport together
     * with the path.
     */
    private String         reportFileName                 = null;
    private String         reportFilePath                 = null;

    /*********************************************
     * destroy the progressProgressBar
     *********************************************/
    public void dismiss_progressProgressBar() {
        // Does nothing while the activity is finishing; otherwise it dismisses only a dialog that
        // exists and is showing.
        if (isFinishing()) {
            return;
        } else {
            if (this.progressDialog != null && this.progressDialog.isShowing()) {
                this.progressDialog.dismiss();
            }
        }
    }

    /**
     * The OK listener dismisses through the dialog field, which builder.show assigns below, so
     * that field must still hold this dialog when OK is pressed.
     */
    private void popInfoToDialog(String msg) {
        AlertDialog.Builder builder = new AlertDialog.Builder(this);

        builder.setTitle(getString(R.string.feedback_title));
        builder.setMessage(msg);
        builder.setPositiveButton(getString(R.string.bt_ok_Text),

                new DialogInterface.OnClickListener() {

                    public void onClick(DialogInterface dialog, int whichButton) {
                        FeedbackSelectTypeActivity.this.dialog.dismiss();
                    }
                });

        dialog = builder.show();
        // A touch outside the dialog does not close it.
        dialog.setCanceledOnTouchOutside(false);
    }

    /**
     * The pattern is a character class holding a single backslash, so every backslash is removed;
     * an input of a, backslash, b comes back as ab.
     */
    private String filter(String srcStr) {
        Pattern p = Pattern.compile("[\\\\]");
        Matcher m = p.matcher(srcStr);
        String tmpStr = m.replaceAll("");
        return tmpStr;
    }

    /**
     * Used for mode 2: looks up the eleven fields, shows rows 3 to 8, and wires the problem-length
     * limit and the send and back buttons.
     */
    private void initFullForm() {
        this.productname = (EditText) findViewById(R.id.et_feedback_productname);
        this.et_feedback_productsn = (EditText) findViewById(R.id.et_feedback_productsn);
        this.et_feedback_appversion = (EditText) findViewById(R.id.et_feedback_appversion);
        this.et_feedback_autobrand = (EditText) findViewById(R.id.et_feedback_autobrand);
        this.et_feedback_vehiclename = (EditText) findViewById(R.id.et_feedback_vehiclename);
        this.et_feedback_vincode = (EditText) findViewById(R.id.et_feedback_vincode);
        this.et_feedback_diagsoftwarename = (EditText) findViewById(R.id.et_feedback_diagsoftwarename);
        this.et_feedback_diagsoftwarenver = (EditText) findViewById(R.id.et_feedback_diagsoftwarenver);
        this.et_feedback_date = (EditText) findViewById(R.id.et_feedback_date);
        this.et_feedback_problem = (EditText) findViewById(R.id.et_feedback_problem);
        this.et_feedback_contact = (EditText) findViewById(R.id.et_feedback_contact);

        this.tablerow3.setVisibility(View.VISIBLE);
        this.tablerow4.setVisibility(View.VISIBLE);
        this.tablerow5.setVisibility(View.VISIBLE);
        this.tablerow6.setVisibility(View.VISIBLE);
        this.tablerow7.setVisibility(View.VISIBLE);
        this.tablerow8.setVisibility(View.VISIBLE);

        this.et_feedback_problem.addTextChangedListener(new TextWatcher() {
            private int  lenCnt = 0;
            int          arg4   = 0;

            public void beforeTextChanged(CharSequence arg0, int arg1, int arg2, int arg3) {

            }

            public void onTextChanged(CharSequence arg0, int arg1, int arg2, int arg3) {
                // lenCnt is first set from the change counts, but a few lines down it is
                // overwritten with the full field length, which is the value afterTextChanged
                // compares.
                this.lenCnt = arg2 + arg3;
                String emailContentStr = FeedbackSelectTypeActivity.this.et_feedback_problem.getText().toString();
                String new_content = FeedbackSelectTypeActivity.this.filter(emailContentStr);
                // setText runs only when a backslash was actually removed; calling it every time
                // would fire this watcher again without end, since setText notifies the watchers.
                if (!emailContentStr.equals(new_content)) {
                    FeedbackSelectTypeActivity.this.et_feedback_problem.setText(new_content);
                }

                // Moves the cursor to the end, so the selection end read in afterTextChanged
                // equals the text length.
                FeedbackSelectTypeActivity.this.et_feedback_problem.setSelection(FeedbackSelectTypeActivity.this.et_feedback_problem.length());
                this.lenCnt = FeedbackSelectTypeActivity.this.et_feedback_problem.length();
            }

            public void afterTextChanged(Editable s) {

                // cut the text back to the maximum problem length
                if (this.lenCnt > FeedbackSelectTypeActivity.this.maxLenProblem) {
                    // Example: pasting until the field holds 205 characters gives lenCnt 205 and a
                    // selection end of 205, so delete(200, 205) leaves exactly 200 characters.
                    this.arg4 = FeedbackSelectTypeActivity.this.et_feedback_problem.getSelectionEnd();
                    s.delete(FeedbackSelectTypeActivity.this.maxLenProblem, this.arg4);
                }
            }

        });

        // The send and back listeners are set again on every form switch; setOnClickListener
        // replaces the previous listener.
        this.bt_send = (Button) findViewById(R.id.bt_feedback);
        this.bt_send.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                FeedbackSelectTypeActivity.this.secondSend();
            }
        });

        this.backBtn = (Button) findViewById(R.id.bt_back);
        this.backBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                FeedbackSelectTypeActivity.this.backToMain();
            }
        });
    }

    /**
     * Used at start-up and for modes 0 and 1, with the same lookups and listeners as initFullForm,
     * but it hides rows 3 to 7. Row 8 keeps whatever visibility it had, so after mode 2 it stays
     * shown.
     */
    private void initSimpleForm() {
        this.productname = (EditText) findViewById(R.id.et_feedback_productname);
        this.et_feedback_productsn = (EditText) findViewById(R.id.et_feedback_productsn);
        this.et_feedback_appversion = (EditText) findViewById(R.id.et_feedback_appversion);
        this.et_feedback_autobrand = (EditText) findViewById(R.id.et_feedback_autobrand);
        this.et_feedback_vehiclename = (EditText) findViewById(R.id.et_feedback_vehiclename);
        this.et_feedback_vincode = (EditText) findViewById(R.id.et_feedback_vincode);
        this.et_feedback_diagsoftwarename = (EditText) findViewById(R.id.et_feedback_diagsoftwarename);
        this.et_feedback_diagsoftwarenver = (EditText) findViewById(R.id.et_feedback_diagsoftwarenver);
        this.et_feedback_date = (EditText) findViewById(R.id.et_feedback_date);
        this.et_feedback_problem = (EditText) findViewById(R.id.et_feedback_problem);
        this.et_feedback_contact = (EditText) findViewById(R.id.et_feedback_contact);

        this.tablerow3.setVisibility(View.GONE);
        this.tablerow4.setVisibility(View.GONE);
        this.tablerow5.setVisibility(View.GONE);
        this.tablerow6.setVisibility(View.GONE);
        this.tablerow7.setVisibility(View.GONE);

        // Same backslash filtering and 200-character trimming as the watcher in the full form.
        this.et_feedback_problem.addTextChangedListener(new TextWatcher() {
            private int  lenCnt = 0;
            int          arg4   = 0;

            public void beforeTextChanged(CharSequence arg0, int arg1, int arg2, int arg3) {

            }

            public void onTextChanged(CharSequence arg0, int arg1, int arg2, int arg3) {
                this.lenCnt = arg2 + arg3;
                String emailContentStr = FeedbackSelectTypeActivity.this.et_feedback_problem.getText().toString();
                String new_content = FeedbackSelectTypeActivity.this.filter(emailContentStr);
                if (!emailContentStr.equals(new_content)) {
                    FeedbackSelectTypeActivity.this.et_feedback_problem.setText(new_content);
                }

                FeedbackSelectTypeActivity.this.et_feedback_problem.setSelection(FeedbackSelectTypeActivity.this.et_feedback_problem.length());
                this.lenCnt = FeedbackSelectTypeActivity.this.et_feedback_problem.length();
            }

            public void afterTextChanged(Editable s) {

                // cut the text back to the maximum problem length
                if (this.lenCnt > FeedbackSelectTypeActivity.this.maxLenProblem) {
                    this.arg4 = FeedbackSelectTypeActivity.this.et_feedback_problem.getSelectionEnd();
                    s.delete(FeedbackSelectTypeActivity.this.maxLenProblem, this.arg4);
                }
            }

        });

        this.bt_send = (Button) findViewById(R.id.bt_feedback);
        this.bt_send.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                FeedbackSelectTypeActivity.this.secondSend();
            }
        });

        this.backBtn = (Button) findViewById(R.id.bt_back);
        this.backBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                FeedbackSelectTypeActivity.this.backToMain();
            }
        });
    }

    /**
     * Must run after a form init has looked up the EditTexts; it fills the product line from the
     * app name and version, plus the serial, contact email, version and timestamp fields.
     */
    private void FillForm(){
        this.buffer = new String[11];

        this.titleStr = getString(R.string.feedback_title);
        this.msg_send_ok = getString(R.string.feedback_success);

        this.productname.setText(this.getString(R.string.app_name) + ", " + DeviceInfo.getAppVersionName(this));
        // With no session user the serial field is cleared; with no user-service user the contact
        // field keeps whatever it already held.
        if (AppInitializer.sessionManager.getUser() == null) {
            this.et_feedback_productsn.setText("");
        } else {
            this.et_feedback_productsn.setText(AppInitializer.sessionManager.getUser().getSn());
        }
        if (AppInitializer.userService.getUser() != null) {
            this.et_feedback_contact.setText(AppInitializer.userService.getUser().getEmail());
        }
        this.et_feedback_appversion.setText(DeviceInfo.getAppVersionName(this));
        this.et_feedback_date.setText(DeviceInfo.currentTimestamp());
    }

    /**
     * Created in a field initializer on the main thread, so messages posted from the send thread
     * and from upload callbacks are handled here, on the UI thread.
     */
    private final Handler handler         = new Handler() {
                                              @Override
                                              public void handleMessage(Message msg) {
                                                  if ((FeedbackSelectTypeActivity.this.progressDialog != null) &&
                                                      (FeedbackSelectTypeActivity.this.progressDialog.isShowing())) {
                                                      FeedbackSelectTypeActivity.this.progressDialog.dismiss();
                                                  }
                                                  String str = null;

                                                  switch (msg.what) {
                                                      case 101:
                                                          str = FeedbackSelectTypeActivity.this.getString(R.string.user_notconnectnet);
                                                          FeedbackSelectTypeActivity.this.popInfoToDialog(str);
                                                          break;
                                                      // 102 comes from uploadReport when the crash backup
                                                      // directory check returns 0; it only closes the
                                                      // progress dialog.
                                                      case 102:
                                                          break;
                                                      // 110 is posted by secondSend after the report
                                                      // upload step returns 1; the mail step then starts
                                                      // from this thread.
                                                      case 110:
                                                          FeedbackSelectTypeActivity.this.sendFeedbackMail();
                                                          break;
                                                      // 107 and 108 come from the upload callback set up
                                                      // in sendFeedbackMail.
                                                      case 107:
                                                          str = FeedbackSelectTypeActivity.this.getString(R.string.feedback_sendemail_ok);
                                                          FeedbackSelectTypeActivity.this.popInfoToDialog(str);
                                                          break;
                                                      case 108:
                                                          str = FeedbackSelectTypeActivity.this.getString(R.string.feedback_sendemail_fail);
                                                          FeedbackSelectTypeActivity.this.popInfoToDialog(str);
                                                  }
                                              }
                                          };

    private void sendFeedbackMail() {
        // Shows the progress dialog again, since the handler dismissed it just before calling this
        // method.
        progressDialog.show();
        // A result of 0 or less counts as no network, here as in secondSend and uploadReport; the
        // 101 path ends in the not-connected dialog.
        if (NetworkUtils.prepareOss(app, this) <= 0) {
          Message _msg =new Message();
          _msg = handler.obtainMessage(101);
          handler.sendMessage(_msg);
          return;
        }

        final Handler _handler = handler;

        // Posts 108 on error and 107 on either form of success, so the handler closes the progress
        // dialog and shows the outcome.
        ResultCallback<Integer> callback = new ResultCallback<Integer>(){

          @Override
          public void onError(ServerError arg0) {
              Message msg = _handler.obtainMessage(108);
              _handler.sendMessage(msg);
              System.out.println((new StringBuilder()).append("Server returned an error ").append(arg0.getMessage()).toString());
          }

          @Override
          public void onSuccess(Integer arg0) {
              Message msg = _handler.obtainMessage(107);
              _handler.sendMessage(msg);
              System.out.println("ASYNC: HTML email has been sent");
          }

          @Override
          public void onSuccess(Integer arg0, int arg1) {
              Message msg = _handler.obtainMessage(107);
              _handler.sendMessage(msg);
              System.out.println("ASYNC: HTML email has been sent");
          }
        };

        String message = mailContent;
        DiagReport report = new DiagReport();
        report.setDescription(message);
        // Only the upload's callback reports back; the sendMail call right after it posts no
        // message to the handler.
        AppInitializer.suggestionUploader.upload(report, callback);
        AppInitializer.mailService.sendMail("Feedback", message, "feedback@mail.example");
    }

    private void buildMailContent() {
        // Each line is a string resource label plus the trimmed field value, ending in a semicolon
        // and newline.
        this.buffer[0] = getString(R.string.feedback_productname_hint) + this.productname.getText().toString().trim();
        this.buffer[1] = getString(R.string.feedback_productsn_hint) + this.et_feedback_productsn.getText().toString().trim();
        this.buffer[2] = getString(R.string.feedback_appversion_hint) + this.et_feedback_appversion.getText().toString().trim();
        this.buffer[3] = getString(R.string.feedback_autobrand_hint) + this.et_feedback_autobrand.getText().toString().trim();
        this.buffer[4] = getString(R.string.feedback_vehiclename_hint) + this.et_feedback_vehiclename.getText().toString().trim();
        this.buffer[5] = getString(R.string.feedback_vincode_hint) + this.et_feedback_vincode.getText().toString().trim();
        this.buffer[6] = getString(R.string.feedback_diagsoftwarename_hint) + this.et_feedback_diagsoftwarename.getText().toString().trim();
        this.buffer[7] = getString(R.string.feedback_diagsoftwarenver_hint) + this.et_feedback_diagsoftwarenver.getText().toString().trim();
        this.buffer[8] = getString(R.string.feedback_date_hint) + this.et_feedback_date.getText().toString().trim();
        this.buffer[9] = getString(R.string.feedback_problem_hint) + this.et_feedback_problem.getText().toString().trim();
        // The contact line uses a fixed contact: prefix instead of a string resource.
        this.buffer[10] = "contact:" + this.et_feedback_contact.getText().toString().trim();

        this.mailContent = "";
        for (int i = 0; i < this.buffer.length; i++) {
            this.mailContent += this.buffer[i] + ";\n";
        }
        // String concatenation turns a null token into the text null on this line.
        this.mailContent += this.networkToken + ";\n";
        String report = this.mailContent + this.sic.buildReport();
        // The same timestamp names the report file and is passed to downloadFilesToDir, so the two
        // outputs can be matched.
        this.fileDir = DateUtil.currentCompactTimestamp();
        // saveReportFile also sets reportUploader.filePath and fileName, which are read just
        // below; the saved report is the form text plus the SelfcheckInfoCollector report,
        // followed by the file's own name.
        this.reportUploader.saveReportFile(report, this.currentFormMode, this.fileDir);

        this.reportFilePath = this.reportUploader.filePath;
        this.reportFileName = this.reportUploader.fileName;

        // long content is replaced by the name of the saved report file
        if (this.mailContent.length() > 1024) {
            // Example: a 1500-character text is sent only as the report file name followed by a
            // semicolon and newline, while the saved file still holds the full text.
            this.mailContent = this.reportFileName + ";\n";
        }
    }

    private void secondSend() {
        // Shows the progress dialog on the main thread, then does the network and file work on a
        // new thread that reports back only through handler messages.
        progressDialog.show();
        new Thread(new Runnable() {
            public void run() {
                Message msg = new Message();
                if (NetworkUtils.prepareOss(FeedbackSelectTypeActivity.this.app, FeedbackSelectTypeActivity.this) <= 0) {
                  msg = FeedbackSelectTypeActivity.this.handler.obtainMessage(101);
                  FeedbackSelectTypeActivity.this.handler.sendMessage(msg);
                  return;
                }

                // Stored before buildMailContent runs, so the token line is filled in.
                FeedbackSelectTypeActivity.this.networkToken = NetworkUtils.refreshPublicIp();

                // The report file path is built from autodiagBackupDir, so without it the send
                // stops after posting 100.
                if (AppConfig.autodiagBackupDir == null) {
                    msg = FeedbackSelectTypeActivity.this.handler.obtainMessage(100);
                    FeedbackSelectTypeActivity.this.handler.sendMessage(msg);
                    return;
                }

                FeedbackSelectTypeActivity.this.buildMailContent();

                // Returns 0 after posting 102, -1 after posting 101, and 1 otherwise, regardless
                // of the upload's own status.
                int ret = FeedbackSelectTypeActivity.this.reportUploader.uploadReport(FeedbackSelectTypeActivity.this.handler, FeedbackSelectTypeActivity.this.reportFileName, FeedbackSelectTypeActivity.this.reportFilePath);

                if (ret == 1) {
                    // Both download steps receive the same handler that the upload used.
                    FeedbackSelectTypeActivity.this.diagnosisRunner.downloadPendingFiles(FeedbackSelectTypeActivity.this.handler);

                    FeedbackSelectTypeActivity.this.diagnosisRunner.downloadFilesToDir(FeedbackSelectTypeActivity.this.handler, FeedbackSelectTypeActivity.this.fileDir);
                }

                // Results 0 and -1 have already posted 102 or 101, so the mail step is skipped.
                if (ret <= 0) {
                    return;
                }
                  msg = FeedbackSelectTypeActivity.this.handler.obtainMessage(110);
                  FeedbackSelectTypeActivity.this.handler.sendMessage(msg);
              }
          }).start();
      }

    private void initProgressDialog() {
        // Not cancelable, so only a handler message or dismiss_progressProgressBar closes it;
        // onCreate creates it before any send button is wired.
        this.progressDialog = new ProgressDialog(this);
        this.progressDialog.setMessage(getString(R.string.waiting));
        this.progressDialog.setCancelable(false);
    }

    private void backToMain() {
        // Starts AppConfig.appClass with Action set to ReturnToMain, then finishes with a fade;
        // the back key, the title-bar button and the back button all lead here.
        Intent intent = new Intent(this, AppConfig.appClass);
        Bundle msg = new Bundle();
        msg.putString("Action", "ReturnToMain");
        intent.putExtras(msg);
        startActivity(intent);
        finish();
        overridePendingTransition(android.R.anim.fade_in, android.R.anim.fade_out);
    }

    public void onCreate(Bundle savedInstanceState) {
        // Order matters: the uploader, info collector and self-check manager are ready before any
        // send, the table rows are found before initSimpleForm sets their visibility, and FillForm
        // runs last because it needs the fields and allocates the buffer.
        super.onCreate(savedInstanceState);
        setContentView(R.layout.feedback_email_new);
        app = ((DawApp) getApplication());

        this.reportUploader = new ReportUploader();
        this.reportUploader.init(this,this.app);
        this.sic = new SelfcheckInfoCollector();
        this.sic.setContext(this);

        this.diagnosisRunner = new SelfCheckManager();
        this.diagnosisRunner.init(this, this.app);

        initProgressDialog();

        this.titleBarTitle = ((TextView) findViewById(R.id.title_bar_title));
        this.titleBarTitle.setText(getResources().getString(R.string.feedback_title));

        this.titleBarLeftBtn = ((Button) findViewById(R.id.title_bar_btn_left));
        this.titleBarLeftBtn.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                FeedbackSelectTypeActivity.this.backToMain();
            }
        });

        this.tableRow0 = (TableRow) findViewById(R.id.tableRow0);
        this.tablerow1 = (TableRow) findViewById(R.id.tableRow1);
        this.tablerow2 = (TableRow) findViewById(R.id.tableRow2);
        this.tablerow3 = (TableRow) findViewById(R.id.tableRow3);
        this.tablerow4 = (TableRow) findViewById(R.id.tableRow4);
        this.tablerow5 = (TableRow) findViewById(R.id.tableRow5);
        this.tablerow6 = (TableRow) findViewById(R.id.tableRow6);
        this.tablerow7 = (TableRow) findViewById(R.id.tableRow7);
        this.tablerow8 = (TableRow) findViewById(R.id.tableRow8);

        this.bt_function = ((Button) findViewById(R.id.bt_function));
        // Each type button stores its mode, highlights itself, greys the other two and rebuilds
        // the form. This listener reads bt_performance and bt_diagnose, which are assigned below
        // before any click can arrive.
        this.bt_function.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                FeedbackSelectTypeActivity.this.currentFormMode = 0;
                FeedbackSelectTypeActivity.this.bt_function.setBackgroundResource(R.drawable.btn_default_focused);
                FeedbackSelectTypeActivity.this.bt_performance.setBackgroundResource(R.drawable.btn_default_disabled);
                FeedbackSelectTypeActivity.this.bt_diagnose.setBackgroundResource(R.drawable.btn_default_disabled);
                FeedbackSelectTypeActivity.this.initSimpleForm();
            }
        });
        this.bt_performance = ((Button) findViewById(R.id.bt_performance));
        this.bt_performance.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                FeedbackSelectTypeActivity.this.currentFormMode = 1;
                FeedbackSelectTypeActivity.this.bt_performance.setBackgroundResource(R.drawable.btn_default_focused);
                FeedbackSelectTypeActivity.this.bt_function.setBackgroundResource(R.drawable.btn_default_disabled);
                FeedbackSelectTypeActivity.this.bt_diagnose.setBackgroundResource(R.drawable.btn_default_disabled);
                FeedbackSelectTypeActivity.this.initSimpleForm();
            }
        });
        this.bt_diagnose = ((Button) findViewById(R.id.bt_diagnose));
        this.bt_diagnose.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                FeedbackSelectTypeActivity.this.currentFormMode = 2;
                FeedbackSelectTypeActivity.this.bt_diagnose.setBackgroundResource(R.drawable.btn_default_focused);
                FeedbackSelectTypeActivity.this.bt_function.setBackgroundResource(R.drawable.btn_default_disabled);
                FeedbackSelectTypeActivity.this.bt_performance.setBackgroundResource(R.drawable.btn_default_disabled);
                FeedbackSelectTypeActivity.this.initFullForm();
            }
        });
        // Starts in the simple form, which matches the default currentFormMode of 0.
        initSimpleForm();

        FillForm();
    }

    protected void onDestroy() {
        super.onDestroy();
        // Logs only when AppConfig.logUploadEnabled was true at creation.
        if (DEBUG_LOG_FLAG) {
            Logger.log(TAG, "onDestroy");
        }
        dismiss_progressProgressBar();
    }

    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // Back goes to the main screen instead of the default finish; the menu key is consumed and
        // does nothing.
        if (keyCode == KeyEvent.KEYCODE_BACK) {
            backToMain();
            return true;
        }
        if (keyCode == KeyEvent.KEYCODE_MENU) {
            return true;
        }
        return super.onKeyDown(keyCode, event);
    }
}
