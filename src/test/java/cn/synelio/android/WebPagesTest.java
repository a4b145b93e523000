/*
 * Robolectric tests of the app's web layer, each driving real activities and fragments against the
 * in-memory server inherited from AppTestCase. The link and cache tests call the WebViewClient
 * that PushWebActivity installs on mddWebView directly, then check what it returns or which intent
 * it starts. The tab tests build MainActivity and click its bottom bar. Started intents queue up
 * on the shadow activity, so each check pops exactly one, in the order the links were followed.
 * Steps that depend on the network end in waitFor or awaitReplies, because HTTP callbacks run only
 * once the main looper is idled.
 */
package cn.synelio.android;

import static cn.synelio.android.WebBridgeTest.login;
import static cn.synelio.android.WebBridgeTest.page;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.Intent;
import android.os.Environment;
import android.webkit.WebResourceResponse;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.TextView;

import com.alibaba.fastjson.JSONObject;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowActivity.IntentForResult;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowWebView;

import cn.synelio.android.activity.LoginActivity;
import cn.synelio.android.activity.MainActivity;
import cn.synelio.android.activity.MessageActivity;
import cn.synelio.android.activity.PushWebActivity;
import cn.synelio.android.cache.WebCache;
import cn.synelio.android.fragment.BaseFragment;
import cn.synelio.android.fragment.MiFragment;
import cn.synelio.android.util.AppSettings;
import cn.synelio.android.util.AppState;
import cn.synelio.android.util.AppUtils;

/** Web pages: links, cached pages, the message screen and the 我的 tab. */
public class WebPagesTest extends AppTestCase {

	/**
	 * Pops the next intent started by from and checks that it targets PushWebActivity. It then
	 * builds that screen from the intent and returns the URL its web view loaded. Each call
	 * consumes one started intent, so calls must match the followed links one for one.
	 */
	private static String lastUrl(PushWebActivity from) {
		Intent push = shadowOf(from).getNextStartedActivity();
		assertEquals(PushWebActivity.class.getName(), push.getComponent().getClassName());
		return shadowOf(Robolectric.buildActivity(PushWebActivity.class, push).setup().get().mddWebView).getLastLoadedUrl();
	}

	/**
	 * Drains the whole response stream and decodes it as UTF-8. A null response would throw here,
	 * so the null cases are asserted directly instead.
	 */
	private static String read(WebResourceResponse r) throws Exception {
		InputStream in = r.getData();
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		in.transferTo(out);
		return out.toString("UTF-8");
	}

	private static MainActivity main() {
		return Robolectric.buildActivity(MainActivity.class).setup().get();
	}

	/**
	 * Idling after the click lets the fragment transaction commit before fl_content is read. The
	 * cast fails if the fragment shown there is not a BaseFragment.
	 */
	private static BaseFragment tab(MainActivity main, int bar) {
		main.findViewById(bar).performClick();
		idle();
		return (BaseFragment) main.getSupportFragmentManager().findFragmentById(R.id.fl_content);
	}

	/** The HTTP client's threads have read their replies: their callbacks wait on the main looper. */
	private static void awaitReplies(String path, int count) {
		// Both conditions are needed. The request count can be reached before the client thread
		// has handed its reply to the looper, and the idle that follows runs the callbacks it
		// posted.
		waitFor(path, () -> server.received(path).size() >= count && Thread.getAllStackTraces().keySet().stream()
				.noneMatch(t -> t.getName().equals("http-client") && t.getState() == Thread.State.RUNNABLE));
		idle();
	}

	@Test
	public void linksRouteByScheme() {
		PushWebActivity a = page("/v1/view/a.html");
		WebViewClient client = shadowOf(a.mddWebView).getWebViewClient();
		assertTrue(client.shouldOverrideUrlLoading(a.mddWebView, "mdd:///v1/view/job/detail.html?id=3"));
		assertEquals(server.base() + "/v1/view/job/detail.html?id=3", lastUrl(a));
		assertTrue(client.shouldOverrideUrlLoading(a.mddWebView, "http://other.example/p.html"));
		assertEquals("http://other.example/p.html", lastUrl(a));
		assertTrue(client.shouldOverrideUrlLoading(a.mddWebView, "tel:10086"));
		Intent call = shadowOf(a).getNextStartedActivity();
		assertEquals(Intent.ACTION_CALL, call.getAction());
		assertEquals("tel:10086", call.getDataString());
		assertFalse(client.shouldOverrideUrlLoading(a.mddWebView, "https://secure.example/p.html"));
		assertNull(shadowOf(a).getNextStartedActivity());
		assertEquals("https://secure.example/p.html", shadowOf(page("https://secure.example/p.html").mddWebView).getLastLoadedUrl());
	}

