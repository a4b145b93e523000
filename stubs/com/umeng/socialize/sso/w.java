// Stand-in for the shipped social sign-in service (shortened names com.umeng.socialize.*): the SSO
// handler that an activity result is handed to. A plain stand-in: it records the last result it got.
package com.umeng.socialize.sso;

import android.content.Intent;

public class w {

	private int callCount;
	private int lastRequestCode;
	private int lastResultCode;
	private Intent lastData;

	public void a(int requestCode, int resultCode, Intent data) {
		callCount++;
		lastRequestCode = requestCode;
		lastResultCode = resultCode;
		lastData = data;
	}

	public int getCallCount() {
		return callCount;
	}

	public int getLastRequestCode() {
		return lastRequestCode;
	}

	public int getLastResultCode() {
		return lastResultCode;
	}

	public Intent getLastData() {
		return lastData;
	}
}
