/*
 * Drives the launch flow and the main screen under Robolectric: the splash hand-off, the first-run
 * guide, bottom tabs driven by taps and swipes, recreation from saved state, and the back key.
 * afterSplash advances the main looper's clock in steps to pin when the splash starts its next
 * screen. shown and fragment read MainActivity's private fragment fields by reflection to tell
 * which page is visible, and swipe feeds a synthetic horizontal drag through the activity. idle()
 * and server come from AppTestCase, and each test builds its own activities.
 */
package cn.synelio.android;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.Looper;
import android.os.SystemClock;
import android.support.v4.view.ViewPager;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;

import java.lang.reflect.Field;
import java.util.concurrent.TimeUnit;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowToast;

import cn.synelio.android.activity.GuideActivity;
import cn.synelio.android.activity.MainActivity;
import cn.synelio.android.activity.SplashActivity;
import cn.synelio.android.fragment.BaseFragment;
import cn.synelio.android.fragment.HomeFragment;
import cn.synelio.android.fragment.MiFragment;
import cn.synelio.android.fragment.RecordFragment;
import cn.synelio.android.util.PrefsUtils;

public class StartTest extends AppTestCase {

	/**
	 * Runs a splash screen and returns the intent it started. The two asserts pin the timing:
	 * nothing has started after 2 seconds of looper time, and the splash is finishing after 3, so
	 * the hand-off must fall between those marks. peek leaves the intent queued for the consuming
	 * get at the end.
	 */
	private Intent afterSplash() {
		SplashActivity splash = Robolectric.buildActivity(SplashActivity.class).setup().get();
		shadowOf(Looper.getMainLooper()).idleFor(2, TimeUnit.SECONDS);
		assertNull(shadowOf(splash).peekNextStartedActivity());
		shadowOf(Looper.getMainLooper()).idleFor(1, TimeUnit.SECONDS);
		assertTrue(splash.isFinishing());
		return shadowOf(splash).getNextStartedActivity();
	}

	@Test
	public void firstRunShowsTheGuideThenTheMainScreen() {
		Intent next = afterSplash();
		assertEquals(GuideActivity.class.getName(), next.getComponent().getClassName());
		GuideActivity guide = Robolectric.buildActivity(GuideActivity.class, next).setup().get();
		ViewPager pager = (ViewPager) guide.findViewById(R.id.guide_viewpager);
		assertEquals(4, pager.getAdapter().getCount());
		pager.setCurrentItem(3);
		idle();
		guide.findViewById(R.id.btn_start_app).performClick();
		assertEquals(MainActivity.class.getName(),
				shadowOf(guide).getNextStartedActivity().getComponent().getClassName());
		assertTrue(guide.isFinishing());
		// The value is read with a default of true, so this passes only if the guide explicitly
		// stored false.
		assertFalse(PrefsUtils.getBoolean(guide, "isFirstRun", true));
	}

	@Test
	public void laterRunGoesStraightToTheMainScreen() {
		// This is stored before the splash runs, so the splash takes the branch that skips the
		// guide.
		PrefsUtils.putBoolean(MDDApplication.getInstance(), "isFirstRun", false);
		assertEquals(MainActivity.class.getName(), afterSplash().getComponent().getClassName());
	}

	@Test
	public void backOnTheSplashOpensNothingLater() {
		ActivityController<SplashActivity> splash = Robolectric.buildActivity(SplashActivity.class).setup();
		// One second in is still before the hand-off window. After back and destroy, three more
		// seconds pass the point where the splash would have started a screen, so any pending
		// start must have been dropped.
		shadowOf(Looper.getMainLooper()).idleFor(1, TimeUnit.SECONDS);
		splash.get().onBackPressed();
		splash.pause().stop().destroy();
		shadowOf(Looper.getMainLooper()).idleFor(3, TimeUnit.SECONDS);
		assertNull(shadowOf(splash.get()).getNextStartedActivity());
	}

	/**
	 * Returns the first of home, record and mi whose field is set and not hidden, or null if there
	 * is none. If two were visible, the earlier one in this order wins.
	 */
	private static BaseFragment shown(MainActivity main) {
		for (String name : new String[] { "homeFragment", "recordFragment", "miFragment" }) {
			BaseFragment f = fragment(main, name);
			if (f != null && !f.isHidden()) {
				return f;
			}
		}
		return null;
	}

