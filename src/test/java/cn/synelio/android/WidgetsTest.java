/*
 * Robolectric tests of the app's own widgets: TestActivity's date dialog with its year, month and
 * day WheelViews, photo pick and upload, WheelView drag and fling, swipe back, the two dialog
 * helpers and LoginFragment's layout. Touches are synthesised with touch and drag. settle then
 * runs the paused main looper ten seconds ahead, so scroll and swipe animations finish before
 * results are read. Uploads go to the shared in-memory server.
 */
package cn.synelio.android;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.net.Uri;
import android.os.Bundle;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

import java.io.File;
import java.io.FileOutputStream;
import java.nio.file.Files;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowDialog;

import backend.Received;
import cn.synelio.android.activity.TestActivity;
import cn.synelio.android.fragment.LoginFragment;
import cn.synelio.android.util.AlertDialogBuilder;
import cn.synelio.android.util.DialogUtils;
import cn.synelio.android.util.PhotoHelper;
import cn.synelio.android.view.swipeback.SwipeBackActivity;
import cn.synelio.android.view.wheelview.OnWheelScrollListener;
import cn.synelio.android.view.wheelview.WheelView;

public class WidgetsTest extends AppTestCase {

	/** A test-only screen with swipe back: no activity of the app extends SwipeBackActivity. */
	public static class SwipeScreen extends SwipeBackActivity {
		@Override
		protected void onCreate(Bundle savedInstanceState) {
			// A plain TextView is enough content; the tests only drag the decor view and read the
			// swipe layout.
			super.onCreate(savedInstanceState);
			TextView text = new TextView(this);
			text.setText("swipe");
			setContentView(text);
		}
	}

	private static void settle() {
		// Ten seconds of looper time lets delayed messages, such as wheel settling or the swipe
		// finishing, run. Without it, getCurrentItem and isFinishing would be read mid-animation.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(10));
	}

	private static Dialog openDateDialog(TestActivity activity) {
		// Idling after the click lets the dialog show before it is fetched as the latest dialog.
		activity.findViewById(R.id.btn).performClick();
		idle();
		Dialog dialog = ShadowDialog.getLatestDialog();
		assertTrue(dialog.isShowing());
		return dialog;
	}

	private static int item(Dialog dialog, int id) {
		return ((WheelView) dialog.findViewById(id)).getCurrentItem();
	}

	@Test
	public void dateDialogSetsButtonText() {
		TestActivity activity = Robolectric.buildActivity(TestActivity.class).setup().get();
		Button btn = (Button) activity.findViewById(R.id.btn);
		assertEquals("2015-8-17", btn.getText().toString());

		Dialog dialog = openDateDialog(activity);
		// The wheels are zero-based and the year wheel counts from 1900, so "2015-8-17" opens on
		// items 115, 7 and 16.
		assertEquals(2015 - 1900, item(dialog, R.id.year));
		assertEquals(7, item(dialog, R.id.month));
		assertEquals(16, item(dialog, R.id.day));
		WheelView month = (WheelView) dialog.findViewById(R.id.month);
		WheelView day = (WheelView) dialog.findViewById(R.id.day);
		// Choosing February (item 1) of 2015, which is not a leap year, cuts the day wheel to 28
		// entries. Cancelling afterwards leaves the button text unchanged.
		month.setCurrentItem(1);
		assertEquals(28, day.getViewAdapter().getItemsCount());
		dialog.findViewById(R.id.btn_neg).performClick();
		idle();
		assertFalse(dialog.isShowing());
		assertEquals("2015-8-17", btn.getText().toString());

		dialog = openDateDialog(activity);
		((WheelView) dialog.findViewById(R.id.month)).setCurrentItem(1);
		((WheelView) dialog.findViewById(R.id.day)).setCurrentItem(30);
		dialog.findViewById(R.id.btn_pos).performClick();
		idle();
		assertFalse(dialog.isShowing());
		assertEquals("2015-2-28", btn.getText().toString());

		// An impossible date in the button text makes the dialog open on today's date, which is
		// then confirmed back into the text.
		btn.setText("2015-2-30");
		dialog = openDateDialog(activity);
		Calendar today = Calendar.getInstance();
		assertEquals(today.get(Calendar.YEAR) - 1900, item(dialog, R.id.year));
		assertEquals(today.get(Calendar.MONTH), item(dialog, R.id.month));
		assertEquals(today.get(Calendar.DAY_OF_MONTH) - 1, item(dialog, R.id.day));
		dialog.findViewById(R.id.btn_pos).performClick();
		assertEquals(today.get(Calendar.YEAR) + "-" + (today.get(Calendar.MONTH) + 1) + "-"
				+ today.get(Calendar.DAY_OF_MONTH), btn.getText().toString());
	}

