/*
 * Covers the update offer and its download, connectivity-triggered reporting of device and push
 * ids, and handling of push-notification broadcasts. checkUpdateThenMain builds the splash, runs
 * the UpdateService it starts against the test server, and then opens a fresh MainActivity where
 * any offer appears. network fakes a connectivity change and broadcasts it. Tests read shared
 * state (shown dialogs, toasts, preferences and the server's received requests), so counts are
 * taken as deltas from a baseline. The @After hook sets the server back to version 2.1, the
 * version these tests treat as installed, so no offer leaks into later tests.
 */
package cn.synelio.android;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.widget.Button;
import android.widget.TextView;

import java.io.File;
import java.nio.file.Files;
import java.util.Map;

import org.junit.After;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowContextImpl;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowInstrumentation;
import org.robolectric.shadows.ShadowNetworkInfo;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

import backend.Received;
import cn.jpush.android.api.d;
import cn.synelio.android.activity.JpushActivity;
import cn.synelio.android.activity.MainActivity;
import cn.synelio.android.activity.SplashActivity;
import cn.synelio.android.service.UpdateService;
import cn.synelio.android.util.AppSettings;
import cn.synelio.android.util.PrefsUtils;

public class UpdatePushTest extends AppTestCase {
	/**
	 * Endpoints whose received requests the reporting tests count.
	 */
	private static final String DEVICE = "/v1/entry/report-device", PUSH = "/v1/entry/report-push-id";
	private final Application app = MDDApplication.getInstance();

	@After
	public void currentVersionAgain() {
		server.setUpdateInfo("2.1", "", "");
	}

	@Test
	public void newerVersionDownloadsAndStartsInstaller() throws Exception {
		// This is 1536 KiB, shown as 1.5M. One non-zero byte keeps the content check from passing
		// on a file of zeros.
		byte[] apk = new byte[1536 * 1024];
		apk[7] = 42;
		server.setUpdateInfo("2.2", "简历可上传照片", server.hostFile("mdd-2.2.apk", apk));
		checkUpdateThenMain();
		Dialog dialog = ShadowDialog.getLatestDialog();
		assertEquals("版本更新", text(dialog, R.id.customdialog_title));
		assertTrue(text(dialog, R.id.customdialog_message).contains("2.2"));
		assertTrue(text(dialog, R.id.customdialog_message).contains("简历可上传照片"));
		dialog.findViewById(R.id.customdialog_confirm_btn).performClick();

		// The download finishes off the main thread, so the test polls for the installer intent
		// instead of idling once.
		waitFor("installer", () -> shadowOf(app).peekNextStartedActivity() != null);
		Intent install = shadowOf(app).getNextStartedActivity();
		assertEquals(Intent.ACTION_VIEW, install.getAction());
		assertEquals("application/vnd.android.package-archive", install.getType());
		assertArrayEquals(apk, Files.readAllBytes(new File(install.getData().getPath()).toPath()));
		// Index 0 is the offer dialog and index 1 the progress dialog.
		ProgressDialog progress = (ProgressDialog) ShadowDialog.getShownDialogs().get(1);
		// Progress is counted in KiB: 1536 × 1024 bytes gives a max of 1536, displayed as 1.5M of
		// 1.5M. The dialog is no longer showing once the installer has started.
		assertEquals("文件共1.5M，已下载1.5M", shadowOf(progress).getMessage().toString());
		assertEquals(1536, progress.getMax());
		assertFalse(progress.isShowing());
	}

	/** Robolectric keeps sticky broadcasts but has no removeStickyBroadcast: this adds it, as Android has it. */
	@Implements(className = ShadowContextImpl.CLASS_NAME)
	public static class ShadowStickyRemoval extends ShadowContextImpl {
		/**
		 * Finds the map reflectively by its internal field name and drops the entry keyed by the
		 * intent's action, whatever the intent's other fields are.
		 */
		@Implementation
		protected void removeStickyBroadcast(Intent intent) {
			Map<?, ?> sticky = ReflectionHelpers.getField(Shadow.extract(ShadowInstrumentation.getInstrumentation()),
					"stickyIntents");
			sticky.remove(intent.getAction());
		}
	}

