/*
 * Tests the identity-check screen: the status shown from the server's exam_status, opening from
 * the web page bridge, picking and uploading the three photos, validating the ID number, and the
 * failure paths. Before each test a fresh user is created on the backend and stored as the
 * logged-in user. Photos are faked by writing a PNG into the app's files dir and returning its
 * file Uri as the album result. Uploads are awaited through each frame's ProcessImageView
 * progress, which these tests read as 200 when an upload is done and -1 when it failed. A submit
 * is a PUT to /v1/resume/<id>, the same path the screen loads its status from.
 */
package cn.synelio.android;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.TextView;

import com.alibaba.fastjson.JSONObject;

import java.awt.Color;
import java.awt.image.BufferedImage;
import java.io.ByteArrayInputStream;
import java.io.File;
import java.util.List;

import javax.imageio.ImageIO;

import org.junit.Before;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;
import org.robolectric.util.ReflectionHelpers.ClassParameter;

import backend.Received;
import cn.synelio.android.activity.MDDActivity;
import cn.synelio.android.activity.PersonalAuthActivity;
import cn.synelio.android.util.AppSettings;
import cn.synelio.android.view.ProcessImageView;
import cn.synelio.android.webView.MDDWebViewResponder;

public class IdAuthTest extends AppTestCase {
	private static final String UPLOAD = "/v1/upload-image/upload";
	/**
	 * The backend lives for the whole run, so phone numbers must not repeat. The counter is static
	 * and grows across tests: the first user is 13700660001, the next 13700660002.
	 */
	private static int users;
	private int userId;

	@Before
	public void login() {
		JSONObject user = server.createUser(String.format("1370066%04d", ++users), "secret66");
		userId = user.getIntValue("id");
		// Storing the server's user JSON, token included, is what makes the app's requests count
		// as this user's.
		AppSettings.getInstance().setUserJson(user.toJSONString());
	}

	@Test
	public void statusScreensFollowTheServer() {
		PersonalAuthActivity a = open(new Intent());
		// A user without a status sees the form, not the state screen.
		assertTrue(shown(a, R.id.personal_auth_post_container));
		assertTrue(!shown(a, R.id.personal_auth_state_container));

		server.setExamStatus(userId, 1, "审核中呢", "一天内完成");
		a = open(new Intent());
		assertState(a, "审核中呢", "一天内完成");
		// Under review (status 1), the state screen shows the server's texts and the resubmit
		// button is invisible.
		assertEquals(View.INVISIBLE, a.findViewById(R.id.personal_auth_resubmit).getVisibility());

		server.setExamStatus(userId, 2, "认证已通过", "无");
		a = open(new Intent());
		assertEquals("认证已通过", text(a, R.id.personal_auth_state));
		assertTrue(!shown(a, R.id.personal_auth_reason));
		assertTrue(!shown(a, R.id.personal_auth_post_container));

		// Refused (status 10), the screen shows the reason and offers resubmit, which goes back to
		// the form.
		server.setExamStatus(userId, 10, "认证未通过", "照片不清晰");
		a = open(new Intent());
		assertState(a, "认证未通过", "照片不清晰");
		assertTrue(shown(a, R.id.personal_auth_resubmit));
		a.findViewById(R.id.personal_auth_resubmit).performClick();
		idle();
		assertTrue(shown(a, R.id.personal_auth_post_container));
		assertTrue(!shown(a, R.id.personal_auth_state_container));
	}