	@Test
	public void photoIsShownAndUploadedWithMsgAndFile() throws Exception {
		// The upload URL must be set before the activity is built, so that TestActivity posts to
		// the in-memory server.
		TestActivity.uploadUrl = server.testUploadUrl();
		TestActivity activity = Robolectric.buildActivity(TestActivity.class).setup().get();
		File file = new File(activity.getCacheDir(), "pick.png");
		try (FileOutputStream out = new FileOutputStream(file)) {
			// A real 120×90 PNG is written to the cache directory, so the pick result points at a
			// readable image file.
			Bitmap.createBitmap(120, 90, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.PNG, 100, out);
		}
		Intent data = new Intent().setData(Uri.fromFile(file));
		String path = "/HttpServer/upload.jsp";

		// An unknown request code such as 12345 is ignored: nothing is uploaded.
		shadowOf(activity).callOnActivityResult(12345, Activity.RESULT_OK, data);
		idle();
		assertNull(server.last(path));

		// The pick request code posts the file as multipart, with msg set to its path, and puts
		// the path on the button. The image view is expected to show a 600×800 bitmap, not the
		// 120×90 source.
		shadowOf(activity).callOnActivityResult(PhotoHelper.REQUEST_PICK_PHOTO, Activity.RESULT_OK, data);
		waitFor("the upload", () -> server.last(path) != null);
		Received upload = server.last(path);
		assertEquals("POST", upload.method);
		assertEquals(file.getPath(), upload.fields.get("msg"));
		assertArrayEquals(Files.readAllBytes(file.toPath()), upload.files.get("file").data);
		assertEquals(file.getPath(), ((Button) activity.findViewById(R.id.btn)).getText().toString());
		Bitmap shown = ((BitmapDrawable) ((ImageView) activity.findViewById(R.id.image)).getDrawable()).getBitmap();
		assertEquals(600, shown.getWidth());
		assertEquals(800, shown.getHeight());
	}

	private static void touch(View view, int action, float x, float y, long downTime, long time) {
		// Each event comes from MotionEvent.obtain's pool and is recycled once dispatched.
		MotionEvent ev = MotionEvent.obtain(downTime, time, action, x, y, 0);
		view.dispatchTouchEvent(ev);
		ev.recycle();
	}

	/** Drags from (x0, y0) to (x1, y1) in steps of 10 ms, or in one quick step for a fling, then lets go. */
	private static void drag(View view, float x0, float y0, float x1, float y1, int steps) {
		// Every event shares the down time t. Move i lands at fraction i/steps of the way at t +
		// 10·i ms, so 20 steps cover the distance in 200 ms, while 1 step covers it in 10 ms.
		long t = SystemClock.uptimeMillis();
		touch(view, MotionEvent.ACTION_DOWN, x0, y0, t, t);
		for (int i = 1; i <= steps; i++) {
			touch(view, MotionEvent.ACTION_MOVE, x0 + (x1 - x0) * i / steps, y0 + (y1 - y0) * i / steps, t, t + 10 * i);
		}
		// The release carries the last move's time, so lifting adds no pause after the final move.
		touch(view, MotionEvent.ACTION_UP, x1, y1, t, t + 10 * steps);
	}

