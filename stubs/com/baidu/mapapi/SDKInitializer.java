// Stand-in for the shipped map SDK (com.baidu.mapapi.SDKInitializer): a plain stand-in that only
// records that the SDK was initialized.
package com.baidu.mapapi;

import android.content.Context;

public class SDKInitializer {

	private static boolean initialized;

	public static void initialize(Context context) {
		initialized = true;
	}

	public static boolean isInitialized() {
		return initialized;
	}
}
