/*
 * Lets the user move a registration to another serial number. On create it asks for confirmation,
 * then checks the network on a worker thread. Once the form is filled in, a second confirmation
 * starts another worker, which validates the serial's product type and then calls replaceSn.
 * Workers never touch views. They post a msg* constant to messageHandler, which dismisses the
 * shared progressDialog and turns the constant into a dialog. serialNumber, registerCode and
 * productType are written on the UI thread before the worker gets them as arguments.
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
import android.text.TextUtils;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import com.ralbevex.base.BaseActivity;
import com.ralbevex.config.AppConfig;
import com.ralbevex.diag.DawApp;
import com.ralbevex.network.NetworkUtils;
import com.ralbevex.util.CodeMaskTransformation;
import com.jalbenor.buddy2.R;
import com.prilelor.AppInitializer;
import com.prilelor.services.codes.ProductCatalog;
import com.prilelor.services.registration.RegisterRecord;

public class ReplaceVCIActivity extends BaseActivity implements View.OnClickListener{

	private TextView       typeText;
	private TextView       titleText;
	private EditText       snInput;
	private EditText       codeInput;
	private Button         backButton;
	
	private Button         registerButton;
	private DawApp         dawApp;
	private ProgressDialog progressDialog;
	
	private final int codeSucceed = 1;
	private final int codeSnError = 2;
	
	private String serialNumber 	   = null;
	private String registerCode        = null;
	
	private String pendingSn           = null;
	private String productType         = null;
	private String pendingCode         = null;
	
	private final int msgSucceed	   = 1;
	private final int msgSnError	   = 2;
	private final int msgSnExists	   = 3;
	private final int msgServerError   = 4;
	private final int msgReplaceDone   = 5;
	
	private String  pendingTypeName = null;
	
	
	private final int msgNetworkRetry = 15;
	private final int msgNetworkError = 16;
	private final int msgProductError = 6;
	private final int msgNoNetwork    = 7;
	
	/**
	 * Built in a field initializer while the activity is being constructed on the main thread, so
	 * handleMessage runs on the UI thread and may show dialogs. Whichever message arrives, the
	 * progress dialog from either worker is closed first.
	 */
	private final Handler messageHandler = new Handler() {
		@Override
		public void handleMessage(Message message) {
			if ( progressDialog != null && progressDialog.isShowing() ) {
				progressDialog.dismiss();
			}
			
			switch ( message.what ) {
			// Here msgProductError comes from checkNetworkAndReplace when network preparation
			// failed, so the user is routed to the main screen through the no-network dialog.
			case msgProductError:
				showNoNetworkDialog();
				break;
			// Network preparation succeeded; closing the progress dialog is enough and the form
			// stays usable.
			case msgNoNetwork:
				break;
			case msgNetworkError: {
				String sHint = getString(R.string.httpnet_tryagain);
        		showResultDialog(sHint,msgServerError);
				break;
			}
			// Posted when checkProductStatus returns 0, that is, a known serial whose product id
			// is not accepted on this screen.
			case msgNetworkRetry:{
				String sHint = getString(R.string.productiderror);
				showResultDialog(sHint,msgProductError);
				break;
			}
			case msgSnError: {
				String sHint = getString(R.string.snreg_1001);
				showResultDialog(sHint,msgSnError);
				break;
			}
			case msgSucceed: {
				String sHint = getString(R.string.vci_replace_succeed);
				showResultDialog(sHint,msgSucceed);
				break;
			}
			case msgSnExists: {
				String sHint = getString(R.string.snreg_1002);
				showResultDialog(sHint,msgSnExists);
				break;
			}
			case msgReplaceDone:{
				// The serial shown is the serialNumber field, the same cleaned value that was
				// handed to the worker.
				String sHint = String.format(getString(R.string.vci_replace_1012),serialNumber,ProductCatalog.getProductName(productType));
				showResultDialog(sHint,msgReplaceDone);
				break;
			}
			case msgServerError: {
				String sHint = getString(R.string.snreg_1008);
				showResultDialog(sHint,msgServerError);
				break;
			}
			}
		}
	};
	
	/**
	 * Runs on the worker thread from startRegistration. Returns -1 when the session manager has no
	 * record for sn, 1 when the record's product id is accepted, and 0 otherwise. Example: if
	 * pidEngineLoadCode fails the null/empty check, a record whose id equals pidEngineLoadCode
	 * gives 0 and only pidFuelStatusCode gives 1.
	 */
	private int checkProductStatus( String sn )
	{
		RegisterRecord record = AppInitializer.sessionManager.fetchSnDetail(sn);
		if(record == null)
		{
			return -1;//无效序列号
		}
		else
		{	if( AppConfig.pidEngineLoadCode!= null && AppConfig.pidEngineLoadCode != "" ){
				if ( record.getProductId().equals(AppConfig.pidFuelStatusCode) || record.getProductId().equals(AppConfig.pidEngineLoadCode)){
					return 1;
				}
			}else{
				if ( record.getProductId().equals(AppConfig.pidFuelStatusCode) ){
					return 1;
				}
			}
			return 0;//无效的产品类型
		}
	}
	
	/**
	 * 开启线程更新数据
	 * @param sn
	 * @param code
	 * @param productType
	 */
	private void startRegistration(final String sn, final String code, final String productType)
	{
		// Called on the UI thread; the worker below reports only through messageHandler.
		progressDialog.setTitle(getString(R.string.waitting_Text));
		progressDialog.show();
		
		new Thread(new Runnable() {
			@Override
			public void run() {
				int nRet;
				Message message = new Message();
				Message message2 = null;
				// The local product check runs before replaceSn, so an unknown serial or a
				// rejected product type never reaches the server call. Each early return still
				// posts a message, which closes the progress dialog.
				int iStatus = checkProductStatus(sn);
				switch (iStatus) {
				case 0://无效产品
					message2 = messageHandler.obtainMessage(msgNetworkRetry);
					messageHandler.sendMessage(message2);
					return;
				case -1://该序列号不存在
					message2 = messageHandler.obtainMessage(msgSnError);
					messageHandler.sendMessage(message2);
					return;
				default:
					break;
				}
				
				nRet = AppInitializer.sessionManager.replaceSn(sn, code, productType);
				// Server result codes map onto handler messages: 0 is success, 8002 a network
				// failure, and 1001, 1002, 1008 and 1012 each have their own prompt.
				switch ( nRet )
		        {
				case 0:
					message2 = messageHandler.obtainMessage(msgSucceed);
					messageHandler.sendMessage(message2);
		        	break;
		        case 8002:
		        	message2 = messageHandler.obtainMessage(msgNetworkError);
					messageHandler.sendMessage(message2);
		        	break;
		        case 1001:
		        	message2 = messageHandler.obtainMessage(msgSnError);
					messageHandler.sendMessage(message2);
		        	break;
				case 1002:
                    message2 = messageHandler.obtainMessage(msgSnExists);
				    messageHandler.sendMessage(message2);
				    break;
				case 1008:
                    message2 = messageHandler.obtainMessage(msgServerError);
				    messageHandler.sendMessage(message2);
					break;
				case 1012:
					message2 = messageHandler.obtainMessage(msgReplaceDone);
					messageHandler.sendMessage(message2);
					break;
				default:
					break;
		        }
			}
		}).start();
	}
	
	/**
	 * The serial is upper-cased first, and later both fields lose every space. For example, "ab
	 * 12" becomes "AB 12" and then "AB12" before the confirmation dialog shows it.
	 */
	private void onRegisterClicked() {
		serialNumber = snInput.getText().toString().toUpperCase();
		registerCode = codeInput.getText().toString();
		if ( TextUtils.isEmpty(snInput.getText()) ) {
			Toast toast = Toast.makeText(ReplaceVCIActivity.this, getString(R.string.productsn_empty), Toast.LENGTH_LONG);
			toast.setGravity(Gravity.CENTER, 0, 0);
			toast.show();
			return;
		}
		if ( TextUtils.isEmpty(codeInput.getText()) ) {
			Toast toast = Toast.makeText(ReplaceVCIActivity.this, getString(R.string.registercode_empty), Toast.LENGTH_LONG);
			toast.setGravity(Gravity.CENTER, 0, 0);
			toast.show();
			return;
		}
		serialNumber = serialNumber.replace(" ", "");
		registerCode = registerCode.replace(" ", "");
		String sHint = String.format(getString(R.string.vci_replace_confirm),serialNumber,registerCode);
		// Nothing is sent until the user confirms; Yes passes the cleaned fields to
		// startRegistration.
		showConfirmDialog(sHint,1);
	}
	
	/**
	 * prepareOss above 0 posts msgNoNetwork (the form stays open), otherwise msgProductError (the
	 * no-network dialog).
	 */
	private void checkNetworkAndReplace() {
		// prepareOss gets the application object and runs off the UI thread; the progress dialog
		// shown here is closed by messageHandler whichever message arrives.
		progressDialog.show();
		new Thread(new Runnable() 
		{
			
			@Override
			public void run() 
			{
				Message message = new Message();
				if ( NetworkUtils.prepareOss(dawApp,ReplaceVCIActivity.this) > 0 ) 
				{
				    message = messageHandler.obtainMessage(msgNoNetwork);
				}
				else
				{
				    message = messageHandler.obtainMessage(msgProductError);
				} 
				messageHandler.sendMessage(message);
			}
		}).start();
		
	}
	
	/**
	 * The dialog cannot be cancelled, so the only way out is OK, which leaves for the main screen.
	 */
	private void showNoNetworkDialog(){  
        AlertDialog.Builder normalDialog = new AlertDialog.Builder(this);  
        normalDialog.setTitle(getString(R.string.membercenter_title));  
        normalDialog.setMessage(getString(R.string.user_notconnectnet));  
        normalDialog.setPositiveButton(getString(R.string.bt_ok_Text),  new DialogInterface.OnClickListener() {  
              
            @Override  
            public void onClick(DialogInterface arg0, int arg1) {  
            	openMainActivity();
            }  
        });  
        AlertDialog dialog = normalDialog.show();
        dialog.setCancelable(false);
        dialog.setCanceledOnTouchOutside(false);
    }
	
	/**
	 * Both navigation helpers put an "Action" extra on the intent and finish this activity, so the
	 * form does not stay on the back stack. The fade override is called right after startActivity
	 * and finish, as Android requires for the transition to apply.
	 */
	private void openMemberCenter()
    {
    	Intent intent = new Intent(ReplaceVCIActivity.this,MemberCenterActivity.class);
    	Bundle bundle = new Bundle();
    	bundle.putString("Action", "ReturnToMemberCenter");
    	intent.putExtras(bundle);
		ReplaceVCIActivity.this.startActivity(intent);
		ReplaceVCIActivity.this.finish();
		overridePendingTransition(android.R.anim.fade_in,android.R.anim.fade_out);
    }
	
	private void openMainActivity()
    {
    	Intent intent = new Intent(ReplaceVCIActivity.this,AppConfig.appClass);
    	Bundle bundle = new Bundle();
    	bundle.putString("Action", "ReturnToMain");
    	intent.putExtras(bundle);
		ReplaceVCIActivity.this.startActivity(intent);
		ReplaceVCIActivity.this.finish();
		overridePendingTransition(android.R.anim.fade_in,android.R.anim.fade_out);
    }
	
	/**
	 * Shown from onCreate, so the form is only used after this choice: Yes runs the network check
	 * and No goes back to the member center.
	 */
	public void showReplaceConfirm() {
		
		Dialog dlg = new AlertDialog.Builder(ReplaceVCIActivity.this)
		.setTitle(getString(R.string.vci_replace_title))
		.setMessage(getString(R.string.vci_replace_hint))
		.setPositiveButton(getString(R.string.bt_yes_Text), new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {
				dialog.dismiss();
				checkNetworkAndReplace();
			}
		})
		.setNegativeButton(getString(R.string.bt_no_Text), new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {
				openMemberCenter();
			}
		}).create();
		dlg.show();
		dlg.setCanceledOnTouchOutside(false);
	}
	
	/**
	 * code is one of the msg* constants and only decides what OK does.
	 */
	public void showResultDialog(final String sHint, final int code) {
		
		Dialog dlg = new AlertDialog.Builder(ReplaceVCIActivity.this)
		.setTitle(getString(R.string.product_register_title))
		.setMessage(sHint)
		.setPositiveButton(getString(R.string.bt_ok_Text), new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {
				dialog.dismiss();
				// Only msgSucceed (value 1) leaves for the main screen. Every other result keeps
				// the form open so the input can be corrected and sent again.
				if ( code == 1 ) {
					openMainActivity();
				}
			}
		}).create();
		dlg.show();
		dlg.setCanceledOnTouchOutside(false);
	}
	
	public void showConfirmDialog(final String sHint,final int code) {
		
		Dialog dlg = new AlertDialog.Builder(ReplaceVCIActivity.this)
		.setTitle(getString(R.string.vci_replace_title))
		.setMessage(sHint)
		.setPositiveButton(getString(R.string.bt_yes_Text), new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {
				dialog.dismiss();
				// The fields are read at click time; onRegisterClicked set them just before it
				// built this dialog.
				startRegistration(serialNumber,registerCode,productType);
			}
		})
		.setNegativeButton(getString(R.string.bt_no_Text), new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {
			}
		}).create();
		dlg.show();
		dlg.setCanceledOnTouchOutside(false);
	}
	
	@Override
	public void onClick(View view) {
		
		// Only the register button uses this listener; the title-bar back button has its own.
		if(view.getId() == R.id.btnregister){
			
			onRegisterClicked();
		}
	}

	@Override
	protected void onCreate(Bundle savedInstanceState){
		super.onCreate(savedInstanceState);
		setContentView(R.layout.user_activity_replacevci);
		
		dawApp = (DawApp)getApplication();
		
		titleText  = (TextView)findViewById  (R.id.title_bar_title);
		titleText.setText(getResources().getString(R.string.vci_replace_title));
		
		backButton =  (Button)findViewById  (R.id.title_bar_btn_left);
		backButton.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View view) {
				openMemberCenter();
			}
		});
		
		// Both worker paths reuse this one dialog. Because it is not cancelable, the user cannot
		// dismiss it; messageHandler does.
		progressDialog = new ProgressDialog(this);
        progressDialog.setCancelable(false);
        
		snInput   = (EditText)findViewById(R.id.productsn);
		// The transformation changes only how the serial is displayed; getText still returns the
		// characters as typed.
		snInput.setTransformationMethod(new CodeMaskTransformation());
		codeInput = (EditText)findViewById(R.id.registercode);
		
		typeText   = (TextView)findViewById(R.id.producttype);
		// This screen always replaces under pidFuelStatusCode, and this is the productType that
		// replaceSn receives.
		productType = AppConfig.pidFuelStatusCode;
		typeText.setText(getString(R.string.producttype_content_hint)+ProductCatalog.getProductName(productType));
		
		registerButton = (Button)findViewById(R.id.btnregister);
		registerButton.setOnClickListener(this);
		
		showReplaceConfirm();
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
	}
    
    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event)
    {
    	switch(keyCode)  
    	{  
    	case KeyEvent.KEYCODE_MENU:
    	    return true;  
    	// Hardware back goes to the main screen, while the title-bar back button goes to the
    	// member center; MENU is consumed and does nothing.
    	case KeyEvent.KEYCODE_BACK:
    		openMainActivity();
    		return true;  
    	}  
        return super.onKeyDown(keyCode, event);    	
    }
}
