package com.ralbevex.user;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.os.Looper;
import android.widget.EditText;

import com.alibaba.fastjson.JSONObject;
import com.jalbenor.buddy2.Host;
import com.jalbenor.buddy2.MainActivity;
import com.jalbenor.buddy2.R;
import com.prilelor.AppInitializer;
import com.prilelor.api.callback.ResultCallback;
import com.prilelor.services.user.User;
import com.ralbevex.config.AppConfig;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

import java.nio.file.Files;
import java.util.Arrays;
import java.util.concurrent.Callable;

/** Member centre against the stand-in web API: register, log in, logout, product registration. */
@RunWith(RobolectricTestRunner.class)
public class MemberCenterTest {
	private Application app;

	@Before
	public void setUp() throws Exception {
		app = RuntimeEnvironment.getApplication();
		Host.start(app, Files.createTempDirectory("sd"));
		AppConfig.autodiagBackupDir = app.getCacheDir().getPath();
		AppConfig.vehicleFavorite = true;
		AppConfig.appClass = MainActivity.class;
		AppConfig.diagApkJsonUrl = "buddy2/apk.json"; // remote config loaded at start
		AppInitializer.initialized = false;
		AppInitializer.initApp(app, "JALBENOR", "BUDDY2", "V1.0");
		AppInitializer.sessionManager.clearUser();
		AppInitializer.userService.logout();
	}

	@After
	public void tearDown() throws Exception {
		Host.stop();
	}

	@Test
	public void registerThenLogInShowsTheUsersDetails() throws Exception {
		RegisterActivity register = registerForm();
		register.findViewById(R.id.btnregister).performClick();
		assertEquals(register.getString(R.string.user_emailempty), ShadowToast.getTextOfLatestToast());
		type(register, R.id.useremail, "Ann@Mail.example");
		register.findViewById(R.id.btnregister).performClick();
		Host.ok(ShadowAlertDialog.getLatestAlertDialog());
		final String ok = register.getString(R.string.user_signupok);
		waitFor(() -> ShadowAlertDialog.getLatestAlertDialog() != null
				&& ok.equals(shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getTitle().toString()));
		// the answer is shown from the UI thread: the request's thread ends
		waitFor(() -> Thread.getAllStackTraces().values().stream().noneMatch(
				stack -> Arrays.toString(stack).contains(RegisterActivity.class.getName() + "$")));
		Host.ok(ShadowAlertDialog.getLatestAlertDialog());
		waitFor(() -> shadowOf(register).peekNextStartedActivity() != null);
		Activity login = Host.next(register);
		waitFor(() -> true);
		type(login, R.id.email, "ann@mail.example");
		type(login, R.id.password, "secret1");
		login.findViewById(R.id.btnlogin).performClick();
		waitFor(() -> AppInitializer.userService.getUser() != null);
		assertEquals(MainActivity.class.getName(), shadowOf(login).getNextStartedActivity().getComponent().getClassName());

		MemberCenterActivity centre = Robolectric.buildActivity(MemberCenterActivity.class).setup().get();
		centre.findViewById(R.id.user_preferences).performClick();
		String details = shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString();
		assertTrue(details, details.contains(":Ann\n") && details.contains(":ann@mail.example\n") && details.contains(":555\n"));
	}

	@Test
	public void registeringWithNoAnswerShowsTheNetworkError() throws Exception {
		AppInitializer.primaryServerUrl = "http://127.0.0.1:1/webapi/"; // nothing listens there
		RegisterActivity register = registerForm();
		type(register, R.id.useremail, "eve@mail.example");
		register.findViewById(R.id.btnregister).performClick();
		Host.ok(ShadowAlertDialog.getLatestAlertDialog());
		final String network = register.getString(R.string.svc_error_network);
		waitFor(() -> network.equals(ShadowToast.getTextOfLatestToast()));
	}

