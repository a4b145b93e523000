/*
 * Calls the page-facing MDDNative interface directly from Java on live PushWebActivity instances
 * and checks what each call does: the javascript: URLs loaded back into the page, activities
 * started for a result with their request codes, dialogs, toasts, stored settings, and records on
 * the test server. controller and page open a page with its "url" extra, mdd fetches the interface
 * object registered on the web view, and last reads the web view's last loaded URL, where every
 * page callback shows up. login, locateAt and loadSchedules seed the current user, a GPS fix and
 * the worker schedules before a call. Several pages stay open at once, so cross-page effects such
 * as refreshAll can be observed.
 */
package cn.synelio.android;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.location.Location;
import android.location.LocationManager;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.TextView;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;

import java.util.ArrayList;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity.IntentForResult;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLocationManager;
import org.robolectric.shadows.ShadowToast;

import cn.synelio.android.activity.LiveAddressActivity;
import cn.synelio.android.activity.LoginActivity;
import cn.synelio.android.activity.MDDActivity;
import cn.synelio.android.activity.PersonalAuthActivity;
import cn.synelio.android.activity.PushWebActivity;
import cn.synelio.android.activity.RegistActivity;
import cn.synelio.android.bean.WorkerSchedule;
import cn.synelio.android.util.AppSettings;
import cn.synelio.android.util.AppState;
import cn.synelio.android.util.AppUtils;
import cn.synelio.android.webView.MDDWebViewResponder;

/** The page's MDDNative calls on a real PushWebActivity. */
public class WebBridgeTest extends AppTestCase {
	/**
	 * Marker that a page's last URL contains once the page has been told to refresh. Tests check
	 * with contains, not equality.
	 */
	static final String REFRESH = "window.MDDNative.refresh()";

	/**
	 * setup() takes the page all the way to resumed. The controller is returned for tests that
	 * need to pause and resume it.
	 */
	static ActivityController<PushWebActivity> controller(String url) {
		return Robolectric.buildActivity(PushWebActivity.class, new Intent().putExtra("url", url)).setup();
	}

	static PushWebActivity page(String url) {
		return controller(url).get();
	}

	/**
	 * The object registered on the web view under MDDNative, cast to the responder type.
	 */
	static MDDWebViewResponder mdd(MDDActivity a) {
		return (MDDWebViewResponder) shadowOf(a.mddWebView).getJavascriptInterface("MDDNative");
	}

	static String last(MDDActivity a) {
		return shadowOf(a.mddWebView).getLastLoadedUrl();
	}

	/** The argument a page callback got ("javascript:cb({...})"). */
	static JSONObject arg(String js) {
		// Parses the text between the first '(' and the last ')' as a JSON object, so
		// javascript:onLoc({"lat":31.23}) gives {"lat":31.23}. It only suits object arguments; a
		// quoted string such as '1' would not parse as an object.
		return JSON.parseObject(js.substring(js.indexOf('(') + 1, js.lastIndexOf(')')));
	}

	/**
	 * Each call creates a user on the test server and stores that user's JSON as the current user.
	 */
	static JSONObject login(String phone) {
		JSONObject user = server.createUser(phone, "secret12");
		AppSettings.getInstance().setUserJson(user.toJSONString());
		return user;
	}

