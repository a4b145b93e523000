/*
 * Robolectric tests of WeChat sign-in. authorizeAs passes a fake account map, or null, to
 * a_2.setAccount, and bindTo also creates and binds a user on the in-memory server. The tests
 * follow LoginActivity, SMSCodeActivity and PushWebActivity to the requests the server records.
 * Login and binding go over HTTP, so the tests wait for a stored user, a toast, a started intent
 * or a loaded URL before asserting.
 */
package cn.synelio.android;

import static cn.synelio.android.AccountTest.click;
import static cn.synelio.android.AccountTest.getCode;
import static cn.synelio.android.AccountTest.start;
import static cn.synelio.android.AccountTest.text;
import static cn.synelio.android.AccountTest.toast;
import static cn.synelio.android.AccountTest.user;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;

import java.util.HashMap;
import java.util.Map;

import org.junit.After;
import org.junit.Test;
import org.robolectric.shadows.ShadowActivity;

import com.umeng.socialize.controller.SignInConfig;
import com.umeng.socialize.controller.a_2;
import com.umeng.socialize.sso.w;

import cn.synelio.android.activity.LoginActivity;
import cn.synelio.android.activity.PushWebActivity;
import cn.synelio.android.activity.SMSCodeActivity;
import cn.synelio.android.activity.StateActivity;
import cn.synelio.android.util.AppState;
import cn.synelio.android.util.WechatLogin;
import cn.synelio.android.webView.MDDWebViewResponder;

public class WechatTest extends AppTestCase {

	@After
	public void stopCountdowns() throws Exception {
		// SMS code countdowns started through AccountTest.getCode are stopped after each test by
		// running AccountTest's own cleanup on a new instance.
		new AccountTest().stopCountdowns();
	}

	/**
	 * The unionid and nickname are derived from the openid: "o1" gives "u-o1" and "nick-o1", which
	 * the tests find again in the request fields. A null openid passes null instead of the map,
	 * and the error test relies on that.
	 */
	static void authorizeAs(String openid) {
		Map<String, String> account = new HashMap<String, String>();
		account.put("openid", openid);
		account.put("unionid", "u-" + openid);
		account.put("nickname", "nick-" + openid);
		a_2.setAccount(openid == null ? null : account);
	}

	static void bindTo(String phone, String openid) {
		// Creates the phone's user with password "pw" and binds its id to the wechat openid on the
		// server. It then authorizes as that same openid, so the next WeChat login maps to this
		// user.
		server.bindThirdParty(server.createUser(phone, "pw").getIntValue("id"), "wechat", openid);
		authorizeAs(openid);
	}

	static LoginActivity wechatLogin() {
		LoginActivity login = start(LoginActivity.class);
		click(login, R.id.login_ll_use_weixin);
		return login;
	}

	@Test
	public void boundAccountLogsIn() {
		bindTo("13800000001", "o1");
		LoginActivity login = wechatLogin();
		waitFor("user", () -> user() != null);
		assertEquals("13800000001", user().getUsername());
		assertEquals("u-o1", server.last("/v1/entry/t-login").field("params[unionid]"));
		assertEquals("nick-o1", server.last("/v1/entry/t-login").field("params[nickname]"));
		assertTrue(login.isFinishing());
		assertTrue(AppState.getInstance().needsRefresh);
	}

