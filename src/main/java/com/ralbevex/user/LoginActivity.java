/*
 * Login screen for the member account. On start it shows a progress dialog and probes the network
 * on a worker thread. The login button validates the fields and runs the login call on another
 * worker thread. Both threads report through one main-thread handler by message code; the handler
 * first dismisses the dialog, then opens the main screen, shows a toast or shows the network error
 * dialog. The back button and the back key lead to the member center, which, like the main and
 * register screens, replaces this activity.
 */
package com.ralbevex.user;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.TextUtils;
import android.text.method.HideReturnsTransformationMethod;
import android.text.method.PasswordTransformationMethod;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.View;
import android.view.View.OnClickListener;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.ralbevex.base.BaseActivity;
import com.ralbevex.config.AppConfig;
import com.ralbevex.diag.DawApp;
import com.ralbevex.network.NetworkUtils;
import com.ralbevex.util.DeviceInfo;
import com.ralbevex.util.SettingsLauncher;
import com.jalbenor.buddy2.R;
import com.prilelor.AppInitializer;

public class LoginActivity extends BaseActivity implements OnClickListener {
	private Button backButton;
	private TextView titleView;
	private EditText usernameInput;
	private EditText passwordInput;
	private Button loginButton;
	private ProgressDialog progressDialog;
	/**
	 * Message codes for the handler; login results also use the raw codes 300 for success and 3000
	 * and 3003 for server faults.
	 */
	private final int msgNetworkOk = 1;
	private final int msgRetry = 2;
	private Button registerButton;
    private CheckBox rememberMeBox;
	private String username = null;
	private String password = null;	
	private boolean rememberMe = false;
	private final int msgNetworkError = 3;
	private final int msgConnect = 1;

	private boolean passwordVisible = false;
	private int attempts = 0;
	private DawApp app;
	private Button clearUsernameButton;
	private Button clearPasswordButton;
	private Button togglePasswordButton;

	/**
	 * One shared toast, so successive messages replace its text instead of queueing separate
	 * toasts.
	 */
	private Toast toast;
	
    /**
     * Swaps the eye icon and switches the password between plain and masked text; the caller keeps
     * passwordVisible in step.
     */
    private void setPasswordVisible(boolean visible) {
    	if (visible) {
        	togglePasswordButton.setBackgroundResource(R.drawable.login_password_open);
        	passwordInput.setTransformationMethod(HideReturnsTransformationMethod.getInstance());
    	} else {
        	togglePasswordButton.setBackgroundResource(R.drawable.login_password_close);
        	passwordInput.setTransformationMethod(PasswordTransformationMethod.getInstance());
    	}
    }
	
	/**
	 * prepareOss results of zero or below count as no network; any other result makes the handler
	 * go on to check for a stored login.
	 */
	private void checkNetwork() {
		progressDialog.show();
		// The check runs off the main thread and hands its result back through the handler, which
		// does the UI work.
		new Thread(new Runnable() {
			public void run() {
				Message message = new Message();


				if (NetworkUtils.prepareOss(app, LoginActivity.this) <= 0) {
					message = handler.obtainMessage(msgNetworkError);
				} else {
					message = handler.obtainMessage(msgNetworkOk);
				}

				handler.sendMessage(message);
			}
		}).start();
	}
	
	private void loginAsync() {
		progressDialog.show();
		new Thread(new Runnable() {
			public void run() {
				Message message = new Message();
				rememberMeBox.isChecked();
				
				// The package name, app version, device id and public IP are sent along with the
				// credentials.
				String userPackace = DeviceInfo.getPackageName(LoginActivity.this);
				String userPackaceV = DeviceInfo.getAppVersionName(LoginActivity.this);
				String userDeviceId = DeviceInfo.getUniqueId(LoginActivity.this);
				
				String hostIp = NetworkUtils.refreshPublicIp();
				
                
                int faultcode = AppInitializer.userService.login(username, password, 
                		userPackace, userPackaceV, userDeviceId, hostIp);
                // Fault codes map to handler messages: 0 becomes 300 (success), 3000 and 3003 keep
                // their codes, and 8002 is treated as a network error.
                if (faultcode != 0) {
                	if (faultcode == 3000) {
                		message = handler.obtainMessage(3000);
                	} else if (faultcode == 3003) {
                		message = handler.obtainMessage(3003);
                	} else if (faultcode == 8002) {
                		message = handler.obtainMessage(msgNetworkError);
                	} else {
                		// Any other nonzero fault code sends an unhandled message so the dialog is dismissed.
                		message = handler.obtainMessage(msgRetry);
                	}
                } else {
                	message = handler.obtainMessage(300);
                }

                handler.sendMessage(message);
			}
		}).start();
	}
	
