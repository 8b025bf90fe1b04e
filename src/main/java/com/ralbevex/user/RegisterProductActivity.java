/*
 * Registers a product by serial number and registration code for the signed-in account, and also
 * offers logout. submitForm reads and cleans the serial, code and email and shows a confirmation;
 * Yes calls registerProduct, which shows a spinner and starts a worker thread. That thread gathers
 * app, device, IP and account details, checks the serial with checkProductStatus and, if the
 * product is accepted, calls registerTerminal. Every outcome is posted as a what-code to
 * resultHandler, which closes the spinner and shows a matching message dialog; only the success
 * dialog's OK returns to the main screen. The logout button clears the stored user and session
 * data, then returns to the main screen.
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
import com.ralbevex.network.NetworkUtils;
import com.ralbevex.util.CodeMaskTransformation;
import com.ralbevex.util.DeviceInfo;
import com.jalbenor.buddy2.R;
import com.prilelor.AppInitializer;
import com.prilelor.services.registration.RegisterRecord;

/**
 * Acts as the click listener for the register button; the title-bar and logout buttons use their
 * own listeners.
 */
public class RegisterProductActivity extends BaseActivity implements View.OnClickListener {

	// UI references
	private TextView titleView;
    private Button   leftButton;

	private EditText emailInput;
	private EditText snInput;
	private EditText codeInput;
	private Button   registerButton;

	private Button   logoutButton;
	private ProgressDialog progressDialog;
	
	/**
	 * The handler's cases use 1, 2, 3, 4, 15 and 16; those six must stay distinct, since duplicate
	 * case labels do not compile.
	 */
	private final int successWhat=1;
	private final int existsWhat=2;	

	/**
	 * Set by submitForm and read later by the confirmation dialog's Yes button, so they hold the
	 * values the user saw confirmed.
	 */
	private String  sn = null;
	private String  registerCode = null;
	private String email = null;
	private String pendingTag = null;
	private String pendingNote = null;
	
	private final int snFailWhat=1;
	private final int existsFailWhat=2;	
	private final int invalidWhat=3;	
	private final int codeFailWhat=4;	
	
	private final int idErrorWhat = 15;
	private final int retryWhat = 3; 
	private String tag = null;
	
	private final int networkErrorWhat = 16;	
	
	
	/**
	 * Returns -1 when no record exists for the serial, 1 when the record's product id matches a
	 * configured id, and 0 otherwise; it is called from the worker thread in registerProduct.
	 */
	private int checkProductStatus(String sn)
	{
		
		RegisterRecord registerRecord = AppInitializer.sessionManager.fetchSnDetail(sn);
		if(registerRecord==null)
		{
			return -1;
		}
		
		// With pidEngineLoadCode unset only pidFuelStatusCode is accepted; with it set, either id
		// gives 1. For example, a record holding only the engine-load id gives 0 in the first
		// branch and 1 in the second.
		if (AppConfig.pidEngineLoadCode== null || AppConfig.pidEngineLoadCode== "")
		{
			if(registerRecord.getProductId().equals(AppConfig.pidFuelStatusCode))
			{
				return 1;
			}
			
			else
			{
				return 0;
			}
		}
		
		// a second product id is configured, accept either one
		else
		{
			if(registerRecord.getProductId().equals(AppConfig.pidFuelStatusCode)
			   ||registerRecord.getProductId().equals(AppConfig.pidEngineLoadCode))
			{
				return 1;
			}
			
			else
			{
				return 0;
			}
	    }		
	}
	
	
	