	@Test
	public void submitFromThePageUploadsThreePhotosAndCallsThePageBack() throws Exception {
		MDDActivity page = Robolectric.buildActivity(MDDActivity.class).setup().get();
		// The page reaches native code through the JavaScript interface registered as MDDNative.
		MDDWebViewResponder bridge = (MDDWebViewResponder) shadowOf(page.mddWebView).getJavascriptInterface("MDDNative");
		bridge.idAuth("onIdAuth");
		ShadowActivity.IntentForResult started = shadowOf(page).getNextStartedActivityForResult();
		// Opening from the page uses request code 4359, which the page later matches when the
		// result arrives.
		assertEquals(4359, started.requestCode);
		PersonalAuthActivity a = open(started.intent);
		int before = server.received(UPLOAD).size();
		pickAll(a);
		List<Received> uploads = server.received(UPLOAD);
		assertEquals(before + 3, uploads.size());
		fill(a, "张三", "11010519491231002X");
		a.findViewById(R.id.personal_auth_submit).performClick();
		waitFor("state screen", () -> shown(a, R.id.personal_auth_state_container));
		assertEquals("你的身份证信息认证审核中...", text(a, R.id.personal_auth_state));

		Received put = server.last("/v1/resume/" + userId);
		assertEquals("PUT", put.method);
		assertEquals("张三", put.field("name"));
		assertEquals("11010519491231002X", put.field("gov_id"));
		assertEquals("1", put.field("exam_status"));
		String[] keys = { "gov_id_pic_front", "gov_id_pic_back", "gov_id_pic_take" };
		ProcessImageView frame = a.findViewById(R.id.personal_auth_photo1);
		int width = frame.getLayoutParams().width;
		for (int i = 0; i < 3; i++) {
			// The uploads are in frame order, and each carries one file named after its resume key
			// plus .jpg.
			Received.Upload sent = uploads.get(before + i).files.get(keys[i] + ".jpg");
			assertNotNull(keys[i], sent);
			// The URL sent in the PUT must point to exactly the bytes uploaded for that frame.
			assertArrayEquals(sent.data, server.uploaded(put.field(keys[i])));
			BufferedImage jpeg = ImageIO.read(new ByteArrayInputStream(sent.data));
			assertEquals(width, jpeg.getWidth());
			// Each photo is scaled to the frame's width, with height width / 1.58 truncated; a
			// width of 316 gives 200.
			assertEquals((int) (width / 1.58), jpeg.getHeight());
		}
		assertEquals(1, server.resume(userId).getIntValue("exam_status"));

		a.findViewById(R.id.title_btn_left).performClick();
		assertTrue(a.isFinishing());
		Intent result = shadowOf(a).getResultIntent();
		assertTrue(result.getBooleanExtra("submit", false));
		// The page calls back the function named in idAuth only after a result with submit true.
		shadowOf(page).receiveResult(started.intent, shadowOf(a).getResultCode(), result);
		assertEquals("javascript:onIdAuth()", shadowOf(page.mddWebView).getLastLoadedUrl());
	}

	@Test
	public void idNumberMustBeAValidMainlandNumber() {
		PersonalAuthActivity a = open(new Intent());
		submit(a, "张三", "");
		assertEquals("姓名或身份证号码不能为空", ShadowToast.getTextOfLatestToast());
		submit(a, "", "11010519491231002X");
		assertEquals("姓名或身份证号码不能为空", ShadowToast.getTextOfLatestToast());
		for (String bad : new String[] { "11010519491231002", "1101051949123100X2", "110105194902300020",
				"110105190002290025", "110105299901010022", "110105194912310021" }) {
			submit(a, "张三", bad);
			assertEquals(bad, "身份证号码不正确", ShadowToast.getTextOfLatestToast());
		}
		for (String good : new String[] { "11010519491231002x", "110105200002290021", "440304198506121230" }) {
			submit(a, "张三", good);
			// A valid number, including one ending in lowercase x, passes the check, so the submit
			// stops at the first missing photo instead.
			assertEquals(good, "上传正面身份证照片", ShadowToast.getTextOfLatestToast());
		}
	}

	@Test
	public void aFrameWithoutPhotoStopsTheSubmit() throws Exception {
		PersonalAuthActivity a = open(new Intent());
		pick(a, R.id.personal_auth_post1, Color.RED);
		waitFor("upload", () -> ((ProcessImageView) a.findViewById(R.id.personal_auth_photo1)).getProgress() == 200f);
		submit(a, "张三", "11010519491231002X");
		assertEquals("上传反面身份证照片", ShadowToast.getTextOfLatestToast());
		pick(a, R.id.personal_auth_post2, Color.GREEN);
		waitFor("upload", () -> ((ProcessImageView) a.findViewById(R.id.personal_auth_photo2)).getProgress() == 200f);
		submit(a, "张三", "11010519491231002X");
		assertEquals("上传手持身份证照片", ShadowToast.getTextOfLatestToast());
		// The single request to the resume path is the status load made by open(), so no PUT was
		// sent.
		assertEquals(1, server.received("/v1/resume/" + userId).size());
	}

