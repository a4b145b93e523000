// Stand-in for the shipped social sign-in service (shortened names com.umeng.socialize.*): a plain
// stand-in. a(descriptor) gives the service (one per descriptor), a() its configuration.
// authorize(...) answers on the main thread with the account a run set through setAccount
// (openid, unionid, nickname), or with an error when none is set.
package com.umeng.socialize.controller;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import java.util.HashMap;
import java.util.Map;

public class a_2 {

	public static final String PLATFORM_WECHAT = "wechat";

	public interface AuthListener {
		void onComplete(Map<String, String> account);

		void onError(String error);
	}

	private static final Map<String, a_2> services = new HashMap<String, a_2>();
	private static Map<String, String> account;

	private final SignInConfig config = new SignInConfig();

	private a_2() {
	}

	/** The service for the descriptor; the same one on every call. */
	public static synchronized a_2 a(String descriptor) {
		a_2 service = services.get(descriptor);
		if (service == null) {
			service = new a_2();
			services.put(descriptor, service);
		}
		return service;
	}

	/** The configuration of this service. */
	public SignInConfig a() {
		return config;
	}

	/** The account the next authorizations answer with (openid, unionid, nickname); null for an error. */
	public static synchronized void setAccount(Map<String, String> newAccount) {
		account = newAccount == null ? null : new HashMap<String, String>(newAccount);
	}

	/** Asks the user to authorize the platform; the listener is called on the main thread. */
	public void authorize(Context context, final String platform, final AuthListener listener) {
		// Ignores context and platform: no sign-in screen opens and every platform gets the
		// setAccount answer, unlike a real sign-in.
		final Map<String, String> answer;
		synchronized (a_2.class) {
			answer = account == null ? null : new HashMap<String, String>(account);
		}
		new Handler(Looper.getMainLooper()).post(new Runnable() {
			@Override
			public void run() {
				if (answer != null) {
					listener.onComplete(answer);
				} else {
					listener.onError("授权失败");
				}
			}
		});
	}
}
