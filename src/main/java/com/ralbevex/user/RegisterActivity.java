/*
 * Collects a new account's details from a form, checks them in a fixed order and, once the user
 * confirms, sends them to the user service to create the account. The register button calls
 * validateAndSubmit, which copies the cleaned values into fields, builds the User request with a
 * device description and opens a confirmation dialog. Tapping Yes shows the spinner and starts
 * fetchIpAndRegister, whose worker thread may attach the public IP and then posts successWhat to
 * resultHandler. On the main thread the handler closes the spinner and calls register; its
 * callbacks switch back to the UI thread to show the success dialog or a toast. The success
 * dialog, the title-bar button and the back key all lead to the login screen.
 */
package com.ralbevex.user;

import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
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
import com.jalbenor.buddy2.R;
import com.prilelor.AppInitializer;
import com.prilelor.services.user.User;

/**
 * Single screen; all state lives in the fields below and is touched from the UI thread, one worker
 * thread and the service callbacks.
 */
public class RegisterActivity extends BaseActivity{

	// UI references
	private TextView titleView;
    private Button   leftButton;

	/**
	 * Bound once in onCreate and read only when the register button is tapped.
	 */
	private EditText emailInput;
	private EditText usernameInput;
	private EditText passwordInput;
	private EditText passwordConfirmInput;
	private EditText countryInput;
	private EditText addressInput;
	private EditText postcodeInput;
	private EditText phoneInput;
	private Button   registerButton;

	/**
	 * Copies of the validated input; each is assigned only after its own check passes, and only
	 * these fields feed the request.
	 */
	private String   address;
	private String   country;
	private String   email;
	private String   phone;
	private String   userName;
	private String   password;
	private String   postcode;

	private double  latitude  = 0;
	private double  longitude = 0;
	/**
	 * Written by the worker thread, and only when the network check there passes; otherwise it
	 * stays null.
	 */
	private String  clientIp  = null;
	private ProgressDialog progressDialog;

	/**
	 * Rebuilt on every successful validation, then read and changed by the worker thread (register
	 * IP) and sent by the handler, so the Yes button always submits the most recent form.
	 */
	private User  registerRequest;
	/**
	 * Kept as a field so the OK listener inside showResultDialog can dismiss the dialog it belongs
	 * to.
	 */
	AlertDialog  successDialog;
	
	/**
	 * What-codes for resultHandler; only successWhat is posted in this class.
	 */
	private final int successWhat=1;
	private final int failWhat=2;

	
	