	/**
	 * The sms: number becomes an smsto: URI, and the percent-encoded body query becomes the
	 * sms_body extra, decoded to the asserted text. With no body, the extra is an empty string
	 * rather than null.
	 */
	@Test
	public void smsSplitsNumberAndBody() {
		PushWebActivity a = page("/v1/view/a.html");
		WebViewClient client = shadowOf(a.mddWebView).getWebViewClient();
		assertTrue(client.shouldOverrideUrlLoading(a.mddWebView, "sms:10690001?body=%E6%8A%A5%E5%90%8D%203"));
		Intent sms = shadowOf(a).getNextStartedActivity();
		assertEquals(Intent.ACTION_SENDTO, sms.getAction());
		assertEquals("smsto:10690001", sms.getDataString());
		assertEquals("报名 3", sms.getStringExtra("sms_body"));
		assertTrue(client.shouldOverrideUrlLoading(a.mddWebView, "sms:10690002"));
		sms = shadowOf(a).getNextStartedActivity();
		assertEquals("smsto:10690002", sms.getDataString());
		assertEquals("", sms.getStringExtra("sms_body"));
	}

	@Test
	public void pagesComeFromCacheThenAssetsElseNetwork() throws Exception {
		ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
		PushWebActivity a = page("/v1/view/a.html");
		WebViewClient client = shadowOf(a.mddWebView).getWebViewClient();
		String index = server.base() + "/v1/view/index.html?city_id=3";
		WebCache cache = WebCache.getInstance();
		// Writing the temp file and promoting it must succeed (true) for the page to count as
		// cached. The interception below then serves these exact bytes as text/html.
		Files.write(new File(cache.tempFilePath(index)).toPath(), "<p>cached</p>".getBytes(StandardCharsets.UTF_8));
		assertTrue(cache.promoteTempToCache(index));

		WebResourceResponse r = client.shouldInterceptRequest(a.mddWebView, index);
		assertEquals("text/html", r.getMimeType());
		assertEquals("<p>cached</p>", read(r));
		// The same path on a different host is not intercepted and returns null.
		assertNull(client.shouldInterceptRequest(a.mddWebView, "http://cdn.example/v1/view/index.html"));

		cache.deleteCached(index);
		// Once the cache entry is deleted, the same URL, query included, falls through to the
		// bundled asset copy of that path.
		assertEquals("<p>asset</p>", read(client.shouldInterceptRequest(a.mddWebView, index)));
		// Neither the doubled slash nor the ?v=2 query stops the lookup: lib.js is still found
		// among the assets and typed as JavaScript.
		r = client.shouldInterceptRequest(a.mddWebView, server.base() + "//v1/view/lib.js?v=2");
		assertEquals("application/javascript", r.getMimeType());
		assertEquals("var lib=1;", read(r));
		// A path found in neither the cache nor the assets gives null, and so does the bare base
		// URL, which has no path.
		assertNull(client.shouldInterceptRequest(a.mddWebView, server.base() + "/v1/view/none.css"));
		assertNull(client.shouldInterceptRequest(a.mddWebView, server.base()));
	}

	/** Robolectric ignores the web debugging switch: this keeps what the app set. */
	@Implements(WebView.class)
	public static class ShadowDebuggingSwitch extends ShadowWebView {
		/**
		 * Stays null until the app calls setWebContentsDebuggingEnabled, so Boolean.FALSE in the
		 * test below proves the call was made with false rather than skipped.
		 */
		static Boolean debugging;

		@Implementation
		public static void setWebContentsDebuggingEnabled(boolean enabled) {
			debugging = enabled;
		}
	}

	@Test
	@Config(shadows = ShadowDebuggingSwitch.class)
	public void pagesAreNotDebuggableAndAClosedPageReleasesItsWebView() {
		ActivityController<PushWebActivity> c = WebBridgeTest.controller("/v1/view/a.html");
		assertEquals(Boolean.FALSE, ShadowDebuggingSwitch.debugging);
		WebView web = c.get().mddWebView;
		// Taking the controller through pause, stop and destroy must reach destroy on the page's
		// own WebView, checked on the view captured beforehand.
		c.pause().stop().destroy();
		assertTrue(shadowOf(web).wasDestroyCalled());
	}

