/*
 * End-to-end tests of the account screens under Robolectric: password and SMS-code login,
 * registration, password reset, the result screen, back navigation, input checks, the code
 * countdown and server refusals. Each test starts activities through start, drives them by setting
 * field text and performing clicks, and checks toasts, the stored user, app state, the next
 * started intents and the requests recorded by the server fixture. The server fixture and waitFor,
 * which awaits asynchronous results, come from AppTestCase. After each test the countdown timers
 * of every started activity are stopped and the started list is emptied.
 */
package cn.synelio.android;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.widget.TextView;

import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.List;

import org.junit.After;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowToast;

import cn.synelio.android.activity.LoginActivity;
import cn.synelio.android.activity.PushWebActivity;
import cn.synelio.android.activity.RegistActivity;
import cn.synelio.android.activity.SMSCodeActivity;
import cn.synelio.android.activity.SetPasswordActivity;
import cn.synelio.android.activity.StateActivity;
import cn.synelio.android.bean.User;
import cn.synelio.android.util.ActivityStackManager;
import cn.synelio.android.util.AppSettings;
import cn.synelio.android.util.AppState;
import cn.synelio.android.util.AppUtils;

public class AccountTest extends AppTestCase {

	/**
	 * Static, so it outlives each test instance; stopCountdowns empties it after every test.
	 */
	static final List<Activity> started = new ArrayList<Activity>();

	static <T extends Activity> T start(Class<T> cls, Intent intent) {
		// setup drives the activity through create, start and resume before it is returned.
		T activity = Robolectric.buildActivity(cls, intent).setup().get();
		started.add(activity);
		return activity;
	}

	/** The code screens' countdown timers outlive their screens: stop them before the next test. */
	@After
	public void stopCountdowns() throws Exception {
		for (Activity activity : started) {
			// Walks from the activity's own class up to Activity, not including it, since
			// timerStop may be declared in a superclass.
			for (Class<?> c = activity.getClass(); c != Activity.class; c = c.getSuperclass()) {
				for (Method m : c.getDeclaredMethods()) {
					// Any declared method with that name is called with no arguments, private ones
					// included through setAccessible.
					if (m.getName().equals("timerStop")) {
						m.setAccessible(true);
						m.invoke(activity);
					}
				}
			}
		}
		started.clear();
	}

	static <T extends Activity> T start(Class<T> cls) {
		// An explicit intent to the class, built from the application context.
		return start(cls, new Intent(MDDApplication.getInstance(), cls));
	}

	/**
	 * Sets the text directly, with no key events; text watchers on the field still run.
	 */
	static void type(Activity a, int id, String text) {
		((TextView) a.findViewById(id)).setText(text);
	}

	static void click(Activity a, int id) {
		// performClick runs the click listener at once on the test thread.
		a.findViewById(id).performClick();
	}

	static String text(Activity a, int id) {
		return ((TextView) a.findViewById(id)).getText().toString();
	}

	static String toast() {
		// Returns only the newest toast's text, so a check sees what the last action showed.
		return ShadowToast.getTextOfLatestToast();
	}

	static User user() {
		return AppSettings.getInstance().getUser();
	}

	static void waitForToast(String text) {
		// Polls through waitFor until the newest toast has exactly this text.
		waitFor("toast " + text, () -> text.equals(toast()));
	}

	/** Asks for a code on the screen and types the code the server sent into the code field. */
	static void getCode(Activity a, String phone, int phoneId, int buttonId, int codeId) {
		type(a, phoneId, phone);
		click(a, buttonId);
		waitForToast("验证码已发送，请您留意短信或来电");
		// A disabled button shows that the countdown started after the code was sent.
		assertFalse(a.findViewById(buttonId).isEnabled());
		type(a, codeId, server.lastCode(phone));
	}

