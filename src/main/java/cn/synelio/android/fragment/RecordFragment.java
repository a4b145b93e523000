/*
 * Shows the all-jobs web page under the title bar "全部兼职". On a fresh start it loads a URL built
 * from the current cityId; when saved state exists it restores the web view instead. The page is
 * reported as started on each resume and ended on each pause under the name "兼职列表".
 */
package cn.synelio.android.fragment;

import android.annotation.SuppressLint;
import android.os.Bundle;

import cn.synelio.android.ApiUrls;
import cn.synelio.android.util.AppState;
import cn.synelio.android.util.AppUtils;

public class RecordFragment extends BaseFragment {

	public String url;
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
	}

	@SuppressLint("NewApi")
	@Override
	public void initTitleBarAndWebView(Bundle savedInstanceState) {
		super.initTitleBarAndWebView(savedInstanceState);
		
		titleBar.setTitleBarCenterTitle("全部兼职");

		// Restoring the saved web view state keeps the page the user already had, rather than
		// loading the URL again.
		if (savedInstanceState != null) {
			mddWebView.restoreState(savedInstanceState);
		} else {
			mddWebView.loadUrl(getUrl());
		}

	}

	/**
	 * Rebuilds the URL from cityId on every call and also stores it in the public url field;
	 * "&noMatch=1" is appended only while AppState.isSyncing is false.
	 */
	public String getUrl() {
		url = ApiUrls.allJobUrl(cityId);
		if(!AppState.getInstance().isSyncing) {
			url += "&noMatch=1";
		}
		return url;
	}

	@Override
	public void onResume() {
		super.onResume();
		AppUtils.onPageStart("兼职列表");
	}

	@Override
	public void onPause() {
		super.onPause();
		AppUtils.onPageEnd("兼职列表");
	}

}
