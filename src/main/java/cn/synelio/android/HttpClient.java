/*
 * Keeps one shared instance of the client wrapper, and get and post give every request the same
 * four headers. getInstance(Context) must run first, as MDDApplication does at startup; the
 * no-argument getInstance returns null until then. Each call creates a fresh com.b.a.a_2 client.
 * Any exception raised while handing off the request is printed and reported as false instead of
 * being thrown, so true only means the hand-off did not throw.
 */
package cn.synelio.android;

import android.content.Context;

import cn.synelio.android.util.AppSettings;
import cn.synelio.android.util.LogUtils;

import com.b.a.c.a.d;
import com.b.a.c.b.b.a.e;
import com.b.a.c.b.b.g;
import com.b.a.c.b.c_2;

import java.io.File;
import java.io.UnsupportedEncodingException;

public class HttpClient {
	private static HttpClient instance = null;

	/**
	 * These fields are static and are filled once in the constructor from AppSettings, so later
	 * changes to the settings are not picked up.
	 */
	private static String deviceId;
	private static String userAgent;
	private static String appVersion;

	public static HttpClient getInstance() {
		return instance;
	}

	public static HttpClient getInstance(Context context) {
		if (instance == null) {
			instance = new HttpClient(context);
		}

		return instance;
	}

	private HttpClient(Context context) {
		AppSettings sharedInstance = AppSettings.getInstance();
		appVersion = "2.1";
		deviceId = sharedInstance.deviceId;
		userAgent = sharedInstance.userAgent;

		LogUtils.info("deviceId = " + deviceId);
		LogUtils.info("userAgent = " + userAgent);
		LogUtils.info("appVersion = " + appVersion);
	}

	public boolean get(String url, d<String> requestCallBack) {
		com.b.a.c.d requestParams = new com.b.a.c.d();
		this.addHeaders(requestParams);
		// get passes null at this point, where post passes its entity.
		requestParams.a(null);

		try {
			com.b.a.a_2 client = new com.b.a.a_2();
			client.a(c_2.a_2.GET, url, requestParams, requestCallBack);

			return true;
		} catch (Exception ex) {
			ex.printStackTrace();

			return false;
		}

	}

	public boolean post(String url, g entity,
			d<String> requestCallBack) {
		com.b.a.c.d requestParams = new com.b.a.c.d();
		this.addHeaders(requestParams);
		requestParams.a(entity);

		try {
			com.b.a.a_2 client = new com.b.a.a_2();
			// Only post sets UTF-8 on the client; get and postWithTimeout leave the client's
			// default.
			client.a("UTF-8");
			client.a(c_2.a_2.POST, url, requestParams, requestCallBack);

			return true;
		} catch (Exception ex) {
			ex.printStackTrace();

			return false;
		}

	}

	/**
	 * Unlike get and post, this adds no headers: the caller's requestParams go out as given, on a
	 * client constructed with the value 120000.
	 */
	public boolean postWithTimeout(String url,
			com.b.a.c.d requestParams,
			d<String> requestCallBack) {
		
		try {
			int timeout = 120000;
			com.b.a.a_2 client = new com.b.a.a_2(timeout);
			client.a(c_2.a_2.POST, url, requestParams, requestCallBack);

			return true;
		} catch (Exception ex) {
			ex.printStackTrace();

			return false;
		}

	}

	/**
	 * Both header values come from the static fields, so they hold whatever AppSettings contained
	 * when the instance was first built.
	 */
	private void addHeaders(com.b.a.c.d requestParams) {
		requestParams.a("Accept", "application/json");
		requestParams.a("User-Agent", userAgent);
		requestParams.a("Device-Id", deviceId);
		requestParams.a("App-Version", appVersion);
	}

	public boolean download(String url, String targetPath,
			d<File> callBack) {
		try {
			com.b.a.a_2 client = new com.b.a.a_2();
			client.a(url, targetPath, false, false, callBack);

			return true;

		} catch (Exception ex) {
			ex.printStackTrace();

			return false;
		}
	}

	/**
	 * Returns the same multiPart with the field added, or null if the value cannot be encoded, so
	 * callers must check the result before using it.
	 */
	public g addFormField(g multiPart, String name,
			String value) {
		try {
			multiPart.a(name, new e(value));
		} catch (UnsupportedEncodingException ex) {
			ex.printStackTrace();
			multiPart = null;
		}

		return multiPart;
	}

}