	@Test
	public void passwordLoginStoresUserTearsAndOpensShortResume() {
		server.createUser("13900000001", "secret1");
		LoginActivity login = start(LoginActivity.class);
		type(login, R.id.login_normal_edt_name, "13900000001");
		type(login, R.id.login_normal_edt_pwd, "secret1");
		click(login, R.id.login_btn_login);
		waitFor("user", () -> user() != null);
		// The recorded login request carried the typed password.
		assertEquals("secret1", server.last("/v1/entry/login").field("password"));
		assertEquals("13900000001", user().getUsername());
		// A login flags the app state for a refresh.
		assertTrue(AppState.getInstance().needsRefresh);
		assertTrue(login.isFinishing());
		Intent next = shadowOf(login).getNextStartedActivity();
		// After this login the next screen is the web page with the short resume URL.
		assertEquals(ApiUrls.shortResumeUrl(), next.getStringExtra("url"));
		PushWebActivity page = start(PushWebActivity.class, next);
		assertEquals(ApiUrls.shortResumeUrl(), shadowOf(page.mddWebView).getLastLoadedUrl());
		next.putExtra("url", "/v1/view/a.html");
		// A relative URL extra is loaded under the server's base address.
		assertEquals(server.base() + "/v1/view/a.html", shadowOf(start(PushWebActivity.class, next).mddWebView).getLastLoadedUrl());
		// Waits until the server has the user's is_virgin set to 0.
		waitFor("tear", () -> server.user("13900000001").getIntValue("is_virgin") == 0);

		LoginActivity again = start(LoginActivity.class);
		type(again, R.id.login_normal_edt_name, "13900000001");
		type(again, R.id.login_normal_edt_pwd, "secret1");
		click(again, R.id.login_btn_login);
		waitFor("user", () -> user() != null);
		// With is_virgin at 0, a later login starts no web page.
		assertNull(shadowOf(again).getNextStartedActivity());
	}

	@Test
	public void smsCodeLogin() {
		LoginActivity login = start(LoginActivity.class);
		// Switches the login screen to its SMS code mode.
		click(login, R.id.login_tv_sms_code);
		getCode(login, "13900000002", R.id.login_vcode_edt_name, R.id.login_vcode_btn_getcode, R.id.login_vcode_edt_code);
		click(login, R.id.login_btn_login);
		waitFor("user", () -> user() != null);
		// Code login goes to the vlogin endpoint with the phone number.
		assertEquals("13900000002", server.last("/v1/entry/vlogin").field("phonenum"));
		assertEquals("13900000002", user().getUsername());
		assertTrue(login.isFinishing());
	}

	@Test
	public void registrationSignsUpSetsPasswordAndLogsIn() {
		LoginActivity login = start(LoginActivity.class);
		click(login, R.id.login_btn_register);
		// The registration screen is started from the intent that the login screen sent.
		RegistActivity regist = start(RegistActivity.class, shadowOf(login).getNextStartedActivity());
		getCode(regist, "13900000003", R.id.regist_edt_name, R.id.regist_btn_getcode, R.id.regist_edt_code);
		type(regist, R.id.regist_edt_pwd, "pw3");
		click(regist, R.id.regist_btn_regist);
		waitFor("logged in", () -> regist.isFinishing());
		// Registration signs up with the typed code and then sets the password through
		// set-password.
		assertEquals("pw3", server.last("/v1/user/set-password").field("password2"));
		assertEquals(text(regist, R.id.regist_edt_code), server.last("/v1/entry/signup").field("code"));
		assertEquals("13900000003", user().getUsername());
		// A successful registration also closes the login screen under it.
		assertTrue(regist.isFinishing() && login.isFinishing());

		// The new password then works for a normal login.
		LoginActivity byPassword = start(LoginActivity.class);
		type(byPassword, R.id.login_normal_edt_name, "13900000003");
		type(byPassword, R.id.login_normal_edt_pwd, "pw3");
		click(byPassword, R.id.login_btn_login);
		waitFor("user", () -> user() != null);
	}

