package cn.synelio.android;

import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import android.support.v4.content.LocalBroadcastManager;

import java.lang.reflect.Field;
import java.util.function.BooleanSupplier;

import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import backend.BackendServer;
import cn.synelio.android.cache.WebCache;
import cn.synelio.android.util.ActivityStackManager;
import cn.synelio.android.util.AppSettings;
import cn.synelio.android.util.AppState;
import cn.synelio.android.util.LocationHelper;
import cn.synelio.android.webView.MDDSubject;

/**
 * Base of the app's tests: one replacement backend on 127.0.0.1 for the whole run, the app pointed
 * at it, and the app's singletons and local broadcasts made anew for each test (they outlive a test in the sandbox).
 */
@RunWith(RobolectricTestRunner.class)
public abstract class AppTestCase {
	/**
	 * Static so one server serves every test in the JVM. It is started lazily and never stopped
	 * here.
	 */
	protected static BackendServer server;

	@Before
	public void setUpApp() throws Exception {
		if (server == null) {
			server = BackendServer.start();
		}
		// Each class must keep a static field named exactly "instance". A rename makes every test
		// fail with NoSuchFieldException.
		for (Class<?> singleton : new Class<?>[] { AppSettings.class, AppState.class, WebCache.class,
				ActivityStackManager.class, MDDSubject.class, LocationHelper.class }) {
			Field field = singleton.getDeclaredField("instance");
			field.setAccessible(true);
			field.set(null, null);
		}
		// LocalBroadcastManager would otherwise keep receivers registered by earlier tests'
		// activities. mInstance is the support library's internal field name.
		Field broadcasts = LocalBroadcastManager.class.getDeclaredField("mInstance");
		broadcasts.setAccessible(true);
		broadcasts.set(null, null);
		// Set before the getInstance and init calls below create fresh singletons against this
		// server.
		ApiUrls.apiBase = server.base();
		ApiUrls.originBase = server.base();
		AppSettings.getInstance().setBaseUrl(server.base());
		WebCache.getInstance(MDDApplication.getInstance());
		LocationHelper.init(MDDApplication.getInstance());
	}

	/** Runs what is due on the main looper. */
	protected static void idle() {
		shadowOf(Looper.getMainLooper()).idle();
	}

	/** Idles the main looper until the condition holds, as replies arrive from other threads. */
	protected static void waitFor(String what, BooleanSupplier condition) {
		// Budget of 10 s. The condition is checked after each idle, with a 10 ms sleep between
		// rounds, and fail names what was awaited.
		long end = System.currentTimeMillis() + 10000;
		while (System.currentTimeMillis() < end) {
			idle();
			if (condition.getAsBoolean()) {
				return;
			}
			try {
				Thread.sleep(10);
			} catch (InterruptedException e) {
				// The interrupt flag is restored, but the loop keeps polling until the deadline.
				Thread.currentThread().interrupt();
			}
		}
		fail("timed out waiting for " + what);
	}
}
