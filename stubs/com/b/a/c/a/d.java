// Stand-in for the shipped HTTP client library (shortened names com.b.a.*): the request callback.
// The client calls it on the Android main thread: onStart, onLoading while the body is sent
// (isUploading true) and while the reply is read (false), then onSuccess or onFailure.
package com.b.a.c.a;

import com.b.a.b.b;
import com.b.a.c.e;

public abstract class d<T> {

	public void onStart() {
	}

	public void onLoading(long total, long current, boolean isUploading) {
	}

	public abstract void onSuccess(e<T> responseInfo);

	public abstract void onFailure(b error, String msg);
}