	@Test
	public void forgottenPasswordResetsAndLogsIn() {
		server.createUser("13900000004", "old");
		LoginActivity login = start(LoginActivity.class);
		click(login, R.id.login_btn_forget);
		Intent intent = shadowOf(login).getNextStartedActivity();
		// The forgotten-password flow reuses SMSCodeActivity, chosen by the intent action, which
		// sets its title and button text.
		assertEquals("forgotPassword", intent.getAction());
		SMSCodeActivity sms = start(SMSCodeActivity.class, intent);
		assertEquals("忘记密码", text(sms, R.id.title_txt));
		assertEquals("下一步", text(sms, R.id.vcode_btn_submit));
		getCode(sms, "13900000004", R.id.vcode_edt_name, R.id.vcode_btn_getcode, R.id.vcode_edt_code);
		click(sms, R.id.vcode_btn_submit);
		// The next screen starts only after a server reply, so the test waits for the intent
		// before taking it.
		waitFor("set password screen", () -> shadowOf(sms).peekNextStartedActivity() != null);
		SetPasswordActivity set = start(SetPasswordActivity.class, shadowOf(sms).getNextStartedActivity());
		assertEquals("重设密码", text(set, R.id.title_txt));
		type(set, R.id.set_edt_pwd, "new4");
		type(set, R.id.set_edt_repwd, "new4");
		click(set, R.id.set_btn_submit);
		waitFor("logged in", () -> set.isFinishing());
		assertEquals("new4", server.last("/v1/user/set-password").field("password"));
		// A reset closes all three screens and leaves the user logged in.
		assertTrue(set.isFinishing() && sms.isFinishing() && login.isFinishing());
		assertEquals("13900000004", user().getUsername());
	}

	@Test
	public void stateScreenShowsRegistAndResetResults() {
		// The state extra picks the screen's texts, and phoneNum goes into the message.
		Intent regist = new Intent(MDDApplication.getInstance(), StateActivity.class)
				.putExtra("state", "regist").putExtra("phoneNum", "13900000005");
		StateActivity done = start(StateActivity.class, regist);
		assertEquals("注册成功", text(done, R.id.title_txt));
		assertEquals("恭喜您，手机号13900000005已注册成功", text(done, R.id.state_tv_info));
		click(done, R.id.state_btn_submit);
		assertTrue(done.isFinishing());
		// After a registration the button only closes the screen.
		assertNull(shadowOf(done).getNextStartedActivity());

		StateActivity reset = start(StateActivity.class,
				new Intent(MDDApplication.getInstance(), StateActivity.class).putExtra("state", "reset_password"));
		assertEquals("找回密码", text(reset, R.id.title_txt));
		assertEquals("登录", text(reset, R.id.state_btn_submit));
		click(reset, R.id.state_btn_submit);
		// After a reset the button opens the login screen.
		assertEquals(LoginActivity.class.getName(), shadowOf(reset).getNextStartedActivity().getComponent().getClassName());
	}

	@Test
	public void backClosesTheAuthScreenAndTakesItOffTheStack() {
		LoginActivity login = start(LoginActivity.class);
		RegistActivity regist = start(RegistActivity.class);
		// isLoading is set by hand to see which back press clears it.
		AppState.getInstance().isLoading = true;
		click(regist, R.id.title_btn_left);
		assertTrue(regist.isFinishing());
		// The stack manager drops the closed screen, leaving only login.
		assertEquals(1, ActivityStackManager.getInstance().getSize());
		assertTrue(AppState.getInstance().isLoading);
		click(login, R.id.title_btn_left);
		assertTrue(login.isFinishing());
		// Closing login, unlike closing registration, clears isLoading.
		assertFalse(AppState.getInstance().isLoading);
	}