	/**
	 * Validate the form and ask the user to confirm the registration
	 */
	private void validateAndSubmit() {
		// Locals shadow the fields of the same names, so this.x must be used when the stored value
		// is meant.
		String address = addressInput.getText().toString().trim();
		String country = countryInput.getText().toString().trim();
		String email = emailInput.getText().toString().trim();
		String phone = phoneInput.getText().toString().trim();
		String userName = usernameInput.getText().toString().trim();
		String password = passwordInput.getText().toString().trim();
		String password1 = passwordConfirmInput.getText().toString().trim();
		String postcode = postcodeInput.getText().toString().trim();
		
		// Checks run as email, user name, both passwords, country, address, postcode, phone; the
		// first failure shows one centred toast and returns, so the user sees one problem at a
		// time.
		if(email.isEmpty()) 
		{
            Toast toast = Toast.makeText(this, getString(R.string.user_emailempty), Toast.LENGTH_LONG);
            toast.setGravity(Gravity.CENTER, 0, 0);
            toast.show();			
			return;
		}
		//check if there is a "@" in email
		if(!email.contains("@")) 
		{
            Toast toast = Toast.makeText(this, getString(R.string.user_email_error), Toast.LENGTH_LONG);
            toast.setGravity(Gravity.CENTER, 0, 0);
            toast.show();			
			return;
		}
		// Remove empty space in email
		this.email = email.replaceAll(" ", "");
		this.email = this.email.toLowerCase();
		
		//display email without empty space
		emailInput.setText(this.email);
	
		if(userName.isEmpty()) 
		{
            Toast toast = Toast.makeText(this, getString(R.string.user_nameempty), Toast.LENGTH_LONG);
            toast.setGravity(Gravity.CENTER, 0, 0);
            toast.show();			
			return;
		}
		this.userName = userName;
		
		// Both passwords are trimmed before comparing, so "pass " and "pass" count as equal and
		// the trimmed value is the one sent.
		if(password.isEmpty() || password1.isEmpty()) 
		{
            Toast toast = Toast.makeText(this, getString(R.string.user_passwordempty), Toast.LENGTH_LONG);
            toast.setGravity(Gravity.CENTER, 0, 0);
            toast.show();			
			return;
		}
		
		
		if(!password.equals(password1))
		{
            Toast toast = Toast.makeText(this, getString(R.string.user_passwordnotsame), Toast.LENGTH_LONG);
            toast.setGravity(Gravity.CENTER, 0, 0);
            toast.show();			
			return;  
		}
		this.password=password;
		
		if(country.isEmpty()) 
		{
            Toast toast = Toast.makeText(this, getString(R.string.user_countryempty), Toast.LENGTH_LONG);
            toast.setGravity(Gravity.CENTER, 0, 0);
            toast.show();			
			return;
		}
	
		this.country = country;
		
		if(address.isEmpty()) 
		{
            Toast toast = Toast.makeText(this, getString(R.string.user_addressempty), Toast.LENGTH_LONG);
            toast.setGravity(Gravity.CENTER, 0, 0);
            toast.show();			
			return;
		}
		this.address = address;	
		
		if(postcode.isEmpty()) 
		{
            Toast toast = Toast.makeText(this, getString(R.string.user_pastcodeempty), Toast.LENGTH_LONG);
            toast.setGravity(Gravity.CENTER, 0, 0);
            toast.show();			
			return;
		}
		this.postcode = postcode;
		
		if(phone.isEmpty()) 
		{
            Toast toast = Toast.makeText(this, getString(R.string.user_phoneempty), Toast.LENGTH_LONG);
            toast.setGravity(Gravity.CENTER, 0, 0);
            toast.show();			
			return;
		}
		this.phone = phone;
		
		// Reaching here means every field was just set to a non-empty string, so none of the null
		// checks below skip a setter.
		registerRequest = new User();
		
		if(this.address!=null) registerRequest.setAddress(this.address);
		if(this.country!=null) registerRequest.setCountry(this.country);
		if(this.email!=null)   registerRequest.setEmail(this.email);
		if(this.phone!=null)   registerRequest.setPhoneNumber(this.phone);
		if(this.userName!=null) registerRequest.setName(this.userName);
		if(this.password!=null) registerRequest.setPassword(this.password);
		if(this.postcode !=null) registerRequest.setPostcode(this.postcode);
		
		// Channel carries the comma-separated app and device string from buildDeviceInfo.
		registerRequest.setChannel(buildDeviceInfo());
		
		// The userreg_confirm resource must take six arguments in this order: email, user name,
		// country, address, postcode, phone; the password is not shown.
		String strInfo=String.format(getString(R.string.userreg_confirm),this.email,userName,country,address,
				postcode,phone);
		
		// Nothing is sent yet; the request only goes out if the user taps Yes.
		showConfirmDialog(strInfo,1);
	}
	
