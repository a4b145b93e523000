// Stand-in for the shipped push service (cn.jpush.android.api.JPushInterface): a plain stand-in;
// onResume/onPause hand on to the same calls of d (c and d).
package cn.jpush.android.api;

import android.content.Context;

public class JPushInterface {

	public static void onResume(Context context) {
		d.c(context);
	}

	public static void onPause(Context context) {
		d.d(context);
	}
}