	@Test
	public void messageIconOpensMessagePage() {
		MainActivity main = main();
		BaseFragment home = tab(main, R.id.buttom_bar1);
		// The right button of the home tab's title bar is expected to start MessageActivity. That
		// screen is then built from the captured intent.
		home.titleBar.findViewById(R.id.title_btn_right).performClick();
		Intent next = shadowOf(main).getNextStartedActivity();
		assertEquals(MessageActivity.class.getName(), next.getComponent().getClassName());
		MessageActivity msg = Robolectric.buildActivity(MessageActivity.class, next).setup().get();
		assertEquals("消息", ((TextView) msg.findViewById(R.id.title_txt)).getText().toString());
		assertEquals(ApiUrls.msgUrl(), shadowOf(msg.mddWebView).getLastLoadedUrl());
	}

	@Test
	public void miTabStoresFreshUserAndTellsPageAboutSchedules() {
		JSONObject user = login("13900000001");
		// A clone with a changed username is stored first, so the wait below can only pass once
		// the tab has replaced it with the profile the server returns.
		JSONObject stale = (JSONObject) user.clone();
		stale.put("username", "旧名字");
		AppSettings.getInstance().setUserJson(stale.toJSONString());
		MiFragment mi = (MiFragment) tab(main(), R.id.buttom_bar3);
		assertEquals(ApiUrls.userCenterUrl(), shadowOf(mi.mddWebView).getLastLoadedUrl());
		waitFor("fresh user", () -> "13900000001".equals(AppSettings.getInstance().getUser().getUsername()));

		WebViewClient client = shadowOf(mi.mddWebView).getWebViewClient();
		// Each onPageFinished for the user-center URL queries /time-book/schedule with the date
		// that AppUtils.formatDate(null) gives. With no schedule, the page is told clock(false).
		client.onPageFinished(mi.mddWebView, ApiUrls.userCenterUrl());
		waitFor("no schedule", () -> "javascript:window.MDDWeb.clock(false)".equals(shadowOf(mi.mddWebView).getLastLoadedUrl()));
		assertEquals(AppUtils.formatDate(null), server.last("/time-book/schedule").field("date"));

		// Once the server holds a schedule for that user and date, the same call makes the page
		// get clock(true). The schedule is also kept in AppState.workerSchedules.
		server.addSchedule(user.getIntValue("id"), AppUtils.formatDate(null), "早班");
		client.onPageFinished(mi.mddWebView, ApiUrls.userCenterUrl());
		waitFor("a schedule", () -> "javascript:window.MDDWeb.clock(true)".equals(shadowOf(mi.mddWebView).getLastLoadedUrl()));
		assertEquals("早班", AppState.getInstance().workerSchedules.get(0).task_title);
	}

	@Test
	public void profile401AsksToLogInAgainOtherFailuresAreIgnored() {
		login("13900000002");
		// A single 500 on the profile must show no dialog and leave the stored user in place. The
		// count is taken before opening the tab, so requests made during login cannot satisfy the
		// wait.
		server.failNext("/v1/user/profile", 500);
		int before = server.received("/v1/user/profile").size();
		tab(main(), R.id.buttom_bar3);
		awaitReplies("/v1/user/profile", before + 1);
		Dialog latest = ShadowDialog.getLatestDialog();
		assertTrue(latest == null || !latest.isShowing());
		assertEquals("13900000002", AppSettings.getInstance().getUser().getUsername());

		// The server does not know this token, so its profile reply is a 401. That reply brings up
		// the re-login dialog. Confirming it clears the stored user and starts LoginActivity for
		// result with request code 4352.
		AppSettings.getInstance().setUserJson("{\"id\":1,\"username\":\"x\",\"access_token\":\"unknown\"}");
		MainActivity main = main();
		tab(main, R.id.buttom_bar3);
		waitFor("re-login dialog", () -> ShadowDialog.getLatestDialog() != null && ShadowDialog.getLatestDialog().isShowing());
		Dialog dialog = ShadowDialog.getLatestDialog();
		assertEquals("账户异常，请重新登录", ((TextView) dialog.findViewById(R.id.customdialog_message)).getText().toString());
		dialog.findViewById(R.id.customdialog_confirm_btn).performClick();
		assertNull(AppSettings.getInstance().getUser());
		IntentForResult login = shadowOf(main).getNextStartedActivityForResult();
		assertEquals(LoginActivity.class.getName(), login.intent.getComponent().getClassName());
		assertEquals(4352, login.requestCode);
	}
}