	@Test
	public void unboundAccountBindsAPhoneThenLogsIn() {
		// The openid is authorized but bound to no user, so the server refuses t-login. The app
		// must then start the bind screen for result, with request code 4360, action bindPhoneNum
		// and the platform and openid extras, and show no toast and store no user.
		authorizeAs("o2");
		LoginActivity login = wechatLogin();
		waitFor("bind screen", () -> shadowOf(login).peekNextStartedActivityForResult() != null);
		ShadowActivity.IntentForResult next = shadowOf(login).getNextStartedActivityForResult();
		assertEquals(4360, next.requestCode);
		assertEquals("bindPhoneNum", next.intent.getAction());
		assertEquals("wechat", next.intent.getStringExtra("platform"));
		assertEquals("o2", next.intent.getStringExtra("params[openid]"));
		assertNull(toast());
		assertNull(user());

		// SMSCodeActivity is started with the exact intent LoginActivity asked for, so it sees the
		// same action and extras. It sends the openid on as params[app_openid].
		SMSCodeActivity bind = start(SMSCodeActivity.class, next.intent);
		assertEquals("绑定手机号", text(bind, R.id.title_txt));
		assertEquals("绑定", text(bind, R.id.vcode_btn_submit));
		getCode(bind, "13800000002", R.id.vcode_edt_name, R.id.vcode_btn_getcode, R.id.vcode_edt_code);
		click(bind, R.id.vcode_btn_submit);
		waitFor("bound", () -> "绑定成功".equals(toast()));
		assertEquals("o2", server.last("/v1/user/bind-third-party-account").field("params[app_openid]"));
		assertEquals("nick-o2", server.last("/v1/user/bind-third-party-account").field("params[nickname]"));
		// A successful bind finishes both the bind screen and the login screen. The WeChat login
		// that follows then succeeds as the bound phone.
		assertTrue(bind.isFinishing() && login.isFinishing());
		assertTrue(AppState.getInstance().needsRefresh);

		wechatLogin();
		waitFor("user", () -> user() != null);
		assertEquals("13800000002", user().getUsername());
	}

	@Test
	public void authorizationErrorReachesTheListenerOnly() {
		authorizeAs(null);
		String[] got = new String[2];
		// The count is taken before either attempt, so the final assertion proves neither path
		// sent a t-login request.
		int tries = server.received("/v1/entry/t-login").size();
		LoginActivity login = start(LoginActivity.class);
		// Called directly, WechatLogin reports only through its listener: a null user, a non-null
		// error and no toast. The login button's path shows the toast and keeps the screen open.
		new WechatLogin(login, (userInfo, error) -> { got[0] = userInfo; got[1] = error; }).login();
		idle();
		assertNull(got[0]);
		assertNotNull(got[1]);
		assertNull(toast());
		click(login, R.id.login_ll_use_weixin);
		idle();
		assertEquals("微信登录失败", toast());
		assertFalse(login.isFinishing());
		assertEquals(tries, server.received("/v1/entry/t-login").size());
	}

	@Test
	public void pageAuthOfType2CallsThePageBack() {
		bindTo("13800000003", "o3");
		PushWebActivity page = start(PushWebActivity.class,
				new Intent(MDDApplication.getInstance(), PushWebActivity.class).putExtra("url", "/v1/view/x.html"));
		((MDDWebViewResponder) shadowOf(page.mddWebView).getJavascriptInterface("MDDNative")).auth("{\"type\":2}", "cb3");
		waitFor("callback", () -> "javascript:cb3()".equals(shadowOf(page.mddWebView).getLastLoadedUrl()));
		assertEquals("o3", server.last("/v1/entry/t-login").field("params[openid]"));
	}

	@Test
	public void activityResultGoesToTheSsoHandlerOfItsRequestCode() {
		SignInConfig config = a_2.a("com.umeng.login").a();
		w handler = new w();
		// The handler is registered only under 5001, so of the two results delivered below, only
		// the first may reach it. It must arrive exactly once, with its result code and data
		// intact.
		config.setSsoHandler(5001, handler);
		try {
			LoginActivity login = start(LoginActivity.class);
			Intent asked = new Intent(login, StateActivity.class);
			Intent other = new Intent(login, PushWebActivity.class);
			login.startActivityForResult(asked, 5001);
			login.startActivityForResult(other, 5002);
			Intent data = new Intent().putExtra("k", "v");
			shadowOf(login).receiveResult(asked, Activity.RESULT_OK, data);
			shadowOf(login).receiveResult(other, Activity.RESULT_CANCELED, null);
			assertEquals(1, handler.getCallCount());
			assertEquals(5001, handler.getLastRequestCode());
			assertEquals(Activity.RESULT_OK, handler.getLastResultCode());
			assertEquals(data, handler.getLastData());
		} finally {
			// Unregisters the handler even when an assertion above fails.
			config.setSsoHandler(5001, null);
		}
	}
}