	@Test
	public void wheelDragAndFlingNotifyListenersAndSettle() {
		TestActivity activity = Robolectric.buildActivity(TestActivity.class).setup().get();
		Dialog dialog = openDateDialog(activity);
		WheelView month = (WheelView) dialog.findViewById(R.id.month);
		WheelView day = (WheelView) dialog.findViewById(R.id.day);
		// The wheel's height divided by five is taken as one row. It must be positive, which means
		// the dialog has been laid out.
		int itemHeight = month.getHeight() / 5;
		assertTrue(itemHeight > 0);
		List<String> events = new ArrayList<>();
		month.addChangingListener((wheel, oldValue, newValue) -> events.add(oldValue + ">" + newValue));
		month.addScrollingListener(new OnWheelScrollListener() {
			@Override
			public void onScrollingStarted(WheelView wheel) {
				events.add("start");
			}

			@Override
			public void onScrollingFinished(WheelView wheel) {
				events.add("end");
			}
		});

		float x = month.getWidth() / 2f, y = month.getHeight() / 2f;
		// Dragging up 1.6 rows from item 7 settles on item 9. Both steps are reported between
		// start and end, and October has 31 days.
		drag(month, x, y, x, y - itemHeight * 1.6f, 20);
		settle();
		assertEquals("[start, 7>8, 8>9, end]", events.toString());
		assertEquals(9, month.getCurrentItem());
		assertEquals(31, day.getViewAdapter().getItemsCount());

		events.clear();
		// One 10 ms step down two rows acts as a fling. The wheel ends below 7, and the last
		// change event's new value is the item it settles on.
		drag(month, x, y - itemHeight, x, y + itemHeight, 1);
		settle();
		assertEquals("start", events.get(0));
		assertEquals("end", events.get(events.size() - 1));
		assertTrue(month.getCurrentItem() < 7);
		assertEquals("" + month.getCurrentItem(), events.get(events.size() - 2).split(">")[1]);
	}

	@Test
	public void swipePastThresholdFinishesUnlessDisabled() {
		SwipeScreen screen = Robolectric.buildActivity(SwipeScreen.class).setup().get();
		View decor = screen.getWindow().getDecorView();
		assertSame(screen.getSwipeBackLayout(), screen.findViewById(R.id.swipe));
		int width = screen.getSwipeBackLayout().getWidth();
		assertTrue(width > 0);

		// A drag from the left edge (x 5) to 20% of the width does not finish the screen, and
		// neither does one starting mid-screen. A drag from the edge to half the width does.
		drag(decor, 5, 100, width * 0.2f, 100, 10);
		settle();
		assertFalse(screen.isFinishing());
		drag(decor, width * 0.5f, 100, width * 0.9f, 100, 10);
		settle();
		assertFalse(screen.isFinishing());
		drag(decor, 5, 100, width * 0.5f, 100, 10);
		settle();
		assertTrue(screen.isFinishing());

		SwipeScreen fixed = Robolectric.buildActivity(SwipeScreen.class).setup().get();
		fixed.setSwipeBackEnable(false);
		// The width measured on the first screen is reused, since both screens are built the same
		// way. With swipe back disabled, even a drag to 90% is ignored, yet scrollToFinishActivity
		// still finishes the screen.
		drag(fixed.getWindow().getDecorView(), 5, 100, width * 0.9f, 100, 10);
		settle();
		assertFalse(fixed.isFinishing());
		fixed.scrollToFinishActivity();
		settle();
		assertTrue(fixed.isFinishing());
	}