	@Test
	public void phoneCheckAndEmptyMessages() {
		assertTrue(AppUtils.isMobileNumber("13912345678"));
		// The number accepted here has 11 digits starting with 13; a wrong prefix, 10 or 12
		// digits, a letter and null are all rejected.
		for (String bad : new String[] { "12912345678", "1391234567", "139123456789", "1391234567a", null }) {
			assertFalse(bad, AppUtils.isMobileNumber(bad));
		}
		// Baseline count of login requests, compared at the end to show that the local checks sent
		// none.
		int logins = server.received("/v1/entry/login").size();
		LoginActivity login = start(LoginActivity.class);
		click(login, R.id.login_btn_login);
		// Empty fields are refused before any phone check.
		assertEquals("账号或密码不能为空", toast());
		type(login, R.id.login_normal_edt_name, "1390000000");
		type(login, R.id.login_normal_edt_pwd, "x");
		click(login, R.id.login_btn_login);
		assertEquals("手机号码格式不正确", toast());
		click(login, R.id.login_tv_sms_code);
		// SMS mode checks the phone before asking for a code.
		type(login, R.id.login_vcode_edt_name, "2390000000");
		click(login, R.id.login_vcode_btn_getcode);
		assertEquals("手机号码格式不正确", toast());
		assertEquals(logins, server.received("/v1/entry/login").size());

		SetPasswordActivity set = start(SetPasswordActivity.class);
		type(set, R.id.set_edt_pwd, "a");
		click(set, R.id.set_btn_submit);
		// One empty field gives the empty message before the two passwords are compared.
		assertEquals("两个密码都不能为空", toast());
		type(set, R.id.set_edt_repwd, "b");
		click(set, R.id.set_btn_submit);
		assertEquals("两次输入的密码不一致", toast());
	}

	@Test
	public void countdownEndReenablesTheCodeButton() throws Exception {
		LoginActivity login = start(LoginActivity.class);
		click(login, R.id.login_tv_sms_code);
		getCode(login, "13900000006", R.id.login_vcode_edt_name, R.id.login_vcode_btn_getcode, R.id.login_vcode_edt_code);
		// Waits until the countdown shows 59 or 58 seconds, so it is known to be ticking.
		waitFor("59s", () -> text(login, R.id.login_vcode_btn_getcode).matches("重新获取5[89]s"));
		Field count = LoginActivity.class.getDeclaredField("timeCountDown");
		count.setAccessible(true);
		// Sets the remaining count to 1 so that the next tick ends the countdown without waiting a
		// minute.
		count.setInt(login, 1);
		waitFor("re-enabled", () -> login.findViewById(R.id.login_vcode_btn_getcode).isEnabled());
		assertEquals("重新获取", text(login, R.id.login_vcode_btn_getcode));
		// The end of the countdown restores the button text and resets the count to 60.
		assertEquals(60, count.getInt(login));
	}

	@Test
	public void serverRefusalsShowTheirMessages() {
		server.createUser("13900000007", "right");
		int sets = server.received("/v1/user/set-password").size();
		LoginActivity login = start(LoginActivity.class);
		type(login, R.id.login_normal_edt_name, "13900000007");
		type(login, R.id.login_normal_edt_pwd, "wrong");
		click(login, R.id.login_btn_login);
		// A wrong password shows the server's message, stores no user and keeps the screen open.
		waitForToast("手机号或密码错误");
		assertNull(user());
		assertFalse(login.isFinishing());

		RegistActivity regist = start(RegistActivity.class);
		type(regist, R.id.regist_edt_name, "13900000007");
		click(regist, R.id.regist_btn_getcode);
		waitForToast("该手机号已注册，请直接登录");
		// A refused code request leaves the button enabled, so no countdown started.
		assertTrue(regist.findViewById(R.id.regist_btn_getcode).isEnabled());
		type(regist, R.id.regist_edt_code, "000000");
		type(regist, R.id.regist_edt_pwd, "p");
		click(regist, R.id.regist_btn_regist);
		waitForToast("注册失败");
		// A failed signup sends no set-password request.
		assertEquals(sets, server.received("/v1/user/set-password").size());

	}
}