	@Test
	public void wrongPasswordIsRefusedWithTheScreensMessage() throws Exception {
		registerAccount("bob@mail.example", "secret2");
		LoginActivity login = Robolectric.buildActivity(LoginActivity.class).setup().get();
		waitFor(() -> true);
		type(login, R.id.email, "bob@mail.example");
		type(login, R.id.password, "wrong");
		login.findViewById(R.id.btnlogin).performClick();
		final String refused = login.getString(R.string.faultcode_1101);
		waitFor(() -> refused.equals(ShadowToast.getTextOfLatestToast()));
		assertNull(AppInitializer.userService.getUser());
	}

	@Test
	public void productRegistrationIsRefusedAndShown() throws Exception {
		registerAccount("cay@mail.example", "secret3");
		assertEquals(0, AppInitializer.userService.login("cay@mail.example", "secret3", "p", "1", "u", "127.0.0.1"));
		JSONObject sn = new JSONObject();
		sn.put("sn", "AB1234567");
		sn.put("email", "cay@mail.example");
		sn.put("productid", AppConfig.pidFuelStatusCode);
		sn.put("dealercode", "D1");
		Host.server.putSn(sn);
		MemberCenterActivity centre = Robolectric.buildActivity(MemberCenterActivity.class).setup().get();
		centre.findViewById(R.id.user_product_registernew).performClick();
		Host.ok(ShadowAlertDialog.getLatestAlertDialog());
		Activity product = Host.next(centre);
		type(product, R.id.productsn, "ab 1234567");
		type(product, R.id.registercode, "999");
		product.findViewById(R.id.btnregister).performClick();
		Host.ok(ShadowAlertDialog.getLatestAlertDialog());
		final String refused = product.getString(R.string.snreg_1001);
		waitFor(() -> refused.equals(shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString()));
		assertNull(AppInitializer.sessionManager.getUser());
	}

	@Test
	public void logoutClearsTheStoredUser() throws Exception {
		registerAccount("dan@mail.example", "secret4");
		assertEquals(0, AppInitializer.userService.login("dan@mail.example", "secret4", "p", "1", "u", "127.0.0.1"));
		MemberCenterActivity centre = Robolectric.buildActivity(MemberCenterActivity.class).setup().get();
		centre.findViewById(R.id.user_account_logout).performClick();
		Host.ok(ShadowAlertDialog.getLatestAlertDialog());
		assertNull(AppInitializer.userService.getUser());
		User stored = AppInitializer.userPrefs.loadUser();
		assertTrue(stored == null || stored.getEmail() == null || stored.getEmail().isEmpty());
		assertEquals(MainActivity.class.getName(), shadowOf(centre).getNextStartedActivity().getComponent().getClassName());
	}

	private static void registerAccount(String email, String password) throws Exception {
		User user = new User();
		user.setEmail(email);
		user.setPassword(password);
		user.setName("Tester");
		final boolean[] done = {false};
		AppInitializer.userService.register(user, new ResultCallback<User>() {
			@Override
			public void onSuccess(User result) {
				done[0] = true;
			}
		});
		waitFor(() -> done[0]);
	}

	// the register screen with every field but the email filled
	private static RegisterActivity registerForm() {
		RegisterActivity register = Robolectric.buildActivity(RegisterActivity.class).setup().get();
		type(register, R.id.username, "Ann");
		type(register, R.id.password, "secret1");
		type(register, R.id.password1, "secret1");
		type(register, R.id.usercountry, "DE");
		type(register, R.id.useraddress, "Main St 1");
		type(register, R.id.userpostcode, "10115");
		type(register, R.id.phonenumber, "555");
		return register;
	}

	private static void type(Activity activity, int id, String text) {
		((EditText) activity.findViewById(id)).setText(text);
	}

	// worker threads post to the main looper: let them run, then idle it
	private static void waitFor(Callable<Boolean> done) throws Exception {
		for (int i = 0; i < 100; i++) {
			Thread.sleep(100);
			shadowOf(Looper.getMainLooper()).idle();
			if (done.call() && i > 2) return;
		}
		throw new AssertionError("timed out");
	}
}