	/**
	 * Reads a private MainActivity field by its name, so renaming that field shows up here as an
	 * IllegalStateException.
	 */
	private static BaseFragment fragment(MainActivity main, String name) {
		try {
			Field field = MainActivity.class.getDeclaredField(name);
			field.setAccessible(true);
			return (BaseFragment) field.get(main);
		} catch (ReflectiveOperationException e) {
			throw new IllegalStateException(e);
		}
	}

	/**
	 * Sends down, move and up events 10 ms apart on y = 400, all sharing down time t. The move
	 * sits halfway, so a drag from 700 to 300 passes through 500. idle() lets the resulting page
	 * switch run before the caller checks.
	 */
	private static void swipe(Activity activity, float fromX, float toX) {
		long t = SystemClock.uptimeMillis();
		activity.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, fromX, 400, 0));
		activity.dispatchTouchEvent(MotionEvent.obtain(t, t + 10, MotionEvent.ACTION_MOVE, (fromX + toX) / 2, 400, 0));
		activity.dispatchTouchEvent(MotionEvent.obtain(t, t + 20, MotionEvent.ACTION_UP, toX, 400, 0));
		idle();
	}

	@Test
	public void tabsFollowTapsAndSwipes() {
		MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
		idle();
		assertTrue(shown(main) instanceof HomeFragment);
		// The current tab's button is disabled, and switching tabs re-enables the others.
		assertFalse(main.findViewById(R.id.buttom_bar1).isEnabled());

		main.findViewById(R.id.buttom_bar2).performClick();
		idle();
		assertTrue(shown(main) instanceof RecordFragment);
		assertFalse(main.findViewById(R.id.buttom_bar2).isEnabled());
		assertTrue(main.findViewById(R.id.buttom_bar1).isEnabled());

		// A leftward 400 px drag moves from record to mi. The next drag, rightward by 200 px,
		// leaves mi in place, while the 300 px one starting at x = 100 goes back to record. The
		// switching rule must keep all three outcomes.
		swipe(main, 700, 300);
		assertTrue(shown(main) instanceof MiFragment);
		assertFalse(main.findViewById(R.id.buttom_bar3).isEnabled());
		swipe(main, 300, 500);
		assertTrue(shown(main) instanceof MiFragment);
		swipe(main, 100, 400);
		assertTrue(shown(main) instanceof RecordFragment);
	}

	@Test
	public void mainScreenMadeAgainFromSavedStateShowsOnePage() {
		ActivityController<MainActivity> c = Robolectric.buildActivity(MainActivity.class).setup();
		// The third tab is picked so that recreation is checked against a page other than home.
		c.get().findViewById(R.id.buttom_bar3).performClick();
		idle();
		c.recreate();
		idle();
		ViewGroup content = (ViewGroup) c.get().findViewById(R.id.fl_content);
		int visible = 0;
		for (int i = 0; i < content.getChildCount(); i++) {
			visible += content.getChildAt(i).getVisibility() == View.VISIBLE ? 1 : 0;
		}
		// After recreate, the container holds two children with exactly one visible. That one is
		// home rather than the mi page chosen before, so the rebuilt screen starts on home without
		// stacking visible pages.
		assertEquals(2, content.getChildCount());
		assertEquals(1, visible);
		assertTrue(shown(c.get()) instanceof HomeFragment);
	}

	@Test
	public void backWalksTheWebHistoryThenAsksBeforeExiting() {
		MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
		idle();
		HomeFragment home = (HomeFragment) shown(main);
		// Two history entries let the web view go back exactly once.
		shadowOf(home.mddWebView).pushEntryToHistory(shadowOf(home.mddWebView).getLastLoadedUrl());
		shadowOf(home.mddWebView).pushEntryToHistory(server.base() + "/v1/view/job/detail.html");
		KeyEvent back = new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK);
		int toasts = ShadowToast.shownToastCount();

		// The first back press is consumed by web history: one goBack call, no history left
		// afterwards, and no toast.
		assertTrue(main.onKeyDown(KeyEvent.KEYCODE_BACK, back));
		assertFalse(home.mddWebView.canGoBack());
		assertEquals(toasts, ShadowToast.shownToastCount());
		assertEquals(1, shadowOf(home.mddWebView).getGoBackInvocations());

		// With no history left, back shows the exit prompt toast but leaves the activity running.
		assertTrue(main.onKeyDown(KeyEvent.KEYCODE_BACK, back));
		assertEquals("再按一次退出程序", ShadowToast.getTextOfLatestToast());
		assertFalse(main.isFinishing());
	}
}
