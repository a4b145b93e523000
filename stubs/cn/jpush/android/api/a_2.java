// Stand-in for the shipped push service (shortened names cn.jpush.android.api.*): the notification
// builder. c is the status bar icon, b the notification flags, a the notification defaults.
package cn.jpush.android.api;

import android.content.Context;

public class a_2 {

	public int a;
	public int b;
	public int c;

	public a_2(Context context) {
	}
}
