/*
 * Ends a diagnosis session and can gather user feedback, always handing back to DiagMainActivity.
 * When recordPaused is false, onCreate leaves at once through finishWithoutFeedback, which tags
 * the session "_NOFEEDBACK" and restarts DiagMainActivity with "ExitDiagFunc"; otherwise it shows
 * an exit dialog. The back key path runs saveFeedbackResult, then writes the form text to the
 * session database, the vehicle-id file and the error log before an exit dialog. The AppConfig
 * values changed here are the ones DiagMainActivity's upload reads.
 */
package com.ralbevex.diag.activity;

import android.app.ProgressDialog;
import android.content.Intent;
import android.os.Bundle;
import android.view.KeyEvent;
import android.widget.Button;
import android.widget.EditText;
import android.widget.RadioGroup;
import android.widget.TextView;

import com.ralbevex.base.BaseDiagActivity;
import com.ralbevex.config.AppConfig;
import com.ralbevex.diag.util.ExitDialogs;
import com.ralbevex.diag.util.FileUtil;
import com.jalbenor.buddy2.R;
import com.prilelor.data.DiagDataManager;
import com.prilelor.log.Logger;

public class DiagResultActivity extends BaseDiagActivity {

    private final String TAG = "DiagResultActivity";
    private boolean debugEnabled = AppConfig.logTimestamps;
    private TextView tipsView;
    private Button confirmButton = null;
    private ProgressDialog progressDialog = null;

    private EditText autoBrandInput = null;
    private EditText vehicleNameInput = null;
    private EditText vinInput = null;
    private EditText problemInput = null;
    private EditText extraInput = null;
    private EditText remarksInput = null;
    private RadioGroup errorGroup;

    /**
     * resultCode stays "OK" unless saveFeedbackResult picks an error code; it becomes the
     * "Result:" line in the error log.
     */
    private int selectedErrorId = -1;
    private int unusedCounter = 0;
    private String resultCode = "OK";

    /**
     * Builds one line per field as hint + trimmed value + ";\n" for brand, vehicle name, VIN and
     * remarks; e.g. brand " X " gives hint + "X;\n".
     */
    private String buildInfoText() {
        String text = "";
        if (autoBrandInput.getText().toString() != null) {
            text = getString(R.string.diagresult_autobrand_hint)
                    + autoBrandInput.getText().toString().trim() + ';' + '\n';
        }
        if (vehicleNameInput.getText().toString() != null) {
            text += getString(R.string.diagresult_vehiclename_hint)
                    + vehicleNameInput.getText().toString().trim() + ';' + '\n';
        }
        if (vinInput.getText().toString() != null) {
            text += getString(R.string.diagresult_vincode_hint)
                    + vinInput.getText().toString().trim() + ';' + '\n';
        }
        if (remarksInput.getText().toString() != null) {
            text += getString(R.string.diagresult_remarks_hint)
                    + remarksInput.getText().toString().trim() + ';' + '\n';
        }
        return text;
    }

    /**
     * Same as buildInfoText with the problem field added before remarks; this fuller text goes to
     * the files, the shorter one to the database.
     */
    private String buildInfoTextWithProblem() {
        String text = "";
        if (autoBrandInput.getText().toString() != null) {
            text = getString(R.string.diagresult_autobrand_hint)
                    + autoBrandInput.getText().toString().trim() + ';' + '\n';
        }
        if (vehicleNameInput.getText().toString() != null) {
            text += getString(R.string.diagresult_vehiclename_hint)
                    + vehicleNameInput.getText().toString().trim() + ';' + '\n';
        }
        if (vinInput.getText().toString() != null) {
            text += getString(R.string.diagresult_vincode_hint)
                    + vinInput.getText().toString().trim() + ';' + '\n';
        }
        if (problemInput.getText().toString() != null) {
            text += getString(R.string.diagresult_problem_hint)
                    + problemInput.getText().toString().trim() + ';' + '\n';
        }
        if (remarksInput.getText().toString() != null) {
            text += getString(R.string.diagresult_remarks_hint)
                    + remarksInput.getText().toString().trim() + ';' + '\n';
        }
        return text;
    }

