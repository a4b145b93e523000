// Stand-in for the shipped map SDK (com.baidu.mapapi.SDKInitializer): a plain stand-in; the app calls
// initialize at start and it does nothing.
package com.baidu.mapapi;

import android.content.Context;

public class SDKInitializer {

	/**
	 * Does nothing here, whereas the map SDK's initialize must set up the SDK before maps work.
	 */
	public static void initialize(Context context) {
	}
}
