/*
 * Shows the session user's registered product (email, serial number, product name, due date) in a
 * dialog, and onCreate sets no content view here. onCreate prepares a progress dialog and calls
 * loadProductInfo, which either shows the info dialog directly or posts codeError through the
 * handler so the user is asked about registering. The refresh button runs a worker thread that
 * posts codeRetry, and the handler rebuilds the text from the fields already loaded. Every exit
 * starts MemberCenterActivity or RegisterProductActivity and finishes this one.
 */
package com.ralbevex.user;

import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.KeyEvent;

import com.ralbevex.base.BaseActivity;
import com.jalbenor.buddy2.R;
import com.prilelor.AppInitializer;
import com.prilelor.services.codes.ProductCatalog;

public class ProductInforActivity extends BaseActivity {

    private ProgressDialog progressDialog;

    /**
     * Filled by loadProductInfo and read by buildProductText; they stay null until a session user
     * is found.
     */
    private String serialNumber = null;
    private String product;
    private String regEmail = null;

    private String deviceType = null;
    private String produceDate = null;
    private String dueDate = null;

    private String productType = null;

    /**
     * Handler message codes: codeInfo and codeRetry both show the info dialog, while codeError
     * offers registration.
     */
    private final int codeInfo = 1;
    private final int codeError = 2;
    private final int codeRetry=3;
    private String textAlert = null;

    /*----------------------------------------------------------------------
     * Message handler
     *----------------------------------------------------------------------*/
    private final Handler handler = new Handler(){
        @Override
        public void handleMessage(Message msg){
            // Closes the refresh progress dialog before any result dialog is built.
            if (progressDialog != null && progressDialog.isShowing()) {
                progressDialog.dismiss();
            }

            String message = null;

            switch (msg.what) {
                case codeInfo: {
                    message = buildProductText();
                    showInfoDialog(message,1);
                }
                break;
                case codeError: {
                    // Leads to showConfirmDialog, where Yes opens RegisterProductActivity and No
                    // returns to the member center.
                    message = String.format(getString(R.string.product_infor_3001), product);
                    showConfirmDialog(message,1);
                }
                break;
                case codeRetry: {
                   message = buildProductText();
                    showInfoDialog(message,1);
                }
                break;
                default:
                    break;
            }
        }
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Created up front because refreshInfo reuses this one instance each time it shows
        // progress.
        progressDialog = new ProgressDialog(this);
        progressDialog.setCancelable(false);

        loadProductInfo();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {

        if(keyCode == KeyEvent.KEYCODE_BACK) {
            returnToMemberCenter();
            return true;
        }
        else if(keyCode == KeyEvent.KEYCODE_MENU) {
            return true;
        }

        return super.onKeyDown(keyCode, event);
    }

    /*----------------------------------------------------------------------
     * Private functions.
     *----------------------------------------------------------------------*/

    private void loadProductInfo() {
        // Reads the stored product info fresh on every call. productType is derived from
        // deviceType through ProductCatalog. With no stored product, registration is offered.
        if (AppInitializer.sessionManager.getUser() == null) { handler.sendEmptyMessage(codeError); return; }
        // Serial number, email, product id and due date all come from the same session user
        // checked just above.
        serialNumber = AppInitializer.sessionManager.getUser().getSn();
        regEmail = AppInitializer.sessionManager.getUser().getEmail();
        deviceType = AppInitializer.sessionManager.getUser().getProductId();
        // Converts the stored product id into the display name shown on the info line.
        productType = ProductCatalog.getProductName(deviceType);

        dueDate = AppInitializer.sessionManager.getUser().getDueDate();
        String message = buildProductText();
        showInfoDialog(message, 1);
    }

    /**
     * The worker thread does no loading and only posts codeRetry. The handler then rebuilds the
     * text from fields loaded earlier, so the session is not read again.
     */
    private void refreshInfo(final String sn) {
        progressDialog.setTitle(getString(R.string.waitting_Text));
        progressDialog.show();

        new Thread(new Runnable(){

            @Override
            public void run() {

                Message msg = new Message();
                // Update message show.
                msg = handler.obtainMessage(codeRetry);
                handler.sendMessage(msg);
            }

        }).start();
    }
    private String buildProductText() {
        String message;

        // Builds four label-plus-value lines; a field still null is concatenated as the text
        // "null".
        message = getString(R.string.product_infor_regemail) + regEmail + "\n";
        message += getString(R.string.product_infor_sn) + serialNumber + "\n";
        message += getString(R.string.product_infor_type) + productType + "\n";
        message += getString(R.string.product_infor_duedate) + dueDate + "\n";
        return message;

    }

    /**
     * Sends "ReturnToMemberCenter" and finishes, so the member center is rebuilt rather than
     * resumed from the back stack.
     */
    private void returnToMemberCenter() {
        Intent intent = new Intent(this, MemberCenterActivity.class);
        Bundle bundle = new Bundle();
        bundle.putString("Action", "ReturnToMemberCenter");
        intent.putExtras(bundle);
        startActivity(intent);
        finish();
        overridePendingTransition(android.R.anim.fade_in, android.R.anim.fade_out);
    }

    private void openRegisterProduct() {
        Intent intent = new Intent(this, RegisterProductActivity.class);
        Bundle bundle = new Bundle();
        bundle.putString("Action", "RegisterProduct");
        intent.putExtras(bundle);
        startActivity(intent);
        finish();
        overridePendingTransition(android.R.anim.fade_in, android.R.anim.fade_out);
    }

    /*----------------------------------------------------------------------
     * Product seek success dialog.
     *----------------------------------------------------------------------*/
    public void showInfoDialog(String message, final int action) {
        // With action 1, OK returns to the member center, and any other value only dismisses.
        // Refresh lets the builder close the dialog, then refreshInfo produces a new info dialog
        // through the handler.
        Dialog dialog = new AlertDialog.Builder(ProductInforActivity.this).setTitle(getString(R.string.product_infor_title)).setMessage(message)
                .setPositiveButton(getString(R.string.bt_ok_Text), new DialogInterface.OnClickListener() {

                    @Override
                    public void onClick(DialogInterface arg0, int arg1) {
                        arg0.dismiss();
                        if(action == 1)
                            returnToMemberCenter();
                    }
                }).setNegativeButton(getString(R.string.bt_refresh_Text), new DialogInterface.OnClickListener() {

            @Override
            public void onClick(DialogInterface dialog, int which) {
                refreshInfo(serialNumber);
            }
        }).create();
        dialog.show();
        dialog.setCanceledOnTouchOutside(false);
        dialog.setCancelable(false);
    }

    /*----------------------------------------------------------------------
     * Product seek failed dialog.
     *----------------------------------------------------------------------*/
    public void showConfirmDialog(String message, final int action) {
        // Setting canceled-on-touch-outside to false stops taps outside the dialog from dismissing
        // it; setCancelable is not called here, unlike in showInfoDialog.
        Dialog dialog = new AlertDialog.Builder(ProductInforActivity.this).setTitle(getString(R.string.product_infor_title)).setMessage(message)
                .setPositiveButton(getString(R.string.bt_yes_Text), new DialogInterface.OnClickListener() {

                    @Override
                    public void onClick(DialogInterface arg0, int arg1) {
                        arg0.dismiss();
                        if(action == 1)
                            openRegisterProduct();
                    }
                }).setNegativeButton(getString(R.string.bt_no_Text), new DialogInterface.OnClickListener() {

            @Override
            public void onClick(DialogInterface arg0, int arg1) {
                returnToMemberCenter();
            }
        }).create();
        dialog.show();
        dialog.setCanceledOnTouchOutside(false);
    }
}