	@Test
	@Config(shadows = ShadowStickyRemoval.class)
	public void answeredOfferIsNotShownAgainByALaterMainScreen() {
		// The offer is dismissed with cancel. A later MainActivity must not raise it again, so
		// exactly one dialog is ever shown; the config adds the sticky-removal shadow for this
		// flow.
		server.setUpdateInfo("2.2", "新版", server.hostFile("mdd-2.2.apk", new byte[10]));
		checkUpdateThenMain();
		ShadowDialog.getLatestDialog().findViewById(R.id.customdialog_cancel_btn).performClick();
		Robolectric.buildActivity(MainActivity.class).setup();
		idle();
		assertEquals(1, ShadowDialog.getShownDialogs().size());
	}

	@Test
	public void currentVersionShowsNothing() {
		// The version matches the installed one and the apk is valid: the check runs, but no
		// dialog appears.
		server.setUpdateInfo("2.1", "无", server.hostFile("same.apk", new byte[10]));
		checkUpdateThenMain();
		assertNull(ShadowDialog.getLatestDialog());
	}

	@Test
	public void nonApkUrlOrFailedDownloadShowsFailure() {
		// A URL that is not an apk fails at once, after a plain idle and without opening a
		// progress dialog, so only one dialog is shown in total.
		server.setUpdateInfo("3.0", "新版", server.base() + "/download/page.html");
		checkUpdateThenMain();
		ShadowDialog.getLatestDialog().findViewById(R.id.customdialog_confirm_btn).performClick();
		idle();
		assertEquals("下载失败", ShadowToast.getTextOfLatestToast());
		assertEquals(1, ShadowDialog.getShownDialogs().size());

		// Cleared so the wait below cannot be satisfied by the first failure's toast.
		ShadowToast.reset();
		// An apk URL that was never hosted fails only after the request, so this case waits for
		// the toast and then checks that no installer was started.
		server.setUpdateInfo("3.0", "新版", server.base() + "/files/missing.apk");
		checkUpdateThenMain();
		ShadowDialog.getLatestDialog().findViewById(R.id.customdialog_confirm_btn).performClick();
		waitFor("failure toast", () -> "下载失败".equals(ShadowToast.getTextOfLatestToast()));
		assertNull(shadowOf(app).getNextStartedActivity());
	}

	@Test
	public void networkUpReportsDeviceAndPushIdUntilEachSucceeds() {
		Robolectric.buildActivity(MainActivity.class).setup();
		// Baselines are needed because building MainActivity may already have sent requests.
		int devices = server.received(DEVICE).size(), pushes = server.received(PUSH).size();
		// The first network-up reports the device and tries the push id, which this queued 500
		// fails. The second sends only the push id, and the third sends nothing because both flags
		// are set. Pushes therefore grow by two (one failed, one succeeded) and devices by one.
		server.failNext(PUSH, 500);
		network(true);
		waitFor("device reported", () -> flag("hasUploadDeviceId") && server.received(PUSH).size() > pushes);
		assertFalse(flag("hasUploadRegistrationID"));
		assertFalse(server.last(DEVICE).header("Device-Id").isEmpty());

		network(true);
		waitFor("push id reported", () -> flag("hasUploadRegistrationID"));
		Received push = server.last(PUSH);
		assertNotNull(push.field("push_id"));
		// The reported id must equal the value d.b(app) returns.
		assertEquals(d.b(app), push.field("push_id"));
		assertEquals(devices + 1, server.received(DEVICE).size());
		assertEquals(pushes + 2, server.received(PUSH).size());

		network(true);
		assertEquals(devices + 1, server.received(DEVICE).size());
		assertEquals(pushes + 2, server.received(PUSH).size());
	}

	@Test
	public void noNetworkShowsHintAndReportsNothing() {
		Robolectric.buildActivity(MainActivity.class).setup();
		int devices = server.received(DEVICE).size();
		// When the network goes down, the hint toast shows, no device report is sent, and the flag
		// stays unset.
		network(false);
		assertEquals("网络未连接，请先连接网络...", ShadowToast.getTextOfLatestToast());
		assertEquals(devices, server.received(DEVICE).size());
		assertFalse(flag("hasUploadDeviceId"));
	}