	private void loadUserInfo() {
        // Asks the user service whether a session exists, and passes the result on to
        // LoadingCallback's onSuccess.
        AppInitializer.userService.checkLoggedIn(new LoadingCallback<Boolean>(this) {
            @Override
			public void onStatus(Boolean result, int status) {
                if (result && AppInitializer.userService.getUser() == null) {
                    AppInitializer.userService.getToken().equals("");
                }
                super.onSuccess(result);
            }
        });
    }

	private void attemptLogin() {
		// Spaces are stripped from the whole username, so " a b " becomes "ab"; the password is
		// only trimmed at its ends.
		username = usernameInput.getText().toString().trim().replaceAll(" ", "");
		password = passwordInput.getText().toString().trim();

		new LoginRequest(username, password);
	
		// The password emptiness check reads the raw field text, not the trimmed value above.
		if (TextUtils.isEmpty(username)) {
			// Validation stops at the first empty field with a centered toast, and no login thread
			// is started.
			Toast toast = Toast.makeText(this, getString(R.string.user_nameempty),
					Toast.LENGTH_LONG);
			toast.setGravity(Gravity.CENTER_HORIZONTAL
					| Gravity.CENTER_VERTICAL, 0, 0);
			toast.show();
			return;
		} else if (TextUtils.isEmpty(passwordInput.getText())) {
			Toast toast = Toast.makeText(this, getString(R.string.user_passwordempty),
					Toast.LENGTH_LONG);
			toast.setGravity(Gravity.CENTER_HORIZONTAL
					| Gravity.CENTER_VERTICAL, 0, 0);
			toast.show();
			return;
		}
		
		loginAsync();
	}
	
    
	private void openMainActivity() {
		// Starts the configured main class with Action set to ReturnToMain, then finishes so that
		// back does not return here; the fade override applies to this transition.
		Intent intent = new Intent(LoginActivity.this, AppConfig.appClass);
		Bundle bundle = new Bundle();
		bundle.putString("Action", "ReturnToMain");
		intent.putExtras(bundle);
		startActivity(intent);
		finish();
		overridePendingTransition(android.R.anim.fade_in,android.R.anim.fade_out);
	}

	
	private void openMemberCenter() {
		Intent intent = new Intent(LoginActivity.this,
				MemberCenterActivity.class);
		Bundle bundle = new Bundle();
		bundle.putString("Action", "ReturnToMemberCenter");
		intent.putExtras(bundle);
		startActivity(intent);
		finish();
		overridePendingTransition(android.R.anim.fade_in,android.R.anim.fade_out);
	}

