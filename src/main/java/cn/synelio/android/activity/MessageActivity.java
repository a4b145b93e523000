/*
 * Shows the message page in the web view provided by MDDActivity: onCreate loads the message URL,
 * onResume and onPause report the page to statistics, and onStop stops any load still in progress.
 */
package cn.synelio.android.activity;

import android.os.Bundle;

import cn.synelio.android.ApiUrls;
import cn.synelio.android.util.AppUtils;

/**
 * 消息
 */
public class MessageActivity extends MDDActivity {
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		url = ApiUrls.msgUrl();
		mddWebView.loadUrl(url);
	}

	@Override
	public String title() {
		return "消息";
	}
	
	@Override
	public void onResume() {
		super.onResume();
		AppUtils.onPageStart("消息页面");
	}
	
	@Override
	public void onPause() {
		super.onPause();
		AppUtils.onPageEnd("消息页面");
	}
	
	@Override
	public void onStop() {
		super.onStop();
		mddWebView.stopLoading();
	}
}