	/**
	 * Get client IP address, then trigger the registration
	 */
	private void fetchIpAndRegister() {

		// Network lookups run off the main thread; the message is posted in every case, so
		// registration goes ahead with or without an IP.
		new Thread(new Runnable() {
			public void run() {
				// The public IP is fetched and stored on the request only when getNetworkType
				// returns 2; otherwise the request keeps no register IP.
				if( NetworkUtils.getNetworkType(RegisterActivity.this) == 2 )
				{
					clientIp = NetworkUtils.refreshPublicIp();
					registerRequest.setRegisterIp(clientIp);					
				}	
			
			
		        Message msg = new Message();
		        // obtainMessage replaces the freshly built Message; the handler was created with
		        // the activity on the main thread, so handleMessage runs there.
		        msg = resultHandler.obtainMessage(successWhat);
		        resultHandler.sendMessage(msg);		
			}
		}).start();
	}
	


	/**
	 * Sends LoginActivity the Action extra "ReturnToMain", then finishes this screen so back does
	 * not return to the form.
	 */
	private void returnToLogin() {
		Intent intent = new Intent(this, LoginActivity.class);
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
	 * init progress dialog
	 */
	private void initProgressDialog() {
		// Called once from onCreate; the spinner can be dismissed with the back key but not by
		// touching outside it.
		progressDialog = new ProgressDialog(this); 
        if (progressDialog != null) 
        {
        	if (progressDialog.isShowing()) return;
        	progressDialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);           
        	progressDialog.setTitle(getString(R.string.waitting_title));        
        	progressDialog.setMessage(getString(R.string.waitting_Text));
        	progressDialog.setIndeterminate(false);
        	progressDialog.setCancelable(true);
            //Keep the spinner open on touches outside of it
        	progressDialog.setCanceledOnTouchOutside(false);
        } 		
	}
	