	/**
	 * The dialog cannot be cancelled by the back key or by touching outside it, so OK, which opens
	 * the device settings, is the only way out.
	 */
	private void showNetworkError() {

		AlertDialog.Builder builder = new AlertDialog.Builder(this);
		builder.setTitle(getString(R.string.membercenter_title));
		builder.setMessage(getString(R.string.user_notconnectnet));

		builder.setPositiveButton(getString(R.string.bt_ok_Text),
				new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int which) {
						SettingsLauncher.openSettings(LoginActivity.this);
					}
				});

		AlertDialog dialog = builder.show();
		dialog.setCancelable(false);
		dialog.setCanceledOnTouchOutside(false);

	}

	/**
	 * Uses the application context for the intent and finishes this activity, so the register
	 * screen replaces it.
	 */
	public void openRegister() {
	      Intent registerIntent = new Intent(getApplicationContext(), RegisterActivity.class);
	      startActivity(registerIntent);
	      finish();
	}
	
	private final Handler handler = new Handler() {
		public void handleMessage(android.os.Message msg) {
			// Runs on the main thread for both worker threads; the dialog is closed before any
			// toast or new screen appears.
			if (progressDialog != null && progressDialog.isShowing()) {
				progressDialog.dismiss();
			}
			switch (msg.what) {
			case msgNetworkOk:
				loadUserInfo();
				break;
			case msgNetworkError:
				showNetworkError();
				break;
			case 300:
				// The toast is built once, with the application context and empty text; its first
				// child is set to size 20 only when the toast exposes a view layout.
				if (toast==null) {
					toast = Toast.makeText(getApplicationContext(), "", Toast.LENGTH_LONG);
					LinearLayout toastLayout = (LinearLayout) toast.getView();
					if (toastLayout != null) ((TextView) toastLayout.getChildAt(0)).setTextSize(20);
				}
				toast.setText(getString(R.string.user_loginok));
				toast.setGravity(Gravity.CENTER_HORIZONTAL
						| Gravity.CENTER_VERTICAL, 0, 0);
				toast.show();
				
				// Success shows the toast and then leaves for the main screen; the toast uses the
				// application context, so it outlives this activity.
				openMainActivity();
				break;
			// Fault 3000 is shown with the faultcode_1101 string.
			case 3000:
				if (toast==null) {
					toast = Toast.makeText(getApplicationContext(), "", Toast.LENGTH_LONG);
					LinearLayout toastLayout = (LinearLayout) toast.getView();
					if (toastLayout != null) ((TextView) toastLayout.getChildAt(0)).setTextSize(20);
				}
				toast.setText(getString(R.string.faultcode_1101));
				toast.setGravity(Gravity.CENTER_HORIZONTAL
						| Gravity.CENTER_VERTICAL, 0, 0);
				toast.show();
				break;
			case 3003:
				if (toast==null) {
					toast = Toast.makeText(getApplicationContext(), "", Toast.LENGTH_LONG);
					LinearLayout toastLayout = (LinearLayout) toast.getView();
					if (toastLayout != null) ((TextView) toastLayout.getChildAt(0)).setTextSize(20);
				}
				toast.setText( getString(R.string.faultcode_3003));
				toast.setGravity(Gravity.CENTER_HORIZONTAL
						| Gravity.CENTER_VERTICAL, 0, 0);
				toast.show();
				break;
			default:break;
			}

		}
	};
	
    /**
     * Shared click handler for the login, register, clear and eye buttons; the eye button flips
     * passwordVisible and reapplies it.
     */
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.btnregister:
            	openRegister();
                break;
            case R.id.btnlogin:
                attemptLogin();
                break;
            case R.id.bt_username_clear:
                usernameInput.setText("");
                break;
            case R.id.bt_pwd_clear:
                passwordInput.setText("");
                break;
            case R.id.bt_pwd_eye:
            	passwordVisible = !passwordVisible;
            	setPasswordVisible(passwordVisible);
                break;
        }
    }
    
	@Override
	protected void onCreate(Bundle savedInstanceState) {

		super.onCreate(savedInstanceState);
		setContentView(R.layout.user_activity_login1);
		app = (DawApp)getApplication(); 

	    titleView = (TextView)findViewById(R.id.title_bar_title);
		titleView.setText(getResources().getString(R.string.membercenter_title));
		// The title bar's left button leads to the member center, the same as the back key.
		backButton = (Button)findViewById(R.id.title_bar_btn_left);
		backButton.setOnClickListener(new OnClickListener()
		{
			public void onClick(View v)
			{
				openMemberCenter();
			}
		});
		
		// Not cancelable, so the screen stays blocked until a handler message dismisses the
		// dialog.
		progressDialog = new ProgressDialog(this);
		progressDialog.setCancelable(false);
		
		usernameInput = (EditText)findViewById(R.id.email);
		passwordInput = (EditText)findViewById(R.id.password);
		loginButton = (Button)findViewById(R.id.btnlogin);
		loginButton.setOnClickListener(this);	
		rememberMeBox = (CheckBox) findViewById(R.id.cb_rememberme);

		registerButton = (Button)findViewById(R.id.btnregister);
		registerButton.setOnClickListener(this);
		
        clearUsernameButton = (Button) findViewById(R.id.bt_username_clear);
        clearUsernameButton.setOnClickListener(this);
        clearPasswordButton = (Button) findViewById(R.id.bt_pwd_clear);
        clearPasswordButton.setOnClickListener(this);
        togglePasswordButton = (Button) findViewById(R.id.bt_pwd_eye);
        togglePasswordButton.setOnClickListener(this);
        
        rememberMeBox.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View arg0) {

			}
        });
		
        if (rememberMe) {
        	rememberMeBox.setChecked(true);
        	usernameInput.setText(username);
        	passwordInput.setText(password);
        }
        // The network probe starts as soon as the views are wired, and it shows the progress
        // dialog.
        checkNetwork();
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		// Back goes to the member center instead of the default back behavior, and the menu key is
		// consumed and ignored.
		if (keyCode == KeyEvent.KEYCODE_BACK) {
			openMemberCenter();
			return true;
		} else if (keyCode == KeyEvent.KEYCODE_MENU) {
			return true;
		} else {
			return super.onKeyDown(keyCode, event);
		}
	}
}