	@Test
	public void uploadFailureOrRefusalIsShownAndStopsTheSubmit() throws Exception {
		PersonalAuthActivity a = open(new Intent());
		int before = server.received(UPLOAD).size();
		server.failNext(UPLOAD, 500);
		pick(a, R.id.personal_auth_post1, Color.BLUE);
		ProcessImageView front = a.findViewById(R.id.personal_auth_photo1);
		// A 500 on upload leaves the frame at -1 and shows the network message.
		waitFor("failure", () -> front.getProgress() == -1f);
		assertEquals("上传照片失败，请检查网络", ShadowToast.getTextOfLatestToast());

		ShadowToast.reset();
		// With an unknown token the upload is refused, and the app shows the same message as for a
		// network failure.
		String user = expireSession();
		pick(a, R.id.personal_auth_post2, Color.GREEN);
		ProcessImageView back = a.findViewById(R.id.personal_auth_photo2);
		waitFor("refusal", () -> back.getProgress() == -1f);
		assertEquals("上传照片失败，请检查网络", ShadowToast.getTextOfLatestToast());

		AppSettings.getInstance().setUserJson(user);
		pick(a, R.id.personal_auth_post3, Color.GRAY);
		pick(a, R.id.personal_auth_post1, Color.BLUE);
		// Four uploads in all: the failed one, the refused one and two good ones, so the backend
		// records failed attempts too. Frames 1 and 3 end at 200, frame 2 stays without a photo.
		waitFor("uploads", () -> server.received(UPLOAD).size() == before + 4 && front.getProgress() == 200f
				&& ((ProcessImageView) a.findViewById(R.id.personal_auth_photo3)).getProgress() == 200f);
		submit(a, "张三", "11010519491231002X");
		assertEquals("上传反面身份证照片", ShadowToast.getTextOfLatestToast());
		assertEquals(1, server.received("/v1/resume/" + userId).size());
	}

	@Test
	public void failedOrRefusedSubmitEndsTheSpinner() throws Exception {
		PersonalAuthActivity a = open(new Intent());
		pickAll(a);
		server.failNext("/v1/resume/" + userId, 500);
		submit(a, "张三", "11010519491231002X");
		waitFor("failure", () -> "提交失败".equals(ShadowToast.getTextOfLatestToast()));
		// The spinner opened by the submit must be closed after a failure.
		assertFalse(ShadowDialog.getLatestDialog().isShowing());

		// the session ran out: the server refuses the submit in a reply of success false
		ShadowToast.reset();
		expireSession();
		submit(a, "张三", "11010519491231002X");
		waitFor("refusal", () -> "提交失败".equals(ShadowToast.getTextOfLatestToast()));
		assertFalse(ShadowDialog.getLatestDialog().isShowing());
		assertTrue(!shown(a, R.id.personal_auth_state_container));
		// A refused submit leaves the server's exam_status at 0 and keeps the form.
		assertEquals(0, server.resume(userId).getIntValue("exam_status"));
	}

	@Test
	public void failedStatusEndsTheSpinnerAndAStrayResultIsIgnored() {
		server.failNext("/v1/resume/" + userId, 500);
		PersonalAuthActivity a = Robolectric.buildActivity(PersonalAuthActivity.class).setup().get();
		waitFor("failure", () -> "加载失败，请检查网络".equals(ShadowToast.getTextOfLatestToast()));
		assertFalse(ShadowDialog.getLatestDialog().isShowing());

		// a result can come before any photo chooser exists, as when the system made the screen again
		ReflectionHelpers.callInstanceMethod(a, "onActivityResult", ClassParameter.from(int.class, 1),
				ClassParameter.from(int.class, Activity.RESULT_OK), ClassParameter.from(Intent.class, new Intent()));
		// A result that no photo chooser asked for leaves the screen open.
		assertFalse(a.isFinishing());
	}

