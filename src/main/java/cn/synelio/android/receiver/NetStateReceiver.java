/*
 * Reacts to connectivity broadcasts. When either a mobile or a Wi-Fi connection is up, it reports
 * the device and the stored registrationId to the server; otherwise it shows a "not connected"
 * toast. Each report is sent only while its preference flag ("hasUploadDeviceId" or
 * "hasUploadRegistrationID") is false. That flag is set to true only after the server replies with
 * JSON whose success field is true. As a result, every later connectivity change retries whichever
 * report has not yet been confirmed.
 */
package cn.synelio.android.receiver;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

import cn.synelio.android.ApiUrls;
import cn.synelio.android.HttpClient;
import cn.synelio.android.util.AppSettings;
import cn.synelio.android.util.LogUtils;
import cn.synelio.android.util.NetworkUtils;
import cn.synelio.android.util.PrefsUtils;
import cn.synelio.android.util.TipsToast;

import com.b.a.b.b;
import com.b.a.c.a.d;
import com.b.a.c.b.b.g;
import com.b.a.c.e;

import org.json.JSONException;
import org.json.JSONObject;

public class NetStateReceiver extends BroadcastReceiver {
	
	/**
	 * Both fields are overwritten on every broadcast. ConnectivityManager.getNetworkInfo returns
	 * null for a network type the device does not support, which is why both null checks are
	 * needed.
	 */
	private NetworkInfo GPRS, WIFI;
	private HttpClient httpClient;

	@Override
	public void onReceive(Context context, Intent intent) {
		ConnectivityManager manager = (ConnectivityManager) context
				.getSystemService(Context.CONNECTIVITY_SERVICE);
		GPRS = manager.getNetworkInfo(ConnectivityManager.TYPE_MOBILE);
		WIFI = manager.getNetworkInfo(ConnectivityManager.TYPE_WIFI);
		
		startCheckNetWorkActivity(context);
	}

	private void startCheckNetWorkActivity(Context context) {

		// The application context is passed on because the asynchronous callbacks keep it after
		// onReceive has returned.
		if ((GPRS != null && GPRS.isConnected()) || (WIFI != null && WIFI.isConnected())) {
			// 当正常连上网络时
			uploadInfo(context.getApplicationContext());
		} else {
			TipsToast.showMessage(context, "网络未连接，请先连接网络...");
		}
	}

	/**
	 * Shows a toast only for the Wi-Fi type or either of the two mobile types; any other network
	 * type produces no message.
	 */
	public void hintNetWorkState(Context context) {
		int networkType = NetworkUtils.getNetworkType(context);
		if (NetworkUtils.TYPE_WIFI == networkType) {
			TipsToast.showMessage(context, "网络正常，当前正处于WiFi网络");
		} else if (NetworkUtils.TYPE_NET == networkType || 
				NetworkUtils.TYPE_CMNET == networkType) {
			TipsToast.showMessage(context, "网络正常，当前正处于移动网络");
		}
	}

	private void uploadInfo(Context context) {
		httpClient = HttpClient.getInstance();
		// Both flags default to false, so on the first run both requests are sent.
		boolean hasUploadDeviceId = PrefsUtils.getBoolean(context, "hasUploadDeviceId", false);
		boolean hasUploadRegistrationID = PrefsUtils.getBoolean(context, "hasUploadRegistrationID", false);
		String registrationID = AppSettings.getInstance().registrationId;
		LogUtils.info("registrationID = " + registrationID);
		
		
		// One g instance is passed to both posts; the "push_id" field is added to that shared
		// object just before the second post is issued.
		g requestParams = new g();
		if (!hasUploadDeviceId) {
			httpClient.post(ApiUrls.reportDeviceUrl(), requestParams, new d<String>() {
	
				@Override
				public void onSuccess(e<String> responseInfo) {
					LogUtils.info("上传设备ID信息: " + responseInfo.a);
					
					parseDeviceIdResponseInfo(context, responseInfo);
				}
	
				@Override
				public void onFailure(b error, String msg) {
					LogUtils.error("上传设备ID失败信息：" + msg);
				}
			});
		}
		
		if (!hasUploadRegistrationID) {
			httpClient.addFormField(requestParams, "push_id", registrationID);
			httpClient.post(ApiUrls.reportPushIdUrl(), requestParams, new d<String>() {
				@Override
				public void onSuccess(e<String> responseInfo) {
					LogUtils.info("上传极光推送ID信息: " + responseInfo.a);
					
					parseRegistrationIdResponseInfo(context, responseInfo);
				}
	
				@Override
				public void onFailure(b error, String msg) {
					LogUtils.error("上传极光推送ID失败信息：" + msg);
				}
			});
		}
		
	}

	/**
	 * The reply text in responseInfo.a must contain both "success" and "message".
	 * getString("message") runs before success is checked, so a reply missing either key throws
	 * JSONException. In that case the flag stays false and the report is retried on the next
	 * connectivity change.
	 */
	final void parseDeviceIdResponseInfo(Context context, e<String> responseInfo) {
		try {
			JSONObject jsonObject = new JSONObject(responseInfo.a);
			boolean success = jsonObject.getBoolean("success");
			String msg = jsonObject.getString("message");
			if (success) {
				// 标记更新成功
				PrefsUtils.putBoolean(context, "hasUploadDeviceId", true);
				LogUtils.error("上传设备ID信息成功！");
			} else {
				LogUtils.error("上传设备ID失败信息：" + msg);
			}
		} catch (JSONException e) {
			e.printStackTrace();
		}
	}

	final void parseRegistrationIdResponseInfo(Context context, e<String> responseInfo) {
		try {
			JSONObject jsonObject = new JSONObject(responseInfo.a);
			boolean success = jsonObject.getBoolean("success");
			String msg = jsonObject.getString("message");
			if (success) {
				PrefsUtils.putBoolean(context, "hasUploadRegistrationID", true);
				LogUtils.error("上传极光推送ID成功！");
			} else {
				LogUtils.error("上传极光推送ID失败信息：" + msg);
			}
		} catch (JSONException e) {
			e.printStackTrace();
		}
	}
}