	/**
	 * Submit form
	 */
	private void submitForm() {

		// The serial is uppercased before the checks; the email is not validated and may be empty.
		sn = snInput.getText().toString().toUpperCase();
		registerCode  = codeInput.getText().toString();
		email = emailInput.getText().toString();
		
        // The empty checks use the raw text, so a field holding only spaces passes here and
        // becomes an empty string after the spaces are removed below.
        if (TextUtils.isEmpty(snInput.getText())) 
        {
            Toast toast = Toast.makeText(this, getString(R.string.productsn_empty), Toast.LENGTH_LONG);
            toast.setGravity(Gravity.CENTER, 0, 0);
            toast.show();
            return;
        }
        
        if (TextUtils.isEmpty(codeInput.getText())) 
        {
            Toast toast = Toast.makeText(this, getString(R.string.registercode_empty), Toast.LENGTH_LONG);
            toast.setGravity(Gravity.CENTER, 0, 0);
            toast.show();
            return;
        }
                
        //remove blank space
        sn = sn.replace(" ", "");
        registerCode = registerCode.replace(" ", "");
        email = email.replace(" ", "");
        
		// The snreg_confirm resource takes serial, code and email in that order.
		String strInfo=String.format(getString(R.string.snreg_confirm),sn,registerCode,email);

		showRegisterConfirm(strInfo,1);
	
	}
	
	
	
	
	/**
	 * Register the product on a worker thread and post the result
	 * 
	 * @param sn
	 * @param code
	 * @param email
	 */
	private void registerProduct(final String sn,final String code,final String email) 
	{
		// The spinner is shown on the UI thread before the worker starts; resultHandler is what
		// closes it.
		progressDialog.setTitle(getString(R.string.waitting_Text));
		progressDialog.show();
		
		
		new Thread(new Runnable() {
			public void run() {
				
		        Message msg = new Message();
				
		        // Get app info				
				String pkgName=DeviceInfo.getPackageName(RegisterProductActivity.this);
				String appVerion=DeviceInfo.getAppVersionName(RegisterProductActivity.this);
				String udid=DeviceInfo.getUniqueId(RegisterProductActivity.this);
				String ipaddress=NetworkUtils.refreshPublicIp();
				String uid = "";
				if(AppInitializer.userService.getUser()!=null) uid=AppInitializer.userService.getUser().getEmail();				
				
		        // A missing product reuses existsFailWhat, so it shows the same message as server
		        // result 1001; registerTerminal is called only when the check returns 1.
		        switch(checkProductStatus(sn))
		        {
		        case -1: // no such product
		        	msg = resultHandler.obtainMessage(existsFailWhat);
			        resultHandler.sendMessage(msg);	
			        break;
		        case 0: // product id is not supported
		        	msg = resultHandler.obtainMessage(idErrorWhat);
			        resultHandler.sendMessage(msg);	
		        	break;
		        case 1:
		        	
		            int result = AppInitializer.sessionManager.registerTerminal(sn,code,email,uid,pkgName,
			                                                 appVerion,udid,
			                                                 ipaddress);
		            // Server results map as 0 success, 1001 exists, 1002 invalid, 1008 bad code
		            // and 8002 network. Any other value is reported as a network error, so the
		            // spinner is always dismissed.
		            switch(result)
		            {				
	                   case 0:
                          
		        		msg = resultHandler.obtainMessage(successWhat);
					    resultHandler.sendMessage(msg);	
			            break;
		            
	                   case 1001:
	                	   msg = resultHandler.obtainMessage(existsFailWhat);
	   			           resultHandler.sendMessage(msg);	
		                   break;
	                   
	                   case 1002:
	                	   msg = resultHandler.obtainMessage(invalidWhat);
		                   resultHandler.sendMessage(msg);
		                   break;
		                   
	                   case 1008:
	                	   msg = resultHandler.obtainMessage(codeFailWhat);
		                   resultHandler.sendMessage(msg);		                   
		            	   break;

		           
	                   case 8002:
	                   {
	                	   msg = resultHandler.obtainMessage(networkErrorWhat);
		                   resultHandler.sendMessage(msg);
	                   }
	                   break;
		           


		           default:
		           		msg = resultHandler.obtainMessage(networkErrorWhat);
		           		resultHandler.sendMessage(msg);
		           		break;
		            }
			           
			           
		        	break;
		        }
			}
		}).start();
		
		
	}
	


	/**
	 * Starts the configured main activity class with the Action extra "ReturnToMain", then
	 * finishes this screen.
	 */
	private void returnToMain() {
		Intent intent = new Intent(this, AppConfig.appClass);
		Bundle bundle = new Bundle();
		bundle.putString("Action", "ReturnToMain");
		intent.putExtras(bundle);
		startActivity(intent);
		finish();
		/*界面切换动画 */
		overridePendingTransition(android.R.anim.fade_in,
				android.R.anim.fade_out);
	}
	