	/**
	 * Grants fine location, enables GPS and sets a last-known fix stamped with the current time.
	 * Call it before building the page or making the call that reads location.
	 */
	static void locateAt(double lat, double lng) {
		shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION);
		ShadowLocationManager lm = shadowOf((LocationManager) RuntimeEnvironment.getApplication()
				.getSystemService(Context.LOCATION_SERVICE));
		lm.setLocationEnabled(true);
		lm.setProviderEnabled(LocationManager.GPS_PROVIDER, true);
		Location l = new Location(LocationManager.GPS_PROVIDER);
		l.setLatitude(lat);
		l.setLongitude(lng);
		l.setTime(System.currentTimeMillis());
		lm.setLastKnownLocation(LocationManager.GPS_PROVIDER, l);
	}

	/**
	 * Replaces the schedule list rather than appending to it. Each title is registered on the
	 * server for userId, and the server's id is copied into the local schedule so that clock
	 * records can be matched by schedule_id.
	 */
	static void loadSchedules(int userId, String... titles) {
		AppState.getInstance().workerSchedules = new ArrayList<>();
		for (String title : titles) {
			WorkerSchedule s = new WorkerSchedule();
			s.id = server.addSchedule(userId, AppUtils.formatDate(null), title).getIntValue("id");
			s.task_title = title;
			AppState.getInstance().workerSchedules.add(s);
		}
	}

	@Test
	public void userBaseUrlVersionAndStoredFlags() {
		MDDWebViewResponder mdd = mdd(page("/v1/view/a.html"));
		// Before login, user() returns an empty object. version joins the app version, v1 and the
		// stored html version, so 2.1 and 35 give android_2.1_v1_35.
		assertEquals("{}", mdd.user());
		assertEquals(ApiUrls.apiFallback, mdd.baseUrl());
		AppSettings.getInstance().setHtmlVersion("35");
		assertEquals("android_2.1_v1_35", mdd.version());
		JSONObject user = login("13800000001");
		assertEquals(user.getString("access_token"), JSON.parseObject(mdd.user()).getString("access_token"));
		// These flags are written into the stored user JSON, and the stored token is kept.
		mdd.resume(true);
		mdd.hasBasicInfo(true);
		JSONObject stored = JSON.parseObject(AppSettings.getInstance().getUserJson());
		assertTrue(stored.getBooleanValue("has_resume") && stored.getBooleanValue("has_basicinfo"));
		assertEquals(user.getString("access_token"), stored.getString("access_token"));
	}

	@Test
	public void alertConfirmAndLoading() {
		PushWebActivity a = page("/v1/view/a.html");
		MDDWebViewResponder mdd = mdd(a);
		mdd.alert("已保存");
		assertEquals("已保存", ShadowToast.getTextOfLatestToast());
		// The loop confirms once, then cancels, so the cancel callback is the last one. This shows
		// cancel yields '0'; the confirm below yields '1', and it is delivered without needing
		// idle.
		for (int button : new int[] { R.id.customdialog_confirm_btn, R.id.customdialog_cancel_btn }) {
			mdd.confirm("确定删除吗？", "onDel");
			ShadowDialog.getLatestDialog().findViewById(button).performClick();
			idle();
		}
		assertEquals("javascript:window.onDel('0')", last(a));
		mdd.confirm("再来", "onDel");
		ShadowDialog.getLatestDialog().findViewById(R.id.customdialog_confirm_btn).performClick();
		assertEquals("javascript:window.onDel('1')", last(a));
		// startLoading shows a dialog, and stopLoading dismisses that same dialog.
		mdd.startLoading("加载中");
		Dialog loading = ShadowDialog.getLatestDialog();
		assertTrue(loading.isShowing());
		mdd.stopLoading();
		assertFalse(loading.isShowing());
	}

	@Test
	public void refreshAllRefreshPopAndPopWithRefreshForward() {
		PushWebActivity first = page("/v1/view/a.html");
		PushWebActivity second = page("/v1/view/b.html");
		// refreshAll reaches every open page, while refresh reloads only the page that called it.
		mdd(second).refreshAll();
		assertTrue(last(first).contains(REFRESH) && last(second).contains(REFRESH));
		mdd(second).refresh();
		assertEquals(1, shadowOf(second.mddWebView).getReloadInvocations());
		assertEquals(0, shadowOf(first.mddWebView).getReloadInvocations());

		PushWebActivity third = page("/v1/view/c.html");
		// Finishes the top page and refreshes only the page below it, which stays open.
		mdd(third).popWithRefreshForward();
		assertTrue(third.isFinishing());
		assertTrue(last(second).contains(REFRESH));
		assertFalse(second.isFinishing());
		// Putting a known URL on the first page shows that a plain pop injects nothing into the
		// other pages.
		first.mddWebView.loadUrl("about:blank");
		mdd(second).pop();
		assertTrue(second.isFinishing());
		assertEquals("about:blank", last(first));
	}

	@Test
	public void authOpensLoginOnceAndReloadsPagesWhenLoginChanged() {
		PushWebActivity other = page("/v1/view/a.html");
		ActivityController<PushWebActivity> c = controller("/v1/view/b.html");
		PushWebActivity a = c.get();
		// With type 1, auth opens RegistActivity. The next call, made before the page resumes,
		// starts nothing; after pause/resume, auth opens LoginActivity with the same request code.
		mdd(a).auth("{\"type\":1}");
		IntentForResult regist = shadowOf(a).getNextStartedActivityForResult();
		assertEquals(RegistActivity.class.getName(), regist.intent.getComponent().getClassName());
		assertEquals(4352, regist.requestCode);
		mdd(a).auth("{}", "cb");
		assertNull(shadowOf(a).getNextStartedActivityForResult());
		c.pause().resume();

		mdd(a).auth("{}", "cb");
		IntentForResult login = shadowOf(a).getNextStartedActivityForResult();
		assertEquals(LoginActivity.class.getName(), login.intent.getComponent().getClassName());
		assertEquals(4352, login.requestCode);
		LoginActivity loginScreen = Robolectric.buildActivity(LoginActivity.class, login.intent).setup().get();
		// A cancelled login refreshes no other page.
		shadowOf(a).receiveResult(login.intent, Activity.RESULT_CANCELED, null);
		assertFalse(last(other).contains(REFRESH));

		// A successful login followed by RESULT_OK refreshes every open page and clears
		// needsRefresh.
		loginScreen.authSuccessful("{\"success\":true,\"result\":" + server.createUser("13800000002", "secret12") + "}");
		shadowOf(a).receiveResult(login.intent, Activity.RESULT_OK, null);
		assertTrue(last(other).contains(REFRESH) && last(a).contains(REFRESH));
		assertFalse(AppState.getInstance().needsRefresh);
	}

	@Test
	public void addressChosenInLiveAddressComesBackToPage() {
		locateAt(39.91, 116.40);
		PushWebActivity a = page("/v1/view/resume.html");
		// The passed address prefills the search box, and the nearby list fills asynchronously.
		mdd(a).address("{\"address\":{\"city\":\"北京\",\"address\":\"朝阳路1号\"}}", "onAddr");
		IntentForResult pick = shadowOf(a).getNextStartedActivityForResult();
		assertEquals(LiveAddressActivity.class.getName(), pick.intent.getComponent().getClassName());
		assertEquals(4353, pick.requestCode);
		LiveAddressActivity live = Robolectric.buildActivity(LiveAddressActivity.class, pick.intent).setup().get();
		assertEquals("朝阳路1号", ((TextView) live.findViewById(R.id.autotv_search)).getText().toString());
		ListView list = (ListView) live.findViewById(R.id.lv_near_addr);
		waitFor("nearby addresses", () -> list.getAdapter().getCount() > 0);
		list.performItemClick(null, 0, 0);
		assertTrue(live.isFinishing());
		// The result is handed back to the caller by hand, since these activities are built
		// separately. The callback carries the coordinates set by locateAt.
		shadowOf(a).receiveResult(pick.intent, shadowOf(live).getResultCode(), shadowOf(live).getResultIntent());
		assertTrue(last(a).startsWith("javascript:onAddr("));
		JSONObject got = arg(last(a));
		assertEquals(39.91, got.getDoubleValue("lat"), 1e-6);
		assertEquals(116.40, got.getDoubleValue("lng"), 1e-6);
	}

	@Test
	public void locationGoesToCallback() {
		locateAt(31.23, 121.47);
		PushWebActivity a = page("/v1/view/a.html");
		mdd(a).location("onLoc");
		// The location arrives asynchronously, and this callback carries the window. prefix.
		waitFor("location callback", () -> last(a).startsWith("javascript:window.onLoc("));
		assertEquals(31.23, arg(last(a)).getDoubleValue("lat"), 1e-6);
		assertEquals(121.47, arg(last(a)).getDoubleValue("lng"), 1e-6);
	}

	@Test
	public void shareOpensChooserWithModel() {
		PushWebActivity a = page("/v1/view/job.html");
		// The chooser wraps an ACTION_SEND intent. Its subject is the title, and its text is desc
		// followed directly by url, so the trailing space in desc acts as the separator.
		mdd(a).share("{\"base\":{\"title\":\"好兼职\",\"desc\":\"快来看 \",\"url\":\"http://x.example/j/1\",\"img\":\"/i.png\"},\"ext\":\"\"}");
		Intent chooser = shadowOf(a).getNextStartedActivity();
		assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
		Intent send = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
		assertEquals(Intent.ACTION_SEND, send.getAction());
		assertEquals("好兼职", send.getStringExtra(Intent.EXTRA_SUBJECT));
		assertEquals("快来看 http://x.example/j/1", send.getStringExtra(Intent.EXTRA_TEXT));
	}

	@Test
	public void clockRecordsTheOneScheduleAtOnce() {
		JSONObject user = login("13800000003");
		loadSchedules(user.getIntValue("id"), "早班");
		locateAt(30.5, 114.3);
		PushWebActivity a = page("/v1/view/user/center-index.html");
		int before = server.records().size();
		// With exactly one schedule, the clock is recorded at once and no sheet appears. The
		// callback gets state 1, and the record holds that schedule's id and the fix, stored as
		// strings.
		mdd(a).clock("onClock");
		waitFor("clock reply", () -> last(a).startsWith("javascript:onClock("));
		assertEquals(1, arg(last(a)).getIntValue("state"));
		JSONObject record = server.records().get(before);
		assertEquals(AppState.getInstance().workerSchedules.get(0).id, record.getIntValue("schedule_id"));
		assertEquals(30.5, Double.parseDouble(record.getString("lat")), 1e-6);
		assertEquals(114.3, Double.parseDouble(record.getString("lng")), 1e-6);
	}

	@Test
	public void clockOffersSeveralSchedulesAndReportsFailureAndNoLocation() {
		PushWebActivity a = page("/v1/view/user/center-index.html");
		// With no fix set yet in this test, the callback gets state -1.
		mdd(a).clock("onClock");
		waitFor("no location", () -> last(a).startsWith("javascript:onClock("));
		assertEquals(-1, arg(last(a)).getIntValue("state"));

		JSONObject user = login("13800000004");
		loadSchedules(user.getIntValue("id"), "早班", "晚班");
		locateAt(30.5, 114.3);
		int before = server.records().size();
		mdd(a).clock("onClock2");
		// Two schedules raise an action sheet that lists them in order. Item 1 is the second
		// schedule, and choosing it records against that schedule's id.
		waitFor("action sheet", () -> ShadowDialog.getLatestDialog() != null && ShadowDialog.getLatestDialog().isShowing());
		Dialog sheet = ShadowDialog.getLatestDialog();
		assertEquals("请选择操作", ((TextView) sheet.findViewById(R.id.txt_title)).getText().toString());
		ViewGroup items = (ViewGroup) sheet.findViewById(R.id.lLayout_content);
		assertEquals("晚班", ((TextView) items.getChildAt(1)).getText().toString());
		items.getChildAt(1).performClick();
		waitFor("clock reply", () -> last(a).startsWith("javascript:onClock2("));
		assertEquals(1, arg(last(a)).getIntValue("state"));
		assertEquals(before + 1, server.records().size());
		assertEquals(AppState.getInstance().workerSchedules.get(1).id, server.records().get(before).getIntValue("schedule_id"));

		loadSchedules(user.getIntValue("id"), "夜班");
		// A server failure on the record call gives state 0.
		server.failNext("/time-book/record", 500);
		mdd(a).clock("onClock3");
		waitFor("failed clock", () -> last(a).startsWith("javascript:onClock3("));
		assertEquals(0, arg(last(a)).getIntValue("state"));

		// The schedule is registered for another user before the earlier user logs back in.
		// Clocking then gives state 0 and adds no record.
		loadSchedules(login("13800000005").getIntValue("id"), "别人的班");
		login("13800000004");
		mdd(a).clock("onClock4");
		waitFor("refused clock", () -> last(a).startsWith("javascript:onClock4("));
		assertEquals(0, arg(last(a)).getIntValue("state"));
		assertEquals(before + 1, server.records().size());
	}

	@Test
	public void idAuthCallsPageBackOnlyAfterSubmit() {
		PushWebActivity a = page("/v1/view/user/center-index.html");
		// Opens PersonalAuthActivity. An OK result without a true submit extra calls nothing back;
		// one with it calls onAuth with no argument and no window prefix.
		mdd(a).idAuth("onAuth");
		IntentForResult auth = shadowOf(a).getNextStartedActivityForResult();
		assertEquals(PersonalAuthActivity.class.getName(), auth.intent.getComponent().getClassName());
		assertEquals(4359, auth.requestCode);
		shadowOf(a).receiveResult(auth.intent, Activity.RESULT_OK, new Intent());
		assertFalse(last(a).startsWith("javascript:onAuth"));
		mdd(a).idAuth("onAuth");
		shadowOf(a).receiveResult(auth.intent, Activity.RESULT_OK, new Intent().putExtra("submit", true));
		assertEquals("javascript:onAuth()", last(a));
	}
}