	/** The stored token is no longer known to the server; returns the user as stored before. */
	private static String expireSession() {
		String user = AppSettings.getInstance().getUserJson();
		JSONObject stale = JSONObject.parseObject(user);
		// Replaces only the token, keeping the rest of the user as it was.
		stale.put("access_token", "expired");
		AppSettings.getInstance().setUserJson(stale.toJSONString());
		return user;
	}

	private PersonalAuthActivity open(Intent intent) {
		PersonalAuthActivity a = Robolectric.buildActivity(PersonalAuthActivity.class, intent).setup().get();
		// Waits until the status load has decided between the form and the state screen.
		waitFor("status", () -> shown(a, R.id.personal_auth_post_container) || shown(a, R.id.personal_auth_state_container));
		return a;
	}

	/** Taps a frame, chooses the album in the sheet and hands back a picture file, as the album app would. */
	private void pick(Activity a, int frame, Color color) throws Exception {
		a.findViewById(frame).performClick();
		ViewGroup sheet = ShadowDialog.getLatestDialog().findViewById(R.id.lLayout_content);
		for (int i = 0; i < sheet.getChildCount(); i++) {
			// Clicks only the sheet entry labelled for the album; other entries are left alone.
			if ("从相册选择".equals(((TextView) sheet.getChildAt(i)).getText().toString())) {
				sheet.getChildAt(i).performClick();
			}
		}
		ShadowActivity.IntentForResult album = shadowOf(a).getNextStartedActivityForResult();
		// A solid 1200 × 800 image, larger than the frame, so the app has to scale it down.
		BufferedImage image = new BufferedImage(1200, 800, BufferedImage.TYPE_INT_RGB);
		java.awt.Graphics g = image.getGraphics();
		g.setColor(color);
		g.fillRect(0, 0, 1200, 800);
		// nanoTime keeps repeated picks in one test from overwriting each other's file.
		File file = new File(a.getFilesDir(), "album_" + System.nanoTime() + ".png");
		ImageIO.write(image, "png", file);
		shadowOf(a).receiveResult(album.intent, Activity.RESULT_OK, new Intent().setData(Uri.fromFile(file)));
	}

	/** Picks a picture for each of the three frames and waits until each is uploaded. */
	private void pickAll(Activity a) throws Exception {
		int[] frames = { R.id.personal_auth_post1, R.id.personal_auth_post2, R.id.personal_auth_post3 };
		int[] photos = { R.id.personal_auth_photo1, R.id.personal_auth_photo2, R.id.personal_auth_photo3 };
		for (int i = 0; i < 3; i++) {
			// The red value changes per frame (0, 40, 80), so the three photos differ.
			pick(a, frames[i], new Color(40 * i, 90, 200));
			ProcessImageView photo = a.findViewById(photos[i]);
			waitFor("upload " + i, () -> photo.getProgress() == 200f);
		}
	}

	private static void fill(Activity a, String name, String id) {
		((EditText) a.findViewById(R.id.personal_auth_name)).setText(name);
		((EditText) a.findViewById(R.id.personal_auth_id_number)).setText(id);
	}

	private static void submit(Activity a, String name, String id) {
		fill(a, name, id);
		a.findViewById(R.id.personal_auth_submit).performClick();
		// Idling here lets the caller read the latest toast straight away, for the checks made
		// before any request.
		idle();
	}

	private static void assertState(Activity a, String state, String reason) {
		assertTrue(shown(a, R.id.personal_auth_state_container));
		assertTrue(!shown(a, R.id.personal_auth_post_container));
		assertEquals(state, text(a, R.id.personal_auth_state));
		assertEquals(reason, text(a, R.id.personal_auth_reason));
		assertTrue(shown(a, R.id.personal_auth_reason));
	}

	private static boolean shown(Activity a, int id) {
		// INVISIBLE and GONE both count as not shown.
		return a.findViewById(id).getVisibility() == View.VISIBLE;
	}

	private static String text(Activity a, int id) {
		return ((TextView) a.findViewById(id)).getText().toString();
	}
}
