/*
 * Sets up process-wide state when the application starts. It stores itself as the static instance,
 * then initializes the map and push SDKs and the HttpClient, LocationHelper and WebCache
 * singletons, which later code reaches through their context-free getters.
 */
package cn.synelio.android;

import android.app.Application;

import cn.jpush.android.api.d;
import cn.synelio.android.cache.WebCache;
import cn.synelio.android.util.LocationHelper;

import com.baidu.mapapi.SDKInitializer;

public class MDDApplication extends Application {

	private static MDDApplication instance = null;

	public static MDDApplication getInstance() {
		return instance;
	}

	@Override
	public void onCreate() {
		super.onCreate();
		MDDApplication.instance = this;

		initSdks();
		HttpClient.getInstance(getApplicationContext());
		LocationHelper.init(getApplicationContext());
		WebCache.getInstance(getApplicationContext());
	}

	private void initSdks() {
		SDKInitializer.initialize(getApplicationContext()); // 百度地图

		// 极光推送
		d.a(true);
		d.a(this);
		d.a(this, 3);
	}
}