	@Test
	public void receivedThenOpenedNotification() {
		ActivityController<MainActivity> main = Robolectric.buildActivity(MainActivity.class).setup();
		assertEquals(R.drawable.ic_xiaoxi_normal, messageIcon(main.get()));
		// idle runs the receiver, which must set hasMessage and the logo icon checked below.
		Intent received = new Intent(d.g).putExtra(d.y, 7).putExtra(d.u, "新的兼职");
		app.sendBroadcast(received);
		idle();
		assertEquals(R.drawable.ic_logo, d.getNotificationBuilder(7).c);
		assertTrue(AppSettings.getInstance().hasMessage);
		// The title icon changes only after a pause/resume, so the screen reads hasMessage when it
		// resumes.
		main.pause().resume();
		assertEquals(R.drawable.ic_xiaoxi_new, messageIcon(main.get()));

		// The opening broadcast starts JpushActivity, passes the JSON extra through unchanged and
		// clears hasMessage. That page then loads the message URL.
		app.sendBroadcast(new Intent(d.h_2).putExtra(d.y, 7).putExtra(d.x, "{\"id\":3}"));
		idle();
		Intent open = shadowOf(app).getNextStartedActivity();
		assertEquals(JpushActivity.class.getName(), open.getComponent().getClassName());
		assertEquals("{\"id\":3}", open.getStringExtra(d.x));
		assertFalse(AppSettings.getInstance().hasMessage);
		JpushActivity page = Robolectric.buildActivity(JpushActivity.class, open).setup().get();
		assertEquals(ApiUrls.msgUrl(), shadowOf(page.mddWebView).getLastLoadedUrl());
	}

	/**
	 * Calling create() alone is enough for the splash to start UpdateService. Robolectric records
	 * started services but does not run them, so the service is built from that intent and run by
	 * hand. Waiting for stopSelf marks the check as done, and exactly one check-update request
	 * must have arrived. The splash is destroyed before a fresh MainActivity is built and idled,
	 * so any offer shows there.
	 */
	private MainActivity checkUpdateThenMain() {
		ActivityController<SplashActivity> splash = Robolectric.buildActivity(SplashActivity.class).create();
		Intent start = shadowOf(app).getNextStartedService();
		assertEquals(UpdateService.class.getName(), start.getComponent().getClassName());
		int checks = server.received("/v1/entry/check-update").size();
		ServiceController<UpdateService> service = Robolectric.buildService(UpdateService.class, start).create()
				.startCommand(0, 1);
		waitFor("update check", () -> shadowOf(service.get()).isStoppedBySelf());
		assertEquals(checks + 1, server.received("/v1/entry/check-update").size());
		splash.destroy();
		MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
		idle();
		return main;
	}

	/**
	 * Sets Wi-Fi to the given state and mobile to always disconnected, then broadcasts
	 * CONNECTIVITY_ACTION. idle() runs the receivers before returning.
	 */
	private void network(boolean up) {
		ConnectivityManager cm = (ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE);
		NetworkInfo.State state = up ? NetworkInfo.State.CONNECTED : NetworkInfo.State.DISCONNECTED;
		NetworkInfo.DetailedState detail = up ? NetworkInfo.DetailedState.CONNECTED
				: NetworkInfo.DetailedState.DISCONNECTED;
		shadowOf(cm).setNetworkInfo(ConnectivityManager.TYPE_WIFI,
				ShadowNetworkInfo.newInstance(detail, ConnectivityManager.TYPE_WIFI, 0, up, state));
		shadowOf(cm).setNetworkInfo(ConnectivityManager.TYPE_MOBILE, ShadowNetworkInfo
				.newInstance(NetworkInfo.DetailedState.DISCONNECTED, ConnectivityManager.TYPE_MOBILE, 0, false,
						NetworkInfo.State.DISCONNECTED));
		app.sendBroadcast(new Intent(ConnectivityManager.CONNECTIVITY_ACTION));
		idle();
	}

	/**
	 * A key that was never stored reads as false.
	 */
	private boolean flag(String key) {
		return PrefsUtils.getBoolean(app, key, false);
	}

	private static String text(Dialog dialog, int id) {
		return ((TextView) dialog.findViewById(id)).getText().toString();
	}

	/**
	 * Index 2 of the compound drawables is the right-hand one. Returns the resource id it was
	 * created from.
	 */
	private static int messageIcon(MainActivity main) {
		Button right = (Button) main.findViewById(R.id.title_btn_right);
		return shadowOf(right.getCompoundDrawables()[2]).getCreatedFromResId();
	}
}