	/**
	 * Build the app and device description sent with the registration
	 */
	private String buildDeviceInfo()
	{
		// Builds "package,versionName,model,sdkInt,release,abi", for example
		// "pkg,2.0,MODEL,30,11,arm64-v8a"; if the package lookup throws, the stack trace is
		// printed and the device part is still appended.
		PackageInfo packageInfo;
		String strInfo=null;
		try {
			packageInfo = getPackageManager().getPackageInfo(AppConfig.buddyPackageName, 0);
			strInfo=AppConfig.buddyPackageName+","+packageInfo.versionName+",";
		} catch (PackageManager.NameNotFoundException e) {
			e.printStackTrace();
		}
		
		final String ABI = Build.CPU_ABI;
		strInfo+=Build.MODEL + "," //device model
				+Build.VERSION.SDK_INT + "," //system api level
				+Build.VERSION.RELEASE + "," //system version
				+ABI;//cpu abi
		
		return strInfo;
	}
	
	
	/**
	 * Show message dialog
	 * 
	 * @param msgInfo
	 *            message
	 */
	public void showConfirmDialog(String msgInfo,final int type) {
		// Yes closes this dialog, shows the spinner and starts the worker; No only closes it,
		// leaving the form and registerRequest unchanged for another try.
		Dialog dialog = null;
		AlertDialog.Builder tDialog = new AlertDialog.Builder(this);
		tDialog.setTitle(getString(R.string.product_register_title));
		tDialog.setMessage(msgInfo);
		tDialog.setPositiveButton(getString(R.string.bt_yes_Text), new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int which) {
                    dialog.dismiss();
                    progressDialog.show();
                    fetchIpAndRegister();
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
	 * Show message dialog
	 * 
	 * @param msgInfo
	 *            message
	 */
	public void showResultDialog( String title, String msgInfo) 
	{
		// Unlike returnToLogin, OK opens the login screen without the Action extra; successDialog
		// is replaced on each call.
		AlertDialog.Builder tDialog = new AlertDialog.Builder(this);
		
	    tDialog.setTitle(title);
		tDialog.setMessage(msgInfo);
		tDialog.setPositiveButton(getString(R.string.bt_ok_Text), new DialogInterface.OnClickListener() {
    	public void onClick(DialogInterface dialog, int which)
    	{
			successDialog.dismiss();
			
			
			Intent intent = new Intent(RegisterActivity.this, LoginActivity.class);
			/* 开启一个新的Activity */
			startActivity(intent);
				
			/* 结束本Activity */
			finish();
			/* 界面切换动画 */
			overridePendingTransition(android.R.anim.fade_in,
					android.R.anim.fade_out);	
    	}
		});

    	successDialog = tDialog.show();
		/**点击对话框其他区域不消失*/  
    	successDialog.setCanceledOnTouchOutside(false);

	}
	
	/**
	 * Every message first closes the spinner if it is showing; any what other than successWhat
	 * does nothing further.
	 */
	private final Handler resultHandler = new Handler() {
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
                {
        			// register reports back through the callback rather than a return value; the
        			// callbacks may run off the main thread, hence each one wraps its UI work in
        			// runOnUiThread.
        			AppInitializer.userService.register(registerRequest, 
        					new LoadingCallback<User>(RegisterActivity.this)
        			{

						@Override
						public void onSuccess(User response) {
							super.onSuccess(response);
							
							// The callback runs on the request's thread, so the dialog is shown on
							// the UI thread.
							runOnUiThread(new Runnable() { public void run() {
							
							String strMsg=String.format(getString(R.string.registration_success_message),getString(R.string.app_name));
							String strTitle=getString(R.string.user_signupok);
							
							showResultDialog(strTitle,strMsg);

							}});							
						}

						// Status 0 shows the same success dialog as onSuccess; 3033 shows the
						// faultcode_3033 toast and leaves the user on the form; any other status
						// shows nothing from this method.
						@Override
						public void onStatus(User object, int status) {
							super.onSuccess(object);
							
							if(status==0)
							{
								runOnUiThread(new Runnable() { public void run() {							
								String strMsg=String.format(getString(R.string.registration_success_message),getString(R.string.app_name));
								String strTitle=getString(R.string.user_signupok);
								
								showResultDialog(strTitle,strMsg);

								}});							
							}
							
							else if( status == 3033 )
							{
								runOnUiThread(new Runnable() { public void run() {							
								
								Toast toast = Toast.makeText(RegisterActivity.this, getString(R.string.faultcode_3033), Toast.LENGTH_LONG);
					            toast.setGravity(Gravity.CENTER, 0, 0);
					            toast.show();			
								
					            }});
							}
						}         				                   

                     
        			});
                	
                } break;
			}
		}
	};	
	
	
	/**
	 * Title, back button and inputs are bound first; the spinner is prepared last so it exists
	 * before any register tap can reach it.
	 */
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		setContentView(com.jalbenor.buddy2.R.layout.user_activity_register);

		titleView = (TextView) findViewById(com.jalbenor.buddy2.R.id.title_bar_title);
		titleView.setText(getResources().getString(R.string.membercenter_title));

		leftButton = (Button) findViewById(com.jalbenor.buddy2.R.id.title_bar_btn_left);
		leftButton.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				returnToLogin();
			}

		});
		emailInput=(EditText)findViewById(R.id.useremail);
		usernameInput=(EditText)findViewById(R.id.username);
		passwordInput=(EditText)findViewById(R.id.password);
		passwordConfirmInput=(EditText)findViewById(R.id.password1);
		countryInput=(EditText)findViewById(R.id.usercountry);
		addressInput=(EditText)findViewById(R.id.useraddress);
		postcodeInput=(EditText)findViewById(R.id.userpostcode);
		phoneInput=(EditText)findViewById(R.id.phonenumber);
		
		registerButton=(Button)findViewById(R.id.btnregister);
		registerButton.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				validateAndSubmit();
			}
			
		});
		
		initProgressDialog();
	}
	
	
	
	@Override
	protected void onDestroy() {
		super.onDestroy();
	}

	/**
	 * Back goes to the login screen like the title-bar button, the menu key is consumed with no
	 * action, and every other key keeps the default handling.
	 */
	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		if (keyCode == KeyEvent.KEYCODE_BACK) 
		{
			returnToLogin();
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
