/*
 * Shared base for web-page tabs. onCreateView inflates a layout with a title bar and a container,
 * then init creates and configures a web view, adds it to the container, resolves the current city
 * and calls initTitleBarAndWebView, the hook that subclasses override to load pages. The title
 * bar's right button shows an icon for the global has-message flag, refreshed on every resume, and
 * opens MessageActivity. Activity results are passed with the web view to MDDWebViewResponder, and
 * onDestroy tears the web view down.
 */
package cn.synelio.android.fragment;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.JsResult;
import android.webkit.WebChromeClient;
import android.webkit.WebView;
import android.widget.LinearLayout;

import cn.synelio.android.R;
import cn.synelio.android.activity.MessageActivity;
import cn.synelio.android.util.AppSettings;
import cn.synelio.android.util.LogUtils;
import cn.synelio.android.util.LoginHelper;
import cn.synelio.android.bean.CityModel;
import cn.synelio.android.bean.RequestInfo;
import cn.synelio.android.view.TitleBarView;
import cn.synelio.android.webView.MDDWebView;
import cn.synelio.android.webView.MDDWebViewResponder;

import com.alibaba.fastjson.JSON;

@SuppressLint("NewApi")
public class BaseFragment extends Fragment {

	public Activity activity;
	public TitleBarView titleBar;
	public LinearLayout llContainer;
	public MDDWebView mddWebView;
	public RequestInfo requestInfo;
	public String city;
	public int cityId;
	private boolean hasMessage = false;
	public Context context;

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		View v = inflater.inflate(R.layout.fragment_common, container, false);
		// Views must be found before init, which adds the web view to llContainer. activity is
		// assigned before init because init passes it to LoginHelper.createWebView.
		findView(v);
		activity = this.getActivity();
		init(savedInstanceState);
		return v;
	}

	private void findView(View view) {
		titleBar = (TitleBarView) view.findViewById(R.id.common_navigation);
		llContainer = (LinearLayout) view
				.findViewById(R.id.common_ll_container);
	}

	/**
	 * city and cityId are parsed before initTitleBarAndWebView, so subclass overrides can use them
	 * in the title bar or page URL.
	 */
	public void init(Bundle savedInstanceState) {
		mddWebView = LoginHelper.createWebView(activity);
		llContainer.addView(mddWebView);
		LoginHelper.setupWebView(mddWebView);
		parseLastCityJson();
		initTitleBarAndWebView(savedInstanceState);
		mddWebView.setWebChromeClient(new WebChromeClient() {
			@Override
			public boolean onJsAlert(WebView view, String url, String message,
					final JsResult result) {
				LogUtils.info(message);
				return super.onJsAlert(view, url, message, result);
			}
		});
	}

	public void initTitleBarAndWebView(Bundle savedInstanceState) {
		setXiaoxiIcon();
	}

	/**
	 * Re-reads the global flag on each call and switches the right button between the new and
	 * normal drawables. Calling it from onResume keeps the icon current.
	 */
	private void setXiaoxiIcon() {
		hasMessage = AppSettings.getInstance().hasMessage;
		int msgRes = hasMessage ? R.drawable.ic_xiaoxi_new
				: R.drawable.ic_xiaoxi_normal;
		titleBar.setTitleBarRightBtnOnclickListener(msgRes,
				new View.OnClickListener() {
					@Override
					public void onClick(View view) {
						// 跳转消息
						onMessageClick();
					}
				});
	}

	public void onMessageClick() {
		Intent intent = new Intent(activity, MessageActivity.class);
		activity.startActivity(intent);
	}

	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		MDDWebViewResponder.bridgeCallBackWithActivityResult(requestCode, data,
				mddWebView);
	}

	@Override
	public void onResume() {
		super.onResume();
		setXiaoxiIcon();
	}

	@Override
	public void onSaveInstanceState(Bundle outState) {
		// Subclasses read this bundle back with restoreState instead of loading their URL again.
		mddWebView.saveState(outState);
	}

	/**
	 * With no stored history city JSON, this falls back to a fixed default name and id 3.
	 * Otherwise it takes short_name and id from the parsed CityModel.
	 */
	public void parseLastCityJson() {
		String jsonStr = AppSettings.getInstance().historyCity;
		if (!TextUtils.isEmpty(jsonStr)) {
			CityModel lastHistoryCityModel = JSON.parseObject(jsonStr,
					CityModel.class);
			city = lastHistoryCityModel.short_name;
			cityId = lastHistoryCityModel.id;
		} else {
			city = "北京";
			cityId = 3;
		}
	}

	@Override
	public void onDestroy() {
		// The web view is detached and stopped before destroy. The field is then nulled, so code
		// reaching it afterwards sees null.
		llContainer.removeAllViews();
		mddWebView.stopLoading();
		mddWebView.removeAllViews();
		mddWebView.destroy();
		mddWebView = null;
		super.onDestroy();
	}

}