    private void finishWithoutFeedback() {
        AppConfig.diagSaved = false;
        // Appends to the current values, e.g. "T_NAME_V_Result" becomes
        // "T_NAME_V_Result_NOFEEDBACK", so it must run once per session.
        AppConfig.diagSessionId += "_NOFEEDBACK";
        AppConfig.diagVehicleId += AppConfig.diagSessionId;

        if (!AppConfig.recordPaused) {
            if (DiagDataManager.CurrentDiagDataHelper() != null)
                DiagDataManager.CurrentDiagDataHelper().insertDiagRemarkAction(" ");

            FileUtil.writeLog(" ", AppConfig.diagVehicleId);
            FileUtil.writeLog("Result:" + resultCode + '\n' + " ", AppConfig.diagErrorText);
        }

        // Stops the worker and sets state 1 before DiagMainActivity starts its exit and upload.
        if (ActivityState.worker != null) ActivityState.worker.interrupt();
        ActivityState.stdJni.setStateCode(1);

        Intent intent = new Intent();
        intent.setClass(DiagResultActivity.this, DiagMainActivity.class);
        Bundle bundle = new Bundle();

        bundle.putString("Action", "ExitDiagFunc");

        intent.putExtras(bundle);
        startActivity(intent);
        finish();

        overridePendingTransition(android.R.anim.fade_in, android.R.anim.fade_out);
    }

    /**
     * Index of the checked button among the group's children: 0 adds "_OK" and leaves diagSaved
     * false; index 1 gives E2, 2 gives E3, 3 gives E4, 4 gives E5 and higher ones E6, each with
     * diagSaved true and diagFrameCount set to the index.
     */
    private void saveFeedbackResult() {
        int checkedId = errorGroup.indexOfChild(errorGroup.findViewById(errorGroup.getCheckedRadioButtonId()));

        if (checkedId == 0) {
            AppConfig.diagSaved = false;
            AppConfig.diagSessionId += "_OK";
        } else {
            String code = "";

            AppConfig.diagSaved = true;
            AppConfig.diagFrameCount = checkedId;

            switch (checkedId) {
                case 0:
                    code = "E1";
                    AppConfig.diagSessionId += "_E1";
                    break;
                case 1:
                    code = "E2";
                    AppConfig.diagSessionId += "_E2";
                    break;
                case 2:
                    code = "E3";
                    AppConfig.diagSessionId += "_E3";
                    break;
                case 3:
                    code = "E4";
                    AppConfig.diagSessionId += "_E4";
                    break;
                case 4:
                    code = "E5";
                    AppConfig.diagSessionId += "_E5";
                    break;
                default:
                    code = "E6";
                    AppConfig.diagSessionId += "_E6";
                    break;
            }

            resultCode = code;
        }

        // The suffixed session id completes the vehicle-id file path that uploadDiagFiles sends.
        AppConfig.diagVehicleId += AppConfig.diagSessionId;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        if (debugEnabled) Logger.debug(TAG, "onCreate");

        setContentView(R.layout.diag_result);
        tipsView = (TextView) findViewById(R.id.tv_tips);
        autoBrandInput = (EditText) findViewById(R.id.et_autobrand);
        vehicleNameInput = (EditText) findViewById(R.id.et_vehiclename);
        vinInput = (EditText) findViewById(R.id.et_vincode);
        problemInput = (EditText) findViewById(R.id.et_problem);
        remarksInput = (EditText) findViewById(R.id.et_remarks);
        errorGroup = (RadioGroup) findViewById(R.id.rg_result);

        // While recording is active the form is skipped and the session ends straight away.
        if (!AppConfig.recordPaused) {

            finishWithoutFeedback();

        } else {
            ExitDialogs.showExitDiagDialog(DiagResultActivity.this);
        }
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        if (debugEnabled) Logger.debug(TAG, "onDestroy");
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        boolean result = false;

        if (keyCode == KeyEvent.KEYCODE_BACK) {
            // Feedback is saved before the form text is written, because the writes use the
            // suffixed diagVehicleId.
            if (!AppConfig.recordPaused) {
                saveFeedbackResult();
                if (DiagDataManager.CurrentDiagDataHelper() != null)
                    DiagDataManager.CurrentDiagDataHelper().insertDiagRemarkAction(buildInfoText());

                FileUtil.writeLog(buildInfoTextWithProblem(), AppConfig.diagVehicleId);
                FileUtil.writeLog("Result:" + resultCode + '\n' + buildInfoTextWithProblem(), AppConfig.diagErrorText);
                ExitDialogs.showExitDiagWithCancel(DiagResultActivity.this, null);
            } else {
                ExitDialogs.showExitDiagDialog(DiagResultActivity.this);
            }

            result = true;
        } else if (keyCode == KeyEvent.KEYCODE_MENU) {
            result = true;
        } else {
            result = super.onKeyDown(keyCode, event);
        }

        return result;
    }

    @Override
    protected void onResume() {
        super.onResume();
        if (debugEnabled) Logger.debug(TAG, "onResume");
    }
}
