/*
 * Thin switch over android.util.Log: every method logs only while enabled is true, and all except
 * infoWithTag use the literal tag "TAG".
 */
package cn.synelio.android.util;

import android.util.Log;

/**
 * 日志工具类
 */
public class LogUtils {
	/**
	 * Set to true here, and no method changes it.
	 */
	private static boolean enabled = true;

	/**
	 * 输出一个INFO级别日志
	 */
	public static void info(String log) {
		if (enabled) {
			Log.i("TAG", log);
		}
	}

	/**
	 * 输出一个DEBUG级别日志
	 */
	public static void debug(String log) {
		if (enabled) {
			Log.d("TAG", log);
		}
	}

	/**
	 * 输出一个ERROR级别日志
	 */
	public static void error(String log) {
		if (enabled) {
			Log.e("TAG", log);
		}
	}

	/**
	 * 输出一个VERBOSE级别日志
	 */
	public static void verbose(String log) {
		if (enabled) {
			Log.v("TAG", log);
		}
	}

	/**
	 * 输出一个INFO级别日志(带tag)
	 */
	public static void infoWithTag(String tag, String log) {
		if (enabled) {
			Log.i(tag, log);
		}
	}

}
