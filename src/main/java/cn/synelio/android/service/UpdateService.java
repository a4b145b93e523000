/*
 * Checks for a newer app version in the background. onStartCommand requests the update URL,
 * checkVersion reads the success flag and the result object from the reply, and isNewer compares
 * that object's app_version with the built-in version. A newer version is announced as a sticky
 * update broadcast that carries the AppInfo. Success, failure and a refused request each call
 * stopSelf for this start id.
 */
package cn.synelio.android.service;

import android.app.Service;
import android.content.Intent;
import android.os.IBinder;
import android.text.TextUtils;

import cn.synelio.android.ApiUrls;
import cn.synelio.android.HttpClient;
import cn.synelio.android.bean.AppInfo;
import cn.synelio.android.util.LogUtils;

import com.alibaba.fastjson.JSON;
import com.b.a.b.b;
import com.b.a.c.a.d;
import com.b.a.c.e;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * 检查版本更新：有新版本时发出"update"广播（粘性广播，
 * 启动图过后才注册的UpdateReceiver注册时仍能收到）
 */
public class UpdateService extends Service {

	/** 当前应用版本 */
	private static final String APP_VERSION = "2.1";

	@Override
	public IBinder onBind(Intent intent) {
		// This is a start-only service, and binding is not supported.
		return null;
	}

	@Override
	public int onStartCommand(Intent intent, int flags, final int startId) {
		// HttpClient在后台线程请求，回调回到主线程
		boolean started = HttpClient.getInstance().get(ApiUrls.checkUpdateUrl(), new d<String>() {

			@Override
			public void onSuccess(e<String> responseInfo) {
				LogUtils.info("检查更新: " + responseInfo.a);
				checkVersion(responseInfo.a);
				// stopSelf with this start id stops the service only if no later start request is
				// pending.
				stopSelf(startId);
			}

			@Override
			public void onFailure(b error, String msg) {
				LogUtils.error("检查更新失败：" + msg);
				stopSelf(startId);
			}
		});
		if (!started) {
			stopSelf(startId);
		}
		// If the process is killed, the check is not restarted.
		return START_NOT_STICKY;
	}

	final void checkVersion(String response) {
		try {
			JSONObject jsonObject = new JSONObject(response);
			if (!jsonObject.optBoolean("success", false)) {
				return;
			}
			String result = jsonObject.optString("result", null);
			if (TextUtils.isEmpty(result)) {
				return;
			}
			AppInfo appInfo = JSON.parseObject(result, AppInfo.class);
			if (appInfo != null && isNewer(appInfo.getApp_version(), APP_VERSION)) {
				Intent intent = new Intent("update");
				intent.putExtra("appInfo", appInfo);
				sendStickyBroadcast(intent);
			}
		} catch (JSONException e) {
			e.printStackTrace();
		}
	}

	/** 按点分数字比较版本号，如 2.10 比 2.9 新 */
	static boolean isNewer(String serverVersion, String appVersion) {
		if (TextUtils.isEmpty(serverVersion)) {
			return false;
		}
		String[] server = serverVersion.trim().split("\\.");
		String[] app = appVersion.split("\\.");
		// Missing parts count as 0. So 2.1 and 2.1.0 are equal, while 2.2 beats 2.1 at the second
		// part.
		int n = Math.max(server.length, app.length);
		for (int i = 0; i < n; i++) {
			int s = i < server.length ? parse(server[i]) : 0;
			int a = i < app.length ? parse(app[i]) : 0;
			if (s != a) {
				return s > a;
			}
		}
		return false;
	}

	private static int parse(String part) {
		// Non-digits are stripped, so 2b reads as 2 and beta reads as 0. A number too big for int
		// also becomes 0.
		String digits = part.replaceAll("[^0-9]", "");
		if (digits.length() == 0) {
			return 0;
		}
		try {
			return Integer.parseInt(digits);
		} catch (NumberFormatException e) {
			return 0;
		}
	}
}
