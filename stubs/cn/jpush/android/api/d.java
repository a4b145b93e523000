// Stand-in for the shipped push service (shortened names cn.jpush.android.api.*): a plain stand-in.
// a(Context) registers: it assigns a generated registration id, keeps it in the app's
// SharedPreferences and broadcasts REGISTRATION to the app; b(Context) gives that id. The
// string constants are the actions and extras the app's receiver compares.
package cn.jpush.android.api;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;

import java.util.HashMap;
import java.util.Map;
import java.util.UUID;

public class d {

	// actions
	public static final String a = "cn.jpush.android.intent.CONNECTION";
	public static final String b = "cn.jpush.android.intent.REGISTRATION";
	public static final String f = "cn.jpush.android.intent.MESSAGE_RECEIVED";
	public static final String g = "cn.jpush.android.intent.NOTIFICATION_RECEIVED";
	public static final String h_2 = "cn.jpush.android.intent.NOTIFICATION_OPENED";
	public static final String F = "cn.jpush.android.intent.NOTIFICATION_CLICK_ACTION";

	// extras
	public static final String m = "cn.jpush.android.REGISTRATION_ID";
	public static final String l_2 = "cn.jpush.android.CONNECTION_CHANGE";
	public static final String y = "cn.jpush.android.NOTIFICATION_ID";
	public static final String w = "cn.jpush.android.MSG_ID";
	public static final String u = "cn.jpush.android.MESSAGE";
	public static final String x = "cn.jpush.android.EXTRA";

	private static final String PREFS = "push_service";
	private static final String KEY_REGISTRATION_ID = "registration_id";

	private static boolean initialized;
	private static final Map<Integer, a_2> builders = new HashMap<Integer, a_2>();

	/** Debug mode on or off. */
	public static void a(boolean debug) {
	}

	/** Init: registers the app and assigns its registration id (kept across starts). */
	public static void a(Context context) {
		SharedPreferences prefs = context.getSharedPreferences(PREFS, Context.MODE_PRIVATE);
		String id = prefs.getString(KEY_REGISTRATION_ID, null);
		boolean assigned = false;
		if (id == null) {
			id = UUID.randomUUID().toString().replace("-", "").substring(0, 19);
			prefs.edit().putString(KEY_REGISTRATION_ID, id).commit();
			assigned = true;
		}
		initialized = true;
		if (assigned) {
			Intent intent = new Intent(b);
			intent.putExtra(m, id);
			intent.setPackage(context.getPackageName());
			context.sendBroadcast(intent);
		}
	}

	/** How many of the latest notifications are kept. */
	public static void a(Context context, int maxNumber) {
	}

	/** The registration id; null before init. */
	public static String b(Context context) {
		if (!initialized) {
			return null;
		}
		return context.getSharedPreferences(PREFS, Context.MODE_PRIVATE).getString(KEY_REGISTRATION_ID, null);
	}

	/** An activity of the app was resumed. */
	public static void c(Context context) {
	}

	/** An activity of the app was paused. */
	public static void d(Context context) {
	}

	/** Sets the notification builder used for the notification id. */
	public static void a(int notificationId, a_2 builder) {
		builders.put(notificationId, builder);
	}

	public static a_2 getNotificationBuilder(int notificationId) {
		return builders.get(notificationId);
	}
}