	@Test
	public void alertDialogButtons() {
		Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
		// With no buttons set, only the positive button shows, labelled "确定", and clicking it
		// dismisses the dialog.
		new AlertDialogBuilder(activity).create().setTitle("t").show();
		Dialog dialog = ShadowDialog.getLatestDialog();
		Button pos = (Button) dialog.findViewById(R.id.btn_pos);
		assertEquals(View.VISIBLE, pos.getVisibility());
		assertEquals("确定", pos.getText().toString());
		assertEquals(View.GONE, dialog.findViewById(R.id.btn_neg).getVisibility());
		pos.performClick();
		assertFalse(dialog.isShowing());

		List<String> clicks = new ArrayList<>();
		new AlertDialogBuilder(activity).create().setTitle("t")
				.setPositiveButton("好", v -> clicks.add("pos"))
				.setNegativeButton("不", v -> clicks.add("neg")).show();
		dialog = ShadowDialog.getLatestDialog();
		// With both buttons set, the divider img_line is visible. Each button runs its listener
		// and dismisses, so the dialog is shown again for the second click, and the clicks record
		// neg then pos.
		assertEquals(View.VISIBLE, dialog.findViewById(R.id.img_line).getVisibility());
		dialog.findViewById(R.id.btn_neg).performClick();
		assertFalse(dialog.isShowing());
		dialog.show();
		dialog.findViewById(R.id.btn_pos).performClick();
		assertFalse(dialog.isShowing());
		assertEquals("[neg, pos]", clicks.toString());
	}

	@Test
	public void confirmDialogButtons() {
		Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
		List<Integer> clicks = new ArrayList<>();
		// One listener serves both buttons and records the which value it is given,
		// BUTTON_POSITIVE or BUTTON_NEGATIVE.
		DialogInterface.OnClickListener record = (d, which) -> clicks.add(which);
		Dialog dialog = DialogUtils.createConfirmDialog(activity, "标题", "内容", "确定", record, "取消", record);
		dialog.show();
		assertEquals("内容", ((TextView) dialog.findViewById(R.id.customdialog_message)).getText().toString());
		dialog.findViewById(R.id.customdialog_confirm_btn).performClick();
		assertFalse(dialog.isShowing());
		dialog.show();
		dialog.findViewById(R.id.customdialog_cancel_btn).performClick();
		assertFalse(dialog.isShowing());
		assertEquals("[" + DialogInterface.BUTTON_POSITIVE + ", " + DialogInterface.BUTTON_NEGATIVE + "]", clicks.toString());

		// A null title hides the title. A null cancel text hides both the cancel button and its
		// divider. A null confirm listener still dismisses but records nothing, so clicks stays at
		// 2.
		dialog = DialogUtils.createConfirmDialog(activity, null, "内容", "知道了", null, null, record);
		dialog.show();
		assertEquals(View.GONE, dialog.findViewById(R.id.customdialog_title).getVisibility());
		assertEquals(View.GONE, dialog.findViewById(R.id.customdialog_cancel_btn).getVisibility());
		assertEquals(View.GONE, dialog.findViewById(R.id.customdialog_divideline).getVisibility());
		dialog.findViewById(R.id.customdialog_confirm_btn).performClick();
		assertFalse(dialog.isShowing());
		assertEquals(2, clicks.size());

		// A null confirm text hides the confirm button, and cancelling with a null listener
		// dismisses without recording.
		dialog = DialogUtils.createConfirmDialog(activity, "t", "m", null, record, "取消", null);
		dialog.show();
		assertEquals(View.GONE, dialog.findViewById(R.id.customdialog_confirm_btn).getVisibility());
		dialog.findViewById(R.id.customdialog_cancel_btn).performClick();
		assertFalse(dialog.isShowing());
		assertEquals(2, clicks.size());
	}

	@Test
	@SuppressWarnings("deprecation")
	public void loginFragmentShowsCommonLayout() {
		Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
		LoginFragment fragment = new LoginFragment();
		// The fragment goes through the framework FragmentManager, and commitNow gives it a view
		// at once. Finding the same container through the activity proves that view is attached to
		// the activity.
		activity.getFragmentManager().beginTransaction().add(android.R.id.content, fragment).commitNow();
		assertNotNull(fragment.getView());
		assertNotNull(fragment.getView().findViewById(R.id.common_navigation));
		assertSame(fragment.getView().findViewById(R.id.common_ll_container),
				activity.findViewById(R.id.common_ll_container));
	}
}
