// Stand-in for the shipped social sign-in service (shortened names com.umeng.socialize.*): the
// configuration of a sign-in service; a(requestCode) gives the SSO handler registered for that
// request code, or null.
package com.umeng.socialize.controller;

import com.umeng.socialize.sso.w;

import java.util.HashMap;
import java.util.Map;

public class SignInConfig {

	private final Map<Integer, w> ssoHandlers = new HashMap<Integer, w>();

	/** The SSO handler for the request code, or null when none is registered. */
	public w a(int requestCode) {
		return ssoHandlers.get(requestCode);
	}

	/** Registers the SSO handler for a request code; null removes it. */
	public void setSsoHandler(int requestCode, w handler) {
		if (handler == null) {
			ssoHandlers.remove(requestCode);
		} else {
			ssoHandlers.put(requestCode, handler);
		}
	}
}