	/**
	 * Only the two buttons close this dialog; back and outside touches are disabled after it is
	 * shown.
	 */
	private void confirmLogout()
	{
		String  tag = getString(R.string.user_logout_confirm);
		String  btRightText = getString(R.string.user_logout);

		AlertDialog.Builder builder = new AlertDialog.Builder(this);
		builder.setIcon(R.drawable.icon);
		builder.setTitle(btRightText);
		builder.setMessage(tag);

		builder.setPositiveButton(getString(R.string.bt_ok_Text), new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int i) {
				
				// The stored user is cleared and logged out only when a user is present, but the
				// data service and session manager are cleared in every case before leaving.
				if(AppInitializer.userService.getUser()!=null)
				{
					AppInitializer.userPrefs.clearUser();
					AppInitializer.userService.logout();
					
				}
				
				AppInitializer.dataService.clear();
				AppInitializer.sessionManager.clearUser();
				

				returnToMain();
				
			}
		});

		// Set right button
		builder.setNegativeButton(getString(R.string.bt_cancel_Text), new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int i) {

			}
		});

		AlertDialog dialog = builder.show();
		dialog.setCancelable(false);
		dialog.setCanceledOnTouchOutside(false);

	}
	
	/**
	 * Only type 1, used for success, leaves the screen after OK; types 2 to 6 just close the
	 * dialog so the user can correct the form and retry.
	 */
	public void showMessageDialog(String msgInfo,final int type) 
	{
		Dialog dialog = null;
		AlertDialog.Builder tDialog = new AlertDialog.Builder(this);
		

		tDialog.setTitle(getString(R.string.product_register_title));
		tDialog.setMessage(msgInfo);
		tDialog.setPositiveButton(getString(R.string.bt_ok_Text), new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int which) 
			{
					dialog.dismiss();
					
					if(type==1)
					{
					    // back to main activity
					    returnToMain();
					}
				}
		});
		


		dialog = tDialog.create();

		dialog.show();
		/* 点击对话框其他区域不消失 */
		dialog.setCanceledOnTouchOutside(false);

	}
	
	
	/**
	 * Show register confirm dialog
	 * 
	 * @param msgInfo
	 *            message
	 */
	public void showRegisterConfirm(String msgInfo,final int type) {
		// Yes passes the confirmed field values to registerProduct; No closes the dialog without
		// sending anything.
		Dialog dialog = null;
		AlertDialog.Builder tDialog = new AlertDialog.Builder(this);
		

		tDialog.setTitle(getString(R.string.product_register_title));
		tDialog.setMessage(msgInfo);
		tDialog.setPositiveButton(getString(R.string.bt_yes_Text), new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int which) {
					dialog.dismiss();
					registerProduct(sn,registerCode,email);
				}
		});
		tDialog.setNegativeButton(getString(R.string.bt_no_Text), new DialogInterface.OnClickListener() {

			public void onClick(DialogInterface dialog, int i) {
				
			}
		});


		dialog = tDialog.create();

		dialog.show();
		/* 点击对话框其他区域不消失 */
		dialog.setCanceledOnTouchOutside(false);

	}
	
	/**
	 * Built with the activity on the main thread, so handleMessage runs there; it closes the
	 * spinner first, then maps each code to a message string and a dialog type.
	 */
	private final Handler resultHandler = new Handler() 
	{
		public void handleMessage(Message msg) 
		{

			if(progressDialog!=null)
			{
				if( progressDialog.isShowing())
				{
					progressDialog.dismiss();
				}
			}

			 
			switch (msg.what)
			{
			
	           case successWhat:
	        	   
	        	   showMessageDialog(getString(R.string.snreg_succeed),1); 
	        	   
	        	   break;	
		        
	           case existsFailWhat:	        		   
	        		
		        		showMessageDialog(getString(R.string.snreg_1001),2); 
		        	   
		        	   break;		           
	           
	           case invalidWhat:
		        		showMessageDialog(getString(R.string.snreg_1002),3); 
		        	   
		        	   break;
	           case codeFailWhat:
			   {
		        		showMessageDialog(getString(R.string.snreg_1008),4); 
		        	   
		        	   
			   }
			   break;
			   
               case networkErrorWhat:
			   {
		        		showMessageDialog(getString(R.string.httpnet_tryagain),5); 		        	   
			   }
			   break;
			   
	           case idErrorWhat:
			   {
		        		showMessageDialog(getString(R.string.productiderror),6); 
		        	   
		        	   
			   }
			   break;   

		
			}
		}
	};	
	


	/**
	 * Only the register button is routed here; any other view id is ignored.
	 */
	@Override
	public void onClick(View view) {
		switch (view.getId()) {
		
		case R.id.btnregister:{
			submitForm();
		}
			break;


		default:
			break;
		}
	}
	
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		setContentView(com.jalbenor.buddy2.R.layout.user_activity_registerproduct);

		titleView = (TextView) findViewById(com.jalbenor.buddy2.R.id.title_bar_title);
		titleView.setText(getResources().getString(R.string.product_register_title));

		leftButton = (Button) findViewById(com.jalbenor.buddy2.R.id.title_bar_btn_left);
		leftButton.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				returnToMain();
			}

		});
		
        // Not cancelable, so the user waits until resultHandler closes it.
        progressDialog = new ProgressDialog(this);
        progressDialog.setCancelable(false);        

		emailInput=(EditText)findViewById(R.id.useremail);
		// getUser() is used without a null check, so this screen expects a signed-in user; the
		// field starts filled with that account's email.
		emailInput.setText(AppInitializer.userService.getUser().getEmail());
		
		//set mask transform to email
		emailInput.setTransformationMethod(new MaskTransformation());
		
		snInput=(EditText)findViewById(R.id.productsn);
		
		//set mask transform to SN
		snInput.setTransformationMethod(new CodeMaskTransformation());
		
		codeInput=(EditText)findViewById(R.id.registercode);
		
		registerButton=(Button)findViewById(R.id.btnregister);
		registerButton.setOnClickListener(this);
		
		logoutButton=(Button)findViewById(R.id.btnlogout);
		logoutButton.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				confirmLogout();
			}
		});
	}
	
	
	
	@Override
	protected void onDestroy() {
		super.onDestroy();

	}

	/**
	 * Back goes to the main screen like the title-bar button, the menu key is consumed with no
	 * action, and other keys keep the default handling.
	 */
	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		if (keyCode == KeyEvent.KEYCODE_BACK) 
		{
			returnToMain();
			return true;
		}
		
		//swallow the menu key
		else if(keyCode == KeyEvent.KEYCODE_MENU)
		{
			return true;
		}

		return super.onKeyDown(keyCode, event);
	}	
	
}
