/*
 * Prints what a user sees when the app starts against the replacement backend: once as a first run
 * through the guide pager, then once as a later run. launch() resolves the launcher activity
 * through the package manager, builds it, advances the main looper three seconds so the splash
 * moves on, and builds whatever activity the splash started. show() then reads the three tab
 * labels, the home title bar's city button and the last URL the home web view loaded. Both runs
 * happen inside one test, and setUpApp resets the singletons only before each test, so the later
 * run sees whatever the first run saved.
 */
package cn.synelio.android;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.Looper;
import android.support.v4.view.ViewPager;
import android.widget.TextView;

import java.util.concurrent.TimeUnit;

import org.junit.Test;
import org.robolectric.Robolectric;

import cn.synelio.android.activity.MainActivity;
import cn.synelio.android.fragment.HomeFragment;

/**
 * The start (README): runs the app in its host against the replacement backend and prints what the
 * user sees, on a first run and on a later one. Not a test: surefire's default patterns leave it out.
 */
public class AppStart extends AppTestCase {

	@Test
	public void start() {
		System.out.println("backend: " + server.base());
		System.out.println("== first run");
		Activity guide = launch();
		ViewPager pager = (ViewPager) guide.findViewById(R.id.guide_viewpager);
		System.out.println("guide pages: " + pager.getAdapter().getCount());
		// Moves the pager to index 3, the fourth page, then idles so the page change settles
		// before the start button is looked up.
		pager.setCurrentItem(3);
		idle();
		guide.findViewById(R.id.btn_start_app).performClick();
		// The guide's click only records an intent in its shadow; building MainActivity from that
		// intent is what actually opens the main screen.
		show(Robolectric.buildActivity(MainActivity.class, shadowOf(guide).getNextStartedActivity()).setup().get());

		System.out.println("== later run");
		// show() casts its argument to MainActivity, so this only works if the splash now goes
		// straight to the main screen, skipping the guide.
		show(launch());
	}

	/** Starts the manifest's launcher activity and lets the splash pass; returns the next screen. */
	private Activity launch() {
		Intent launcher = MDDApplication.getInstance().getPackageManager()
				.getLaunchIntentForPackage(MDDApplication.getInstance().getPackageName());
		// The activity class is taken from the intent's component, so whichever activity the
		// manifest marks as launcher is the one built.
		Activity splash = Robolectric.buildActivity(activityClass(launcher), launcher).setup().get();
		System.out.println("launcher: " + splash.getClass().getSimpleName());
		// Runs every main-looper task due within the next three seconds of looper time, which
		// covers work the splash posts with a delay.
		shadowOf(Looper.getMainLooper()).idleFor(3, TimeUnit.SECONDS);
		Intent next = shadowOf(splash).getNextStartedActivity();
		System.out.println("after the splash: " + next.getComponent().getShortClassName());
		return Robolectric.buildActivity(activityClass(next), next).setup().get();
	}

	@SuppressWarnings("unchecked")
	private static Class<? extends Activity> activityClass(Intent intent) {
		try {
			// The cast is unchecked: only the class lookup itself is tested here, and a missing
			// class is rethrown unchecked so callers need no throws clause.
			return (Class<? extends Activity>) Class.forName(intent.getComponent().getClassName());
		} catch (ClassNotFoundException e) {
			throw new IllegalStateException(e);
		}
	}

	private void show(Activity main) {
		idle();
		System.out.println("screen: " + main.getClass().getSimpleName());
		StringBuilder tabs = new StringBuilder();
		// Each bottom-bar item holds its own tab_tv, so the lookup is made inside each item;
		// labels are joined with two spaces.
		for (int id : new int[] { R.id.buttom_bar1, R.id.buttom_bar2, R.id.buttom_bar3 }) {
			tabs.append(((TextView) main.findViewById(id).findViewById(R.id.tab_tv)).getText()).append("  ");
		}
		System.out.println("tabs: " + tabs);
		// Takes the fragment currently in fl_content to be the home fragment, so the home tab must
		// be the one showing.
		HomeFragment home = (HomeFragment) ((MainActivity) main).getSupportFragmentManager().findFragmentById(R.id.fl_content);
		System.out.println("home title bar, city button: "
				+ ((TextView) home.titleBar.findViewById(R.id.title_btn_left)).getText());
		System.out.println("home page loaded: " + shadowOf(home.mddWebView).getLastLoadedUrl());
	}
}
